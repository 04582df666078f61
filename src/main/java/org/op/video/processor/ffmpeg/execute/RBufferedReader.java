package org.op.video.processor.ffmpeg.execute;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * Reads the text output of an ffmpeg process line by line. A line ends at "\n", "\r" or "\r\n", so the
 * progress lines ffmpeg ends with "\r" come one by one.
 */
public class RBufferedReader extends BufferedReader {

	public RBufferedReader(Reader in) {
		super(in);
	}
}
