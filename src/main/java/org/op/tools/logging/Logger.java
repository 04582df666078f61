/*
 * Keeps a run's log in a memory buffer. Each message gets a timestamp, is printed to standard
 * output and is passed to the registered string observers. finish() logs its own step, deletes
 * older log files, then writes the buffer to a file named with the prefix and date-time. Files go
 * to a settable folder or to "javalog" under the user directory. A file counts as a log when its
 * name contains the prefix and ends in ".txt".
 */
package org.op.tools.logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;

public class Logger extends ContextOwner
{
	/**
	 * Number of existing log files kept by deleteOldLogs; since finish() writes its new file
	 * afterwards, two remain on disk.
	 */
	private static final int OLD_LOG_FILES_TO_KEEP = 1; // only keep N old log files
	// logging
	private String logPath = null;
	/**
	 * Every log(...) call invokes each observer in this list synchronously, in the order they were
	 * added.
	 */
	public ArrayList<Delegs.StringObserver> observersLog = new ArrayList<Delegs.StringObserver>();
	protected StringBuilder sb = new StringBuilder();
	protected String savedFile = "";
	private String filenamePrefix = "log";

	public Logger(IContext ctx)
	{
		super(ctx);
	}

	public void deleteOldLogs()
	{
		File folder = new File(getPath());
		List<File> allFiles = getContext().getTools().fileTools.getFilesFromFolderSortedByNewest(folder);
		int filesToKeep = OLD_LOG_FILES_TO_KEEP;
		// The list is sorted newest first and the counter drops on each matching file. With files
		// log_3, log_2 and log_1, log_3 is kept as the counter goes from 1 to 0, and the other two
		// are deleted.
		for (File f : allFiles)
		{
			if (f.isFile())
			{
				String name = f.getName();
				// indexOf matches the prefix anywhere in the name, not only at its start.
				if (name.indexOf(filenamePrefix) >= 0 && name.endsWith(".txt"))
				{
					if (filesToKeep <= 0)
						f.delete();
					filesToKeep--;
				}
			}
		}
	}

	public void finish()
	{
		try
		{
			// This step is logged before the buffer is read, so its stack trace ends up in the
			// saved file.
			logStep("Logger.finish()", 1000);
			deleteOldLogs();
			// create logfile with the log of the run
			String log = sb.toString();
			// With an empty buffer no file is written and savedFile keeps its earlier value.
			if (log.length() > 0)
			{
				// open/create file
				String filename = filenamePrefix + "_" + getDateTimeStr() + ".txt";
				savedFile = getFilePath(filename);
				// saved file log
				BufferedWriter out = new BufferedWriter(new FileWriter(savedFile));
				try
				{
					out.write(log);
				} finally
				{
					out.close();
				}
			}
		} catch (Exception e)
		{
		}
	}

	private String getDateTimeStr()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
		return sdf.format(new Date());
	}

	private String getFilePath(String filename)
	{
		String path = getPath();
		// The default path always ends with a separator, but a custom path set through setLogPath
		// is used verbatim and must end with one itself.
		path += filename;
		return path;
	}

	public String getFullMessage()
	{
		return sb.toString();
	}

	private String getPath()
	{
		// custom path?
		if (logPath != null)
			return logPath;
		// whole path
		String path = getContext().getTools().osTools.getUserDir();
		if (!path.endsWith(File.separator))
			path = path + File.separator;
		// For example, a user directory of /home/u gives /home/u/javalog/.
		path = path + "javalog" + File.separator;
		return path;
	}

	public File getPreviousLogFile()
	{
		// Returns the newest matching file, or null if none exists. Called before finish(), this
		// is the log of an earlier run.
		File folder = new File(getPath());
		List<File> allFiles = getContext().getTools().fileTools.getFilesFromFolderSortedByNewest(folder);
		for (File f : allFiles)
		{
			if (f.isFile())
			{
				String name = f.getName();
				if (name.indexOf(filenamePrefix) >= 0 && name.endsWith(".txt"))
					return f;
			}
		}
		return null;
	}

	private String getTimeStr()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
		return sdf.format(new Date());
	}

	@Override
	public void log(String msg)
	{
		// Timestamps use a 24-hour clock with milliseconds, e.g. 14:03:07.125.
		msg = getTimeStr() + " " + msg;
		// logging
		System.out.println(msg);
		sb.append(msg);
		sb.append(StringTools.BR);
		triggerLogObservers(msg);
	}

	@Override
	public void log(Throwable ex)
	{
		// Unlike log(String), this prints to standard error through printStackTrace instead of
		// echoing the timestamped text to standard output.
		ex.printStackTrace();
		String stacktrace = new StringTools(getContext()).toStringWithStackTrace(ex);
		stacktrace = getTimeStr() + " " + stacktrace;
		sb.append(stacktrace);
		sb.append(StringTools.BR);
		triggerLogObservers(stacktrace);
	}

	public void logStackTrace()
	{
		// write stack trace
		StackTraceElement[] cause = Thread.currentThread().getStackTrace();
		if (cause != null && cause.length > 0)
		{
			// log trace
			for (StackTraceElement ste : cause)
			{
				sb.append(ste.toString());
				sb.append(StringTools.BR);
			}
		}
	}

	/**
	 * Logs the current step by name together with the stack trace.
	 */
	public void logStep(String name, int stackmaxlen)
	{
		// This makes three separate log calls, so each line gets its own timestamp and goes to the
		// observers.
		log("**** " + name + " ****");
		log(new StringTools(getContext()).getStackTrace(stackmaxlen));
		log("**** END " + name + " END ****");
	}

	@SuppressWarnings("unused")
	private void saveAllNow()
	{
		try
		{
			String log = sb.toString();
			if (log.length() > 0)
			{
				// open/create file
				String filename = "E:/Data/temp/logs/" + System.nanoTime() + ".txt";
				filename = getFilePath(filename);
				// saved file log
				BufferedWriter out = new BufferedWriter(new FileWriter(filename));
				out.write(log);
				out.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void setFilenamePrefix(String filenamePrefix)
	{
		this.filenamePrefix = filenamePrefix;
	}

	public void setLogPath(String logPath)
	{
		this.logPath = logPath;
	}

	// observers

	private void triggerLogObservers(String log)
	{
		for (Delegs.StringObserver obs : observersLog)
		{
			// An exception thrown by an observer propagates to the caller of log and skips the
			// observers after it.
			obs.invoke(log);
		}
	}
}
