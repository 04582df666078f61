/*
 * Processes a single still image in three synchronous steps: it reads the image from the job, runs
 * the filter list over it, then writes it with the job's output codec, which must be an
 * OutputCodecPhoto. Any exception is logged and turns into a false result.
 */
package org.op.video.processor;

import java.util.List;
import java.util.concurrent.Semaphore;

import org.op.tools.app.ContextOwner;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecPhoto;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;

public class ImageProcessor extends ContextOwner {

	final Semaphore sema = new Semaphore(1);
	final Job job;
	final List<FilterBase> imgFilters;

	public ImageProcessor(Job job, List<FilterBase> filters) {
		super(job.getContext());
		this.job = job;
		this.imgFilters = filters;
	}

	public boolean process(boolean overwriteIfExists) {

		try {
			// *************** create stages ***********************//
			// -imageFileReader (contains readAndFilter)
			// .-reader
			// .-imgFilterer
			// -videoFramesWriter

			// --------------1 imageFileReader = readcontainer and filter ------------------//
			ImageReader ir = new ImageReader();
			Image2Process i2p = ir.read(job);
			
			// --------------2 imgFilterer------------------//
			ImageFilterer ifilt = new ImageFilterer(job.getContext(), imgFilters);
			// Filtering changes i2p in place, and the writer receives that same element.
			ifilt.filter(i2p);

			// --------------3 writer------------------//
			OutputCodec oc = job.getOutputSettings().getOutCodec();
			((OutputCodecPhoto)oc).write(i2p, overwriteIfExists);
			
		} catch (Exception ex) {
			log(ex);
			return false;
		}finally{
			// A garbage collection is requested on every exit, whether the run succeeded or
			// failed.
			System.gc();
		}

		return true;
	}

}
