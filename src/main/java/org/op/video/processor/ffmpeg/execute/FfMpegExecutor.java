package org.op.video.processor.ffmpeg.execute;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.op.tools.app.IContext;

/**
 * A class to use FFMpeg.
 */
public class FfMpegExecutor extends FfBaseExecutor
{
	/** Enthält alle erzeugten Instanzen. */
	protected static final List<FfMpegExecutor> created = new CopyOnWriteArrayList<FfMpegExecutor>();

	/**
	 * Erzeugt eine FfMpeg-Instanz. 
	 * Setzt das Argument -hide_banner 
	 * Threadsicher
	 * 
	 * @param ctx
	 * @return neue Instanz
	 */
	public static FfMpegExecutor create(IContext ctx)
	{
		// Holds the per-context create semaphore, so creation never overlaps destroyAll.
		// -hide_banner is always the first argument.
		Semaphore cs = null;
		boolean acquired = false;
		try
		{
			cs = getCreateSema(ctx);
			acquired = ctx.getTools().semaTools.acquire(cs);

			FfMpegExecutor fe = new FfMpegExecutor(ctx);
			// The list is static, not per context.
			created.add(fe);
			fe.addArgument("-hide_banner");
			return fe;
		}
		finally
		{
			if (acquired)
				cs.release();
		}
	}

	/** Beendet alle laufenden Prozesse und entfernt sie aus der Liste */
	public static void destroyAll(IContext ctx)
	{
		Semaphore cs = null;
		boolean acquired = false;
		try
		{
			cs = getCreateSema(ctx);
			acquired = ctx.getTools().semaTools.acquire(cs);

			// Stops every registered ffmpeg process with the short timeout, whichever context
			// created it. Errors are ignored, then the list is cleared.
			for (FfMpegExecutor exec : created)
			{
				try
				{
					exec.destroy(false);
				}
				catch (Exception ex)
				{
					// Trotzdem weitermachen
				}
			}

			// Einträge aus der static-Liste löschen
			created.clear();
		}
		finally
		{
			if (acquired)
				cs.release();
		}
	}

	public FfMpegExecutor(IContext ctx)
	{
		super(ctx);

		// Resolved once, and may be null.
		ffExecutablePath = getFfMpegExecutablePath();
		log("FF: " + ffExecutablePath);
	}

	@Override
	protected String getExecutableNameMac()
	{
		return "ffmpeg";
	}

	@Override
	protected String getExecutableNameWin()
	{
		return "ffmpeg.exe";
	}
}
