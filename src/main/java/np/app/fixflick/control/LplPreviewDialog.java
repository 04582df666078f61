/*
 * Shows a grid of preset preview cards. init first renders the already-installed presets, then
 * downloads presets on a worker and rebuilds the grid from the downloaded list. Each card shows
 * the preset name, an install/apply hyperlink, the original and filtered images stacked with a
 * hover crossfade, and icons for the enabled job parts. setData must run before init, because init
 * reads the editor, the job and the installed presets. Installing a preset writes it, turns its
 * link into an apply link and reloads the advanced view's preset list.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.db.PresetWriter;
import np.app.fixflick.tools.PresetDownload;

import org.op.opencv.CvTools;
import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.FxAnimations;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;
import org.op.video.job.presets.PresetPreview;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class LplPreviewDialog extends PseudoModalDialog {
	private static final int PREFWIDTH = 230;
	private static final int W_PADDING = 10;
	/**
	 * Field initializers run after super(ctx), so getContext() is already usable here.
	 */
	private final CvTools cvt = CvTools.getInstance(getContext());
	protected List<Preset> installedLplPresets;
	private final FxCvTools fxcvt = FxCvTools.getInstance(getContext());
	@FXML
	public HBox fxHbStatus;
	@FXML
	public FlowPane fxFpRoot;
	IEditor editor = null;
	Mat curFrame = null;
	List<Preset> allLplPresets = null;
	Job job;
	JobsViewAdvanced jaw = null;

	public static Image IMG_JP_COLOR;
	public static Image IMG_JP_EFFECT;
	public static Image IMG_JP_SHARP;
	public static Image IMG_JP_TILTSHIFT;
	public static double IMG_JP_FIT_WIDTH;
	public static double IMG_JP_FIT_HEIGHT;

	static {
		// Loading stops at the first failing image, so that image and every image after it stay
		// null and their icons render empty.
		try {
			AppFace appFace = AppFace.get();
			IMG_JP_COLOR = new Image(appFace.getImageResource("tbbg-color-fp.png").toExternalForm());
			IMG_JP_EFFECT = new Image(appFace.getImageResource("tbbg-effect-fp.png").toExternalForm());
			IMG_JP_SHARP = new Image(appFace.getImageResource("tbbg-sharp-fp.png").toExternalForm());
			IMG_JP_TILTSHIFT = new Image(appFace.getImageResource("tbbg-tiltshift-fp.png").toExternalForm());
		} catch (Exception e) {
			// Icons that fail to load stay unset
		}
		IMG_JP_FIT_WIDTH = 24;
		IMG_JP_FIT_HEIGHT = 15;
	}

	public LplPreviewDialog(IContext ctx) {
		super(ctx);
	}

	/**
	 * The icon row is attached before it is filled, so a preset with no enabled parts still gets
	 * an empty row with its top padding. Icons appear in the order color, effect, tilt-shift,
	 * sharpen.
	 */
	private void addPreviewJobPartIcons(Preset p, VBox vb) {
		HBox hbImgs = new HBox();
		hbImgs.setSpacing(5);
		hbImgs.setAlignment(Pos.CENTER);
		hbImgs.setPadding(new Insets(7, 0, 0, 0));
		vb.getChildren().add(hbImgs);

		Node nodeToAdd = null;

		JobParts jp = p.getJob().getJobParts();

		if (jp.getColor().isEnabled()) {
			nodeToAdd = getPreviewJobPartIcon(IMG_JP_COLOR, JavaApplication.getLabel("fixcol"));
			hbImgs.getChildren().add(nodeToAdd);
		}

		if (jp.getEffect().isEnabled()) {
			nodeToAdd = getPreviewJobPartIcon(IMG_JP_EFFECT, JavaApplication.getLabel("effect"));
			hbImgs.getChildren().add(nodeToAdd);
		}

		if (jp.getTiltShift().isEnabled()) {
			nodeToAdd = getPreviewJobPartIcon(IMG_JP_TILTSHIFT, JavaApplication.getLabel("tiltshift"));
			hbImgs.getChildren().add(nodeToAdd);
		}

		if (jp.getSharpen().isEnabled()) {
			nodeToAdd = getPreviewJobPartIcon(IMG_JP_SHARP, JavaApplication.getLabel("sharpen"));
			hbImgs.getChildren().add(nodeToAdd);
		}
	}

	private void applyPreset(Preset p) {
		if (p != null) {
			// With an open editor, the preset goes through its filters panel. Otherwise only the
			// preset's name is recorded on the job's metaProps.
			if (null != editor) {
				editor.getFiltersPanel().applyPreset(p);
			} else {
				job.metaProps.lplPresetName.set(p.getName());
			}
		}
	}

	private void beginDownload() {
		// The list is shared between the two runnables: the first fills it with the download
		// result, the second passes it to handleDownloadedLplPresets.
		final List<Preset> plist = new ArrayList<Preset>();
		FxTools.getInstance(getContext()).runInWorker(new Runnable() {
			@Override
			public void run() {
				// download lpl presets
				PresetDownload pd = new PresetDownload(getContext());
				List<Preset> list = pd.downloadPresetsFromLpl();
				plist.addAll(list);
			}
		}, new Runnable() {

			@Override
			public void run() {
				// show the downloaded presets
				handleDownloadedLplPresets(plist);
			}
		});
	}

	private void buildPreview(Preset p, Image filtered, Image orig) {
		final VBox vb = new VBox();
		vb.setSpacing(5);
		vb.getStyleClass().add("boxlplpreset");

		final HBox hb = new HBox();
		hb.setSpacing(5);
		hb.getChildren().add(new Label(p.getName()));
		hb.getChildren().add(new Label("-"));

		hb.getChildren().add(this.getInstaller(p));
		hb.setAlignment(Pos.CENTER);
		FxTools.getInstance(getContext()).setAllHeights(hb, -1);
		vb.getChildren().add(hb);

		// Children stack in this order: the original image, the "original" label, then the
		// filtered image on top, which hides the label until it fades out.
		final StackPane sp = new StackPane();
		sp.setAlignment(Pos.BOTTOM_CENTER);
		sp.getChildren().add(FxTools.getInstance(getContext()).getImageView(orig, PREFWIDTH));
		Label lblOrig = new Label(JavaApplication.getLabel("original"));
		lblOrig.getStyleClass().add("lbllplpreset");
		sp.getChildren().add(lblOrig);

		final ImageView ivFilt = FxTools.getInstance(getContext()).getImageView(filtered, PREFWIDTH);
		sp.getChildren().add(ivFilt);
		sp.setOnMouseEntered(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				// Hovering fades the filtered image to opacity 0, revealing the original and its
				// label; leaving restores opacity 1.
				FxAnimations.animateOpacity(new Node[] {ivFilt}, new double[] {0}, null);
			}
		});
		sp.setOnMouseExited(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				FxAnimations.animateOpacity(new Node[] {ivFilt}, new double[] {1}, null);
			}
		});

		vb.getChildren().add(sp);

		addPreviewJobPartIcons(p, vb);
		vb.setAlignment(Pos.CENTER);
		// Card width is 230 + 10 * 2 = 250.
		FxTools.getInstance(getContext()).setAllWidths(vb, PREFWIDTH + W_PADDING * 2);

		fxFpRoot.getChildren().add(vb);
	}

	protected void buildPreviews(List<Preset> presetsToPreview) {
		// Preset.sort is applied to the caller's list itself, so installedLplPresets or
		// allLplPresets is the list affected.
		Preset.sort(presetsToPreview);

		// Clearing first means a later call, such as after the download, replaces the
		// installed-preset cards instead of adding to them.
		fxFpRoot.getChildren().clear();
		PresetPreview pp = new PresetPreview();

		Mat originalMat = null;
		originalMat = getOriginalMat();

		try {
			for (Preset p : presetsToPreview) {

				// Each preset works on its own clone, so filtering never alters originalMat, which
				// is shared across the loop.
				Mat frame = originalMat.clone();
				Image2Process i2p = new Image2Process(0, 0, frame, job);

				Mat filtered = pp.getPresetPreview(p, i2p, PREFWIDTH, PREFWIDTH, true);
				this.buildPreview(p, fxcvt.getImage(filtered), fxcvt.getImage(i2p.getMat()));

				cvt.release(filtered);
				cvt.release(i2p.getMat());
				cvt.release(frame);
			}
		} catch (Exception ex) {
			this.log(ex);
		} finally {
			cvt.release(originalMat);

		}

	}

	@FXML
	public void fxHandleBtnClose() {
		this.close();
	}

	@Override
	protected double getHeightFraction() {
		// Height uses the same fraction as width, 0.90.
		return getWidthFraction();
	}

	private Control getInstaller(Preset p) {
		final Hyperlink button = new Hyperlink(JavaApplication.getLabel("installpreset"));
		button.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// The link's current text decides the action: the install label installs, and any
				// other text applies. After the first click it always applies.
				if (button.getText().equals(JavaApplication.getLabel("installpreset"))) {
					makeApplyButton(button);
					installPreset(p);

					reloadAdvancedViewLplPresets();
				} else {
					applyPreset(p);
				}
			}

		});

		List<String> installedNames = Preset.getNames(installedLplPresets);
		// Installed presets are matched by name only, so a preset whose name is already installed
		// starts out as an apply link.
		if (installedNames.contains(p.getName())) {
			makeApplyButton(button);
		}

		return button;
	}

	private Mat getOriginalMat() {
		Mat original = null;
		try {
			// The editor's current frame at width 230 is preferred, with the job thumbnail as
			// fallback. Cloning lets buildPreviews release the result without touching the source.
			if (editor != null) {
				original = editor.getPlayer().getCurrentImage(PREFWIDTH).getMat().clone();
			} else {
				if (job != null) {
					original = job.getThumbnail().getMat().clone();
				}
			}
		} catch (Exception ex) {
			// No image available yet
		}
		return original;
	}

	private Node getPreviewJobPartIcon(Image img, String tooltip) {
		ImageView iv = new ImageView(img);
		iv.setFitWidth(IMG_JP_FIT_WIDTH);
		iv.setFitHeight(IMG_JP_FIT_HEIGHT);
		Label lb = new Label();
		lb.setGraphic(iv);
		lb.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		Tooltip tt = new Tooltip(tooltip);
		Tooltip.install(lb, tt);
		return lb;
	}

	@Override
	protected double getWidthFraction() {
		return 0.90;
	}

	private void handleDownloadedLplPresets(List<Preset> plist) {
		// The status box is cleared in both branches. The error label appears only when the
		// download yields nothing, and the installed-preset cards then stay in place.
		fxHbStatus.getChildren().clear();
		allLplPresets = plist;
		if (allLplPresets == null || allLplPresets.size() == 0) {
			final Label l = new Label(JavaApplication.getLabel("preseterror"));
			l.setTextAlignment(TextAlignment.CENTER);
			l.setAlignment(Pos.CENTER);
			fxHbStatus.getChildren().add(l);
		} else {
			buildPreviews(allLplPresets);
		}
	}

	@Override
	protected void init() {
		// The installed presets appear immediately; the downloaded set replaces them once the
		// worker finishes.
		buildPreviews(installedLplPresets);
		beginDownload();
	}

	// Stores an LPL preset in the preset library group
	private void installPreset(Preset p) {
		// This changes the group on the same Preset object the card keeps, so a later apply uses
		// the grouped preset.
		p.setGroup("Liquivid Preset Library");
		new PresetWriter(getContext()).writeSettings(p);
	}

	@Override
	protected boolean isPreventCloseApp() {
		return false;
	}

	private void makeApplyButton(Hyperlink button) {
		button.setText(JavaApplication.getLabel("apply"));
	}

	/**
	 * Reloads LPL presets onto advanced view
	 **/
	private void reloadAdvancedViewLplPresets() {
		try {
			// When jaw is given, the list is reloaded there. Otherwise the advanced view is
			// reached through the main stage's scene, and any cast or lookup failure is only
			// logged.
			if (jaw != null) {
				jaw.loadPresetList();
			} else {
				RootScene rs = (RootScene) ((FxApp) getContext().getApp()).getMainStage().getScene();
				rs.getViewTabs().getAdvancedView().loadPresetList();
			}
		} catch (Exception ex) {
			this.log(ex);
		}
	}

	/**
	 * These values are only stored here; nothing is built until init runs.
	 */
	public void setData(IEditor currentEditor, Job j, List<Preset> installedLplPresets, JobsViewAdvanced jaw) {
		job = j;
		this.jaw = jaw;
		this.installedLplPresets = installedLplPresets;
		editor = currentEditor;
	}
}
