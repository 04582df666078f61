/*
 * Collects at most 25 preview thumbnails for one job's video, spread evenly over its duration.
 * Each thumbnail added through addTn goes to the per-context cache writer under its list index.
 * load pulls thumbnails cached earlier from the per-context reader, once per instance. A time in
 * milliseconds maps to a thumbnail by its share of the duration, and getVideoSeekFrameNr and
 * getVideoSeekTimeStamp give the position of the next thumbnail to produce. An optional int
 * observer gets the new count after every add or load.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.opencv.core.Mat;

public class VideoThumbnails extends ContextOwner{
	public static SingletonsPerContext<ICachedVideoThumbReader> VT_CACHE_READERS = new SingletonsPerContext<ICachedVideoThumbReader>();
	public static SingletonsPerContext<ICachedVideoThumbWriter> VT_CACHE_WRITERS = new SingletonsPerContext<ICachedVideoThumbWriter>();
	public static final int THUMB_WIDTH_VIDEO_PREVIEW_THUMBS = 128;
	private static final int NR_VIDEO_THUMBNAILS = 25;

	/**
	 * Field initializers run after the ContextOwner constructor, so getContext is already set
	 * here. A null reader or writer turns off that side of caching.
	 */
	ICachedVideoThumbReader tnReader = VT_CACHE_READERS.get(this.getContext());
	ICachedVideoThumbWriter tnWriter = VT_CACHE_WRITERS.get(this.getContext());
	private final Job job;
	private final List<Mat> thumbnails = new ArrayList<Mat>();
	private boolean isFinished = false;
	private boolean loaded=false;
	private Delegs.IntObserver obsTnAdded = null;

	public VideoThumbnails(Job j) {
		super(j.getContext());
		this.job = j;
	}

	public void addTn(Mat m) {
		this.thumbnails.add(m);
		if(this.tnWriter != null)
			this.tnWriter.write(job, this.thumbnails.size()-1, m);
		this.notifyObserver();
	}

	public List<Mat> getAll() {
		return this.thumbnails;
	}

	private double getFps() {
		// Because getTn measures millisec against this same duration, this is thumbnails per
		// second. A 10000 ms video gives 25000 / 10000 = 2.5.
		return 25000d / this.job.getVideoInfo().getDuration();
	}

	public String getFpsStr() {
		final double val = this.getFps();
		return new StringTools(getContext()).toString(val, 3);
	}

	public int getFramesSkipInt() {
		// Integer division: 1000 frames give a step of 40. Fewer than 25 frames give 0, which the
		// next line raises to 1.
		int videoThumbFramesEvery = job.getFramesCount(false) / NR_VIDEO_THUMBNAILS;
		videoThumbFramesEvery = Math.max(1, videoThumbFramesEvery);
		return videoThumbFramesEvery;
	}

	public Mat getTn(long millisec) {
		this.load();
		// With a duration of 10000 and millisec of 4000, 0.4 times 25 gives index 10. Times at or
		// past the end clamp to 24, and negative times clamp to 0.
		long dindex = (long)(((double)millisec / (double)job.getVideoInfo().getDuration()) * (double)NR_VIDEO_THUMBNAILS);
		int index = (int)dindex;
		index = MathTools.clamp(index, 0, NR_VIDEO_THUMBNAILS-1);
		// Returns null when that thumbnail has not been produced or loaded yet.
		if(this.thumbnails.size()>index) {
			return this.thumbnails.get(index);
		} else
			return null;
	}
	public int getVideoSeekFrameNr() {
		return this.thumbnails.size() * this.getFramesSkipInt();
	}
	public String getVideoSeekTimeStamp() {
		int index = this.thumbnails.size();
		if(index>0) index++; // ensure that the final frame is included.
		// Example: 4 thumbnails become index 5, and at 2.5 per second that is 2000 ms.
		final double millisec = (double)index / this.getFps() * 1000d;
		return new StringTools(this.getContext()).getMsToTimeString((long) millisec);
	}

	public boolean isRequired() {
		return !job.getInputFile().isImage() && !isFinished && this.thumbnails.size()<NR_VIDEO_THUMBNAILS;
	}

	public void load() {
		if(this.tnReader!=null && !this.loaded) {
			// The flag is set before reading, so the reader is asked only once even if it returns
			// nothing. Its results are appended after any thumbnails already added.
			this.loaded = true;
			this.thumbnails.addAll(this.tnReader.read(job));
			this.notifyObserver();
		}
	}

	private void notifyObserver() {
		if(this.obsTnAdded!=null)
			this.obsTnAdded.invoke(this.thumbnails.size());
	}
	public void setFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}
	public void setObsTnAdded(Delegs.IntObserver obsTnAdded) {
		this.obsTnAdded = obsTnAdded;
	}
}
