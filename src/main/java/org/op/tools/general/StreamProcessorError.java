package org.op.tools.general;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.op.tools.app.IContext;

/**
 * Reads the error stream of a process on its own thread and logs each line, so the process never
 * blocks on a full pipe. Subclasses may interpret the lines instead.
 */
public class StreamProcessorError extends StreamProcessorThread {

	/**
	 * Names the process in the log lines.
	 */
	protected final String processId;

	public StreamProcessorError(IContext ctx, InputStream is, String processId) {
		super(ctx, is);
		this.processId = processId;
		setDaemon(true);
	}

	@Override
	protected void process() {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			String line;
			while ((line = br.readLine()) != null) {
				getContext().log(processId + ": " + line);
			}
		} catch (IOException ignored) {
		}
	}
}
