/*
 * Fills a camera ChoiceBox for a job and keeps it current. initCamerasList stores the box, the
 * job, the unknown-entry override and the name checker in fields. It fills the box if it is empty,
 * selects the job's camera and subscribes to the camera library's change observers. It also makes
 * the box's parent open a grouped context menu in place of the box's own popup. The list starts
 * with an unknown entry and shows the input file's camera with a recommended suffix. Selection
 * code appends that suffix whenever the plain name is missing. On library changes,
 * handleCamerasChanged rebuilds the items and keeps the earlier selection if it is still listed.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.opencv.profile.ICamNameValidChecker;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public class ListCamerasHelper extends ContextOwner {

	private ChoiceBox<String> cbCam=null;
	private Job job=null;
	private String unknownCamOverride=null;
	
	/**
	 * May be null through the short initCamerasList overload; it is passed unchanged to the camera
	 * library.
	 */
	ICamNameValidChecker ccheck;

	public ListCamerasHelper(IContext ctx) {		
		super(ctx);
	}
	
	private List<String> createCamerasList(Job j,String unknownCamStringOverride,ICamNameValidChecker camCheck) {		
		List<String> cams=CameraLibrary.getInstance(getContext()).getCameraDisplayNamesSorted(camCheck,false,true);
		if(j!=null && j.getInputFile().getCamera()!=null) {
			// if the input file's camera is in the list, mark it as recommended
			for(int i=0;i<cams.size();i++) {
				String camname=cams.get(i);
				// Only the first matching entry is replaced in place; for example, "Cam X" at
				// index 3 becomes "Cam X" plus the reccamera label, still at index 3.
				if(camname.equals(j.getInputFile().getCamera().getDisplayName())) {					
					String camRecommended=getRecommendedCamera(camname);
					cams.remove(i);
					cams.add(i, camRecommended);
					break;
				}
			}
		}
		// Inserted last at index 0, so the first item is always the unknown or override entry; the
		// fallback select(0) calls rely on this.
		if(unknownCamStringOverride==null) {
			cams.add(0,Camera.UNKNOWN);
		} else {
			cams.add(0,unknownCamStringOverride);
		}
		return cams;
	}
	
	private void createContextMenuClicking() {
		Parent p=cbCam.getParent();
		p.setCursor(Cursor.HAND);
		// Mouse transparency lets clicks fall through to the parent, whose handler consumes the
		// event and opens the grouped menu instead of the box's popup.
		cbCam.setMouseTransparent(true);		
		p.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				event.consume();
				showCamContextMenu();
			}
		});
	}
	
	private String getRecommendedCamera(String camname) {
		return camname + JavaApplication.getLabel("reccamera");		
	}
	
	private void handleCamerasChanged() {
		try {
			if(cbCam!=null && job!=null) {
				// init
				String selectedCam=cbCam.getSelectionModel().getSelectedItem();
				cbCam.getItems().clear();
				List<String> createCamerasList=createCamerasList(job,unknownCamOverride,ccheck);
				cbCam.getItems().addAll(createCamerasList);
				// The job's camera is selected first, then overridden by the earlier user choice
				// if that string is still listed; a null or vanished choice falls back to index 0.
				selectCamFromJob(cbCam,job);
				if(createCamerasList.contains(selectedCam)) {
					cbCam.getSelectionModel().select(selectedCam);
				} else {
					cbCam.getSelectionModel().select(0);
				}
			}			
		} catch (Exception ex) {
			log(ex);			
		}
	}
	
	public void initCamerasList(ChoiceBox<String> cbCamera,final Job j) {
		initCamerasList(cbCamera,j,null,null);		
	}

	public void initCamerasList(ChoiceBox<String> cbCamera,final Job j,final String unknownCamStringOverride,final ICamNameValidChecker camCheck) {
		cbCam=cbCamera;
		job=j;
		unknownCamOverride=unknownCamStringOverride;
		ccheck=camCheck;
		
		// A box that already has items keeps them unchanged. Every call registers one more
		// observer on each library list.
		if(cbCamera.getItems().size()==0) {			
			List<String> createCamerasList=createCamerasList(j,unknownCamStringOverride,camCheck);
			cbCamera.getItems().addAll(createCamerasList);
		}
		// init selection
		selectCamFromJob(cbCamera,j);
		// refresh when enabled or user cameras change
		final Delegs.VoidObserver obsCamChanged=new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				handleCamerasChanged();
			}
		};
		
		CameraLibrary.getInstance(getContext()).observersEnabledCamerasChanged.add(obsCamChanged);
		CameraLibrary.getInstance(getContext()).observersUserCamerasListChanged.add(obsCamChanged);
		
		createContextMenuClicking();

	}
	
	public void selectCamFromJob(ChoiceBox<String> cbCamera,Job j) {
		try {
			// The fisheye part's camera takes precedence over the input file's camera.
			Camera cam=j.getJobParts().getFisheye().getCamera();
			if(cam==null) { cam=j.getInputFile().getCamera(); }
			// When cam is null and the box is empty, the else branch throws on cam, and the catch
			// clears the selection.
			if(cam==null && cbCamera.getItems().size()>0) { 
				cbCamera.getSelectionModel().select(0);
			} else {
				String dispName=cam.getDisplayName();
				// The list may hold the camera only in its suffixed recommended form, so that form
				// is tried when the plain name is absent.
				if(!cbCamera.getItems().contains(dispName)) {
					dispName=getRecommendedCamera(dispName);
				}
				cbCamera.getSelectionModel().select(dispName);				
			}			
		} catch (Exception ex) {
			cbCamera.getSelectionModel().select(null);
		}		
	}
	
	private void showCamContextMenu() {
		ContextMenu cameras=new ContextMenu();	
						
		// fisheye camera
		final List<String> builtInCams;
		final List<String> allCams;
		// The false flag gives the built-in names and the true flag gives all names; the user
		// cameras are the difference between the two.
		builtInCams=CameraLibrary.getInstance(getContext()).getCameraDisplayNamesSorted(ccheck,false,false);
		allCams=CameraLibrary.getInstance(getContext()).getCameraDisplayNamesSorted(ccheck,false,true);

		// determine first words:
		List<String> firstWords=new ArrayList<String>();
		for(final String cam:builtInCams) {
			// Groups by the text before the first space; for example, "Brand A1" and "Brand B2"
			// share one "Brand" submenu.
			String firstWord=cam.split(" ")[0];
			if(!firstWords.contains(firstWord))	{ firstWords.add(firstWord); }
		}
		
		// make a submenu for each first word:
		for(String fw:firstWords) {
			Menu group=new Menu(fw);
			cameras.getItems().add(group);
			for(final String cam:builtInCams) {
				if(cam.startsWith(fw)) {
					MenuItem micam=new MenuItem(cam);
					micam.onActionProperty().set(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							String sel=cam;
							// The same suffix fallback as in selectCamFromJob, because the
							// recommended camera is listed only under its suffixed name.
							if(!cbCam.getItems().contains(sel)) { sel=getRecommendedCamera(sel); }
							cbCam.getSelectionModel().select(sel);
						}					
					});					
					group.getItems().add(micam);
				}
			}
		}
		
		// if user cams, show them too:
		if(allCams.size()>builtInCams.size()) {
			cameras.getItems().add(new SeparatorMenuItem());			
			Menu group=new Menu("User");
			cameras.getItems().add(group);
			for(final String cam:allCams) {
				if(!builtInCams.contains(cam)) {
					MenuItem micam=new MenuItem(cam);
					micam.onActionProperty().set(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							String sel=cam;
							if(!cbCam.getItems().contains(sel)) { sel=getRecommendedCamera(sel); }
							cbCam.getSelectionModel().select(sel);
						}					
					});					
					group.getItems().add(micam);
				}
			}
		}
			
		cameras.show(cbCam, Side.BOTTOM, 0, 0);
	}
}
