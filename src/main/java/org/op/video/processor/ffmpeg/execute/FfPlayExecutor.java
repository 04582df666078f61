package org.op.video.processor.ffmpeg.execute;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.op.tools.app.IContext;
import org.op.tools.files.Path;

public class FfPlayExecutor extends FfBaseExecutor
{
	/** Enthält alle erzeugten Instanzen. */
	protected static final List<FfPlayExecutor> created = new CopyOnWriteArrayList<FfPlayExecutor>();
	
	/**
	 * Erzeugt eine ffplay-Instanz. 
	 * Threadsicher
	 * 
	 * @param ctx
	 * @return neue Instanz
	 */
	public static FfPlayExecutor create(IContext ctx)
	{
		// Uses the same create semaphore as FfMpegExecutor. No -hide_banner is added.
		Semaphore cs = null;
		boolean acquired = false;
		try
		{
			cs = getCreateSema(ctx);
			acquired = ctx.getTools().semaTools.acquire(cs);
			
			FfPlayExecutor fe = new FfPlayExecutor(ctx);
			created.add(fe);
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
			
			// Stops only ffplay instances; ffmpeg ones live in their own list.
			for (FfPlayExecutor exec : created)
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
	
	/**
	 * The name methods are overridden, so the lookup already searches for ffplay. The step below
	 * keeps that file name in its folder.
	 */
	public FfPlayExecutor(IContext ctx) 
	{
		super(ctx);

		/* Wir nutzen ffmpeg als basis, und versuchen den Pfad zu ffplay davon
		 * abzuleiten
		 */
		ffExecutablePath = getFfMpegExecutablePath();
		// If no path was found, leave the path unset so the executor reports not installed.
		if ( ffExecutablePath == null )
			return;
		File f = new File( ffExecutablePath );
		
		// Kein gültiges File: Pfad unverändert lassen
		if ( !f.exists() || !f.isFile() ) 
			return;

		if ( getContext().getTools().osTools.isOsWindows() )
			ffExecutablePath = Path.combine( f.getParent() , getExecutableNameWin() );

		else if ( getContext().getTools().osTools.isOsMac() )
			ffExecutablePath = Path.combine( f.getParent() , getExecutableNameMac() );
	}

	@Override
	protected String getExecutableNameMac() 
	{
		return "ffplay";
	}

	@Override
	protected String getExecutableNameWin() 
	{
		return "ffplay.exe";
	}

}
