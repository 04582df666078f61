/*
 * Downloads a URL to a local file on a background executor, reporting progress and completion to
 * registered observers. beginDownload resets the cancel flag and hands off to doDownload, which
 * streams the body, unzips a .zip download when the target name is not itself .zip, checks the
 * optional MD5 and retries by recursion on any exception. Finished observers get null on success,
 * an InterruptedException on cancel, or the last exception once retries run out.
 */
package org.op.tools.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.general.StreamProcessorError;
import org.op.tools.misc.StringTools;
import org.op.tools.misc.ZipTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ProcessTools;

public class FileDownloader extends ContextOwner {

	public static final int KILO = 1024;
	public static final int MEGA = KILO * KILO;
	public static final String EXT_ZIP = ".zip";
	public static final int DL_RETRIES = 3;

	public List<Delegs.DoubleObserver> observerProgress = new ArrayList<Delegs.DoubleObserver>();
	public List<Delegs.ExceptionObserver> observerFinished = new ArrayList<Delegs.ExceptionObserver>();

	/**
	 * Volatile because cancel() is called from another thread than the one running the copy loop.
	 */
	private volatile boolean canceled = false;

	public FileDownloader(IContext ctx) {
		super(ctx);
	}

	public void beginDownload(String fileurl, String saveTo, String md5) {
		// Defaults to an unknown size (-1) and one retry, so at most two attempts.
		beginDownload(fileurl, saveTo, md5, -1, 1);
	}

	public void beginDownload(final String fileurl, final String saveTo, final String md5, final int knownFileSize, final int retries) {
		canceled = false;
		getContext().getTools().threadPool.getExecutor(this.getClass().getName(), 1).execute(new Runnable() {
			@Override
			public void run() {
				doDownload(fileurl, saveTo, md5, retries, knownFileSize);
			}
		});
	}

	public void cancel() {
		this.canceled = true;
	}

	protected void doDownload(String fileurl, String saveTo, String md5, int retries, int knownFileSize) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			// Removes a stale file from an earlier run or a failed attempt before writing.
			new File(saveTo).delete();
			// get the url connection
			URL url = new URL(fileurl);
			URLConnection urlCon = url.openConnection();
			// set download size
			String lengthHeader = urlCon.getHeaderField("Content-Length");
			int downloadSize = knownFileSize;
			// Content-Length, when sent, overrides knownFileSize; progress is bytes read divided
			// by this size.
			if (lengthHeader != null) {
				downloadSize = new StringTools(getContext()).parseInt(lengthHeader);
			}
			// download the file
			is = urlCon.getInputStream();
			fos = new FileOutputStream(saveTo);
			byte[] b = new byte[100 * KILO];
			int length, totalRead = 0;
			while (((length = is.read(b)) != -1) && !this.canceled) {
				fos.write(b, 0, length);
				totalRead += length;
				// E.g. with Content-Length 1048576 and a full first read of 102400 bytes,
				// observers get about 0.098.
				triggerProgress((double) totalRead / downloadSize);
			}
			// canceled
			if (this.canceled) {
				// Cancel is reported through the finished observers; the finally block then
				// deletes the partial file.
				triggerFinished(new InterruptedException());
				return;
			}
			// Closed before unzipping so all bytes are written when the file is renamed; the
			// second close in finally then does nothing.
			fos.close();
			unzipIfNecessary(fileurl, saveTo);
			// After unzipping, the archive must have produced a file named saveTo; otherwise this
			// IOException takes the retry path.
			if (!new File(saveTo).exists()) {
				throw new IOException("Could not download");
			}

			// if md5 specified: check downloaded md5 against expected md5
			if (md5 != null) {
				String downloadMd5 = MD5.getMD5(saveTo);
				log("md5 check: should " + md5 + ", is " + downloadMd5);
				// Comparison ignores case, so upper- or lower-case hex in the expected value both
				// match.
				if (!downloadMd5.equalsIgnoreCase(md5)) {
					throw new DownloadMd5MismatchException(fileurl);
				}
			}

			// everything ok
			triggerFinished(null);
		}
		catch (final Exception ex) {
			log(ex);
			if (retries > 0) {
				// Each retry is a recursive call that starts over by deleting the file and
				// reconnecting; this call's finally runs only after it returns.
				retries--;
				log("downloading failed. retries left: " + retries);
				doDownload(fileurl, saveTo, md5, retries, knownFileSize);
			}
			else {
				log("downloading failed. exiting");
				triggerFinished(ex);
			}
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (this.canceled) {
				new File(saveTo).delete();
			}
		}
	}

	/**
	 * Blocks until the open process exits.
	 */
	private void launchForGateKeeper(String saveTo, String path) throws Exception {
		// open the unzipped file with the MacOSX "open" command and wait for it
		ProcessBuilder pbrun = new ProcessBuilder("open", new File(saveTo).getName());
		pbrun.directory(new File(path));
		Process runProc = ProcessTools.start(getContext(), pbrun);
		runProc.waitFor();
	}

	private void triggerFinished(final Exception e) {
		for (Delegs.ExceptionObserver obs : this.observerFinished) {
			obs.invoke(e);
		}
	}

	private void triggerProgress(double p) {
		for (Delegs.DoubleObserver obs : this.observerProgress) {
			obs.invoke(p);
		}
	}

	private void unzipIfNecessary(String fileurl, String saveTo) throws IOException {
		// handle zip file to unzip
		if (fileurl.toLowerCase().endsWith(EXT_ZIP.toLowerCase()) && !saveTo.toLowerCase().endsWith(EXT_ZIP.toLowerCase())) {
			String savedZip = saveTo + EXT_ZIP;
			new File(savedZip).delete();
			getContext().getTools().fileTools.renameFile(saveTo, savedZip);
			String path = getContext().getTools().fileTools.getPath(savedZip);
			if (getContext().getTools().osTools.isOsMac()) {
				log("unzip mac");
				try {
					// -o overwrites existing files without prompting and -q suppresses output;
					// stderr is drained by a separate reader while waiting.
					ProcessBuilder pb = new ProcessBuilder("unzip", "-o", "-q", new File(savedZip).getName());
					pb.directory(new File(path));
					// execute and wait for unzip
					Process unzipProc = ProcessTools.start(getContext(), pb);
					StreamProcessorError errProc = new StreamProcessorError(getContext(), unzipProc.getErrorStream(), "unzip");
					errProc.start();
					unzipProc.waitFor();
					log("unzip result: " + saveTo + " exists=" + new File(saveTo).exists());
					launchForGateKeeper(saveTo, path);
				}
				catch (Exception ex) {
					// Any failure of the external unzip or open falls back to the library unzip of
					// the same archive.
					log(ex);
					// try internal
					ZipTools.unzip(savedZip, path);
				}
			}
			else {
				log("unzip non-mac");
				ZipTools.unzip(savedZip, path);
			}
			// delete the zip file
			new File(savedZip).delete();
		}
	}

}
