/*
 * Builds a grid with one row per color of the job's color-map palette: a disabled swatch of the
 * original color and a picker for the color it maps to. Pickers are kept in a map keyed by
 * original color. Any picker change builds a new ColorMap from every picker and stores it in the
 * job part, while updateUiFromJob pushes the job's mapping back into the pickers. setModel
 * rebuilds the grid, so the rows follow the palette present at that moment. A separate button
 * opens a popup that follows the mouse and records a background pixel coordinate in the job part.
 */
package np.app.fixflick.control.filterpanels;

import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.ColorPickPopup;
import np.app.fixflick.control.IColorPickerPopupCallback;

import org.op.opencv.palette.ColorMap;
import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColorMap;
import org.op.video.job.jobparts.JobParts;

public class FilterPanelPalette extends FilterPanelBase {

	/**
	 * Keyed by original color; a color that appears twice in the palette keeps only its last
	 * picker here.
	 */
	private final HashMap<Color, ColorPicker> mapPaletteReplacePickers = new HashMap<Color, ColorPicker>();
	@FXML public VBox fxVbRoot;

	private GridPane grid=null;
	
	public FilterPanelPalette(IContext ctx) {
		super(ctx);
	}

	private void addToGrid(Node n,int r,int c) {
		grid.getChildren().add(n);
		GridPane.setRowIndex(n, r);
		GridPane.setColumnIndex(n, c);
	}
	
	@Override
	protected void enableSubControls() {
	}

	private void fillGrid() {
		grid.getChildren().clear();
		mapPaletteReplacePickers.clear();
		// Constraints are reset before content so the row count matches the current palette.
		fillGridRowColConstraints();
		fillGridContent();
	}
	
	private void fillGridContent() {
	
		// Row 0 holds the two headers; palette color i goes on row i + 1, with the original in
		// column 1 and the mapped color in column 2.
		addToGrid(new Label(JavaApplication.getLabel("incol")),0,1);
		addToGrid(new Label(JavaApplication.getLabel("outcol")),0,2);
		
		JobPartColorMap jpcm = getJobPart();
		if( null != jpcm.getMatPalette() && null != jpcm.getMatPalette().getPalette() ) {
			for( int i = 0; i < jpcm.getMatPalette().getPalette().size(); i++ ) {
				Color palcolor = jpcm.getMatPalette().getPalette().get(i);
				int index = i+1;
				ColorPicker picker = initColorPickerMap(palcolor, index,false,false,null);
				mapPaletteReplacePickers.put(palcolor, picker);
			}
		}
	}
	
	/**
	 * Three columns, and two base rows plus one per palette color: 4 colors give 6 row
	 * constraints, for rows 0 through 5.
	 */
	private void fillGridRowColConstraints() {
		ObservableList<ColumnConstraints> cc = grid.getColumnConstraints();
		cc.clear();
		cc.add(new ColumnConstraints());
		cc.add(new ColumnConstraints());
		cc.add(new ColumnConstraints());
		
		ObservableList<RowConstraints> rc = grid.getRowConstraints();
		rc.clear();
		rc.add(new RowConstraints());
		rc.add(new RowConstraints());
		JobPartColorMap jpcm = getJobPart();
		if( null != jpcm.getMatPalette() && null != jpcm.getMatPalette().getPalette() ) {
			for( int i = 0; i < jpcm.getMatPalette().getPalette().size(); i++ ) {
				rc.add(new RowConstraints());
			}
		}
	}	

	@FXML
	public void fxHandleBtnBgPicker() {
		if(parent!=null)
			parent.closeOpenPops();
		try {
			// open color picker popup:
			FxRootControl<ColorPickPopup> fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("ColorPickPopup"));
			final ColorPickPopup wbp = fxrc.controller;
			wbp.setImageDataProvider(parent.getEditor().getPlayer());
			wbp.setCallback(new IColorPickerPopupCallback() {
				@Override
				public void handleColorPicked(Color c, int x, int y) {
					// Only the pixel coordinate is stored; the picked color c is not used.
					getJobPart().setBgPixelCoord(x, y);
				}
			});
			PopOverCreator poc = PopOverCreator.getInstance(getContext());
			// show popup with this control:
			((FxApp) getContext().getApp()).setCursor(Cursor.HAND);
			// The Runnable restores the cursor, releases the image provider, closes the popups and
			// redraws, so the stored coordinate reaches both the panel and the preview.
			poc.createPopOverFollowingMouse((RootScene) ((FxApp) getContext().getApp()).getMainStage().getScene(), fxrc.root, wbp, new Runnable() {
				@Override
				public void run() {
					((FxApp) getContext().getApp()).setCursor(Cursor.DEFAULT);
					wbp.unsetImageDataProvider();
					PopOverCreator.getInstance(getContext()).closeAllPops();
					updateUiFromJob();
					parent.getEditor().updateFilterCacheAndShowCurrentFrame();
				}
			});

		} catch (Exception e) {
			((FxApp) getContext().getApp()).setCursor(Cursor.DEFAULT);
			// A failure is only printed, after the cursor is restored; the job is left unchanged.
			e.printStackTrace();
		}
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getColorMap().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[] {};
	}

	@Override
	protected JobPartColorMap getJobPart() {
		return jobModel.getJobParts().getColorMap();
	}

	@Override
	protected String getTpUiBindId() {
		return "filterpanel.fxtppalette";
	}
	
	/**
	 * The picker starts at the original color, which is also kept as user data, and switches to
	 * the mapped color if the job's map has one.
	 */
	private ColorPicker initColorPickerMap(Color color, int row, boolean enableTransparent, boolean isBackgroundPicker, Control eyeDropButton) {

		ColorPicker cpMap = FxTools.getInstance(getContext()).createColorPicker(getContext(), null, true);
		cpMap.setValue(color);
		cpMap.setUserData(color);
		ColorMap colmap = getJobPart().getColorMap();
		if (colmap != null) {
			Color mapped = colmap.getMappedColor(color);
			if (mapped != null) {
				cpMap.setValue(mapped);
			}
		}
		// Added after the initial values are set, so building the grid does not call
		// updateJobFromUi.
		cpMap.valueProperty().addListener(new ChangeListener<Color>() {
			@Override
			public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
				updateJobFromUi();
				PopOverCreator.getInstance(getContext()).closeAllPops();
			}
		});
		addToGrid(cpMap, row, 2);
		
		// The original swatch is a disabled picker inside an HBox, so clicks are handled by the
		// box; pickOnBounds makes its whole area clickable, not just painted pixels.
		final ColorPicker cpOrigDisabled = FxTools.getInstance(getContext()).createColorPicker(getContext());
		ValueRestore vs = ValueRestore.getInstance(getContext());
		vs.bindCustomColors(cpOrigDisabled, true);
		cpOrigDisabled.setValue(color);
		cpOrigDisabled.getStyleClass().add("pseudocolorpick");
		cpOrigDisabled.setDisable(true);
		HBox hbDisabledCp = new HBox();
		hbDisabledCp.setAlignment(Pos.CENTER_LEFT);
		hbDisabledCp.getChildren().add(cpOrigDisabled);
		hbDisabledCp.pickOnBoundsProperty().set(true);
		// clicking the original color resets the mapping to it
		hbDisabledCp.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				// Setting the mapped picker to the original fires its listener, which writes the
				// reset into the job.
				cpMap.setValue(cpOrigDisabled.getValue());
			}
		});
		addToGrid(hbDisabledCp, row, 1);
		
		return cpMap;
	}

	@Override
	protected void initControls() {
	}
	
	@Override
	public void setModel(Job jobModel, JobParts jps) {
		super.setModel(jobModel, jps);
		// The grid is rebuilt on every model change because its row count depends on that job's
		// palette.
		initGrid();
	}

	@Override
	protected void updateJobFromUi() {
		JobPartColorMap jpcm = getJobPart();
		// A fresh map each time, so only colors that currently have a picker end up in the job.
		ColorMap cm = new ColorMap();
		for (Color col : mapPaletteReplacePickers.keySet()) {
			if (col != null) {
				cm.put(col, mapPaletteReplacePickers.get(col).getValue());
			}
		}
		jpcm.setColorMap(cm);
	}

	@Override
	protected void updateUiFromJob() {
		// Calls off the FX application thread return without queuing anything, so a later call on
		// that thread is needed to refresh the pickers.
		if (!Platform.isFxApplicationThread()) {
			return;
		}

		JobPartColorMap jpcm = getJobPart();
		ColorMap cm = jpcm.getColorMap();
		if (cm != null) {
			for (Color c : mapPaletteReplacePickers.keySet()) {
				ColorPicker cpmap = mapPaletteReplacePickers.get(c);
				Color mapped = null;
				if (c != null) {
					mapped = cm.getMappedColor(c);
				}
				// A color with no mapping sets the picker to the original color. A changed value fires the
				// picker's listener, which rebuilds the job's map from the pickers while this loop
				// runs.
				cpmap.setValue(mapped != null ? mapped : c);
			}
		}
	}

	public void initGrid() {
		// A new grid on each call; the old one is dropped by clearing fxVbRoot before the new one
		// is added.
		grid = new GridPane();
		grid.setVgap(5);
		grid.setHgap(5);
		fillGrid();
		fxVbRoot.getChildren().clear();
		fxVbRoot.getChildren().add(grid);
	}
	
}
