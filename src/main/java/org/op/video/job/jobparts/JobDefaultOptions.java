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
	 * Disables every part, picks a codec by input type and matches quality to the input size; the
	 * stored export defaults applied last can override all of these.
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

    	// Must stay last so the stored user defaults win over the fallbacks set above.
    	setDefaultOptionsFromExportSettings(j);
	}


	// Options below 100 are enable flags; their values are stored under the id plus 100.
	private void setDefaultOptionsFromExportSettings(Job j) {
		DefaultExportSettingsStore s = DefaultExportSettingsStore.getInstance(j.getContext());

		if(s.getOptionBool(2)) {		
			try {
				String cam = s.getOption(102);
				Camera camera = CameraLibrary.getInstance(j.getContext()).getCameraByDisplayName(cam);
				if(camera!=null) {
					j.getInputFile().setCamera(camera);
					j.getJobParts().getFisheye().setCamera(camera);
				}
			} catch (Exception ex) {
				// On any failure only the input file's camera is cleared; the fisheye keeps
				// whatever camera it had.
				j.getInputFile().setCamera(null);
			}
		} 
		
		if(s.getOptionBool(10)) {
			j.setInterlaced(true);
		} 
		
		OutputSettings os=j.getOutputSettings();
		
		if (j.getInputFile().isImage() && s.getOptionBool(7)) {
			try {
				os.setOutCodec(OutputCodec.getCodec(s.getOption(107)));
			} catch (Exception ex) {
				os.setOutCodec(OutputCodec.getCodec(OutputSettings.DEFAULT_CODEC_PHOTO));
			}
		}

		if(!j.getInputFile().isImage() && s.getOptionBool(6)) {
			try {
				os.setOutCodec(OutputCodec.getCodec(s.getOption(106)));
			} catch (Exception ex) {
				os.setOutCodec(OutputCodec.getCodec(OutputSettings.DEFAULT_CODEC_VIDEO));
			}
			// Quality is re-matched after a video codec change; the image branch keeps the quality
			// matched for the previous codec.
			j.getOutputSettings().setQualityToMatchInputSize();
		}

		if(s.getOptionBool(3)) {
			os.getMeta().setArtist(s.getOption(103));
			os.getMeta().setEnabled(true);
		}

		if(s.getOptionBool(5)) {
			os.getMeta().setComment(s.getOption(105));
			os.getMeta().setEnabled(true);
		}

		if(s.getOptionBool(4)) {
			os.getMeta().setCopyright(s.getOption(104));
			os.getMeta().setEnabled(true);
		}

		if(s.getOptionBool(8)) {
			// Runs after the codec branches, so a stored quality overrides the size-matched one.
			os.setQuality(s.getOptionAsInt(108));
		}

		if(s.getOptionBool(9)) {
			os.setRemoveAudio(true);
		}

		if(s.getOptionBool(1)) {
			j.getJobParts().getFisheye().setEnabled(true);
		}
	}

	
	
}
