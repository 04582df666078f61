/*
 * Starts external processes and remembers them per context so they can be killed together. It also
 * shuts down a process and its streams, with each step bounded by a timeout on the ThreadTools
 * timeout pool.
 */
package org.op.tools.threading;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;

public class ProcessTools {
	
	/**
	 * The list only grows; terminated processes are not removed from it.
	 */
	private static final SingletonsPerContext<ArrayList<Process>> processesPerContext = new SingletonsPerContext<>();

	private static void add(IContext ctx, Process p){
		ArrayList<Process> plist = processesPerContext.get(ctx);
		if (plist == null) {
			plist = new ArrayList<>();
			processesPerContext.put(ctx, plist);
		}
		plist.add(p);
	}
	
	/**
	 * Asks the process to stop, gives it one second, then kills it if it is still alive.
	 */
	private static void doTerminateSafely(IContext ctx, Process proc) {
		try {
			proc.destroy();
			proc.waitFor(1, TimeUnit.SECONDS);
			if (proc.isAlive()) {
				proc.destroyForcibly();
			}
		} catch (Exception ex) {
			ctx.log("doTerminateSafely(Process): " + ex.getMessage());
		}

	}

	private static void doTerminateSafely(InputStream inStr, OutputStream outStr, InputStream errStr) {
		try {
			if (inStr != null) {
				try {
					inStr.close();
				} catch (Throwable e) {
				}

			}
			if (outStr != null) {
				try {
					outStr.close();
				} catch (Throwable e) {
				}

			}
			if (errStr != null) {
				while (errStr.read() >= 0) {
					// drain the error stream before closing it
				}
				errStr.close();
			}
		} catch (Exception e) {
		}

	}


	/**
	 * Returns null and logs when the process cannot be started; otherwise the process is
	 * registered for terminateForcibly.
	 */
	public static synchronized Process start(IContext ctx, ProcessBuilder pb){
		try{
			Process p = pb.start();
			add(ctx, p);
			return p;
		}
		catch(Exception ex){
			ctx.log(ex);
			return null;
		}
	}
	
	/**
	 * Kills every process registered for this context, logging failures and continuing with the
	 * rest.
	 */
	public static synchronized void terminateForcibly(IContext ctx){
		ArrayList<Process> plist = processesPerContext.get(ctx);
		if (plist != null){
			for(Process p: plist){
				if (p != null){
					try{
						p.destroyForcibly();
					}catch(Exception e){
						ctx.log(e);
					}
				}
			}
		}
	}
	
	/**
	 * Closes the given streams and terminates the process, each step bounded
	 * by the given timeout.
	 */
	public static void terminateSafely(IContext ctx, final InputStream inStr, final OutputStream outStr, final InputStream errStr, final Process proc, int timeoutMs) {

		// streams are closed first, then the process is terminated
		if (inStr != null || outStr != null || errStr != null) {

			Runnable rStreams = new Runnable() {

				@Override
				public void run() {
					doTerminateSafely(inStr, outStr, errStr);
				}
			};
			// Any timeout or error is returned and ignored. A step that times out keeps running in
			// the pool, so the whole call can take up to twice timeoutMs.
			ctx.getTools().threadTools.executeTimeoutSafely(rStreams, timeoutMs);

		}
		if (proc != null) {

			Runnable rProc = new Runnable() {

				@Override
				public void run() {
					doTerminateSafely(ctx, proc);
				}
			};
			ctx.getTools().threadTools.executeTimeoutSafely(rProc, timeoutMs);

		}
	}


}
