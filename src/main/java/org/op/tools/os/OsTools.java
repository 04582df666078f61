package org.op.tools.os;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Locale;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

/**
 * Facts about the operating system and the machine. Built inside AppTools, so it must not use
 * ctx.getTools().
 */
public class OsTools extends ContextOwner {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	private static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

	public OsTools(IContext ctx) {
		super(ctx);
	}

	public boolean isOsWindows() {
		return OS_NAME.startsWith("windows");
	}

	public boolean isOsMac() {
		return OS_NAME.startsWith("mac") || OS_NAME.startsWith("darwin");
	}

	/**
	 * True on a 64-bit x86 JVM (amd64 / x86_64).
	 */
	public boolean isX64() {
		return OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64");
	}

	/**
	 * True on a 32-bit x86 JVM.
	 */
	public boolean isX86() {
		return OS_ARCH.equals("x86") || OS_ARCH.matches("i[3-6]86");
	}

	public int getProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Physical memory of the machine in MB, or the JVM's maximum heap if the OS does not tell.
	 */
	public long getRAMMb() {
		try {
			java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
			if (os instanceof com.sun.management.OperatingSystemMXBean) {
				return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize() / (1024 * 1024);
			}
		} catch (Throwable t) {
			log("RAM size unknown: " + t);
		}
		return Runtime.getRuntime().maxMemory() / (1024 * 1024);
	}

	/**
	 * The user's home folder.
	 */
	public String getUserDir() {
		return System.getProperty("user.home");
	}

	/**
	 * The per-user data folder of the application, created if missing: %APPDATA%\folder\ on
	 * Windows, ~/Library/Application Support/folder/ on Mac, ~/.local/share/folder/ elsewhere.
	 *
	 * @return the folder path WITH a trailing separator, as callers append file names
	 */
	public String getWritableDir(String folder) {
		String base;
		String appData = System.getenv("APPDATA");
		if (isOsWindows() && appData != null) {
			base = appData;
		} else if (isOsMac()) {
			base = getUserDir() + File.separator + "Library" + File.separator + "Application Support";
		} else {
			base = getUserDir() + File.separator + ".local" + File.separator + "share";
		}
		File dir = new File(base, folder);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			log("Could not create folder " + dir.getAbsolutePath());
		}
		String path = dir.getAbsolutePath();
		return path.endsWith(File.separator) ? path : path + File.separator;
	}
}
