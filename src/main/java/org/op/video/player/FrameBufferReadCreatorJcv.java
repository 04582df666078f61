/*
 * Builds a Jcv frame reader for a job, sets its output size from the requested display width and
 * seeks it to the buffer start frame. The size comes from the source proportions, takes the
 * smaller of the scaled and source size for each side, and rounds width to a multiple of 8 and
 * height to a multiple of 2.
 */
package org.op.video.player;

import org.op.tools.app.IContext;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.ffmpeg.jcv.QpVideoFramesReaderJcv;
import org.op.video.processor.ffmpeg.jcv.QpVideoFramesReaderJcvFactory;

public class FrameBufferReadCreatorJcv extends FrameBufferReadCreatorBase{

	protected FrameBufferReadCreatorJcv(IContext ctx) {
		super(ctx);
	}

	@Override
	protected QpVideoFramesReader getReader(Job job, int vidWidth,	int startBufferFrameIndex) throws Exception {
		QpVideoFramesReaderJcv grabber	= QpVideoFramesReaderJcvFactory.getGrabber(job);
		int[] size=getReaderImageSize(job,vidWidth);
		grabber.setImageSize(size[0],size[1]);
		grabber.setSeekFrame(startBufferFrameIndex);
		return grabber;
	}


	protected int[] getReaderImageSize(Job job, int vidWidth) {
		// Source dimensions are cut to int before rounding.
		double ow = (int) job.getOriginalSize().width;
		double oh = (int) job.getOriginalSize().height;
		ow = MathTools.getAsMultipleOf((int) ow, 8);
		oh = MathTools.getAsMultipleOf((int) oh, 2);
		if (ow >= oh) {
			// The division is floating point because ow is a double. For a 1920x1080 source and
			// vidWidth 960 this gives 960/1920*1080 = 540, so the result is 960x540 if rounding
			// leaves those multiples unchanged.
			int vidHeight = (int) ((vidWidth / ow * oh));
			vidHeight = MathTools.getAsMultipleOf(vidHeight, 2);
			// A source that already fits inside the target keeps its own rounded size and is never
			// scaled up.
			if (ow <= vidWidth && oh <= vidHeight) {
				ow = MathTools.getAsMultipleOf((int) ow, 8);
				oh = MathTools.getAsMultipleOf((int) oh, 2);
				return new int[]{(int) ow,(int) oh};
			}
			final double factor =1;
			int w = (int) Math.min(factor * vidWidth, ow);
			int h = (int) Math.min(factor * vidHeight, oh);
			w = MathTools.getAsMultipleOf(w, 8);
			h = MathTools.getAsMultipleOf(h, 2);
			return new int[]{w,h};
		}else{
			// For a source taller than wide, vidWidth bounds the height, and the width is vidWidth
			// times the job's aspect ratio.
			final int vh = vidWidth;
			final int vw = (int) ((vidWidth * job.getOriginalAspectRatio()));

			if (ow <= vw && oh <= vh) {
				ow = MathTools.getAsMultipleOf((int) ow, 8);
				oh = MathTools.getAsMultipleOf((int) oh, 2);
				return new int[]{(int) ow,(int) oh};
			}
			final int w = (int) Math.min(vw, ow);
			final int h = (int) Math.min(vh, oh);
			final int gw = MathTools.getAsMultipleOf(w, 8);
			final int gh = MathTools.getAsMultipleOf(h, 2);
			return new int[]{gw,gh};
		}
	}
}
