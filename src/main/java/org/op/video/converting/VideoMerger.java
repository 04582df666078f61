/*
 * Builds one ffmpeg run that joins the enabled cut sections of a job into a single output file,
 * optionally mixed with a looped music track. initFfMpeg drives the build in a fixed order:
 * section inputs, then music inputs, then one filter_complex graph, then codec, mapping, rate,
 * duration and output arguments. Each enabled section takes two consecutive input indices, 2i for
 * its video and 2i+1 for its audio or a silent lavfi source. The graph labels refer to those
 * indices, so the input builder and the filter builder must skip the same sections in the same
 * order. Music inputs start at index 2n after n enabled sections.
 */
package org.op.video.converting;

import java.io.File;

import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;
import org.op.video.processor.ffmpeg.meta.MediaFileAnalysis;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.Size;

public class VideoMerger extends FFmpegProcessor {

	protected final Job j;
	

	/**
	 * Normalises every audio branch to float planar, 44.1 kHz stereo so that concat and amerge
	 * receive matching formats.
	 */
	private final String DEFAULT_AUDIO_FORMAT = "aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo";

	final VideoInfo videoInfo;
	byte [] lastWrittenByteBuf=null;

	/**
	 * Only recorded as the written output size; the scale filter takes its size from the job's
	 * output settings instead.
	 */
	final Size frameSize;
	final boolean overwrite;
	
	public VideoMerger(IContext ctx, Job j, Size knownFrameSize, boolean overwriteIfExists) {
		super(ctx);
		this.j = j;
		videoInfo = j.getVideoInfo();

		this.frameSize = knownFrameSize;

		this.overwrite = overwriteIfExists;
	}

	

	/**
	 * Adds the codec's audio parameters and maps the [a] label, which appendConcatenation produces
	 * in both of its branches: from the plain audio concat, or from the music mix.
	 */
	private void appendAudioCodec(OutputSettings ops) {
		OutputCodecVideo outcodec = (OutputCodecVideo) ops.getOutCodec();
		
		outcodec.putAudioParams(ffmpeg, j);


		
		ffmpeg.addArgument("-map");
		ffmpeg.addArgument("[a]");

		
		
	}

	private void appendConcatenation() {
		ffmpeg.addArgument("-filter_complex");
		
		// Each enabled section owns two inputs, so section i's video is input 2i and its audio is
		// input 2i+1.
		int multiply = 2;


		
		// append video parts
	
		StringBuilder sb = new StringBuilder();
		
		OutputCodec outcodec = j.getOutputSettings().getOutCodec();
		
		int i=0;

		for (CutSection cs: j.getCutSections().getList()) {
			// i counts only enabled sections, so disabled ones leave no gaps in the input
			// numbering.
			int id = i*multiply;

			Job csJob = cs.getJob();
			if (cs.isEnabled()) {
				double speed = 1;
				
				if (cs.getMergedJobParts().getSpeed().isEnabled()) {
					speed*=cs.getMergedJobParts().getSpeed().getSpeed();
				}
				
				int inw =  (int) csJob.getOriginalSize().width;
				int outw = (int) j.getOutputSettings().getOutSize().width;
				
				int inh =  (int) csJob.getOriginalSize().height;
				int outh = (int) j.getOutputSettings().getOutSize().height;


			
							
				// Width goes through getAsMultipleOf with 8 and height with 2 before the
				// comparison below, so a codec that needs this fix can trigger scaling even when
				// the input matches the raw output size.
				if (outcodec.isSizeFixRequired()) {
					outw = MathTools.getAsMultipleOf(outw, 8);
					outh = MathTools.getAsMultipleOf(outh,2);

				}

				// Timestamps are scaled by the inverse of the speed: speed 2 gives setpts=0.5*PTS,
				// which halves the section's length.
				sb.append("["+id+":v:"+0+"]setpts=" + (1/speed) + "*PTS");

				// Scaling keeps the aspect ratio and pads the rest centred. For example, a 640x480
				// input for 1280x720 becomes 960x720 with 160-pixel bars left and right; setsar=1
				// then resets the sample aspect ratio.
				if (inw!=outw || inh!=outh) {
					sb.append("["+id+"vs]"+";"+
					"["+id+"vs]scale="+outw+":"+outh+":force_original_aspect_ratio=decrease,pad="+outw+":"+outh+":(ow-iw)/2:(oh-ih)/2");
					sb.append("["+id+"vss]"+";"+"["+id+"vss]");
					sb.append("setsar=1");
				}
				
				
				// Each optional step opens a label that the next step, or the closing [idv] label,
				// consumes. An interlaced section without scaling yields
				// [0:v:0]setpts=1.0*PTS[0vyadif];[0vyadif]yadif=0:-1:0[0v];.
				if (csJob.isInterlaced()) {
					sb.append("["+id+"vyadif]"+";["+id+"vyadif]yadif=0:-1:0");
				}

				sb.append("["+id+"v];");

				
				i++;
			}
		}
	
		i =0;

		// Lists the per-section video labels in order; afterwards i equals the number of enabled
		// sections, which becomes the concat count.
		for (CutSection cs: j.getCutSections().getList()) {
			Job csJob = cs.getJob();

			if (cs.isEnabled()) {
				int vid = i*multiply;
			
			sb.append("["+vid+"v]");
			i++;
			}	
		}

		sb.append("concat=n="+i+":v=1:a=0 [v]; ");
	
		
		// append audio parts
		
		
		String concats="";
		
		i=0;

		for (CutSection cs: j.getCutSections().getList()) {
			Job csJob = cs.getJob();
			
			if (cs.isEnabled()) {


			// Audio labels use the odd index 2i+1, matching the audio or anullsrc input added for
			// this section.
			int id = i*multiply+1;
			

			
			

			// Must pick the same sections as the audio-input condition in appendInputStreams,
			// because input 2i+1 carries real audio only where that condition held.
			if (this.isOutputWithAudio() && isExportAudio(cs)&& isDecodableAudio(cs)) {
				double speed=1;
				if (cs.getMergedJobParts().getSpeed().isEnabled()) {
					speed = cs.getMergedJobParts().getSpeed().getSpeed();
				 }

				sb.append("["+id+":a:0]");
				sb.append(DEFAULT_AUDIO_FORMAT);

				sb.append(", volume="+getContext().getTools().stringTools.toString(cs.getJob().getOutputSettings().getAudioVolume(), 2));
				
				sb.append("[avol"+id+"];");
				sb.append("[avol"+id+"]");
				// getATempo chains atempo filters so that speeds outside 0.5 to 2 are split into
				// steps within that range.
				sb.append(getATempo(speed));
				sb.append("[a"+id+"];");
			} else {		
				// The silent anullsrc input has no end, so it is trimmed to the section's length,
				// or to the image display time for images, keeping the audio and video concat
				// segments aligned.
				double durationSec = 0;

				if(!csJob.getInputFile().isImage()) {
				
					durationSec = cs.getDurationMs(true)/1000d;
				} else {
								durationSec = j.getOutputSettings().getImageOutputAsVideoDurationS();
				}
				
				sb.append("["+id+":a] atrim=duration="+new StringTools(getContext()).toString(durationSec , 3)+" [a"+id+"]; ");
			}
			
			concats+="[a"+id+"]";

			i++;
			}	

		}

		sb.append( concats+" concat=n="+i+":v=0:a=1 " );
		
		
		if (isOutputWithAudio() && j.getOutputSettings().isMusicStreamFileReadable()) {
			
			String musicStream = j.getOutputSettings().getMusicStream();
			
			sb.append("[aaudio];");
			
			// Falls back to one copy when the loop count cannot be computed, the same fallback
			// appendMusicStream uses, so the referenced music inputs match the ones added.
			int musicLoop=1;

			try {
			 musicLoop = getMusicStreamLoopCount(j,musicStream);
			}catch (Exception e) {}
			
			
			// music inputs follow the two inputs (video and audio) of each enabled section
			int musicid = i*multiply;
			for(int j=0;j<musicLoop;j++) {
				sb.append("["+(musicid+j)+":a]");
			}
			 // The copies are joined and trimmed to the job duration; for example, a 95 s job with
			 // a 30 s track uses 4 copies (120 s), cut to 95 s.
			 sb.append(" concat=n="+musicLoop+":v=0:a=1 [amusicloop];");
			 sb.append("[amusicloop] atrim=duration="+new StringTools(getContext()).toString(j.getDurationMs(true, true)/1000d,3)+" [amusic]; ");
			 
			 sb.append("[aaudio]"+DEFAULT_AUDIO_FORMAT)
				 .append(",volume="+"1.0"+"[aaudiofmt];");

				 
				 sb.append("[amusic]"+DEFAULT_AUDIO_FORMAT)
						.append(",volume="+
						"0.75"+"[amusicfmt];")

						;
				 // amerge yields four channels from the two stereo streams, and pan folds them
				 // back to stereo (left plus left, right plus right); '<' renormalises the gains
				 // so the sum does not clip.
				 sb.append("[aaudiofmt][amusicfmt]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[a]");
			
		} else {
			 // Without music, the concatenated audio is labelled [a] directly.
			 sb.append("[a]");

		}
		
		
		
		String filter = sb.toString();
		
		 			
		ffmpeg.addArgument(filter);
		
	}
	
	/**
	 * Adds two inputs per enabled section, in the numbering that appendConcatenation expects.
	 */
	private void appendInputStreams() {
		

		double fps = j.getOutputSettings().getEffectiveOutFps();

		String fpsStr = new StringTools(getContext()).toString(fps, 2);
		

		
		for (CutSection cs: j.getCutSections().getList()) {

			
			Job csJob = cs.getJob();
			
			if (cs.isEnabled()) {
				
				if (!(csJob.getInputFile().isImage())) {


			// Video sections are cut at input level with -ss and -t.
			ffmpeg.addArgument("-ss");
			String ss = new StringTools(getContext()).getMsToTimeString(cs.getStartMs());
			ffmpeg.addArgument(ss);
			
			ffmpeg.addArgument("-t");
			String t = new StringTools(getContext()).getMsToTimeString(cs.getDurationMs(false));
			ffmpeg.addArgument(t);
			
			
			ffmpeg.addArgument("-i");
			ffmpeg.addArgument(csJob.getInputFile().getFileName());

			
				} else {
			

					// Still images are looped at 20 frames per second for the configured image
					// display time.
					ffmpeg.addArgument("-loop");
					ffmpeg.addArgument("1");
					ffmpeg.addArgument("-r");
					ffmpeg.addArgument("20");
					
					
					ffmpeg.addArgument("-t");
					
					double imgt = j.getOutputSettings().getImageOutputAsVideoDurationS();
					
					String t = new StringTools(getContext()).getMsToTimeString((long) (imgt*1000));
					ffmpeg.addArgument(t);

					
					ffmpeg.addArgument("-i");
					ffmpeg.addArgument(csJob.getInputFile().getFileName());
				}
				
				
				//add for audio if none audio stream exists
				
				if (csJob.getInputFile().isImage()) {
					// Images get a silent audio input so that the second slot of the section's
					// pair is still filled.
					appendNullAudio();
				} else {
				
				AudioStreamInfo jobAudio= csJob.getVideoInfo().getAudio();
				if (this.isOutputWithAudio() && isExportAudio(cs) && (jobAudio!=null) && jobAudio.isDecodable()) {


					// The same file is opened a second time, with the same cut, for the audio
					// slot.
					ffmpeg.addArgument("-ss");
					String ss = new StringTools(getContext()).getMsToTimeString(cs.getStartMs());
					ffmpeg.addArgument(ss);
					
					ffmpeg.addArgument("-t");
					String t = new StringTools(getContext()).getMsToTimeString(cs.getDurationMs(false));
					ffmpeg.addArgument(t);
					
					ffmpeg.addArgument("-i");
					ffmpeg.addArgument(csJob.getInputFile().getFileName());
			} else {
					// Sections without exported or decodable audio, or output without audio, get a
					// silent source instead.
					appendNullAudio();
			}

				}
			}
		}
		
	}
	
	/**
	 * Adds the music file as many times as getMusicStreamLoopCount returns. It must run after
	 * appendInputStreams, because the graph expects music from index 2n onward; any exception ends
	 * this step without an error.
	 */
	private void appendMusicStream() {
		try {
			
			if (isOutputWithAudio() && j.getOutputSettings().isMusicStreamFileReadable()) {
			
			String musicStream = j.getOutputSettings().getMusicStream();
			
			int loop = 1;
			try {
				loop = getMusicStreamLoopCount(j,musicStream);
			} catch (Exception e) {}
			
			for (int i=0;i<loop;i++) {
				ffmpeg.addArgument("-i");
				
				ffmpeg.addArgument(musicStream);
			}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Adds ffmpeg's lavfi anullsrc, an endless silent audio source, as the next input.
	 */
	private void appendNullAudio() {
				ffmpeg.addArgument("-f");
				ffmpeg.addArgument("lavfi");		
				ffmpeg.addArgument("-i");
				ffmpeg.addArgument("anullsrc");		
	}
	
	@Override
	public void cancel()  {
		super.cancel();
		// The output file is deleted from a separate thread after a 7.5 s sleep, so cancel returns
		// without waiting.
		final String outputFile = j.getOutputSettings().getWrittenOutputFile();

		final ThreadTools threadTools= getContext().getTools().threadTools;
		threadTools.getThread(new Runnable() {

			@Override
			public void run() {
				threadTools.sleep(7500);
				new File(outputFile).delete();
			}
			
		}).start();
	}
	

	
	/**
	 * Splits the speed recursively into atempo steps: 4 gives "atempo=2.0, atempo=2.0", and 0.2
	 * gives "atempo=0.5, atempo=0.5, atempo=0.8".
	 */
	protected String getATempo(double speed) {
		if (speed >= 0.5 && speed <= 2.0)
			return "atempo="+speed;
			else if(speed<0.5) {
				return "atempo=0.5, "+  getATempo(speed*2);
			} else {
				return "atempo=2.0, "+  getATempo(speed/2);
			}
	}
	private int getMusicStreamLoopCount(Job j, String musicStream) {
		long audioDurationMs = new MediaFileAnalysis().getDuration(getContext(), musicStream);
		
		long jobDuration = j.getDurationMs(true,true);
		
		// One copy more than the whole number of track lengths that fit in the job. A zero track
		// duration makes the long division throw, and both callers catch this and use 1.
		return 1 + (int) (jobDuration/ audioDurationMs);
	}



	@Override
	protected void initFfMpeg() {
		
		OutputSettings ops = j.getOutputSettings();
	
		
		OutputCodecVideo outcodec = (OutputCodecVideo)ops.getOutCodec();
		
		double fps = j.getOutputSettings().getEffectiveOutFps();
		String fpsStr = new StringTools(getContext()).toString(fps, 2);

		
		// As in the frame pipeline, an existing file is overwritten when asked, but never the input.
		String outVideoFile = ops.getOutputFile(!overwrite || ops.getOutputFile(false).equals(j.getInputFile().getReadFileName()));
		
		// Records the chosen file and size in the settings, where cancel and VideoToGifConverter
		// read the written file back.
		ops.setWrittenOutputFile(ops.getOutCodec().getFileExtension(),outVideoFile);
		ops.setWrittenOutputSize(this.frameSize);

		ffmpeg = FfMpegExecutor.create(getContext());
		ffmpeg.setLogArguments(true);
		
		
		// Order matters: music inputs must follow all section inputs, and the filter graph refers
		// to both.
		appendInputStreams();
		appendMusicStream();
		
		appendConcatenation();
		
			
		outcodec.putVideoParams(ffmpeg,ops.getJob());

		
		ffmpeg.addArgument("-map");
		ffmpeg.addArgument("[v]");



		
		appendAudioCodec(ops);

		ffmpeg.addArgument("-y");
		

		ffmpeg.addArgument("-r");
		ffmpeg.addArgument(fpsStr);

		
		// Caps the output at the job's total duration, formatted with four decimals.
		ffmpeg.addArgument("-t");
		double duration = j.getDurationMs(true,true)/1000d;
		String strDuration = new StringTools(getContext()).toString(duration, 4);
		ffmpeg.addArgument(strDuration);
		

		outcodec.putMetaParams(ffmpeg,ops.getJob());
		ffmpeg.addArgument(outVideoFile);

		
	}
	
	/**
	 * Any failure while reading the metadata counts as no decodable audio.
	 */
	private boolean isDecodableAudio(CutSection cs) {
		try {
			VideoInfo vi= cs.getJob().getVideoInfo();
			
			return vi!=null && vi.getAudio()!=null && vi.getAudio().isDecodable();
		} catch (Exception ex) {
			return false;
		}
	}
	private boolean isExportAudio(CutSection cs) {
		try {
			VideoInfo vi= cs.getJob().getVideoInfo();
			
			return vi!=null && vi.getAudio()!=null && !(cs.getJob().getOutputSettings().isRemoveAudio());
		} catch (Exception ex) {
			return false;
		}
	}
	
	private boolean isOutputWithAudio() {
		return !j.getOutputSettings().isRemoveAudio() && j.getOutputSettings().getOutCodec().isAudioSupported();
	}
	
}
