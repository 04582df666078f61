/*
 * Drives the tilt-shift overlay on a preview image: the left/right handles rotate the band, the
 * top/bottom handles resize it and the center handle moves it. While a handle is dragged, the
 * offsets are kept in pending fields and drawn by updateUi on top of the values stored in the
 * job's JobPartTiltShift. On mouse release updateModel folds them into that part, clears them and
 * asks the editor to refresh. initialize wires the handles, and setImage supplies the image whose
 * job holds the part and whose data changes redraw the overlay.
 */
package np.app.fixflick.control;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import np.app.fixflick.control.filterpanels.ITiltShiftControllable;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class TiltShiftControl extends ImageThumbFilterController {
	/**
	 * Pending center move in screen pixels, relative to the stored center; zero outside a center
	 * drag.
	 */
	Delta dragCenter=new Delta();
	/**
	 * Pending size change as a fraction of the shown image width, negative when shrinking.
	 */
	double deltaSize=0;
	/**
	 * Pending rotation in degrees, added to the stored alpha.
	 */
	double deltaAngle=0;
	
	final Delta dragStartOnScreen = new Delta();
	final Delta dragStartInImage = new Delta();
	
	ITiltShiftControllable itsc=null;
	
	private final boolean isSettingImage=false;
	/**
	 * Keeps the job observer to one registration.
	 */
	private boolean addedJobObserver=false;

	protected final FxCvTools fxcvt;


	public TiltShiftControl(IContext ctx,final ITiltShiftControllable fbp) {
		super(ctx);
		this.fxcvt=FxCvTools.getInstance(getContext());
		this.itsc=fbp;
	}
	
	
	/**
	 * Only the first call registers, on the job of the image current at that time; job data
	 * changes are moved to the UI thread before updateUi runs.
	 */
	private void addJobObserver() {
		if (!addedJobObserver) {
			addedJobObserver=true;
			
			i2p.getJob().observersDataChanged.add(new Delegs.VoidObserver() {
				
				@Override
				public void invoke() {
					FxTools.getInstance(getContext()).runInUiThread(new Runnable() {
						
						@Override
						public void run() {
							updateUi();
							
						}
					});
				}
			});
		}
	}


	@Override
	protected ImageView getImageView() {
		return itsc.getTiltShiftImg();
	}
	
	/**
	 * Any exception while reading the job parts is turned into null, which every caller takes as
	 * "no tilt-shift part" and skips work.
	 */
	JobPartTiltShift getJpTs() {
		try {
			return i2p.getJobParts().getTiltShift();
		} catch (Exception ex) {
			return null;
		}
	}
	
	private void handleAngleDragged(int x,int y) {
		// Only horizontal movement counts: dragging 40 pixels right gives 20 degrees.
		deltaAngle=x*0.5;
		
		updateUi();

	}

	private void handleCenterDragged(int x,int y) {
		
		dragCenter.x=x;
		dragCenter.y=y;
		
		updateUi();
	}

	private void handleSizeDragged(int x,int y) {
		JobPartTiltShift jpts=getJpTs();
		if (jpts==null) { return; }
			// Size change is the drag length over the shown width: a drag of 30 by 40 pixels is 50
			// pixels, 0.1 of a 500-pixel-wide image.
			deltaSize=Math.sqrt(x*x+y*y);
			deltaSize/=getImageShowingWidth();

		// dragging towards the center shrinks the band
		double dist1=Math.sqrt(Math.pow(dragStartInImage.x-jpts.getX()*getImageShowingWidth(),2)+Math.pow(dragStartInImage.y-jpts.getY()*getImageShowingHeight(),2));
		double dist2=Math.sqrt(Math.pow(dragStartInImage.x+x-jpts.getX()*getImageShowingWidth(),2)+Math.pow(dragStartInImage.y+y-jpts.getY()*getImageShowingHeight(),2));
		
		// The band shrinks when the drag ends closer to the stored center than where it started.
		if (dist2<dist1) {
			deltaSize=-deltaSize;
		}
		
		updateUi();
		
	}

	private void initDrag(Button[] buttons, final Delegs.IntIntObserver handler) {
		EventHandler<MouseEvent> eventPress = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent mouseEvent) {
				// Start points are recorded only when a tilt-shift part exists; dragStartInImage,
				// in image-local coordinates, is what handleSizeDragged measures distances from.
				if (null!=getJpTs()) {
					dragStartOnScreen.x = mouseEvent.getSceneX();
					dragStartOnScreen.y = mouseEvent.getSceneY();
					
					Point2D p2d = itsc.getTiltShiftImg().sceneToLocal(dragStartOnScreen.x, dragStartOnScreen.y);
					
					dragStartInImage.x=p2d.getX();
					dragStartInImage.y=p2d.getY();
				}

			}
		};

		EventHandler<MouseEvent> eventDrag = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent mouseEvent) {

				double newx = (mouseEvent.getSceneX() - dragStartOnScreen.x);
				double newy = (mouseEvent.getSceneY() - dragStartOnScreen.y);

				// The handler gets the scene offset since the press, cut to whole pixels.
				handler.invoke((int)newx, (int)newy);

			}
		};
		
		EventHandler<MouseEvent> eventRelease = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent mouseEvent) {
				updateModel();
			}
		};

		for (Button btn : buttons) {
			btn.addEventHandler(MouseEvent.MOUSE_PRESSED, eventPress);
			btn.addEventHandler(MouseEvent.MOUSE_DRAGGED, eventDrag);
			btn.addEventHandler(MouseEvent.MOUSE_RELEASED, eventRelease);
		}
	}
	
	public void initialize() {
		

		initDrag(new Button[]{itsc.getBtnTsLeft(),itsc.getBtnTsRight()},new Delegs.IntIntObserver() {
			
			@Override
			public void invoke(int n1,int n2) {
				handleAngleDragged(n1,n2);
			}
		});
		
		initDrag(new Button[]{itsc.getBtnTsTop(),itsc.getBtnTsBottom()},new Delegs.IntIntObserver() {
			
			@Override
			public void invoke(int n1,int n2) {
				handleSizeDragged(n1,n2);
			}
		});
		
		initDrag(new Button[]{itsc.getBtnTsCenter()},new Delegs.IntIntObserver() {
			
			@Override
			public void invoke(int n1,int n2) {
				handleCenterDragged(n1,n2);
			}
		});
	}
	
	public void setImage(Image2Process image){
		Mat origMat=null;
		try {
			
			// When the inherited isUpdatingFilters flag is set, one call only clears it and
			// returns, leaving the image and i2p as they were.
			if (isUpdatingFilters) {
				isUpdatingFilters=false;
				return;
			}
				
			
			
			i2p=image;
			
			addJobObserver();
			
			// The view's image is replaced only when itsc.isSetImage() allows it; a downsized copy
			// is shown so the source Mat is left untouched.
			if (itsc.isSetImage()) {
	
				origMat=cvt.clone(i2p.getMat());
				origMat=downsizeMat(origMat);
				
				Image img=fxcvt.getImage(origMat);
				getImageView().setImage(img);
				
			}
		} finally {
			cvt.release(origMat);
		}
	}
	
	
	private void updateModel() {
		JobPartTiltShift jpts=getJpTs();
		if (jpts!=null) {
			
			// Pixel offsets become normalized coordinates: a 50-pixel move on a 500-pixel-wide
			// image adds 0.1 to x, and the result is kept in 0..1.
			double dcx=dragCenter.x/getImageShowingWidth()+jpts.getX();
			double dcy=dragCenter.y/getImageShowingHeight()+jpts.getY();
			
			jpts.setX(MathTools.clamp(dcx,0,1));
			jpts.setY(MathTools.clamp(dcy,0,1));
			
			double alpha = jpts.getAlpha()+deltaAngle ;
			// Angles above 180 drop by steps of 180, e.g. 170 plus 30 becomes 20.
			while (alpha > 180) {
				alpha-=180;
			}
			
			jpts.setAlpha(alpha);
			
			
			double size = jpts.getSize()+deltaSize;
			size=MathTools.clamp(size, 0, 1);
			jpts.setSize(size);
		}
		
		// Pending deltas are cleared only after being folded in, so updateUi then draws from the
		// part alone.
		dragCenter.x=0;
		dragCenter.y=0;
		deltaAngle=0;
		deltaSize=0;
		
		itsc.getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
		
		updateUi();
	}


	public void updatePreview(final Image2Process i2p) {
		try {
			i2p.setCutSection(itsc.getCutSection());
			setImage(i2p);
			updateUi();	
		} catch (Exception e) {
			// Any failure, checked or not, reaches the caller as a RuntimeException.
			throw new RuntimeException(e);
		}
		
	}


	private void updateUi() {
		JobPartTiltShift jpts=getJpTs();
		if (jpts!=null) {
			itsc.getHboxTiltShift1().setRotate(jpts.getAlpha()+deltaAngle);
			itsc.getHboxTiltShift2().setRotate(jpts.getAlpha()+deltaAngle);
			itsc.getHboxTiltShift3().setRotate(jpts.getAlpha()+deltaAngle);
			
			double dx=0;
			double dy=0;
			
			// The overlay is moved from the image center: width 400 and x of 0.75 give dx of 100,
			// plus any pending center drag.
			dx = getImageShowingWidth()*(jpts.getX()-0.5)+dragCenter.x;
			dy = getImageShowingHeight()*(jpts.getY()-0.5)+dragCenter.y  ;
			
			itsc.getHboxTiltShift1().setTranslateX(dx);
			itsc.getHboxTiltShift1().setTranslateY(dy);
			itsc.getHboxTiltShift2().setTranslateX(dx);
			itsc.getHboxTiltShift2().setTranslateY(dy);
			itsc.getHboxTiltShift3().setTranslateX(dx);
			itsc.getHboxTiltShift3().setTranslateY(dy);

			double s=jpts.getSize()+deltaSize;
			// For display only, the size is kept between 0.01 and 0.99 so the top and bottom
			// handles never meet or leave the image; the stored size may still be 0 or 1.
			s=MathTools.clamp(s,0.01,0.99);
			
			itsc.getBtnTsTop().setTranslateY(-s*getImageShowingHeight());
			itsc.getBtnTsBottom().setTranslateY(s*getImageShowingHeight());
		}
	}
	
}
