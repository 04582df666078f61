/*
 * A single shared frame cache sits between the frame-producing buffer and the player. The producer
 * calls addFrame, which blocks on the map's monitor while the count or memory limit is hit, until
 * an eviction or clear sends a notify; the player reads through getFrame. getFramesCache cancels
 * and clears the previous instance before making a new one, so only one is live. Frames are
 * evicted by least recent read, or, when a requested frame is missing, by cutting the cached index
 * range. Observers hear about announced frames and about the cached index range.
 */
package org.op.video.player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import org.op.tools.app.ContextOwner;
import org.op.tools.observers.Delegs;

public class FramesCache extends ContextOwner {

	/**
	 * Any negative value turns the count limit off; as a public static, a change affects every
	 * later check.
	 */
	public static int CACHE_COUNT_LIMIT = 250;
	/**
	 * Any negative value turns the memory limit off; the value is in gigabytes of estimated image
	 * memory.
	 */
	public static double CACHE_SIZE_GB_LIMIT = 1.5;

	private static long GB = (1024l * 1024l * 1024l);
	public static final int LOOKBACK_CACHESIZE = 5;

	/**
	 * Returns the smaller of the count cap and the frames that fit in memory; 1.5 GB over
	 * 1920x1080x4 bytes gives 194, under the 250 cap.
	 */
	public static int getCapacity(final int width, final int height) {
		final int countCap = CACHE_COUNT_LIMIT < 0 ? Integer.MAX_VALUE : CACHE_COUNT_LIMIT;
		final int memCap = (int)(CACHE_SIZE_GB_LIMIT < 0 ? Integer.MAX_VALUE : CACHE_SIZE_GB_LIMIT * GB / (width * height * 4));
		return Math.min(countCap, memCap);
	}

	private static FramesCache framesCache = null;

	/**
	 * Cancelling makes later adds on the old instance return without storing, and clear wakes
	 * producers blocked in its addFrame.
	 */
	public static FramesCache getFramesCache(final VideoFramesBuffer vfb) {
		if (framesCache != null) {
			framesCache.cancel();
			framesCache.clear();
		}
		framesCache = new FramesCache(vfb);
		return framesCache;
	}

	/**
	 * The map also serves as the monitor that blocked producers wait on and evictions notify.
	 */
	final ConcurrentHashMap<Integer, CachedFrame> cachedFrames = new ConcurrentHashMap<>();
	private volatile boolean cancelled = false;
	private final VideoFramesBuffer vfb;
	/**
	 * Index of the newest frame passed to addFrame; getFrame treats missing requests below it as
	 * unreachable.
	 */
	private volatile int waitAddIndex = -1;

	Delegs.IntObserver frameAddObserver = null;
	Delegs.IntIntObserver cachedFramesChangeObserver=null;

	private FramesCache(final VideoFramesBuffer vfb) {
		super(vfb.getContext());
		this.vfb = vfb;
	}

	public boolean addFrame(final CachedFrame cf) {
		if (!cancelled) {
			// Recorded before any blocking, so a reader can tell when it has fallen behind the
			// producer.
			waitAddIndex = cf.getFrameIndex();
			if (!isCacheAvailable()) {
				// Tries to free one slot by least-recent-read eviction before blocking.
				removeOldestFrame();
			}
			if (!isCacheAvailable()) {
				synchronized (cachedFrames) {
					try {
						// Waits once for a notify, then retries the whole add recursively; the
						// retry blocks again if there is still no room.
						if (!isCacheAvailable()) cachedFrames.wait();
						addFrame(cf);
						return true;
					} catch (final Exception ex) {
						log(ex);
						return false;
					}
				}
			}
			// Frames with outMultiplyCount below 1 are stored but not announced; the observer
			// fires after the put.
			putFrame(cf);
			if (cf.getOutMultiplyCount()>=1) triggerAddObserver(cf.getFrameIndex());
		}
		return true;
	}

	public void cancel() {
		this.cancelled = true;
	}

	public void clear() {
		cachedFrames.clear();
		this.getContext().getTools().threadTools.notifyAll(cachedFrames);
	}

	public CachedFrame getCachedFrame(final int frameIndex) {
		return cachedFrames.get(frameIndex);
	}

	private long getEstimatedMemUsage() {
		long mem = 0;
		for (final CachedFrame cf : cachedFrames.values()) {
			mem += cf.getEstimatedMemUsage();
		}
		return mem;
	}

	public PlayerShowingImageSet getFrame(final int frameIndex) throws FramesCacheException {
		final CachedFrame cf = getCachedFrame(frameIndex);
		if (null == cf) {
			// A missing frame is an error if the buffer has stopped, its start is past the
			// request, or the producer has already moved past it.
			if (!vfb.isRunning() || vfb.getStartBufferFrameIndex()>frameIndex||waitAddIndex>frameIndex) {
				throw new FramesCacheException(frameIndex, "startindex too high (" + vfb.getStartBufferFrameIndex()+"), running=" + vfb.isRunning());
			}
			// Otherwise room is made toward the request, and null means the frame is not available
			// yet.
			removeUnwantedFrames(frameIndex);

			return null;
		}
		if (cf.getOutMultiplyCount()>=1) return new PlayerShowingImageSet(vfb.getContext(),cf.getFrame(),cf.getFilteredFrame());
		// Frames with a multiply count below 1 are skipped by recursing: a request for frame 10
		// with count 0 returns frame 11's images.
		return getFrame(frameIndex+1);
	}
	private int getMaxCachedIndex() {
		int max=-1;
		for (Integer i:this.cachedFrames.keySet()){
			if (i> max ) max=i;
		}
		return max;
	}
	public boolean hasFrameInCache(final int frameIndex) {
		return null!=this.cachedFrames.get(frameIndex);
	}
	private boolean isCacheAvailable() {
		// Memory use is recomputed by summing all cached frames on every check.
		final boolean isMemAvailable = CACHE_SIZE_GB_LIMIT < 0 || getEstimatedMemUsage() < CACHE_SIZE_GB_LIMIT * GB;
		final boolean isCountAvailable = CACHE_COUNT_LIMIT < 0 || cachedFrames.size() < CACHE_COUNT_LIMIT;
		return isMemAvailable && isCountAvailable;
	}

	private void putFrame(final CachedFrame cf) {
		cachedFrames.put(cf.getFrameIndex(), cf);
		triggerCacheChangeObserver();
	}

	private void removeFrameFromCache(final int i) {
		cachedFrames.remove(i);
		triggerCacheChangeObserver();
	}

	private boolean removeOldestFrame() {
		long lastUse = System.currentTimeMillis();
		CachedFrame oldest = null;
		int usedFramesCount = 0;
		for (final CachedFrame cf : cachedFrames.values()) {
			// Frames never read still have lastUse -1, so unread prefetched frames are never
			// chosen here.
			if (cf.getLastUse() > 0) {
				usedFramesCount++;
				if (cf.getLastUse() < lastUse) {
					lastUse = cf.getLastUse();
					oldest = cf;
				}
			}
		}
		// Evicts only when more than LOOKBACK_CACHESIZE frames have been read, so at least five
		// read frames remain.
		if (usedFramesCount > LOOKBACK_CACHESIZE && oldest != null) {
			removeFrameFromCache(oldest.getFrameIndex());
			this.getContext().getTools().threadTools.notifyAll(cachedFrames);
			return true;
		}
		return false;
	}

	private void removeUnwantedFrames(final Integer requestedShowIndex) throws FramesCacheException {
		if (isCacheAvailable()) return;
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.addAll(cachedFrames.keySet());
		ids.sort(new Comparator<Integer>() {
			@Override
			public int compare(final Integer o1, final Integer o2) {
				return o1.compareTo(o2);
			}
		});
		// Sorting ascending puts the newest cached index last.
		final int max = ids.get(ids.size() - 1);

		// For a request past the newest frame, the lower half of the cached indices is dropped;
		// with 250 cached, the lowest 125 go.
		if (requestedShowIndex > max) {// we want even further ahead
			for (int i = 0; i<ids.size()/2; i++) {
				removeFrameFromCache(ids.get(i));
			}
			this.getContext().getTools().threadTools.notifyAll(cachedFrames);
		} else if (requestedShowIndex < max) {// back there
			for (final Integer i : ids) {
				if (i > requestedShowIndex) {
					removeFrameFromCache(i);
				}
			}
			this.getContext().getTools().threadTools.notifyAll(cachedFrames);
		}
	}

	public void setFrameAddObserver(final Delegs.IntObserver intObserver) {
		frameAddObserver = intObserver;
	}
	public void setFrameCacheChangeObserver(final Delegs.IntIntObserver intintObserver) {
		this.cachedFramesChangeObserver=intintObserver;
	}

	public int size() {
		return this.cachedFrames.size();
	}

	private void triggerAddObserver(final int addedIndex) {
		if (null != frameAddObserver) frameAddObserver.invoke(addedIndex);
	}
	private void triggerCacheChangeObserver(){
		if (null!=cachedFramesChangeObserver) {
			final int maxCachedIndex = getMaxCachedIndex();
			// Reports (max index minus count, floored at 0; max index), so 100 frames up to index
			// 349 give 249 to 349, and an empty cache gives 0 to -1.
			cachedFramesChangeObserver.invoke(Math.max(0,maxCachedIndex-this.size()),maxCachedIndex );
		}
	}

}
