/*
 * Plays a job's audio by launching an external ffplay process with no display, starting at the
 * time of the given frame. Each play launches a new process and each stop destroys the current
 * one. Muting is done as a stop, and unmuting as a play from the given frame. isPlaying tracks
 * only what this class last requested, and finalize destroys the process as well.
 */
package org.op.video.player;

import org.op.tools.app.ContextOwner;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.ffmpeg.execute.FfPlayExecutor;

public class VideoPlayerAudioFfPlay extends ContextOwner
{
    final Job job;

    private boolean isPlaying = false;
    private boolean isMuted = false;
    FfPlayExecutor ffPlayExec = null;

    public VideoPlayerAudioFfPlay(Job j)
    {
        super(j.getContext());
        job = j;
    }

    /**
     * Any exception is swallowed, including the one thrown when no process was ever created.
     */
    private void destroyFfPlay()
    {
        try
        {
            ffPlayExec.destroy(false);
        } catch (Exception e)
        {
        }
    }

    public void dispose()
    {
        destroyFfPlay();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        destroyFfPlay();
    }

    private String getStartTime(int frameIndex, Job j)
    {
        // A negative timestamp is clamped to 0 before being formatted as a time string.
        long startMs = QpVideoFramesReader.getMsTimeStamp(frameIndex, j);
        startMs = Math.max(startMs, 0);
        return new StringTools(getContext()).getMsToTimeString(startMs);
    }

    /**
     * Any failure while looking up the audio stream counts as no audio.
     */
    public boolean hasAudioClip()
    {
        try
        {
            return job.getVideoInfo().getAudio() != null;
        } catch (Exception ex)
        {
            return false;
        }
    }

    public boolean isPlaying()
    {
        return isPlaying;
    }

    public void mute(boolean mute, int frameIndex)
    {
        if (hasAudioClip() && mute != isMuted)
        {
            isMuted = mute;

            if (isMuted)
            {
                playPause(false, 0);
            }
            else
            {
                playPause(true, frameIndex);
            }
        }
    }

    public void playPause(boolean play, int frameIndex)
    {
        // Acts only when there is audio and the play state changes. The old process is destroyed
        // before either branch runs.
        if (hasAudioClip() && play != isPlaying)
        {
            destroyFfPlay();

            if (play)
            {
                try
                {
                    String startTime = getStartTime(frameIndex, job);

                    ffPlayExec = FfPlayExecutor.create(getContext());

                    // Standard ffplay options: no video window, seek to the start time, then the
                    // job's input file.
                    ffPlayExec.addArgument("-nodisp");
                    ffPlayExec.addArgument("-ss");
                    ffPlayExec.addArgument(startTime);
                    ffPlayExec.addArgument("-i");
                    ffPlayExec.addArgument(job.getInputFile().getReadFileName());

                    System.out.println("Audio play at "+startTime);

                    ffPlayExec.execute(true, "audio");
                    // isPlaying is set only when execute returns without throwing.
                    isPlaying = true;
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                System.out.println("Audio stop");

                // No process is left running here, because it was already destroyed above.
                isPlaying = false;
            }
        }
    }

    public void setPlaying(boolean isPlaying)
    {
        this.isPlaying = isPlaying;
    }
}
