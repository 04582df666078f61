/*
 * Holds one job's output configuration and derives concrete output values from it together with
 * the owning job: the output codec list, target size, frame rate, audio and music options, loop,
 * bounce, delay and seamless-loop settings, and the destination folder. Most settings are
 * NpProperty objects created with the inherited jobChange listener, which calls job.changed(false)
 * when invoked. Size changes also notify obsSizeChanged observers. The first entry of outCodecs is
 * the one used for quality, expected size and codec checks. Seamless-loop changes push a computed
 * skip count into the job's first cut section. Files and size actually written are recorded
 * separately and cleared with clearWrittenOutputData.
 */
package org.op.video.job;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.op.tools.app.IContext;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyString;
import org.op.video.job.codec.CodecH264Mp4MacVideotoolbox;
import org.op.video.job.codec.CodecH264Mp4WinNvEnc;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobPartRotate;
import org.opencv.core.Size;

public class OutputSettings extends PropertyOwner{
	public static final int LOOP_MIN = 1;
	public static final int LOOP_MAX = 100;
	public static final int MINSIZE = 1;
	public static final int MAXSIZE = 10000;
	public static String DEFAULT_CODEC_PHOTO ="JPG";
	/**
	 * Evaluated once at class initialisation: macOS hardware encoding is probed first, then
	 * NVIDIA, and the software H.264 name is used when neither reports support.
	 */
	public static String DEFAULT_CODEC_VIDEO = getDefaultVideoCodec();

	/**
	 * The codec is set before its quality because setOutCodec carries over the destination's
	 * previous quality, so the source quality must be written afterwards. keepAspectRatio is
	 * copied before the size, so setOutSize then runs the destination's aspect logic. On an image
	 * job setOutCodec can reject a video codec, and the quality then lands on the destination's
	 * existing codec. An unreadable music path is cleared by setMusicStream, and the seamless-loop
	 * setters recompute the first cut section's skipped frames.
	 */
	public static void copy(OutputSettings src, OutputSettings dst){
		dst.setOutCodec(src.getOutCodec());
		dst.getOutCodec().setQuality( src.getOutCodec().getQuality());		
		dst.setOutFps(src.getOutFps());
		dst.setExplicitOutputFile(src.getExplicitOutputFile());
		dst.setKeepAspectRatio(src.isKeepAspectRatio());
		dst.setOutSize(src.getOutSize());
		dst.setImageOutputAsVideoDurationS(src.getImageOutputAsVideoDurationS());
		dst.setMusicStream(src.getMusicStream());		
		dst.setBounce(src.isBounce());
		dst.setLoop(src.isLoop());
		dst.setLoopForever(src.isLoopForever());
		dst.setLoopCount(src.getLoopCount());		
		dst.setFinalDelay(src.isFinalDelay());
		dst.setFinalDelaySec(src.getFinalDelaySec());
		dst.setSeamlessLoop(src.isSeamlessLoop());
		dst.setSeamlessLoopSec(src.getSeamlessLoopSec());

	}


	/**
	 * Invoked by triggerSizeChanged after every computeSize and, for job-backed settings, whenever
	 * rotate-crop or shake is enabled or disabled; null entries are skipped.
	 */
	public final List<Delegs.VoidObserver> obsSizeChanged = new ArrayList<>();

	private static String getDefaultVideoCodec() {

		// Check macOS hardware acceleration first
		if (CodecH264Mp4MacVideotoolbox.isSupported()) {
			return "MP4 (H.264) - macOS Hardware Encoding";
		}

		// Check Windows NVIDIA GPU acceleration
		if (CodecH264Mp4WinNvEnc.isSupported()) {
			return "MP4 (H.264) - NVIDIA GPU Encoding";
		}
		
		// Fall back to software encoding on all platforms
		return "MP4 (H.264)";
	}

	/**
	 * Created without the jobChange listener, so changing this duration does not by itself mark
	 * the job changed.
	 */
	private final NpPropertyDouble imageOutputAsVideoDurationS = new NpPropertyDouble(null, 1.0);
	private final NpPropertyString outputFolder = new NpPropertyString(jobChange,"");	
	/**
	 * A -1 dimension means unset. This single object is mutated in place and returned by
	 * getOutSize, so callers share it, and getOutWidth and getOutHeight may overwrite it.
	 */
	private final Size outSize = new Size(-1,-1);
	private final List<OutputCodec> outCodecs = new ArrayList<OutputCodec>();

	/**
	 * Only honoured by getOutputFiles when exactly one codec is configured; otherwise names are
	 * derived from the input file.
	 */
	private String explicitOutputFile = null;
	private final NpPropertyBoolean removeAudio = new NpPropertyBoolean(jobChange, false);
	private final NpPropertyBoolean exportSectionsIndividually = new NpPropertyBoolean(jobChange, true);
	private final NpPropertyDouble fps = new NpPropertyDouble(jobChange, 0.0);
	/**
	 * Default suffix for the getOutputFile and getOutputFiles overloads that take no suffix; null
	 * means no suffix.
	 */
	private String outFileNameSuffix = null;
	private final OutputMeta meta;
	/* Precedence:
	 * 1. if (outputSize>0) use outputSize, 
	 * 2. else use originalImage.size
	 * 
	 */
	private boolean keepAspectRatio = true;

	private final NpPropertyDouble audioVolume = new NpPropertyDouble( jobChange, 1.0);
	private final NpPropertyString musicStream = new NpPropertyString( jobChange,"");

	/** The last written output files of a job, by file extension */
	private final ConcurrentHashMap<String, String> writtenOutputFiles = new ConcurrentHashMap<String, String>();

	private final NpPropertyBoolean isBounce = new NpPropertyBoolean( jobChange, false);
	private final NpPropertyBoolean isLoop = new NpPropertyBoolean( jobChange, false);
	private final NpPropertyBoolean isLoopForever = new NpPropertyBoolean( jobChange, false);
	private final NpPropertyBoolean isFinalDelay = new NpPropertyBoolean( jobChange, false);
	private final NpPropertyBoolean isSeamlessLoop = new NpPropertyBoolean( jobChange, false);
	private final NpPropertyInteger loopCount = new NpPropertyInteger( jobChange, 1);
	private final NpPropertyDouble finalDelaySec = new NpPropertyDouble( jobChange, 0.0);
	private final NpPropertyDouble seamlessLoopSec = new NpPropertyDouble( jobChange, 1.0);	
	OutputPostProcess postProcess=null;
	/**
	 * While null, getWrittenOutputSize falls back to the configured outSize.
	 */
	private Size writtenOutputSize=null;

	

	/**
	 * Context-only settings have no job, so resetFormatAndQuality selects the default video codec
	 * and setOutSize stores sizes raw.
	 */
	public OutputSettings(IContext ctx) {
		super(ctx);
		this.meta = new OutputMeta(ctx);
		resetFormatAndQuality();

	}

	

	/**
	 * Rotate-crop and shake changes can alter the effective frame, so both parts' enable events
	 * are forwarded to the size observers.
	 */
	public OutputSettings(Job j) {
		super(j);
		if (job != null) {
			Delegs.VoidObserver voidObserver = new Delegs.VoidObserver() {
				@Override
				public void invoke() {
					handleCroppingJpEnabledChanged();
				}
			};
			this.job.getJobParts().getRotateCrop().obsEnabledChanged.add(voidObserver);
			this.job.getJobParts().getShake().obsEnabledChanged.add(voidObserver);
		}

		this.meta = new OutputMeta(job);
		resetFormatAndQuality();
	}


	/**
	 * Uses the original frame rate (true), so the count is in input frames. Any exception, such as
	 * no job or no cut sections, is swallowed and leaves the section unchanged.
	 */
	private void adjustFirstCutSectionSkippedFrames() {
		
		try {
			int skip = getNumberOfBlendFramesForSeamlessLoop(true);			
			this.job.getCutSections().get(0).setSkippedFrames(skip);
		}catch(Exception e) {}
		
	}




	public NpPropertyBoolean bounceProperty() {
		return isBounce;
	}




	public void clearWrittenOutputData() {
		this.getWrittenOutputFiles().clear();
		this.setWrittenOutputSize(null);
	}

	/**
	 * With keepAspectRatio and a known original size, width is checked first. Whichever dimension
	 * differs from the request is adopted and the other is derived from the aspect ratio, using
	 * rotate-crop's adjusted aspect when that part is enabled. Example: aspect 16/9 and current
	 * 1920x1080; a request of 1280x999 takes the width and gives height (int)(1280/1.777…)=720,
	 * ignoring 999. A request of 1920x540 gives width (int)(540*1.777…)=960. Both results are then
	 * clamped to 1..10000.
	 */
	private void computeSize(Size size) {
		final JobPartRotate jpRotCrop = job.getJobParts().getRotateCrop();

		Size outs = getOutSize();
		if ( keepAspectRatio && job != null && job.getOriginalSize() != null ) {
			double aspect = job.getOriginalAspectRatio();
			if (jpRotCrop.isEnabled()) aspect = jpRotCrop.getAdjustedAspect();
			if ((int)outs.width != (int)size.width) {
				outs.width = (int) (size.width);
				outs.height = (int)(outs.width / aspect);
			} else if ((int)outs.height != (int)size.height) {
				outs.height = (int) (size.height)  ;
				outs.width = (int)(outs.height * aspect );
			}
		} else {
			outs.width = (int) (size.width);
			outs.height =  (int) (size.height);
		}
		outs.width = MathTools.clamp(outs.width, 1.0, 10000.0);
		outs.height = MathTools.clamp(outs.height, 1.0, 10000.0);

		triggerSizeChanged();

	}


	/**
	 * Turns audio removal on only when it is not already on, and returns true only when this call
	 * switched it.
	 */
	private boolean disableAudioIfCannotCopyNonDecodable(OutputCodec oc) {
		if (hasNonDecodableAudioAndCannotCopy() && !this.removeAudio.get() ) {
				this.setRemoveAudio(true);
				return true;
			
			
		}
		return false;
	}


	public NpPropertyDouble finalDelaySecProperty() {
		return finalDelaySec;
	}




	/**
	 * Reapplies the seamless-loop skip count to the first cut section once the loaded data is in
	 * place.
	 */
	public void finalizeXmlParsing() {
		adjustFirstCutSectionSkippedFrames();

	}




	public double getAudioVolume() {
		return audioVolume.get();
	}




	/**
	 * Unchanged speed uses the input frame rate. On any error, such as missing video info, the
	 * configured fps is returned. A rate of 0 (an image input's unset rate) falls back to 25 fps.
	 */
	public double getEffectiveOutFps() {
		double fps;
		try {
			
			if (job.isChangeSpeed(false))
				fps = getOutFps();
			else
				fps = job.getVideoInfo().getVideo().getFrameRate();
		}catch(Exception ex) {	
			fps = getOutFps();
		}
		return fps > 0 ? fps : 25;
	}


	/**
	 * Asks the first codec only; ArrayList.get(0) throws IndexOutOfBoundsException when the list
	 * is empty.
	 */
	public long getExpectedOutputSize() {
		return this.outCodecs.get(0).getExpectedOutSize(this);

	}


	public String getExplicitOutputFile() {
		return explicitOutputFile;
	}




	public double getFinalDelaySec() {
		return finalDelaySec.get();
	}





	public double getImageOutputAsVideoDurationS() {
		return imageOutputAsVideoDurationS.get();
	}



	public Job getJob() {
		return job;
	}



	public int getLoopCount() {
		return loopCount.get();
	}



	public OutputMeta getMeta() {
		return meta;
	}




	public String getMusicStream() {
		return musicStream.get();
	}



	/**
	 * Returns 0 when seamless looping is off. Otherwise the blend is capped at 40% of the output
	 * duration in frames. Example: a 2 s output at 30 fps allows 0.4*2*30=24 frames;
	 * seamlessLoopSec 1.0 requests 30, and clamping 24 between 1 and 30 yields 24. For a 10 s
	 * output the cap is 120, so the result is 30. The cast truncates fractional frames.
	 */
	public int getNumberOfBlendFramesForSeamlessLoop(boolean forceUseOriginalFps) {
		if (this.isSeamlessLoop()) {
			/*
			 *  estimate seamless loop duration:
			 *  CONDITION: Maximum overlap is 40% of video duration
			 *  1. videoLengthFraction * outputdurationSec  * fps
			 */
			double videoLengthFraction = .4;			
			double outDurationSec = (double) (getJob().getDurationMs(true, true)) * 0.001;
			double outFps = this.getJob().getOutputSettings().getEffectiveOutFps();
			if (forceUseOriginalFps) outFps = getJob().getFps();
			double maxVideoFractionFrames = videoLengthFraction * outDurationSec * outFps;

			double requestedBlendFrames = this.getJob().getOutputSettings().getSeamlessLoopSec()  * outFps;
			return (int) MathTools.clamp(maxVideoFractionFrames, 1.0, requestedBlendFrames);
		}
		return 0;
	}




	/**
	 * Returns null instead of throwing when no codec is set.
	 */
	public OutputCodec getOutCodec() {
		try {
			return outCodecs.get(0);
		}catch(Exception ex) {
			return null;
		}
	}


	public List<OutputCodec> getOutCodecs() {
		return outCodecs;
	}





	public double getOutFps() {
		return fps.get();
	}



	/**
	 * An unset or out-of-range height (below 1 or above MAXSIZE) is replaced in the shared outSize
	 * by the rounded original height. If the original size is unavailable, the exception is
	 * swallowed and the raw value, such as -1, is returned.
	 */
	public int getOutHeight() {		
		Size outs = this.getOutSize();
		int h = (int)(outs.height);
		if (h<1 || h>MAXSIZE) {
			try {
				outs.height = (int) Math.round(job.getOriginalSize().height);
			}catch(Exception e) {}
		}

		return (int)(outs.height);
	}



	public String getOutputFile(boolean makeSureDoesNotExist) {

		return getOutputFile(makeSureDoesNotExist, outFileNameSuffix);
	}



	public String getOutputFile(boolean makeSureDoesNotExist, String fileNameSuffix) {
		return getOutputFiles(makeSureDoesNotExist , fileNameSuffix).get(0);
	}



	public List<String> getOutputFiles(boolean makeSureDoesNotExist) {

		return getOutputFiles(makeSureDoesNotExist , outFileNameSuffix);
	}



	/**
	 * Produces one path per codec from the input file's name. The suffix is spliced in with
	 * replaceLast at the last '.', the extension becomes the codec's, and the job's additional
	 * naming info is appended after a space. The explicit file replaces all of this only for a
	 * single codec.
	 */
	public List<String> getOutputFiles(boolean makeSureDoesNotExist, String fileNameSuffix) {

		List<String> files = new ArrayList<String>();
		if(explicitOutputFile != null && outCodecs.size() == 1) {
			files.add(explicitOutputFile);

		}else {
			for (OutputCodec oc: outCodecs) {
				FileTools ft = job.getContext().getTools().fileTools;
				File infile = new File(job.getInputFile().getFileName());
				String filename = infile.getName();
				if (null != fileNameSuffix) {
					filename = new StringTools(getContext()).replaceLast(filename, ".", 
							fileNameSuffix + "."); }
				filename = ft.replaceExtension(filename, oc.getFileExtension());
				if (job.getAdditionalNamingInfo().length()>0)
					filename = ft.appendToName(filename, " " + job.getAdditionalNamingInfo());

				// Fall back to the input file's folder if the output folder is not usable
				String outfldr = outputFolder.get();
				if (!new File(outfldr).exists() || !new File(outfldr).isDirectory())
					outfldr = ft.getPath(job.getInputFile().getReadFileName());

				filename = new File(outfldr, filename).getAbsolutePath();
				// Each codec's path is made unique on its own.
				if (makeSureDoesNotExist) 
					filename = ft.makeSureDoesNotExist(filename);
				files.add(filename );
			}
		}
		return files;
	}






	public String getOutputFolder() {
		return outputFolder.get() ;
	}



	public Size getOutSize() {
		return outSize;
	}







	public Size getOutSizeFixedForCodec() {
		return getOutSizeFixedForCodec(getOutCodec());
	}

	

	/**
	 * Works on a new Size so the stored outSize is not altered. Codecs that require it get the
	 * width as a multiple of 8 and the height as a multiple of 2.
	 */
	public Size getOutSizeFixedForCodec(OutputCodec oc) {
		Size outs = this.getOutSize();
		int outWidth = (int)outs.width;
		int outHeight =  (int) outs.height;
		Size s = new Size(outWidth, outHeight);


		if (oc.isSizeFixRequired()) {
			s.width = MathTools.getAsMultipleOf(outWidth,8);
			s.height = MathTools.getAsMultipleOf(outHeight,2);	
		}

		return s;		
	}

	public int getOutWidth() {
		Size s = this.getOutSize();
		int w = (int)s.width;
		if (w<1 || w>MAXSIZE) {
			try {
				s.width = (int) Math.round(job.getOriginalSize().width);
			}catch(Exception e) {}
		}

		return (int)s.width;

	}






	/**
	 * Reports 1 when no codec is configured.
	 */
	public int getQuality() {
		try {
			return outCodecs.get(0).getQuality();
		}catch(Exception ex) {
			return 1;
		}

	}

	public double getSeamlessLoopSec() {
		return seamlessLoopSec.get();
	}

	/**
	 * Returns any one recorded file, since ConcurrentHashMap iteration order is unspecified, or ""
	 * when none has been recorded.
	 */
	public String getWrittenOutputFile() {
		for(String s : writtenOutputFiles.values()) {
			return s;
		}
		return "";
	}

	/**
	 * Returns null for an extension that has not been recorded.
	 */
	public String getWrittenOutputFile(String ext) {
		return writtenOutputFiles.get(ext);
	}

	public ConcurrentHashMap<String, String> getWrittenOutputFiles() {
		return writtenOutputFiles;
	}

	public Size getWrittenOutputSize() {
		if (null != writtenOutputSize) return writtenOutputSize;
		return getOutSize();
	}


	private void handleCroppingJpEnabledChanged() {		
		triggerSizeChanged();
	}




	/**
	 * False for image inputs, and false on any exception, for example missing video info or a
	 * codec that is not an OutputCodecVideo (ClassCastException).
	 */
	public boolean hasNonDecodableAudioAndCannotCopy() {		
		try {
			boolean videoHasNonDecodableAudio = !job.getInputFile().isImage() && job.getVideoInfo().getAudio() != null && !job.getVideoInfo().getAudio().isDecodable();
			boolean isCopySupported =  ((OutputCodecVideo)this.getOutCodec()).isNonDecodableAudioCopySupported();  
			 return videoHasNonDecodableAudio && !isCopySupported;
		}catch(Exception e) {}
		return false;
	}




	public NpPropertyDouble imageOutputAsVideoDurationSProperty() {
		return imageOutputAsVideoDurationS;
	}



	/**
	 * Image inputs keep their current rate, 0 by default, which getEffectiveOutFps turns into 25.
	 * A failing video fps lookup sets 25.
	 */
	void initOutFpsFromJob() {
		if (!this.job.getInputFile().isImage())
			try {
				setOutFps(this.job.getFps());
			}catch(Exception ex) {
				setOutFps(25);
			}
	}



	public boolean isBounce() {
		return isBounce.get();
	}



	public boolean isExportSectionsIndividually() {
		return exportSectionsIndividually.get();
	}



	public boolean isFinalDelay() {
		return isFinalDelay.get(); 
	}



	public NpPropertyBoolean isFinalDelayProperty() {		
		return isFinalDelay;
	} 
	private boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}



	public boolean isLoop() {
		return isLoop.get();
	}



	public boolean isLoopForever() {
		return isLoopForever.get();
	}



	public NpPropertyBoolean isLoopProperty() {
		return isLoop; 
	}



	public boolean isMusicStreamFileReadable() {


		try {
			File file = new File(musicStream.get());
			return file.exists() && file.isFile() && file.canRead();
		}catch(Exception ex) {
			return false;
		}
		
	}



	public boolean isPhotoSwitchWidthAndHeight() {

		final JobPartRotate jpRot = job.getJobParts().getRotateCrop();
		return job.getInputFile().isImage() && jpRot.isEnabled() && jpRot.is90();
	}



	public boolean isRemoveAudio() {
		return removeAudio.get();
	}






	/**
	 * Because && binds tighter than ||, this is true when a positive width differs from the input
	 * or a positive height differs. An unset -1x-1 size reports no resize.
	 */
	public boolean isResize() {
		Size outs = this.getOutSize();
		int inWidth= (int)job.getOriginalSize().width;
		int inHeight=  (int)job.getOriginalSize().height;
		int outWidth= (int) outs.width;
		int outHeight= (int) outs.height;

		return  outWidth > 0 && outWidth != inWidth || outHeight > 0 && outHeight != inHeight;
	}



	public NpPropertyBoolean isSeamlesLoopProperty() {
		return isSeamlessLoop;
	}

	public boolean isSeamlessLoop() {
		return isSeamlessLoop.get();
	}

	
	public boolean isVideoSwitchWidthAndHeight() {
		final JobPartRotate jpRot = job.getJobParts().getRotateCrop();
		return !job.getInputFile().isImage() && job.isVertical() && jpRot.isEnabled() && jpRot.is90();
	}


	public NpPropertyInteger loopCountProperty() {
		return loopCount;
	}

	public NpPropertyDouble outFpsProperty() {
		return fps;
	}

	public void postProcess() {
		if (null != postProcess) postProcess.run();

	}

	public NpPropertyBoolean removeAudioProperty() {
		return removeAudio;
	}


	/**
	 * Restores codec, audio, music, size and fps from the job, then marks the job changed with
	 * true. Loop, delay, folder and quality-independent settings such as keepAspectRatio are left
	 * as they are.
	 */
	public void reset() {
		resetFormatAndQuality();

		removeAudio.set(false);
		audioVolume.set(1);
		musicStream.set("");
		setOutSize(job.getOriginalSize() );
		initOutFpsFromJob();
		this.job.changed(true);

	}

	/**
	 * Image inputs get the photo default; everything else, including settings without a job, gets
	 * the video default.
	 */
	protected void resetFormatAndQuality() {
		outCodecs.clear();
		if (this.job != null && this.job.getInputFile().isImage())
			outCodecs.add(OutputCodec.getCodec(OutputSettings.DEFAULT_CODEC_PHOTO));
		else
			outCodecs.add(OutputCodec.getCodec(OutputSettings.DEFAULT_CODEC_VIDEO));
	}

	public NpPropertyDouble seamlesLoopSecProperty() {
		return seamlessLoopSec;
	}


	public void setAudioVolume(double value) {
		audioVolume.set(value);
	}



	public void setBounce(boolean isBounce) {
		this.isBounce.set(isBounce);
	}



	public void setCutSectionsExportIndividually(boolean exportSectionsIndividually) {
		this.exportSectionsIndividually.set(exportSectionsIndividually);
	}



	public void setExplicitOutputFile(String explicitOutputFile) {
		this.explicitOutputFile =explicitOutputFile;
	}



	public void setFinalDelay(boolean b) {
		isFinalDelay.set(b);
	}



	public void setFinalDelaySec(double s) {
		finalDelaySec.set(s);
	}



	public void setImageOutputAsVideoDurationS(double s) {
		imageOutputAsVideoDurationS.set(s);
	}



	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}



	public void setLoop(boolean b) {
		this.isLoop.set(b);
	}



	/**
	 * Example: 0 becomes 1 and 250 becomes 100.
	 */
	public void setLoopCount(int l) {
		l=MathTools.clamp(l, LOOP_MIN, LOOP_MAX);
		loopCount.set(l);
	}



	public void setLoopForever(boolean b) {
		this.isLoopForever.set(b);
	}




	/**
	 * Null is stored as "". A non-empty path that is not a readable regular file is logged and
	 * cleared, so the stored value is either empty or readable at the time it is set.
	 */
	public void setMusicStream(String text) {
		if (text == null) text = "";
		this.musicStream.set(text);
		if (this.musicStream.get().length() >0 && !isMusicStreamFileReadable()) {
			this.job.log("Can't read music file: " + musicStream + " for job " + this.getJob().getInputFile().getReadFileName());
			this.musicStream.set("");
		}

	}



	/**
	 * Image jobs accept image codecs, or any codec when isAllowedImageToVideo is true. Other jobs,
	 * and settings without a job, accept only OutputCodecVideo. A rejected codec returns false
	 * with nothing changed. An accepted one is re-fetched by display name and replaces the whole
	 * list. The job is marked changed only if the display name differs. The return value is true
	 * only when audio removal had to be switched on.
	 */
	public boolean setOutCodec(OutputCodec codec) {

		OutputCodec oc=null;
		if (outCodecs.size()>0) oc = outCodecs.get(0);

		String oldCodec = "";
		int quality = -1;
		if (oc != null) {
			quality = oc.getQuality();
			oldCodec = oc.getDisplayName();
		}
		if (this.job != null && this.job.getInputFile().isImage()) {
			if (codec.isImage() || this.job.isAllowedImageToVideo())
				oc= OutputCodec.getCodec(codec.getDisplayName());

			if (!codec.isImage() && !this.job.isAllowedImageToVideo())
				return false;
		} else {
			if (codec instanceof OutputCodecVideo)
				oc = OutputCodec.getCodec(codec.getDisplayName());
			else
				return false;

		}
		// quality stays -1 when there was no previous codec, so the fetched codec keeps its own
		// default.
		if (quality>0) oc.setQuality(quality );
		outCodecs.clear();
		outCodecs.add(oc );

		if(this.job != null && !oc.getDisplayName().equals(oldCodec))
			this.job.changed(false);
		return disableAudioIfCannotCopyNonDecodable(oc);
	}



	public void setOutFileNameSuffix(String outFileNameSuffix) {
		this.outFileNameSuffix = outFileNameSuffix;

	}




	public void setOutFps(double outFps) {
		fps.set(outFps);	
	}



	public void setOutputFolder(String outputFolder) {
		this.outputFolder.set( outputFolder)	;
	}



	public void setOutSize(int w, int h) {

		setOutSize(new Size(w,h));
	}



	/**
	 * Null, or a dimension below 1, is ignored. With a job, the request goes through computeSize
	 * (aspect, clamping, observers) and the job is marked changed only if the resulting size
	 * differs. Without a job, the values are stored raw.
	 */
	public void setOutSize(Size s) {
		if (s == null ||s.width<1 || s.height<1 ) return;

		if (job != null) {

			double origH = this.getOutSize().height;
			double origW = this.getOutSize().width;
			this.computeSize(s);

			Size newS = this.getOutSize();

			if (job != null && (origH != newS.height || origW != newS.width)) this.job.changed(false);

		} else {
			this.getOutSize().width = s.width;
			this.getOutSize().height = s.height;
		}
	}



	public void setPostProcess(OutputPostProcess postProcess) {
		this.postProcess =postProcess ;
	}



	/**
	 * Applies to every codec but marks the job changed at most once, and only if some codec's
	 * quality actually differed.
	 */
	public void setQuality(int outputQuality) {

		boolean change = false;
		for (OutputCodec oc: outCodecs) {
			if (oc.getQuality() != outputQuality) {
				oc.setQuality(outputQuality);
				change = true;
			} 
		}
		if ( this.job != null && change) this.job.changed(false);

	}



	/**
	 * Video only. Quality is stepped from 1 upward, applying each value, until the expected size
	 * times 1024 exceeds the input file size. That quality is then rounded down to a multiple of 5
	 * and clamped to 20..95. Examples: exceeding first at 47 gives 45; at 3 it gives 0, then 20;
	 * never exceeding leaves 100, which becomes 95. A negative estimate stops the search at the
	 * current step.
	 */
	public void setQualityToMatchInputSize() {
		if (! this.job.getInputFile().isImage())	
			try {			

				int quality = 0;
				long fileSize = this.job.getInputFile().getFileSize();
				for (int i = 1 ; i<=100; i+=1) {
					quality = i;
					this.setQuality(quality);					
					long expSize = this.outCodecs.get(0).getExpectedOutSize(this)*1024;
					if (expSize < 0)break;
					if (expSize > fileSize) 
					{quality =  quality/5*5;break;}
				}
				quality = MathTools.clamp(quality,20,95 );
				this.setQuality(quality);
			}catch(Exception ex) {
				this.job.log(ex);
			}

	}



	public void setRemoveAudio(boolean removeAudio) {
		this.removeAudio.set(removeAudio);
	}



	/**
	 * The first cut section's skip count depends on this flag, so it is recomputed immediately.
	 */
	public void setSeamlessLoop(boolean b) {
		this.isSeamlessLoop.set(b);
		adjustFirstCutSectionSkippedFrames();
	}



	/**
	 * The blend length feeds the skip count, so it is recomputed immediately.
	 */
	public void setSeamlessLoopSec(double s) {
		this.seamlessLoopSec.set(s);
		adjustFirstCutSectionSkippedFrames();
	}



	public void setWrittenOutputFile(String fileExt, String file) {
		writtenOutputFiles.put(fileExt, file);
	}




	public void setWrittenOutputSize(Size s) {
		this.writtenOutputSize = s;
	}



	@Override
	public String toString() {			
		// Uses makeSureDoesNotExist=false, so the names shown may belong to existing files.
		return this.getOutputFiles(false).toString() + ", q=" + this.getQuality();			
	}

	private void triggerSizeChanged() {
		for(Delegs.VoidObserver obs: obsSizeChanged) if(obs != null) obs.invoke();
	}

	
}
