/*
 * Runs an ffmpeg-family executable as a child process, with subclasses naming the executable per
 * platform. Callers add arguments and then call execute, which starts the executable path followed
 * by the arguments, can start a reader for the error stream, and publishes the process streams.
 * waitFor, isAlive and the stream getters then act on that process, and destroy terminates it and
 * clears the fields. The executable is looked for next to the running jar first, then under
 * EXPLICIT_FALLBACK_PATH.
 */
package org.op.video.processor.ffmpeg.execute;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.files.Path;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ProcessTools;

public abstract class FfBaseExecutor extends ContextOwner
{
	/**
	 * Während der Erzeugung darf ein Executor nicht zerstört werden.
	 */
	protected static final SingletonsPerContext<Semaphore> createSemaphores = new SingletonsPerContext<>();
	/**
	 * Lazily creates the context's semaphore with one permit, so subclasses that acquire it create
	 * and destroy executors for a context one at a time.
	 */
	protected static Semaphore getCreateSema(IContext ctx)
	{
		Semaphore cs = createSemaphores.get(ctx);
		if (cs == null)
		{
			cs = new Semaphore(1);
			createSemaphores.put(ctx, cs);
		}
		return cs;
	}
	
	public final ArrayList<Delegs.StringObserver> observerErrors = new ArrayList<>();

	
	// Settings-Schluessel
	public static final int APPOPT_FFMPEGPATH = 54967435;

	public static final int TIMEOUT_DESTROY = 5000;
	/**
	 * 120 s, used by destroy when the caller wants a running job to finish; otherwise
	 * TIMEOUT_DESTROY, which is 5 s, applies.
	 */
	private static final int TIMEOUT_DESTROY_FINISH = 1000 * 120;

	/**
	 * Used as a plain prefix of the executable name, so it must end with a path separator.
	 */
	public static String EXPLICIT_FALLBACK_PATH = null;

	protected final ArrayList<String> args = new ArrayList<String>();
	protected Process ffProcess = null;

	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	protected InputStream errorStream = null;

	protected final int MAX_EXEC_RETRIES = 3;
	protected int execRetries = MAX_EXEC_RETRIES;

	FfmpegStreamProcessorError errProc = null;
	/**
	 * Single permit, so concurrent execute calls on one instance start their processes one after
	 * another.
	 */
	private final Semaphore execSema = new Semaphore(1);

	protected String ffExecutablePath;
	private boolean logArguments = false;

	public FfBaseExecutor(IContext ctx)
	{
		super(ctx);
	}

	public void addArgument(String arg)
	{
		if (logArguments)
			log(arg);
		
		args.add(arg);
	}

	public void destroy(boolean careToFinishJob)
	{
		int timeoutMs;
		if (careToFinishJob)
			timeoutMs = TIMEOUT_DESTROY_FINISH;
		else
			timeoutMs = TIMEOUT_DESTROY;

		ProcessTools.terminateSafely(getContext(), inputStream, outputStream, errorStream, ffProcess, timeoutMs);

		// Cleared fields make isAlive report false and the getters return null until the next
		// execute; args are kept, so executing again repeats the same command.
		inputStream = null;
		outputStream = null;
		errorStream = null;
		ffProcess = null;
	}

	public void execute(boolean autoConsumeErrorStream, String processId) throws IOException
	{
		execute(autoConsumeErrorStream, processId, null, null);
	}

	public void execute(boolean autoConsumeErrorStream, String processId, Delegs.IntDoubleObserver showInfoObs, IFfMpegStreamErrorHandler errHandler) throws IOException
	{
		// If the permit cannot be taken, the call returns without starting a process or throwing.
		if (!getContext().getTools().semaTools.acquire(execSema))
		{
			return;
		}

		try
		{

			ArrayList<String> cmd = new ArrayList<String>();
			cmd.add(ffExecutablePath);
			cmd.addAll(args);

			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.redirectOutput(ProcessBuilder.Redirect.PIPE);

			ffProcess = ProcessTools.start(getContext(), pb);

			if (autoConsumeErrorStream)
			{
				// A child can block on a full stderr pipe, so this consumer reads it; showInfoObs
				// and errHandler are used only on this path.
				errProc = new FfmpegStreamProcessorError(getContext(), ffProcess.getErrorStream(), processId, args, errHandler);

				if (null != showInfoObs)
					errProc.observerShowInfo.add(showInfoObs);

				errProc.start();
			}

			inputStream = ffProcess.getInputStream();
			outputStream = ffProcess.getOutputStream();
			errorStream = ffProcess.getErrorStream();

			execRetries = MAX_EXEC_RETRIES;
		}
		catch (Exception ex)
		{
			// Each failed start uses one of MAX_EXEC_RETRIES. After the last one, the exception is
			// logged and rethrown. The retry takes the permit itself, so it is handed over and taken
			// back for the release in finally.
			execRetries--;
			// With 3 retries, failures leave 2, then 1, then 0, so there are at most three start
			// attempts, one second apart.
			if (execRetries > 0)
			{
				getContext().getTools().threadTools.sleep(1000);
				execSema.release();
				try
				{
					execute(autoConsumeErrorStream, processId, showInfoObs, errHandler);
				}
				finally
				{
					getContext().getTools().semaTools.acquire(execSema);
				}
				return;
			}
			log(ex);
			throw ex;
		}
		finally
		{
			// Balances the acquire above; on the retry path the permit was taken back first, so it
			// is released exactly once.
			execSema.release();
		}

	}

	protected abstract String getExecutableNameMac();

	protected abstract String getExecutableNameWin();

	/**
	 * Gibt es die ffmpeg-Anwendung, die im Jar liegen sollte ?
	 * 
	 * @return Der Pfad (Named File), wenn die Anwendung gefunden wurde. Sonst null.
	 */
	protected String getEmbeddedFfMpegExecutablePath()
	{
		String currentJarPath = "";
		String ffmpegFileName = "";

		// Wo liegt unser Jar 
		try
		{
			// The jar directory comes from the code source of FfMpegExecutor, also for other
			// subclasses; toURI().getPath() decodes escapes such as spaces.
			File currentJar = new File(FfMpegExecutor.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
			currentJarPath = currentJar.getAbsolutePath();
		}
		catch (URISyntaxException e)
		{
			log(e);
		}

		// Liegt auf windows und mac im Jar-Verzeichnis
		if (getContext().getTools().osTools.isOsMac())
		{
			// Ein level höher, im "MacOS"-Ordner
			ffmpegFileName = Path.combine(getContext().getTools().fileTools.getPath(currentJarPath), "../MacOS/" + getExecutableNameMac());
		}
		else if (getContext().getTools().osTools.isOsWindows())
		{
			ffmpegFileName = Path.combine(getContext().getTools().fileTools.getPath(currentJarPath), getExecutableNameWin());
		}

		// Returns null when no file exists at the candidate path, which lets
		// getFfMpegExecutablePath try the fallback.
		if (new File(ffmpegFileName).exists())
			return ffmpegFileName;

		return null;
	}

	/**
	 * Verarbeitet die Fehlerausgabe des FFMpeg-Prozesses.
	 * 
	 * @return der Fehler-Prozessor, oder null
	 */
	public FfmpegStreamProcessorError getErrorProcessor()
	{
		return errProc;
	}

	public InputStream getErrorStream()
	{
		return errorStream;
	}

	public String getFfMpegExecutablePath()
	{
		String embedded = getEmbeddedFfMpegExecutablePath();
		if (embedded != null)
			return embedded;

		if (EXPLICIT_FALLBACK_PATH != null)
		{
			if (getContext().getTools().osTools.isOsWindows())
				return EXPLICIT_FALLBACK_PATH + getExecutableNameWin();

			return EXPLICIT_FALLBACK_PATH + getExecutableNameMac();
		}

		return null;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	/**
	 * Prüft, ob der Process noch läuft
	 * 
	 * @return
	 */
	public boolean isAlive()
	{
		try
		{
			// Throws before execute or after destroy because ffProcess is null, and that case is
			// reported as not alive.
			return ffProcess.isAlive();
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public boolean isFfMpegInstalled()
	{
		String path = getFfMpegExecutablePath();
		if (path == null)
			return false;

		File f = new File(path);
		if (f.exists())
			return true;

		return false;
	}

	/**
	 * For Debugging only. Defaults to false.
	 */
	public void setLogArguments(boolean logArguments)
	{
		this.logArguments = logArguments;
	}

	public boolean waitFor(long timeout, TimeUnit unit)
	{
		try
		{
			// True only if the process exited within the timeout; an interrupt is logged and gives
			// false.
			return ffProcess.waitFor(timeout, unit);
		}
		catch (InterruptedException e)
		{
			log(e);
		}
		return false;
	}
}
