/*
 * Extracts the audio of a media file into a temporary WAV file by running ffmpeg on an executor
 * thread. startExtractAudioWav queues runExtract, which waits for ffmpeg to end and then reports
 * the output path, or null, to obsExtractFinished. After abort, no observer is called.
 */
package org.op.video.processor.ffmpeg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.observers.Delegs;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class AudioExtractor extends ContextOwner {
  public final List<Delegs.StringObserver> obsExtractFinished = new ArrayList<Delegs.StringObserver>();

  /**
   * Volatile because abort may be called on a different thread from the executor thread that reads
   * the flag in trigger.
   */
  private volatile boolean aborted = false;

  public AudioExtractor(IContext ctx) {
    super(ctx);
  }

  public void abort() {
    aborted = true;
  }

  // ffmpeg -i ~/Desktop/out.avi -ac 2 -ar 12800 -vn ~/Desktop/test.wav

  private void runExtract(String inFile) {
    FfMpegExecutor ffmpeg = null;

    try {
      ffmpeg = FfMpegExecutor.create(getContext());
      ffmpeg.addArgument("-i");
      ffmpeg.addArgument(inFile);

      // Two audio channels, a sample rate of 12800, and -vn to drop the video stream.
      ffmpeg.addArgument("-ac");
      ffmpeg.addArgument("2");

      ffmpeg.addArgument("-ar");
      ffmpeg.addArgument("12800");

      ffmpeg.addArgument("-vn");

      // Any existing file at the temp path is deleted, so a non-empty file afterwards can only
      // come from ffmpeg.
      File outfile = getContext().getTools().fileTools.createTempFile(getContext().getApp().getAppDesc().folderName, "wav");
      if (outfile.exists()) {
        outfile.delete();
      }

      ffmpeg.addArgument(outfile.getAbsolutePath());

      System.currentTimeMillis();
      ffmpeg.execute(true, "WAV");

      // Polls every 500 ms until the process ends.
      while (ffmpeg.isAlive()) {
        getContext().getTools().threadTools.sleep(500);
      }

      // A missing or empty output file counts as failure and is reported as null, the same as an
      // exception.
      trigger(outfile.exists() && outfile.length() > 0 ? outfile.getAbsolutePath() : null);
    }
    catch (Exception ex) {
      log(ex);
      trigger(null);
    }
    finally {
      if (null != ffmpeg) {
        ffmpeg.destroy(true);
      }
    }
  }

  public void startExtractAudioWav(final String inFile) {
    ExecutorService es = getContext().getTools().threadPool.getExecutor(getClass().getName(), 1, true);

    Runnable r = new Runnable() {
      @Override
      public void run() {
        runExtract(inFile);
      }
    };

    es.execute(r);
  }

  private void trigger(String file) {
    // abort only suppresses the notification; the ffmpeg run itself goes on to the end.
    if (!aborted) {
      for (Delegs.StringObserver so : obsExtractFinished) {
        so.invoke(file);
      }
    }
  }
}
