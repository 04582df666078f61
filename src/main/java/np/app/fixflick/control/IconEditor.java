/*
 * Shows an icon job as one preview or, for a file collection, as a scrolling tile grid with one
 * preview per contained job, all shaded by a shared colour palette. setJob hands the job to the
 * superclass, then either shows the previews at once when the colour map already holds a palette
 * or runs the palette analysis in a progress dialog. Both paths end by building the palette grid
 * and applying filters to every preview. For a collection it also listens for collection changes,
 * which mark the palette stale and rerun the analysis; dispose drops that listener before
 * disposing the previews.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import np.app.fixflick.control.filterpanels.FilterPanelAnimate;
import np.app.fixflick.control.filterpanels.FilterPanelPalette;
import np.app.fixflick.control.filterpanels.OutPanelIconAnimator;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.tools.observers.RunnableProgress;
import org.op.video.job.FileCollectionJob;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColorMap;

public class IconEditor extends PhotoEditor {
	/**
	 * Filled by initPreview in collection order; getFirstPreview and getPlayer read index 0, so
	 * they throw IndexOutOfBoundsException before initPreview runs or when a collection holds no
	 * jobs.
	 */
	private List<IconAnimatorPreview> iaPreviews=new ArrayList<IconAnimatorPreview>();
	FilterPanelPalette panelPalette;
	FilterPanelAnimate panelAnimate;
	OutPanelIconAnimator outPanel = null;

	/**
	 * Backs isInitFinished: cleared when the observed collection changes, set again after
	 * calcPalette runs or when an existing palette is shown directly.
	 */
	private boolean isImageAnalyzed = false;
	/**
	 * Kept together with the observer so the same observer instance can be removed from the same
	 * collection later.
	 */
	private FileCollectionJob observedCollection = null;
	private Delegs.VoidObserver collectionObserver = null;
	
	public IconEditor(IContext ctx) {
		super(ctx);
		
	}
	
	
	
	private void addFileCollectionChangeListener() {
		// Detaching first means repeated setJob calls leave no observer on an earlier collection
		// that could still trigger a recalculation.
		removeFileCollectionChangeListener();
		if(job instanceof FileCollectionJob) {
			observedCollection=(FileCollectionJob)job;
			collectionObserver=new Delegs.VoidObserver() {
				@Override
				public void invoke() {
					isImageAnalyzed=false;
					calcPaletteAndShowLater();
				}
			};
			observedCollection.obsFileCollectionChanged.add(collectionObserver);
		}
		
	}

	private void removeFileCollectionChangeListener() {
		if(observedCollection!=null)
			observedCollection.obsFileCollectionChanged.remove(collectionObserver);
		observedCollection=null;
		collectionObserver=null;
	}



	private void calcPaletteAndShow() {
		// The progress dialog drives rp: addObserver forwards the colour map's analysis progress
		// to the dialog, and getRunnable supplies the work that calls calcPalette and then flags
		// the image as analysed.
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("GenericProgressBarDialog"));
		GenericProgressBarDialog sp=(GenericProgressBarDialog)fxrc.controller;
		RunnableProgress rp=new RunnableProgress() {
			@Override
			public void addObserver(Delegs.IntIntObserver obs) {
				JobPartColorMap jpcm = job.getJobParts().getColorMap();
				jpcm.obsProgressAnalysis.add(obs);
			}
			@Override
			public Runnable getRunnable() {
				return new Runnable() {
					@Override
					public void run() {
						JobPartColorMap jpcm = job.getJobParts().getColorMap();
						jpcm.calcPalette();
						isImageAnalyzed=true;
						
					}
				};
			}
		};
		sp.setRun(rp);
		// The runnable handed to show rebuilds the palette grid and reapplies filters to every
		// preview.
		sp.show(fxrc,JavaApplication.getLabel("imganalyze"),false,new Runnable() {
			
			@Override
			public void run() {
				panelPalette.initGrid();
				showPreview();
				
			}
		});
		
	}

	
	private void calcPaletteAndShowLater() {
		// Posts the analysis to the JavaFX application thread, where the dialog is loaded and
		// shown.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				calcPaletteAndShow();
			}
		});
	}
	
	
	/*--------------------------------------------------------------------------------------------------*/
	/* Create all panels                                                                                */
	/*--------------------------------------------------------------------------------------------------*/
		public TitledPane createOutPanel() {
		// Reads job, so it needs a job set; panelPalette from createPanelPalette must likewise
		// exist before any deferred show from setJob runs, because both show paths call
		// panelPalette.initGrid.
		String fxml = AppFace.get().getFxml("OutPanelIconAnimator", "filterpanels");
		outPanel = OutPanelIconAnimator.load(this, fxml);
		outPanel.setModel(job, job.getJobParts());
		return outPanel.fxTpRoot;
	}
	public TitledPane createPanelAnimate() {
		String fxml = AppFace.get().getFxml(FilterPanelAnimate.class.getSimpleName(),"filterpanels");
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(fxml);
		panelAnimate = (FilterPanelAnimate) fxrc.controller;
		panelAnimate.setParent(getFiltersPanel());
		panelAnimate.setModel(job, job.getJobParts());
		return panelAnimate.fxTpRoot;
	}
	public TitledPane createPanelPalette() {
		String fxml = AppFace.get().getFxml(FilterPanelPalette.class.getSimpleName(),"filterpanels");
		FxRootControl fxrc = FxTools.getInstance(getContext()).load(fxml);
		panelPalette = (FilterPanelPalette) fxrc.controller;
		panelPalette.setParent(getFiltersPanel());
		panelPalette.setModel(job, job.getJobParts());
		return panelPalette.fxTpRoot;
	}
	
	public void dispose() {
		// Unsubscribing before teardown stops a later collection change from starting an analysis
		// on this editor.
		removeFileCollectionChangeListener();
		super.dispose();
		for(IconAnimatorPreview iap:iaPreviews)
			iap.dispose();
	}
	
	public IconAnimatorPreview getFirstPreview() {
		return iaPreviews.get(0);
	}
	
	@Override
	protected String getPreviewFxmlId() {
		return IconAnimatorPreview.class.getSimpleName();
	}
		
	/**
	 * A collection has no preview of its own: its first tile is the one colours are picked from.
	 */
	@Override
	public PlayerAnchorPane getPlayer() {
		return getFirstPreview();
	}

	public  List<IconAnimatorPreview> getPreviews() {
		return iaPreviews;
	}
	@Override
	public void initFilterPanel() {
		super.initFilterPanel();
		// Each listed panel gets setDoUpdate(false,false); previews are refreshed through this
		// class's update methods, which loop over every preview.
		getFiltersPanel().fpColor.setDoUpdate(false,false);
		getFiltersPanel().fpEffect.setDoUpdate(false,false);
		getFiltersPanel().fpFisheye.setDoUpdate(false,false);
		getFiltersPanel().fpFlicker.setDoUpdate(false,false);
		getFiltersPanel().fpMeta.setDoUpdate(false,false);
		getFiltersPanel().fpNoise.setDoUpdate(false,false);
		getFiltersPanel().fpRounded.setDoUpdate(false,false);
		getFiltersPanel().fpShake.setDoUpdate(false,false);
		getFiltersPanel().fpSharpness.setDoUpdate(false,false);
		getFiltersPanel().fpSpeed.setDoUpdate(false,false);
		getFiltersPanel().fpOverlays.setDoUpdate(false, false);
		getFiltersPanel().opOutput.setDoUpdate(false, false);
	}
	
	@Override
	protected void initPreview() {
		fxVboxPhoto.getChildren().clear();
		if(job instanceof FileCollectionJob) {
			FxTools fxt=FxTools.getInstance(getContext());
			TilePane tp=new TilePane();
			tp.setAlignment(Pos.CENTER);
			ScrollPane sp=new ScrollPane(tp);
			fxVboxPhoto.getChildren().add(sp);
			VBox.setVgrow(sp, Priority.ALWAYS);
			sp.setFitToWidth(true);
			FileCollectionJob fcj=(FileCollectionJob) job;
			for(Job j:fcj.getJobs()) {
				FxRootControl fxrc = FxTools.getInstance(getContext()).load(AppFace.get().getFxml(getPreviewFxmlId()));
				IconAnimatorPreview iap=(IconAnimatorPreview) fxrc.controller;
				iap.setJob(j);
				AnchorPane previewRoot=(AnchorPane) fxrc.root;
				VBox.setVgrow(previewRoot, Priority.ALWAYS);
				// Inserting at index 0 shows the tiles in reverse: for jobs A, B, C the grid reads
				// C, B, A while iaPreviews holds A, B, C, so the first preview is the last tile
				// shown.
				tp.getChildren().add(0, previewRoot);
				iaPreviews.add(iap);
				// Collection tiles lose their crop button.
				fxt.removeNodeFromParent(iap.fxBtnCrop);
				initPreview(iap, j);
			}
		} else {
			super.initPreview();
			// The superclass builds pPreview from getPreviewFxmlId, which names
			// IconAnimatorPreview, so the cast matches.
			iaPreviews.add((IconAnimatorPreview)pPreview);
			initPreview(iaPreviews.get(0),job);
		}
	}



	private void initPreview(IconAnimatorPreview iap, Job j) {
		iap.setZoom(2);
		iap.setJob(j);
		iap.setEditor(this);
		// The fit size comes from the editor's own job, not j, so every tile gets the same size; a
		// 32x32 original gives each tile a 32x32 fit.
		double width = getJob().getOriginalSize().width;
		iap.fxImgPhoto.setFitWidth(width);
		double height = getJob().getOriginalSize().height;
		iap.fxImgPhoto.setFitHeight(height);
	}
	
	@Override
	public boolean isInitFinished() {
		return isImageAnalyzed;
	}
	@Override
	public boolean setJob(Job j) {
		boolean ok = super.setJob(j);
		if(ok) {
			JobPartColorMap jpcm = getJob().getJobParts().getColorMap();
			// A palette already on the colour map skips analysis; the show is still deferred to
			// the FX thread.
			if(jpcm.getMatPalette()!=null){
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						showDirect();
					}
				});
			}else
				 calcPaletteAndShowLater();
			addFileCollectionChangeListener();
			return true;
		}
		return false;
	}
	
	private void showDirect() {
		isImageAnalyzed=true;
		panelPalette.initGrid();
		showPreview();
	}



	private void showPreview() {
		if(null!=iaPreviews)
			for(IconAnimatorPreview iap:iaPreviews)iap.applyFilters();
	}
	@Override
	public void updateFilterCacheAndShowCurrentFrame() {
		// Calls updateFilters on each preview, whereas showPreview calls applyFilters.
		if(null!=iaPreviews)
			for(IconAnimatorPreview iap:iaPreviews)iap.updateFilters();
	}
	

	@Override
	public void updateFilterCacheAndShowCurrentFrameDelayed() {
		// Does the same as the undelayed variant, with no delay of its own.
		if(null!=iaPreviews)
			for(IconAnimatorPreview iap:iaPreviews)iap.updateFilters();
	}
	
	
	
	

}
