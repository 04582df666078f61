/*
 * Keeps one refresher per context that repeatedly repaints every registered cut-section view. A
 * JavaFX AnimationTimer, started in the private constructor, runs doFix at most about once per
 * second. doFix refreshes each registered view only while none of them reports the mouse on a
 * slider thumb. Views join through add and can be found again by their cut section through
 * getVideoEditorCutSection.
 */
package np.app.fixflick.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.animation.AnimationTimer;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.video.job.CutSection;

/** Periodically refreshes the UI of all created cut sections, as long as the mouse is on none of their slider thumbs.
 *
 */
public class VideoEditorCutSectionFixer extends ContextOwner
{
	private static final SingletonsPerContext<VideoEditorCutSectionFixer> theInstances = new SingletonsPerContext<>();
	/**
	 * Returns the instance stored for ctx, creating and storing it on the first request so later
	 * calls with the same context share one timer and one list.
	 */
	public static VideoEditorCutSectionFixer getInstance(IContext ctx)
	{
		VideoEditorCutSectionFixer vr = theInstances.get(ctx);
		if (vr == null)
		{
			vr = new VideoEditorCutSectionFixer(ctx);
			theInstances.put(ctx, vr);
		}
		return vr;
	}

	/**
	 * Copy-on-write, so the loops in doFix and the lookup iterate a snapshot while add may run at
	 * the same time.
	 */
	private final List<VideoEditorCutSection> createdCs = new CopyOnWriteArrayList<>();

	AnimationTimer loop = null;
	/**
	 * Minimum wall-clock milliseconds between two refresh passes.
	 */
	private static final int WAITSAVEMS = 1000;
	private long lastFix = 0;
	private VideoEditorCutSectionFixer(IContext ctx)
	{
		super(ctx);
		loop = new AnimationTimer()
		{
			public void handle(long now)
			{
				// Uses wall-clock milliseconds rather than the nanosecond frame time passed in;
				// lastFix starts at 0, so the first frame always runs doFix.
				long now1 = System.currentTimeMillis();
				if (now1 - lastFix > WAITSAVEMS)
				{
					doFix();
					lastFix = now1;
				}
			}
		};
		loop.start();
	}

	public void add(VideoEditorCutSection vecs)
	{
		createdCs.add(vecs);
	}

	private void doFix()
	{
		boolean isMouseOnThumb = false;
		for (VideoEditorCutSection vecs : createdCs)
		{
			// The or short-circuits, so once one view reports the mouse on a thumb the remaining
			// views are not asked.
			isMouseOnThumb = isMouseOnThumb || vecs.isMouseOnThumb();
		}
		if (!isMouseOnThumb)
		{
			for (VideoEditorCutSection vecs : createdCs)
			{
				vecs.refreshUi();
			}
		}
	}

	public VideoEditorCutSection getVideoEditorCutSection(CutSection cs)
	{
		for (VideoEditorCutSection vecs : createdCs)
		{
			// Compares by identity; the first match is returned, and null when no registered view
			// wraps cs.
			if (vecs.getCutSection() == cs)
			{
				return vecs;
			}
		}
		return null;
	}
}
