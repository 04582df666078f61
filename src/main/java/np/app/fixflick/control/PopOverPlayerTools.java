/*
 * Controller for the player-tools pop-over: frame stepping and saving, zoom radio buttons, and a
 * choice box of preview widths, all acting on one VideoPlayerV. setPlayer must run before any
 * handler, because every handler dereferences player. setPlayer fills the choice box and mirrors
 * the player's zoom into the radio buttons. Each choice entry is "WIDTHxHEIGHT" with an optional
 * percentage. When the selection changes, the text before SIZESEP is parsed back into a width and
 * passed to setPreviewWidth.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.numbers.MathTools;
import org.opencv.core.Size;

public class PopOverPlayerTools extends ContextOwner implements IPopOverCloseable {
	/**
	 * The suffix is "-lores" when the screen is HD or smaller, otherwise empty, so the icon file
	 * name picks the low-resolution variant.
	 */
	private static String LORESFILENAMEADDON=((JavaFxApplication)ContextFactory.getRoot().getApp()).isScreenResHdOrSmaller()?"-lores":"";
	
	/**
	 * save frame icon (camera)
	 */
	public static Image IMG_SAVEFRAME=new Image(AppFace.get().getImageResource("icon2-cam"+LORESFILENAMEADDON+".png").toExternalForm());

	/**
	 * Used both to build choice entries and to cut the width back out of them, so both sides must
	 * use the same separator.
	 */
	private static final String SIZESEP="x";
	
	/**
	 * Fractions of the original video width offered as preview sizes, before clamping.
	 */
	private static final double[] FRACTIONS=new double[]{
			0.10, 0.25, 0.50, 0.75, 1
	};

	
	@FXML
	public Button fxBtnClose;
	
	@FXML
	public Button fxBtnSaveFrame;
	@FXML
	public ChoiceBox<String> fxCbPreviewSize;
	@FXML
	public HBox fxHbZoom;
	@FXML
	public CheckBox fxChkHwDecode;
	@FXML
	public RadioButton fxRbFit;
	@FXML
	public RadioButton fxRb100;
	@FXML
	public RadioButton fxRb200;
	
	
	private VideoPlayerV player;

	public PopOverPlayerTools(IContext ctx) {
		super(ctx);
	}
	
	@Override
	public void closePopOver() {
	}
	
	@FXML
	public void fxHandleBtnNextFrame() {
		player.showNextFrame(true);
	}
	
	@FXML
	public void fxHandleBtnPrevFrame() {
		player.showPrevFrame();
	}
	
	@FXML
	public void fxHandleBtnSaveFrame() {
		player.saveFrame();
	}
	
	@FXML
	public void fxHandleChkHwDecode() {
	}
	
	@FXML
	public void fxHandleTbZoom() {
		// Maps the selected radio to a zoom code: Fit to 0, 100 to 2, 200 to 3. With nothing
		// selected, Fit is selected and 0 is used.
		if(fxRbFit.isSelected()) {
			player.setZoom(0);
		} else if(fxRb100.isSelected()) {
			player.setZoom(2);
		} else if(fxRb200.isSelected()) {
			player.setZoom(3);
		} else {
			fxRbFit.setSelected(true);
			player.setZoom(0);
		}
		// Runs after setZoom, so the player already holds the new zoom value when it is handed on.
		new VideoPlayerZoom(getContext()).setZoom(player);
	}
	
	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.TOP_LEFT;
	}

	@Override
	public Button getCancelButton() {
		return null;
	}

	@Override
	public Button getCloseButton() {
		return fxBtnClose;
	}

	/**
	 * Height keeps the original aspect ratio. For example, original 1920x1080, w=960, factor 0.5
	 * gives aspect 1.777…, h=540 and "960x540 (50%)". A factor of zero or below leaves out the
	 * percentage.
	 */
	private String getResolutionChoiceString(int w, double factor) {
		Size orig = player.getJob().getOriginalSize();
		double aspect = orig.width / orig.height;
		int h = (int) (w / aspect);
		String sizestr= w + SIZESEP + h;
		if (factor > 0) {
			sizestr += " ("+(int)(100*factor) + "%)";
		}
		return sizestr;
	}

	private void handlePreviewSizeSelectionChanged(String val) {
		try {
			// "960x540 (50%)" yields "960". A null value or one without the separator throws, and
			// the exception leaves the preview width unchanged.
			val = val.substring(0, val.indexOf(SIZESEP));
			int w = Integer.parseInt(val);
			player.setPreviewWidth(w);
		} catch (Exception ex) {
		}
	}

	private void initResolutionChoiceBox() {
		fxCbPreviewSize.getItems().clear();
		
		double origW = player.getJob().getOriginalSize().width;
		int currentW = player.getPrefVideoWidth();


		// The first entry is the player's current preferred width, with no percentage; select(0)
		// below makes it the initial choice.
		fxCbPreviewSize.getItems().add(
				getResolutionChoiceString(currentW, -1));

		for (double fraction : FRACTIONS) {
			int fw = (int) (origW * fraction);

			// The width cap depends on RAM: 1920, or 1280 below 8192 MB, or 640 at 4096 MB or
			// less.
			int maxwidth = 1920;
			if (getContext().getTools().osTools.getRAMMb() < 8 * 1024) {
				maxwidth = 1280;
			}
			if (getContext().getTools().osTools.getRAMMb() <= 4 * 1024) {
				maxwidth = 640;
			}

			int fwfix = MathTools.clamp(fw, 240, maxwidth);
			// A clamped width no longer matches its fraction, so the percentage is dropped. For
			// example, with origW 3840 and a 1920 cap, 0.75 gives 2880, which is clamped to 1920.
			if (fwfix != fw) {
				fraction = -1;
			}

			boolean contains = false;
			// Skips widths already listed, judged by the entry text starting with the width
			// digits. In the 3840 example, the clamped 1920 from 0.75 and 1.0 is skipped after 0.5
			// has added "1920x1080 (50%)".
			for(int i=0;i< fxCbPreviewSize.getItems().size(); i++) {
				String it=fxCbPreviewSize.getItems().get(i);
				if (it.startsWith(""+fwfix)) {
					contains = true;
				}
			}
			
			if (!contains) {
				fxCbPreviewSize.getItems().add(
						getResolutionChoiceString(fwfix, fraction));
			}
		}
		// Selection happens before the listener is attached, so this initial choice does not call
		// setPreviewWidth.
		fxCbPreviewSize.getSelectionModel().select(0);
		
		initResolutionChoiceBoxEvents();
	}

	private void initResolutionChoiceBoxEvents() {
		fxCbPreviewSize.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<String>() {
					@Override
					public void changed(
							ObservableValue<? extends String> observable,
							String oldValue, String newValue) {
						handlePreviewSizeSelectionChanged(newValue);
					}
				});
	}

	private void initZoomSelection() {
		// Zoom values other than 0, 2 and 3 leave the radio selection as it was.
		if (player.getZoom() == 2) {
			fxRb100.setSelected(true);
		} else if (player.getZoom() == 3) {
			fxRb200.setSelected(true);
		} else if (player.getZoom() == 0) {
			fxRbFit.setSelected(true);
		}
		
		try {
			Size orig = player.getJob().getOriginalSize();
			int w=(int)orig.width;
			int h=(int)orig.height;
			String sizestr= w + SIZESEP + h;
			
			// The 100% label shows the original frame size, for example "(1920x1080)". If the size
			// cannot be read, only the plain label is used.
			fxRb100.setText(JavaApplication.getLabel("pct100")+" ("+sizestr+")");
		} catch(Exception ex) {
			fxRb100.setText(JavaApplication.getLabel("pct100"));
		}
		
	}

	@Override
	public boolean isNoArrow() {
		return false;
	}
	

	/**
	 * Sets the player, then builds the choice box and the zoom radios from it. Both steps read
	 * player, so it is assigned first.
	 */
	public void setPlayer(VideoPlayerV player) {
		this.player = player;
		
		initResolutionChoiceBox();

		initZoomSelection();
	}

}
