/*
 * Services tied to one context: the owning application, logging, database and file locations,
 * shared tools, and a disposed flag. LoggingContext implements it, and ContextFactory hands out
 * instances.
 */
package org.op.tools.app;

import org.op.tools.logging.Logger;

public interface IContext {
	
	public JavaApplication getApp();
	public void setApp(JavaApplication app);

	public Logger getLogger();

	public void log(String msg);
	public void log(Throwable ex);
	
	public String getDbFileName();
	public String getDbFilePath();
	public String getFilesPath();

	public String getFullMessage();

	public void logStep(String name, int stackmaxlen);
	
	public AppTools getTools();

	public void logStackTrace();
	
	public boolean isDisposed();
	public void dispose();
}
