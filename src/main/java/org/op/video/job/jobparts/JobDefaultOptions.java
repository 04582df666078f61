/*
 * Resets a job to defaults and then applies the user's stored export preferences on top.
 * setDefaultOptions disables all job parts, picks the default photo or video codec by input type,
 * matches quality to the input size, optionally points the masked overlay at frame 0, and then
 * calls setDefaultOptionsFromExportSettings. That method reads the DefaultExportSettingsStore for
 * the job's context and, for each option whose flag is set, applies camera, deinterlacing, output
 * codec, metadata, quality, audio removal or fisheye undistortion. A stored quality is applied
 * after the codec steps, so it replaces the size-matched quality.
 */
package org.op.video.job.jobparts;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;

public class JobDefaultOptions 
{
	/**
	 * loadReferencedData controls only whether the overlay frame index is set.
	 */
	public void setDefaultOptions(Job j, boolean loadReferencedData) {
		
    	j.getJobParts().disableAll();
		
    	if (j.getInputFile().isImage()) {
        	j.getOutputSettings().setOutCodec(OutputCodec.getCodec(OutputSettings.DEFAULT_CODEC_PHOTO));
        } else {
        	j.getOutputSettings().setOutCodec(OutputCodec.getCodec(OutputSettings.DEFAULT_CODEC_VIDEO));
        }

    	j.getOutputSettings().setQualityToMatchInputSize();
    	
    	if(loadReferencedData) {
        	j.getJobParts().getMaskedOverlay().setOverlayFromVideoFrameIndex(0);
    	}    	

    	setDefaultOptionsFromExportSettings(j);
	}


	// Options below 100 are enable flags; their values are stored under the id plus 100.
	private void setDefaultOptionsFromExportSettings(Job j) {
		DefaultExportSettingsStore s = DefaultExportSettingsStore.getInstance(j.getContext());

		// If the lookup throws, the input file's camera is cleared. If no camera matches the name,
		// both the input file and the fisheye part keep their current cameras.
		if(s.getOptionBool(DefaultExportSettingsStore.OPT_CAMERA)) {		
			try {
				String cam = s.getOption(DefaultExportSettingsStore.VAL_CAMERA);
				Camera camera = CameraLibrary.getInstance(j.getContext()).getCameraByDisplayName(cam);
				if(camera!=null) {
					j.getInputFile().setCamera(camera);
					j.getJobParts().getFisheye().setCamera(camera);
				}
			} catch (Exception ex) {
				j.getInputFile().setCamera(null);
			}
		} 
		
		if(s.getOptionBool(DefaultExportSettingsStore.OPT_DEINTERLACE)) {
			j.setInterlaced(true);
		} 
		
		OutputSettings os=j.getOutputSettings();
		
		// The photo and video branches exclude each other. If reading or resolving the stored
		// codec throws, the matching default codec is used instead.
		if (j.getInputFile().isImage() && s.getOptionBool(DefaultExportSettingsStore.OPT_FORMAT_PHOTO)) {
			try {
				os.setOutCodec(OutputCodec.getCodec(s.getOption(DefaultExportSettingsStore.VAL_FORMAT_PHOTO)));
			} catch (Exception ex) {
				os.setOutCodec(OutputCodec.getCodec(OutputSettings.DEFAULT_CODEC_PHOTO));
			}
		}

		if(!j.getInputFile().isImage() && s.getOptionBool(DefaultExportSettingsStore.OPT_FORMAT_VIDEO)) {
			try {
				os.setOutCodec(OutputCodec.getCodec(s.getOption(DefaultExportSettingsStore.VAL_FORMAT_VIDEO)));
			} catch (Exception ex) {
				os.setOutCodec(OutputCodec.getCodec(OutputSettings.DEFAULT_CODEC_VIDEO));
			}
			// Quality is recomputed because the codec may just have changed. This happens only for
			// video input with a stored format.
			j.getOutputSettings().setQualityToMatchInputSize();
		}

		if(s.getOptionBool(DefaultExportSettingsStore.OPT_META_ARTIST)) {
			os.getMeta().setArtist(s.getOption(DefaultExportSettingsStore.VAL_META_ARTIST));
			// Any one of the three metadata options turns the metadata block on. Fields whose
			// option is off keep their current values.
			os.getMeta().setEnabled(true);
		}

		if(s.getOptionBool(DefaultExportSettingsStore.OPT_META_COMMENT)) {
			os.getMeta().setComment(s.getOption(DefaultExportSettingsStore.VAL_META_COMMENT));
			os.getMeta().setEnabled(true);
		}

		if(s.getOptionBool(DefaultExportSettingsStore.OPT_META_COPYRIGHT)) {
			os.getMeta().setCopyright(s.getOption(DefaultExportSettingsStore.VAL_META_COPYRIGHT));
			os.getMeta().setEnabled(true);
		}

		if(s.getOptionBool(DefaultExportSettingsStore.OPT_QUALITY)) {
			os.setQuality(s.getOptionAsInt(DefaultExportSettingsStore.VAL_QUALITY));
		}

		if(s.getOptionBool(DefaultExportSettingsStore.OPT_REMAUDIO)) {
			os.setRemoveAudio(true);
		}

		if(s.getOptionBool(DefaultExportSettingsStore.OPT_UNDISTORT)) {
			j.getJobParts().getFisheye().setEnabled(true);
		}
	}

	
	
}
