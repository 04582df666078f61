/*
 * Reads an ffmpeg process's error output line by line, logs each line unless the process id is R,
 * wav or STREAM, and scans it for permission errors, seek failures, showinfo filter output and
 * progress frame numbers. Each finding goes to the matching public observer list, except seek
 * failures, which go to the optional error handler. The frame-number and showinfo parsers skip
 * work when their lists are empty, so observers should be added before the stream is processed.
 * When the stream ends or reading fails, the read-end observers are notified once.
 */
package org.op.video.processor.ffmpeg.execute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.tools.general.StreamProcessorError;
import org.op.tools.observers.Delegs;

/**
 * Reads the ffmpeg error stream, logs it and notifies observers about
 * errors, showinfo output, frame numbers and the end of the stream.
 */
public class FfmpegStreamProcessorError extends StreamProcessorError {
	private static final int SLEEP_WHEN_BUFFER_NOT_READY = 100;
	/**
	 * Codes passed to error observers: PERMDENW when the process id is W or FFProc, PERMDEN for
	 * any other id.
	 */
	public static final String PERMDENW = "perm_denied_write";
	public static final String PERMDEN = "perm_denied_misc";
	final public List<Delegs.StringObserver> observerErrors = new ArrayList<Delegs.StringObserver>();
	public final List<Delegs.IntDoubleObserver> observerShowInfo = new ArrayList<Delegs.IntDoubleObserver>();
	public final List<Delegs.IntObserver> observerFrameNumber = new ArrayList<Delegs.IntObserver>();
	private final IFfMpegStreamErrorHandler errHandler;
	/**
	 * Lets triggerReadEnd run only once, although both the normal end of process() and its finally
	 * block call it.
	 */
	private boolean triggeredReadEnd = false;

	public final List<Delegs.VoidObserver> observerReadEnd = new ArrayList<Delegs.VoidObserver>();

	public FfmpegStreamProcessorError(IContext ctx, InputStream is, String processId,
			ArrayList<String> args, IFfMpegStreamErrorHandler errHandler) {
		super(ctx, is, processId);
		this.errHandler = errHandler;

	}

	/**
	 * Matches on the lowercased, trimmed line. A line ending in "permission denied" picks its code
	 * by process id. A line containing "could not seek to position" anywhere is passed on as
	 * ERR_NOSEEK, but only if a handler was given.
	 */
	private void checkForErrors(String line) {
		line = line.toLowerCase().trim();
		if (line.endsWith("permission denied")) {
			if (processId.equals("W") || processId.equals("FFProc")) {
				triggerError(PERMDENW);
			} else {
				triggerError(PERMDEN);
			}
		} else if (line.indexOf("could not seek to position") >= 0) {
			if (errHandler != null)
				errHandler.handleFfErr(IFfMpegStreamErrorHandler.ERR_NOSEEK);
		}

	}

	/**
	 * For example, "frame=  120 fps=25" splits on space and '=' into "frame", "", "", "120",
	 * "fps", and so on. Empty tokens are skipped, and non-numeric tokens fail to parse and are
	 * passed over. The first integer, 120, is reported and the method returns.
	 */
	private void checkForFrameNumber(String line) {
		if (observerFrameNumber.size() > 0 && line != null) {
			line = line.trim().toLowerCase();
			if (line.startsWith("frame=")) {
				String[] toks = line.split("[ =]");
				for (int i = 1; i < toks.length; i++) {
					if (toks[i] != null && toks[i].length() > 0) {
						try {
							int fn = Integer.parseInt(toks[i]);
							triggerFrameNumnber(fn);
							return;
						} catch (Exception ex) {

						}
					}
				}
			}
		}
	}

	/**
	 * The marker check is case-sensitive, unlike the other parsers. For example, "... n:  12
	 * pts:6144 pts_time:0.48 ..." gives n=12 and t=0.48. Each value must be followed by a space,
	 * or the substring fails. Any parse failure drops the line without notifying anyone.
	 */
	private void checkForShowInfo(String line) {
		if (observerShowInfo.size() > 0) {
			try {
				if (line != null && line.indexOf("[Parsed_showinfo_") >= 0) {
					String linen = line
							.substring(line.indexOf(" n:") + " n:".length())
							.trim();
					linen = linen.substring(0, linen.indexOf(" "));
					int n = Integer.parseInt(linen);
					String linetime = line.substring(
							line.indexOf(" pts_time:") + " pts_time:".length())
							.trim();
					linetime = linetime.substring(0, linetime.indexOf(" "));
					double t = Double.parseDouble(linetime);

					triggerShowInfo(n, t);
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * The names wav and STREAM are matched ignoring case, but R must match exactly.
	 */
	private boolean isLogProcessId() {
		return (!processId.equals("R") && !processId.equalsIgnoreCase("wav") && !processId
				.equalsIgnoreCase("STREAM"));
	}

	@Override
	protected void process() {
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		String line = null;
		try {
			// Every line passes through all three checks, in the order errors, showinfo, frame
			// number.
			while ((line = br.readLine()) != null) {
				if (isLogProcessId()) {
					getContext().log("ffMpeg " + processId + ": " + line);
				}
				checkForErrors(line);
				checkForShowInfo(line);
				checkForFrameNumber(line);

			}
			// Reached only when readLine returns null; the call in finally then does nothing
			// because the flag is already set.
			triggerReadEnd();

		} catch (IOException e) {
		} catch (Exception e) {
			getContext().log(e);
		} finally {
			try {
				br.close();
			} catch (IOException e) {
			}
			try {
				isr.close();
			} catch (IOException e) {
			}
			// Covers the exception paths, so read-end observers still hear about a failed read.
			triggerReadEnd();
		}
	}

	private void triggerError(final String err) {
		for (Delegs.StringObserver obs : observerErrors) {
			obs.invoke(err);
		}
	}

	private void triggerFrameNumnber(int n) {
		for (Delegs.IntObserver obs : observerFrameNumber) {
			obs.invoke(n);
		}
	}

	private void triggerReadEnd() {
		if (triggeredReadEnd)
			return;

		triggeredReadEnd = true;

		if (isLogProcessId()) {
			getContext().log("ffMpeg " + processId + " ERRSTREAM END.");
		}
		for (Delegs.VoidObserver obs : observerReadEnd) {
			obs.invoke();
		}
	}

	private void triggerShowInfo(int frameIdx, double timeStamp) {
		for (Delegs.IntDoubleObserver obs : observerShowInfo) {
			obs.invoke(frameIdx, timeStamp);
		}

	}

}
