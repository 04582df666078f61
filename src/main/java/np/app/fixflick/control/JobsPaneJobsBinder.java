/*
 * Keeps a group of selected jobs in step: when two or more jobs are bound, changing one of a fixed
 * set of settings on any of them writes the same value into every job in the list. doBinding first
 * calls unbind to detach the listeners from the previously bound jobs. It then builds one listener
 * per setting, each holding the passed list, and attaches that same listener instance to the
 * matching property of every job. A copy of the list is kept in previousJms so the next unbind can
 * reach those properties again. The width and height listeners share a flag that suppresses
 * re-entrant updates.
 */
package np.app.fixflick.control;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;

public class JobsPaneJobsBinder extends ContextOwner {

	/**
	 * This is the list the current listeners are attached to. unbind walks it to remove them, so
	 * it holds a copy of the jobs that were bound when they were added.
	 */
	ObservableList<Job> previousJms = null;

	/**
	 * One listener per setting. The same instance is attached to that property on every bound job,
	 * so unbind must pass these exact objects to removeListener.
	 */
	NpPropertyListener clsCamera = null;
	NpPropertyListener clsFormat = null;
	NpPropertyListener clnQuality = null;

	NpPropertyListener clbFixFisheye = null;
	NpPropertyListener clbFixSharpen = null;
	NpPropertyListener clbFixTiltShift = null;
	NpPropertyListener clbFixNoise = null;
	NpPropertyListener clbFixShake = null;
	NpPropertyListener clbFixColors = null;
	NpPropertyListener clbFixRotate = null;
	NpPropertyListener clnRotAngle = null;
	NpPropertyListener clbRemoveAudio = null;
	NpPropertyListener clnWidth = null;
	NpPropertyListener clnHeight = null;
	NpPropertyListener clbFixSpeed = null;
	NpPropertyListener clnSpeed = null;
	NpPropertyListener clnFps = null;
	NpPropertyListener clbFixEffect = null;
	NpPropertyListener clbFixFlicker = null;
	NpPropertyListener clbFixWatermark = null;
	NpPropertyListener clsEffectName = null;
	NpPropertyListener clsLplPresetName = null;
	NpPropertyListener clnEffectOpacity = null;
	NpPropertyListener clbFlipH = null;
	NpPropertyListener clbFlipV = null;


	/**
	 * Shared by the width and height listeners. While either one is copying a value, width and
	 * height changes arriving from any job are ignored until the copy finishes.
	 */
	private volatile boolean isAdjustingWidthHeight = false;

	public JobsPaneJobsBinder(IContext ctx) {
		super(ctx);
	}


	public void doBinding(ObservableList<Job> jms) {
		try {
			// Runs before the size check, so binding zero jobs or one job still detaches the
			// previous listeners.
			unbind();
			// A single job has nothing to mirror, so no listeners are created and previousJms is
			// left as it was.
			if (jms.size() > 1) {

				// Each factory captures jms itself, not a copy, so the listeners write to whatever
				// the list holds at the moment an event fires.
				clsCamera = getClsCam(jms);
				clsFormat = getClsFormat(jms);
				clnQuality = getClnQuality(jms);
				clnEffectOpacity = getClnEffectOpacity(jms);

				clbFixColors = getClbFixColors(jms);
				clbFixFisheye = getClbFixFisheye(jms);
				clbFixSharpen = getClbFixSharpen(jms);
				clbFixRotate = getClbFixRotate(jms);
				clbFixNoise = getClbFixNoise(jms);
				clbFixShake = getClbFixShake(jms);
				clbFixTiltShift = getClbFixTiltShift(jms);
				clbRemoveAudio = getClbRemoveAudio(jms);
				clnWidth = getClsWidth(jms);
				clnHeight = getClsHeight(jms);
				clnRotAngle = getClnRotAngle(jms);
				clnSpeed = getClnSpeed(jms);
				clnFps = getClnFps(jms);
				clbFixSpeed = getClbFixSpeed(jms);
				clbFixEffect = getClbFixEffect(jms);
				clbFixFlicker = getClbFixFlicker(jms);
				clsEffectName = getClsEffectName(jms);
				clsLplPresetName = getClsLplPresetName(jms);
				clbFlipH = getClbFlipH(jms);
				clbFlipV = getClbFlipV(jms);
				
				
				// Null entries are skipped here and inside every listener, so a list with gaps
				// still binds the remaining jobs.
				for (Job jm: jms) {

					if (jm != null ) {
						JobParts jps = jm.getJobParts();
						OutputSettings os = jm.getOutputSettings();
						
						// Every job gets the identical listener object for a property. A change on
						// job A runs that listener, which sets the value on all jobs in jms, A
						// included.
						jm.metaProps.camera.addListener(clsCamera);
						jm.metaProps.outFormat.addListener(clsFormat);
						jm.metaProps.outQuality.addListener(clnQuality);
						jm.metaProps.outWidth.addListener(clnWidth);
						jm.metaProps.outHeight.addListener(clnHeight);
						jm.metaProps.lplPresetName.addListener(clsLplPresetName);

						jps.getColor().enabledProperty().addListener(clbFixColors);
						jps.getSharpen().enabledProperty().addListener(clbFixSharpen);
						jps.getFisheye().enabledProperty().addListener(clbFixFisheye);
						jps.getRotateCrop().enabledProperty().addListener(clbFixRotate);
						jps.getNoise().enabledProperty().addListener(clbFixNoise);
						jps.getShake().enabledProperty().addListener(clbFixShake);
						jps.getTiltShift().enabledProperty().addListener(clbFixTiltShift);
						jps.getSpeed().enabledProperty().addListener(clbFixSpeed);
						jps.getEffect().enabledProperty().addListener(clbFixEffect);
						jps.getFlicker().enabledProperty().addListener(clbFixFlicker);
						jps.getRotateCrop().angleProperty().addListener(clnRotAngle);
						jps.getSpeed().speedProperty().addListener(clnSpeed);
						jps.getEffect().effectNameProperty().addListener(clsEffectName);
						jps.getRotateCrop().flipVProperty().addListener(clbFlipV);
						jps.getRotateCrop().flipHProperty().addListener(clbFlipH);
						
						jps.getRotateCrop().angleProperty().addListener(clnRotAngle);
						jps.getEffect().opacityProperty().addListener(clnEffectOpacity);
						
						os.removeAudioProperty().addListener(clbRemoveAudio);
						os.outFpsProperty().addListener(clnFps);

					}
				}

				// The copy fixes which jobs unbind will visit, even if jms changes later. It is
				// made only after every listener is attached; if attaching throws partway, the
				// catch logs it and previousJms still points at the older list.
				previousJms = FXCollections.observableArrayList(jms);

			}
		} catch (Exception e) {
			log(e);
		}
	}

	/**
	 * Pattern shared by the factories below: walk the captured list and set the new value on each
	 * non-null job. The Boolean cast assumes the source property delivers a Boolean.
	 */
	private NpPropertyListener getClbFixColors(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getColor().setEnabled((Boolean) newVal);
			}
		};
	}

	private NpPropertyListener getClbFixEffect(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getEffect().setEnabled((Boolean) newVal);
			}
		};
	}


	private NpPropertyListener getClbFixFisheye(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getFisheye().setEnabled((Boolean) newVal);
			}
		};
	}

	private NpPropertyListener getClbFixFlicker(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getFlicker().setEnabled((Boolean) newVal);
			}
		};
	}

	private NpPropertyListener getClbFixNoise(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getNoise().setEnabled((Boolean) newVal);
			}
		};
	}

	private NpPropertyListener getClbFixRotate(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getRotateCrop().setEnabled((Boolean) newVal);
			}
		};
	}

	private NpPropertyListener getClbFixShake(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getShake().setEnabled((Boolean) newVal);
			}
		};
	}

	private NpPropertyListener getClbFixSharpen(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				// Unlike the colour listener, this one sets enabledProperty directly with the
				// untyped value, without a Boolean cast.
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getSharpen().enabledProperty().set(newVal);
			}
		};
	}

	private NpPropertyListener getClbFixSpeed(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getSpeed().enabledProperty().set(newVal);
			}
		};
	}

	private NpPropertyListener getClbFixTiltShift(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getTiltShift().enabledProperty().set(newVal);
			}
		};
	}

	private NpPropertyListener getClbFlipH(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getRotateCrop().flipHProperty().set(newVal);
			}
		};
	}

	private NpPropertyListener getClbFlipV(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getRotateCrop().flipVProperty().set(newVal);
			}
		};
	}

	private NpPropertyListener getClbRemoveAudio(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				// Writes through OutputSettings.setRemoveAudio rather than through the property
				// the listener is attached to.
				for (Job jm: dstJms)
					if (jm != null) jm.getOutputSettings().setRemoveAudio((Boolean) newVal);
			}
		};
	}

	private NpPropertyListener getClnEffectOpacity(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getEffect().opacityProperty().set(newVal);
			}
		};
	}

	private NpPropertyListener getClnFps(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getOutputSettings().outFpsProperty().set(newVal);
			}
		};
	}

	private NpPropertyListener getClnQuality(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.metaProps.outQuality.set(newVal);
			}
		};
	}

	private NpPropertyListener getClnRotAngle(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getRotateCrop().angleProperty().set(newVal);
			}
		};
	}

	private NpPropertyListener getClnSpeed(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getSpeed().speedProperty().set(newVal);
			}
		};
	}


	private NpPropertyListener getClsCam(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				// The String casts accept null, so a cleared value is copied as null to every job.
				for (Job jm: dstJms)
					if (jm != null) jm.metaProps.camera.set((String) newVal);
			}
		};
	}
	private NpPropertyListener getClsEffectName(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.getJobParts().getEffect().effectNameProperty().set((String) newVal);
			}
		};
	}
	private NpPropertyListener getClsFormat(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				// Sends the format through setOutFormatIfSupported with true instead of setting
				// outFormat directly, so each job applies it by that method's own rules.
				for (Job jm: dstJms)
					if (jm != null) jm.metaProps.setOutFormatIfSupported((String) newVal, true);
			}
		};
	}


	private NpPropertyListener getClsHeight(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				// guard against re-entry while the linked sizes are being updated
				if (!isAdjustingWidthHeight) {
					// Raised before the loop. Setting outHeight on the other jobs fires this same
					// listener again, and the check above makes those nested calls return at once.
					// Example: height 720 set on job A copies 720 to B and C, whose events arrive
					// while the flag is true and do nothing.
					isAdjustingWidthHeight = true;
					try {
						for (Job jm: dstJms)
							if (jm != null) jm.metaProps.outHeight.set(newVal);
					} finally {
						// The flag is cleared when the loop ends, also if it throws.
						isAdjustingWidthHeight = false;
					}
				}
			}
		};
	}

	private NpPropertyListener getClsLplPresetName(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				for (Job jm: dstJms)
					if (jm != null) jm.metaProps.lplPresetName.set((String) newVal);
			}
		};
	}

	private NpPropertyListener getClsWidth(final ObservableList<Job> dstJms) {
		return new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				if (!isAdjustingWidthHeight) {
					// Same guard as for height, and the same flag, so height propagation is also
					// blocked while a width copy runs.
					isAdjustingWidthHeight = true;
					try {
						for (Job jm: dstJms)
							if (jm != null) jm.metaProps.outWidth.set(newVal);
					} finally {
						isAdjustingWidthHeight = false;
					}
				}
			}
		};
	}

	/**
	 * Detaches every listener field from each job in previousJms. It relies on those fields still
	 * holding the attached instances, which is why doBinding calls it before building new ones.
	 * Before the first binding, previousJms is null and nothing happens.
	 */
	private void unbind() {
		try {
			if(previousJms!=null){
				for (Job jm: previousJms) {
					if (null != jm) {
						JobParts jps = jm.getJobParts();
						OutputSettings os = jm.getOutputSettings();
						// unbind old controls
						jm.metaProps.outFormat.removeListener(clsFormat);
						jm.metaProps.outQuality.removeListener(clnQuality);
						jm.metaProps.outWidth.removeListener(clnWidth);
						jm.metaProps.outHeight.removeListener(clnHeight);
						jm.metaProps.lplPresetName.removeListener(clsLplPresetName);
						jm.metaProps.camera.removeListener(clsCamera);

						jps.getColor().enabledProperty().removeListener(clbFixColors);
						jps.getSharpen().enabledProperty().removeListener(clbFixSharpen);
						jps.getFisheye().enabledProperty().removeListener(clbFixFisheye);
						jps.getRotateCrop().enabledProperty().removeListener(clbFixRotate);
						jps.getNoise().enabledProperty().removeListener(clbFixNoise);
						jps.getShake().enabledProperty().removeListener(clbFixShake);
						jps.getTiltShift().enabledProperty().removeListener(clbFixTiltShift);
						jps.getSpeed().enabledProperty().removeListener(clbFixSpeed);
						jps.getEffect().enabledProperty().removeListener(clbFixEffect);
						jps.getFlicker().enabledProperty().removeListener(clbFixFlicker);
						jps.getRotateCrop().angleProperty().removeListener(clnRotAngle);
						jps.getSpeed().speedProperty().removeListener(clnSpeed);
						jps.getEffect().effectNameProperty().removeListener(clsEffectName);
						jps.getRotateCrop().flipVProperty().removeListener(clbFlipV);
						jps.getRotateCrop().flipHProperty().removeListener(clbFlipH);
						
						jps.getRotateCrop().angleProperty().removeListener(clnRotAngle);
						jps.getEffect().opacityProperty().removeListener(clnEffectOpacity);
						
						os.removeAudioProperty().removeListener(clbRemoveAudio);
						os.outFpsProperty().removeListener(clnFps);
					}
				}
			}
		} catch (Exception ex) {
			// Any exception stops removal for the remaining jobs. It is logged, and doBinding goes
			// on to attach the new listeners.
			log(ex);
		}
	}
}
