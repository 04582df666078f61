/*
 * Settings for the animation step of a job. On init it tests each animation class offered for the
 * icon animator, groups usable ones into rows keyed by the first two words of their display name,
 * and builds clickable labels; a click while no preview is playing stores the preset, writes the
 * job and plays it once in every preview. updateJobFromUi copies speed, preset, canvas extension,
 * final delay and loop options into the job part and output settings, and updateUiFromJob does the
 * reverse, also enabling loop and delay controls according to what the output codec supports.
 * setModel wires change events and follows the first preview's playing state to lock the preset
 * list during playback.
 */
package np.app.fixflick.control.filterpanels;

import com.jfoenix.controls.JFXRippler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import np.app.fixflick.control.IconAnimatorPreview;
import np.app.fixflick.control.IconEditor;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.animatefx.animation.AnimationFX;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.general.InstanceByName;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobPartAnimate;
import org.op.video.job.jobparts.JobParts;

public class FilterPanelAnimate extends FilterPanelBase {
	/**
	 * Shown before variation labels in place of the group name; selectAnimationPreset also uses it
	 * to spot a variation and highlight its group label.
	 */
	private static final String PRESET_VARIATION_PREFIX = "/";

	@FXML
	public VBox fxVbPresets;

	@FXML
	public HBox fxHbLoop, fxHbSpeed, fxHbFinalDelay;

	@FXML
	public CheckBox fxChkExtendCanvas, fxChkLoopForever, fxChkLoop;

	@FXML
	public TextField fxTxtLoopCount, fxTxtFinalDelay;

	private SliderWithTextField sldTxtSpeed;

	public FilterPanelAnimate(IContext ctx) {
		super(ctx);
		
	}

	/**
	 * A name containing "Big" anywhere but at its start is rejected at once; otherwise the class
	 * counts as usable only if an instance can be built with a context, a throwaway ImageView and
	 * false, and any exception counts as failure and is logged.
	 */
	private boolean canAnimateImage(String classname) {
		try {
			if (classname.indexOf("Big") > 0)
				return false;

			// try to create an instance of the animation
			ImageView iv = new ImageView();
			AnimationFX anim = (AnimationFX) InstanceByName.getInstance(getContext(), classname, null, false, new Object[] { getContext(), iv, false },
					new Class<?>[] { IContext.class, Node.class, boolean.class });
			if (anim != null) {
				return true;
			}
		} catch (Exception e) {
		}
		log("no anim: " + classname);
		return false;
	}

	@Override
	protected void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getAnimate().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		// sldTxtSpeed is created in initSliders, so this must not run before initControls.
		return new Control[] { fxChkExtendCanvas, fxTxtLoopCount, fxChkLoop, fxChkLoopForever, sldTxtSpeed.fxSlider, fxTxtFinalDelay };
	}

	/**
	 * Reads the delay in milliseconds and clamps it to 0–60000, e.g. "90000" gives 60000, while
	 * non-numeric text gives 0; the finally block writes the value used back into the field.
	 */
	private int getFinalDelay() {
		int del=0;
		try {
			del = Integer.parseInt(fxTxtFinalDelay.getText());
			del = MathTools.clamp(del, 0, 60000);
			return del;
		} catch (Exception e) {
			return 0;
		}finally {
			fxTxtFinalDelay.setText(""+del);
		}
	}

	private IconEditor getIconEditor() {
		return (IconEditor) getEditor();
	}

	@Override
	protected JobPartAnimate getJobPart() {
		return jobModel.getJobParts().getAnimate();
	}

	/**
	 * A row is created once per group key and reused, so all variations of a group share one HBox;
	 * spacing is copied from the preset box on every call.
	 */
	private HBox getPresetHbox(String mapKey) {
		if (!presetHBoxes.containsKey(mapKey)) {
			HBox hb = new HBox();
			hb.getStyleClass().add("fullopacitydisabled");
			presetHBoxes.put(mapKey, hb);
		}
		HBox hb = presetHBoxes.get(mapKey);
		hb.setSpacing(fxVbPresets.getSpacing());
		return hb;
	}

	/**
	 * For example, "Fade In Left" gives the key "Fade In", while a one- or two-word name is its
	 * own key.
	 */
	private String getPresetMapKey(String dispName) {
		String mapKey = dispName;
		String[] wordsArr = dispName.split(" ");
		int words = wordsArr.length;
		if (words > 1) {
			mapKey = wordsArr[0] + " " + wordsArr[1];
		}
		return mapKey;
	}

	private String getSelectedAnimationPreset() {
		return selectedPresetName;
	}

	@Override
	protected String getTpUiBindId() {
		return "filterpanel.fxtpanimate";
	}

	private void handlePreviewPlayingAnimation() {
		fxVbPresets.setDisable(getIconEditor().getFirstPreview().isPlayingAnimation());
	}

	private void initAnimationPresetList() {
		List<String> allFx = AnimationFX.getForIconAnimator();
		HBox hb = null;
		for (final String classname : allFx) {
			if (canAnimateImage(classname)) {
				final String dispName = AnimationFX.getDisplayName(classname);
				final String mapKey = getPresetMapKey(dispName);
				hb = getPresetHbox(mapKey);
				HBox hbrip = new HBox();
				hbrip.getStyleClass().add("fullopacitydisabled");
				final Labeled btn = new Label();
				btn.setText(dispName);
				btn.setEllipsisString(dispName);
				// The full display name is kept in user data because the visible text may be cut
				// to a variation suffix; clicks and selection both match on this value.
				btn.setUserData(dispName);
				btn.setWrapText(false);

				btn.getStyleClass().add("fullopacitydisabled");
				JFXRippler rp = new JFXRippler(btn);
				rp.setRipplerFill(Color.WHITE);

				// For a variation, the first one added to an empty row puts a group-name label in
				// front, and the label shows only the rest of the name, e.g. "Fade In Left" under
				// "Fade In" becomes "/Left".
				if (!dispName.equals(mapKey)) {
					if (hb.getChildren().size() == 0) {
						Label lbl = new Label(mapKey);
						hb.getChildren().add(lbl);
					}
					String shortTxt = PRESET_VARIATION_PREFIX + dispName.replace(mapKey, "").trim();
					btn.setText(shortTxt);
					btn.setEllipsisString(shortTxt);
				}
				btn.setCursor(Cursor.HAND);
				btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						// Clicks are ignored during playback, matching the disabled preset box.
						if (!getIconEditor().getFirstPreview().isPlayingAnimation()) {
							selectedPresetName = (String) btn.getUserData();
							updateJobFromUi();
							// play the selected animation once in every preview
							for (IconAnimatorPreview iap : getIconEditor().getPreviews()) {
								iap.playAnimation(1, false);
							}

						}
					}
				});

				hbrip.getChildren().add(rp);
				hbrip.getChildren().add(btn);

				hb.getChildren().add(hbrip);
				lstPresetSelectorControls.add(btn);
				// Several presets share a row, so the row is added to the box only once.
				if (!fxVbPresets.getChildren().contains(hb)) {
					fxVbPresets.getChildren().add(hb);
				}
			}

		}
	}

	@Override
	protected void initControls() {
		// The presets are built first, then the speed slider that getFilterControls and both sync
		// methods dereference.
		initAnimationPresetList();
		initSliders();
		FxTools.getInstance(getContext()).makeNumericTextInput(fxTxtLoopCount);
		FxTools.getInstance(getContext()).makeNumericTextInput(fxTxtFinalDelay);
	}

	private void initSliders() {
		sldTxtSpeed = SliderWithTextField.create(getContext(), 0.1, 0.1, 0.1, 10, 1.0, 0, true, false, false, 1);
		sldTxtSpeed.setDoubleClickDefaultValue(1);
		sldTxtSpeed.setTextOffsetValue(0);
		// The slider is made in code rather than FXML and placed in fxHbSpeed, stretched across
		// the available width.
		fxHbSpeed.getChildren().add(sldTxtSpeed.fxRoot);
		HBox.setHgrow(sldTxtSpeed.fxRoot, Priority.ALWAYS);
	}
	
	/**
	 * Clears the id of every label in every row, then gives "selectedlabel" to each label whose
	 * user data equals the name; for a variation, the label ↔ wrapper ↔ row chain is walked up to
	 * the row, and the first label in its first child is highlighted too.
	 */
	private void selectAnimationPreset(String name) {
		// unselect any first
		for (HBox hb : presetHBoxes.values()) {
			for (Node n : hb.lookupAll(".label")) {
				n.setId("");
			}
		}

		for (Labeled c : lstPresetSelectorControls) {
			// select the one matching
			if (String.valueOf(c.getUserData()).equals(name)) {
				c.setId("selectedlabel");

				if (c.getText().startsWith(PRESET_VARIATION_PREFIX)) {
					HBox parent = (HBox) c.getParent().getParent();
					// where the label is the first elt
					parent.getChildren().get(0).lookup(".label").setId("selectedlabel");
				}
			}
		}
	}

	@Override
	public void setModel(Job m, JobParts jps) {
		super.setModel(m, jps);
		updateUiFromJob();
		Node[] filterControls = getFilterControls();
		// Any standard change event on these controls writes the whole panel back into the job.
		StandardEventsListener.initStandardEvents(filterControls, new Runnable() {

			@Override
			public void run() {
				updateJobFromUi();
			}
		});

		// Whenever the first preview starts or stops playing, the preset box is disabled or
		// enabled to match.
		getIconEditor().getFirstPreview().obsPlayingAnimation.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				handlePreviewPlayingAnimation();
			}
		});
	}

	@Override
	protected void updateJobFromUi() {
		JobPartAnimate jpa = getJobPart();
		jpa.setSpeed(sldTxtSpeed.fxSlider.getValue());
		jpa.setPresetName(getSelectedAnimationPreset());
		jpa.setExtendCanvas(fxChkExtendCanvas.isSelected());

		OutputSettings os = getJobModel().getOutputSettings();
		// The field holds milliseconds and the job holds seconds, e.g. 1500 becomes 1.5.
		os.setFinalDelaySec(getFinalDelay()/1000.0);
		os.setLoop(fxChkLoop.isSelected());
		os.setLoopForever(fxChkLoopForever.isSelected());
		os.setLoopCount(FxTools.getInstance(getContext()).getInt(fxTxtLoopCount, 0));
		
		fxVbPresets.setDisable(getIconEditor().getFirstPreview().isPlayingAnimation());
		// The loop row is disabled while the loop checkbox is unchecked.
		fxHbLoop.setDisable(!fxChkLoop.isSelected());
	}

	@Override
	protected void updateUiFromJob() {
		// Returns early off the JavaFX thread, because this touches scene nodes, and also while no
		// job or animate part is attached.
		if (!Platform.isFxApplicationThread()) {
			return;
		}
		if(jobModel==null) return;
		if(getJobPart()==null) return;
		
		JobPartAnimate jpa = getJobPart();
		// Taking the name from the job means a later updateJobFromUi writes the same preset back.
		selectedPresetName = jpa.getPresetName();

		fxChkExtendCanvas.setSelected(jpa.isExtendCanvas());
		sldTxtSpeed.fxSlider.setValue(jpa.getSpeed());

		OutputSettings os=jobModel.getOutputSettings();
		
		int repeatCount=os.getLoopCount();
		// Three states: no loop, loop forever, or loop a set number of times.
		if(!os.isLoop()){
			fxTxtLoopCount.setText("1");
			fxChkLoop.setSelected(false);
			fxChkLoopForever.setSelected(false);
		}else if(os.isLoop() && os.isLoopForever()){
			fxTxtLoopCount.setText("1");
			fxChkLoop.setSelected(true);
			fxChkLoopForever.setSelected(true);
		} else{
			fxTxtLoopCount.setText(""+repeatCount);
			fxChkLoop.setSelected(true);
			fxChkLoopForever.setSelected(false);
		}
		
		fxTxtLoopCount.setText(""+repeatCount);
		
		selectAnimationPreset(jpa.getPresetName());
		
		fxVbPresets.setDisable(getIconEditor().getFirstPreview().isPlayingAnimation());
		
		// Seconds back to whole milliseconds; e.g. 1.5 is shown as "1500", and the cast drops any
		// fraction.
		fxTxtFinalDelay.setText(""+ (int)(1000*getJobModel().getOutputSettings().getFinalDelaySec()));
		OutputCodec oc=os.getOutCodec();
		// A codec that outputs frames disables the loop and delay controls, endless looping is
		// offered only where the codec supports it, and the count field is also disabled when
		// endless looping is chosen.
		boolean isFrames=oc.isVideoAsFrames();
		fxChkLoop.setDisable(isFrames);
		fxHbLoop.setDisable(isFrames);
		boolean isEndless=oc.isSupportEndlessLoop();
		fxChkLoopForever.setDisable(!isEndless);
		fxTxtLoopCount.setDisable(isFrames || (isEndless&&fxChkLoopForever.isSelected()));
		// This last call replaces the one above, so the loop row follows the loop checkbox.
		fxHbLoop.setDisable(!fxChkLoop.isSelected());
		fxHbFinalDelay.setDisable(isFrames || !oc.canAddDelay());
	}

	/**
	 * Every preset label built, in creation order; searched to find the label for a preset name.
	 */
	private List<Labeled> lstPresetSelectorControls = new ArrayList<Labeled>();

	/**
	 * Rows keyed by the group key from getPresetMapKey.
	 */
	private HashMap<String, HBox> presetHBoxes = new HashMap<String, HBox>();

	/**
	 * Display name of the chosen preset; empty until one is clicked or read from the job.
	 */
	private String selectedPresetName = "";

}
