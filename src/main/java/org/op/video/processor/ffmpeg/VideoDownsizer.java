/*
 * Re-encodes a video in the background to a given frame size as H.264 with pixel format yuv420p,
 * no audio and a 1000k video bitrate, writing to an mp4 temp file. The worker waits up to 120 s
 * and hands the output path to the callback only if the file holds more than 10 bytes; otherwise
 * it deletes the file. One static executor is shared by all instances, and each call destroys the
 * previous one under the class lock before building its own.
 */
package org.op.video.processor.ffmpeg;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

@Deprecated
public class VideoDownsizer extends ContextOwner
{
	// Shared by all instances
	private static FfMpegExecutor ffmpeg = null;

	public VideoDownsizer(IContext ctx)
	{
		super(ctx);
	}

	public void beginDownsizeVideo(final String inFile, final int width, final int height, final Delegs.StringObserver callback)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				FfMpegExecutor exec = null;
				try
				{
					File outfile;
					synchronized (VideoDownsizer.class)
					{
					// Passing careToFinish as true gives the previous process up to the base
					// executor's 120 s finish timeout before it is terminated.
					destroyFfmpeg(true);
					// recreate anyways
					ffmpeg = FfMpegExecutor.create(getContext());
					// Kept in a local so the wait and cleanup below act on this run's process even
					// after a later call has replaced the static field.
					exec = ffmpeg;
					ffmpeg.addArgument("-i");
					ffmpeg.addArgument(inFile);
					ffmpeg.addArgument("-s");
					ffmpeg.addArgument(new StringTools(getContext()).toSizeString(width, height));
					ffmpeg.addArgument("-c:v");
					ffmpeg.addArgument("libx264");
					ffmpeg.addArgument("-pix_fmt");
					ffmpeg.addArgument("yuv420p");
					ffmpeg.addArgument("-an");
					ffmpeg.addArgument("-b:v");
					ffmpeg.addArgument("1000k");
					outfile = getContext().getTools().fileTools.createTempFile(getContext().getApp().getAppDesc().folderName, "mp4");
					if (outfile.exists())
						outfile.delete();
					ffmpeg.addArgument(outfile.getAbsolutePath());
					ffmpeg.execute(true, "DOWNSIZE" );
					}
					if (exec.waitFor(120, TimeUnit.SECONDS))
					{
						if (outfile.exists() && outfile.length()>10)
							callback.invoke(outfile.getAbsolutePath());
						else
							outfile.delete();
					}
					else
						outfile.delete();
				}
				catch (Exception ex)
				{
					log(ex);
				}
				finally
				{
					synchronized (VideoDownsizer.class)
					{
						if (ffmpeg == exec) destroyFfmpeg(true);
					}
				}
			}
		};
		getContext().getTools().threadTools.runInThread(r );
	}

	private void destroyFfmpeg(boolean careToFinish)
	{
		try
		{
			if (null!=ffmpeg) ffmpeg.destroy(careToFinish);
		}
		catch (Exception ex)
		{
			log(ex);
		}
	}

}
