package org.op.tools.misc;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

/**
 * Tells whether another instance of the application already runs, by an exclusive file lock on
 * "<appName>.lock" in the context's writable folder. The lock (and with it its channel) is kept in
 * a static field until the JVM ends (the operating system then frees it), so callers may drop
 * this object.
 */
public class JustOneLock extends ContextOwner {

	private static FileLock lock = null;

	private final String appName;

	public JustOneLock(IContext ctx, String appName) {
		super(ctx);
		this.appName = appName;
	}

	/**
	 * Takes the lock if it is free.
	 *
	 * @return true if another process holds it; false if this JVM holds it now (or the lock file
	 *         cannot be used, which must not stop the start)
	 */
	public boolean isAppActive() {
		synchronized (JustOneLock.class) {
			if (lock != null && lock.isValid()) {
				return false;
			}
			try {
				File f = new File(getContext().getFilesPath(), appName.replaceAll("[^A-Za-z0-9._-]", "_") + ".lock");
				FileChannel channel = new RandomAccessFile(f, "rw").getChannel();
				FileLock fl;
				try {
					fl = channel.tryLock();
				} catch (Exception e) {
					channel.close();
					throw e;
				}
				if (fl == null) {
					channel.close();
					log("JustOneLock: " + f.getAbsolutePath() + " is locked by another instance");
					return true;
				}
				lock = fl;
				return false;
			} catch (Exception ex) {
				log(ex);
				return false;
			}
		}
	}
}
