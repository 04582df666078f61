/*
 * An IContext that logs through its own Logger and prefixes messages with "id - " when it belongs
 * to a session. The root context has a null id and no prefix. Its files live in a writable
 * directory named by the descriptor's folder, while session contexts use a fixed per-session
 * folder. For the root context, setApp must be called before the database or file path methods, or
 * app is null.
 */
package org.op.tools.app;

import org.op.tools.logging.Logger;

public class LoggingContext implements IContext {
	/**
	 * These initializers hand this to Logger and AppTools before the constructor body runs, so at
	 * that point id and logid are still null.
	 */
	protected Logger logger = new Logger(this);
	protected AppTools tools = new AppTools(this);

	protected JavaApplication app = null;

	protected final String id;
	protected final String logid;
	
	protected boolean isDisposed = false;
	
	LoggingContext(String id) {
		this.id = id;
		if(id != null) {
			// For example, id "42" gives the prefix "42 - ".
			logid = id+" - ";
		} else {
			logid = null;
		}
	}
	
	@Override
	public void dispose()
	{
		isDisposed = true;
	}
	
	@Override
	public JavaApplication getApp() {
		return app;
	}

	@Override
	public String getDbFileName() {
		return app.getAppDesc().dbFile;
	}

	@Override
	public String getDbFilePath() {
		String fldr = getFilesPath();
		String dbFileName = getDbFileName();

		// The two parts are joined with no separator, so getFilesPath must end with a separator,
		// as the session path does.
		return fldr+dbFileName;
	}
	
	@Override
	public String getFilesPath() {
		if(id == null) {
			return tools.osTools.getWritableDir(app.getAppDesc().folderName);
		} else {
			return "C:/lqdsessions/session_" + id + "/";
		}
	}

	@Override
	public String getFullMessage() {
		return logger.getFullMessage();
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public AppTools getTools() {
		return tools;
	}

	@Override
	public boolean isDisposed() {
		return isDisposed;
	}
	
	@Override
	public void log(String msg) {
		if(logid != null) msg = logid + msg;
		logger.log(msg);
	}

	@Override
	public void log(Throwable ex) {
		// For exceptions, stack traces and steps, the session prefix goes on its own line ahead of
		// the logger's output.
		if(logid != null) logger.log(logid + "EXCEPTION:");
		logger.log(ex);
	}

	@Override
	public void logStackTrace() {
		if(logid != null) logger.log(logid + "STACKTRACE:");
		logger.logStackTrace();
	}

	@Override
	public void logStep(String name, int stackmaxlen) {
		if(logid != null) logger.log(logid + "STEP:");
		logger.logStep(name, stackmaxlen);
	}

	@Override
	public void setApp(JavaApplication app) {
		this.app = app;
	}
}
