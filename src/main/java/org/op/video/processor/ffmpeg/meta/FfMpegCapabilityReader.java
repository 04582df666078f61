/*
 * Lists the GPUs the h264_nvenc encoder can use. It runs ffmpeg with a null video source, nvenc
 * and '-gpu list', discards the output, and scans the process error stream for lines that name a
 * GPU. Failures in starting ffmpeg or in reading are logged, not thrown, so the caller may get an
 * empty list.
 */
package org.op.video.processor.ffmpeg.meta;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.execute.RBufferedReader;

public class FfMpegCapabilityReader extends ContextOwner {

	public FfMpegCapabilityReader(IContext ctx) {
		super(ctx);
	}

	private void closeReader(RBufferedReader reader) {
		if (null != reader) {
			try {
				reader.close();
			} catch (IOException e) {}
		}
	}

	public List<String> getH264NvEncGPUs() {

		List<String> gpus = new ArrayList<>();
		
		FfMpegExecutor ffmpeg = FfMpegExecutor.create(getContext());
		ffmpeg.addArgument("-f");
		ffmpeg.addArgument("lavfi");
		ffmpeg.addArgument("-i");
		ffmpeg.addArgument("nullsrc");
		
		ffmpeg.addArgument("-c:v");
		ffmpeg.addArgument("h264_nvenc");
		
		ffmpeg.addArgument("-gpu");
		ffmpeg.addArgument("list");
		
		ffmpeg.addArgument("-f");
		ffmpeg.addArgument("null");
		ffmpeg.addArgument("-");
		
		try {
			ffmpeg.execute(false, "FFINFO");
		} catch (IOException e) {
			log(e);
		}

		RBufferedReader reader = null;
		try {
			reader = new RBufferedReader(new InputStreamReader(ffmpeg.getErrorStream()));
			String line = "";
			do {
				line = reader.readLine();
				if (line != null) {
					try {
						if (line.toLowerCase().contains("gpu #")) {
							// GPU #1 < RTX 3090 > has Compute SM 8.6
							String gpu = line.substring(line.indexOf("<")+1, line.indexOf(">"));
							gpu = gpu.trim();
							gpus.add(gpu);
						}
					} catch (Exception rex) {
						log(rex);
					}
				}
			} while (line != null);

		} catch (Exception e) {
			log(e);
		} finally {
			// Closes the reader and kills ffmpeg whether or not reading succeeded.
			closeReader(reader);
			ffmpeg.destroy(true);
		}

		log("NvEnc found " + gpus.size() + " GPUS: ");
		for (String gpu : gpus) {
			log("   " + gpu);
		}
		return gpus;
	}
}
