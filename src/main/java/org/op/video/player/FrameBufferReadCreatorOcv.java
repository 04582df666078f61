/*
 * Builds an Ocv frame reader for a job, sets its output size from the requested display width and
 * seeks it to the buffer start frame. If the Ocv factory returns null, that null goes back to the
 * caller without sizing or seeking.
 */
package org.op.video.player;

import org.op.tools.app.IContext;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.ffmpeg.ocv.QpVideoFramesReaderOcv;

public class FrameBufferReadCreatorOcv extends FrameBufferReadCreatorBase {

	protected FrameBufferReadCreatorOcv(IContext ctx) {
		super(ctx);
	}

	@Override
	protected QpVideoFramesReader getReader(Job job, int vidWidth, int startBufferFrameIndex) throws Exception {
		QpVideoFramesReaderOcv grabber = QpVideoFramesReaderOcv.getReader(job,true);
		if (grabber!=null) {
			int[] size=getReaderImageSize(job,vidWidth);
			grabber.setImageSize(size[0],size[1]);
			// The second seek argument is always -1 here.
			grabber.setSeekFrame(startBufferFrameIndex, -1);
		}
		return grabber;
	}

	protected int[] getReaderImageSize(Job job, int vidWidth) {
		double ow = (int) job.getOriginalSize().width;
		double oh = (int) job.getOriginalSize().height;
		ow = MathTools.getAsMultipleOf((int) ow, 8);
		oh = MathTools.getAsMultipleOf((int) oh, 2);
		if (ow >= oh) {
			// The ow double keeps vidWidth / ow from truncating to an integer ratio.
			int vidHeight = (int) ((vidWidth / ow * oh));
			vidHeight = MathTools.getAsMultipleOf(vidHeight, 2);
			// Small sources are kept as they are: for 640x360 with vidWidth 960, vidHeight is 540,
			// so the result is 640x360.
			if (ow <= vidWidth && oh <= vidHeight) {
				ow = MathTools.getAsMultipleOf((int) ow, 8);
				oh = MathTools.getAsMultipleOf((int) oh, 2);
				return new int[]{(int) ow,(int) oh};
			}
			// With a factor of 1, the requested width is used unscaled before each side is capped
			// at the source size.
			final double factor =1;
			int w = (int) Math.min(factor * vidWidth, ow);
			int h = (int) Math.min(factor * vidHeight, oh);
			w = MathTools.getAsMultipleOf(w, 8);
			h = MathTools.getAsMultipleOf(h, 2);
			return new int[]{w,h};
		}else{
			// Taller-than-wide sources swap the roles: vidWidth limits the height, and the width
			// is scaled by the job's aspect ratio.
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
