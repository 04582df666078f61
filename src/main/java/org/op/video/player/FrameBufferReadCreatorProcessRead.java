/*
 * Builds a reader that is driven by ffmpeg-style argument arrays. The input pair is -ss with the
 * time of the buffer start frame, and the output pair is -s with the frame size. The start frame
 * is turned into milliseconds, clamped at zero and formatted as a time string. The size keeps the
 * source when it fits, and otherwise caps each side at the display-derived size, rounding width to
 * a multiple of 8 and height to a multiple of 2.
 */
package org.op.video.player;

import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;

public class FrameBufferReadCreatorProcessRead extends	FrameBufferReadCreatorBase {

	public FrameBufferReadCreatorProcessRead(IContext ctx) {
		super(ctx);
	}

	@Override
	public QpVideoFramesReader getReader(final Job job, final int vidWidth,
			final int startBufferFrameIndex) throws Exception {
		// The frame index is turned into a timestamp through the job, so the seek is by time, not
		// by frame number.
		final long startMs = QpVideoFramesReader.getMsTimeStamp(startBufferFrameIndex, job);
		final String[] paramsIn = getReaderParamsIn(startMs);
		final String[] paramsOut = getReaderParamsOut(job, vidWidth);
		final QpVideoFramesReader ffmpegReader = QpVideoFramesReader
				.getReader(job, paramsIn, paramsOut, "framesbuffer",
						startBufferFrameIndex);
		return ffmpegReader;
	}

	private String[] getReaderParamsIn(long startMs) {
		// A negative timestamp is raised to 0 so the seek time never comes before the start.
		startMs=Math.max(startMs, 0);
		final String startTime = new StringTools(this.getContext()).getMsToTimeString(startMs);
		return new String[] { "-ss", startTime };
	}

	private String[] getReaderParamsOut(final Job job, final int vidWidth) {
		double ow = job.getOriginalSize().width;
		double oh = job.getOriginalSize().height;
		// The double source size is cut to int only inside these rounding calls.
		ow = MathTools.getAsMultipleOf((int) ow, 8);
		oh = MathTools.getAsMultipleOf((int) oh, 2);
		if (ow >= oh) {
			// The width ratio is computed in floating point because ow is a double, then applied
			// to the source height.
			int vidHeight = (int) ((vidWidth / ow * oh));
			vidHeight = MathTools.getAsMultipleOf(vidHeight, 2);
			if (ow <= vidWidth && oh <= vidHeight) {
				ow = MathTools.getAsMultipleOf((int) ow, 8);
				oh = MathTools.getAsMultipleOf((int) oh, 2);
				// The source fits, so its own size is kept: 640x360 with vidWidth 1280 gives
				// vidHeight 720 and stays 640x360.
				return new String[] { "-s", (new StringTools(this.getContext())).toSizeString(ow, oh) };
			}
			final double factor = 1;
			// A larger source is capped: 1920x1080 with vidWidth 1280 gives vidHeight 720 and a
			// size of 1280x720.
			int w = (int) Math.min(factor * vidWidth, ow);
			int h = (int) Math.min(factor * vidHeight, oh);
			w = MathTools.getAsMultipleOf(w, 8);
			h = MathTools.getAsMultipleOf(h, 2);
			final String size = (new StringTools(this.getContext())).toSizeString(w, h);
			return new String[] { "-s", size };
		}
		// Reached only when the source is taller than wide: vidWidth bounds the height, and the
		// width is vidWidth times the job's aspect ratio.
		final int vh = vidWidth;
		final int vw = (int) ((vidWidth * job.getOriginalAspectRatio()));

		if (ow <= vw && oh <= vh) {
			ow = MathTools.getAsMultipleOf((int) ow, 8);
			oh = MathTools.getAsMultipleOf((int) oh, 2);
			final String sizestr = (new StringTools(this.getContext())).toSizeString(ow, oh);
			return new String[] { "-s", sizestr };
		}
		final int w = (int) Math.min(vw, ow);
		final int h = (int) Math.min(vh, oh);
		final int gw = MathTools.getAsMultipleOf(w, 8);
		final int gh = MathTools.getAsMultipleOf(h, 2);
		final String size = (new StringTools(this.getContext())).toSizeString(gw, gh);
		return new String[] { "-s", size };
	}

}
