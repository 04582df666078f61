package np.app.fixflick.control;

import java.util.ArrayList;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import org.op.opencv.CvTools;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

/**
 * Provides abstract input file viewer, that can provide the processed
 * image
 *
 */
public abstract class PlayerAnchorPane extends ContextOwner implements IImageDataProvider{
	private static final int WAITQUICKMS = 100;
	protected Job job;
	@FXML public CheckBox fxChkPreview;
	protected final CvTools cvt;
	@FXML public Node fxImgLoad;
	protected VideoPlayerC vpc = VideoPlayerC.getInstance(getContext());
	protected boolean isPreviewFilters = true;
	/**
	 * Volatile because it is set from the FX thread and read by the worker.
	 */
	protected volatile boolean isFiltersRecalcRequired = true;
	protected volatile boolean isRecalculatingFilters = false;
	/**
	 * The flag is cleared before applyFilters, so a request arriving during the recalculation sets
	 * it again and the pass is repeated. After an exception, the flag is set again so the next
	 * update request repeats the pass.
	 */
	private final Runnable updateImageRunnable = new Runnable(){
		@Override public void run() {
			try {
				if (isFiltersRecalcRequired) {
					isFiltersRecalcRequired = false;
					isRecalculatingFilters = true;
					applyFilters();
					isRecalculatingFilters = false;
				}
				if (isFiltersRecalcRequired)
					updateImage();
			} catch (Exception ex) {
				log(ex);
				isFiltersRecalcRequired = true;
			} finally {
				isRecalculatingFilters = false;
			}
		}
	};
	@SuppressWarnings("unchecked")
	ArrayList<ImageObserver> observersImageData = new ArrayList<ImageObserver>();
	protected volatile boolean isUpdateFiltersQuickNeeded = false;
	private boolean disposed = false;
	protected final FxCvTools fxcvt = FxCvTools.getInstance(getContext());
	AnimationTimer loopFiltersQuick = null;
	public PlayerAnchorPane(IContext ctx){
		super(ctx);
		this.cvt = CvTools.getInstance(ctx);
		// Calls doUpdateFiltersQuick on every FX pulse from construction until dispose. Subclasses
		// return early when no quick update is pending.
		loopFiltersQuick = new AnimationTimer() {
			@Override public void handle(long now) {
				doUpdateFiltersQuick();
			}
		};
		loopFiltersQuick.start();
	}
	@SuppressWarnings("unchecked")
	@Override public void addImageDataObserver(ImageObserver obs){
		this.observersImageData.add(obs);
	}
	
	protected abstract void applyFilters();
	
	/**
	 * Stops the per-frame timer, which otherwise keeps running after the view is dropped.
	 */
	public void dispose(){
		this.disposed = true;
		loopFiltersQuick.stop();
	}
	
	protected abstract void doUpdateFiltersQuick();
	
	@FXML public void fxHandleChkPreview(){
		boolean p = false;
		p=this.fxChkPreview.isSelected();
		this.setPreviewFilters(p);
	}
	
	/**
	 * Returns current input image
	 * @return
	 */
	public final Image2Process getCurrentImage(){
		return getCurrentImage(-1);
	}
	
	/**
	 * Gets current input image, scaled to fit into the given width
	 * if <code>fitWidth&gt;0</code>.
	 * @param fitWidth
	 * @return
	 */
	public abstract Image2Process getCurrentImage(int fitWidth);
	/**
	 * Radius r of the region around the pointed pixel that is provided to image data observers.
	 * @return
	 */
	@Override public int getImageDataProvideRadius(){return 3;}
	/**
	 * Returns the region of radius r around the pixel (x,y) under the mouse.<br/>
	 * Sets outXyCoords to the left corner of the region from which the matrix is procured 
	 * @param iv
	 * @param ev
	 * @param outXyCoords
	 * @return
	 */
	private Image getImageDataToProvide(ImageView iv, MouseEvent ev, int[] outXyCoords){
		try{
			int radius= this.getImageDataProvideRadius();
			int x=0,y=0;
			Image i = iv.getImage();
			double aspectImg = i.getWidth()/i.getHeight();
			double aspectFit = iv.getFitWidth()/iv.getFitHeight();
			double dispWidth=i.getWidth(), dispHeight=i.getHeight();
			
			if (aspectImg<aspectFit){
				dispHeight = iv.getFitHeight();
				dispWidth = dispHeight*aspectImg;
			}else{
				dispWidth = iv.getFitWidth();
				dispHeight = dispWidth/aspectImg;
			}
			x = (int) ((ev.getX()/ dispWidth)*i.getWidth()); 
			y = (int) ((ev.getY()/ dispHeight)*i.getHeight());
			
			Mat m = this.fxcvt.getMat(i);
			// The region is clamped to the image bounds near the edges.
			int y1=Math.max(0, y-radius);
			int y2 = Math.min(y+radius+1, m.rows());
			int x1=Math.max(0, x-radius);
			int x2 = Math.min(x+radius+1, m.cols());
			
			m = m.submat(y1, y2, x1, x2);
			outXyCoords[0]=x1;
			outXyCoords[1]=y1;
			
			return this.fxcvt.getImage(m);
		}catch (Exception ex){
			log(ex);
			return null;
		}
		
	}
	public abstract ImageView getImageView();
	protected abstract ImageView getMainImageView();
	
	/**
	 * Mouse moves send the region around the pointer to the observers. A click confirms it.
	 */
	protected void initImageDataProviding(){
		getMainImageView().setOnMouseMoved(new EventHandler<MouseEvent>(){
			@Override public void handle(MouseEvent mouseEvent) {
				triggerImageDataObservers(getMainImageView(), mouseEvent);
			}
		});
		this.getMainImageView().setOnMouseClicked(new EventHandler<MouseEvent>(){
			@Override public void handle(MouseEvent mouseEvent) {
				triggerImageDataObserversConfirmation();
			}
		});
	}
	
	public boolean isPreviewFilters() {
		return isPreviewFilters;
	}
	@SuppressWarnings("unchecked")
	@Override public void removeImageDataObserver(ImageObserver obs){
		this.observersImageData.remove(obs);
	}
	
	public abstract void setJob(Job job);
	
	public void setPreviewFilters(boolean isPreview){
		this.isPreviewFilters = isPreview;
	}
	@SuppressWarnings("unchecked")
	private void triggerImageDataObservers(ImageView iv, MouseEvent ev){
		// The region is only extracted when at least one non-null observer exists.
		boolean hasObservers=false;
		for (ImageObserver obs:this.observersImageData){
			if (obs!=null){
				hasObservers=true;
				break;
			}
		}
		if (hasObservers){
			int[] coords = new int[2];
			Image imageToSend=getImageDataToProvide(iv, ev, coords);
			
			for (ImageObserver obs:this.observersImageData){
				if (obs!=null && imageToSend!=null){
					obs.setImage(imageToSend, coords[0], coords[1]);
				}
			}
		}
	}
	@SuppressWarnings("unchecked")
	private void triggerImageDataObserversConfirmation(){
		for (int i=0;i<this.observersImageData.size();i++){
			ImageObserver obs = this.observersImageData.get(i);
			if (null!=obs){
				obs.confirm();
			}
		}
	}
	
	/**
	 * Marks the filters dirty. A new run is started only when no recalculation is running.
	 */
	public void updateFilters() {
		isFiltersRecalcRequired = true;
		if (!isRecalculatingFilters) { // a running recalculation picks up the flag itself
			updateImage();
		}
	}

	/**
	 * Picked up by the per-frame timer on the next pulse.
	 */
	protected void updateFiltersQuick() {
		this.isUpdateFiltersQuickNeeded=true;
	}
	
	/**
	 * Shows the loading indicator on the FX thread, then runs the recalculation on a worker.
	 */
	protected void updateImage() {
		FxTools.getInstance(getContext()).runInUiThread(new Runnable(){@Override public void run() {
			if (fxImgLoad!=null)
				fxImgLoad.setVisible(true);
		}});
		FxTools.getInstance(getContext()).runInWorker(updateImageRunnable);
	}
}
