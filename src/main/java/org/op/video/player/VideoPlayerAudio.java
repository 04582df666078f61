/*
 * Plays a job's audio track through a Java Sound Clip, kept in step with the player's frame index.
 * init runs on a background thread. If the job has no extracted audio file yet, it starts
 * extraction and registers to rerun init when the file arrives. Otherwise startAudio opens the
 * clip on the JavaFX thread and notifies the obsAudioExtraction observers. Jobs whose audio is
 * missing, undecodable or fails to open go into a shared static list that stops init from trying
 * them again. Play, unmute and seek turn the frame index into a clip position using the job's
 * frame rate.
 */
package org.op.video.player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.op.tools.app.ContextOwner;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.AudioExtractor;

public class VideoPlayerAudio extends ContextOwner
{
    /**
     * Shared by all instances. A CopyOnWriteArrayList lets init and startAudio, which run on
     * different threads, check and add entries.
     */
    static CopyOnWriteArrayList<Job> jobsWithAudioError = new CopyOnWriteArrayList<Job>();

    AudioInputStream stream = null;
    Clip audioClip = null;
    public final ArrayList<Delegs.VoidObserver> obsAudioExtraction = new ArrayList<Delegs.VoidObserver>();

    final Job job;

    private boolean isPlaying = false;
    private boolean isMuted = false;

    private volatile AudioExtractor runningAudioExtractor = null;

    public VideoPlayerAudio(Job j)
    {
        super(j.getContext());
        job = j;
    }

    /**
     * Aborts any pending extraction, then stops, flushes and closes the clip. The stream is closed
     * only when a clip was created.
     */
    public void dispose()
    {
        if (runningAudioExtractor != null)
        {
            runningAudioExtractor.abort();
        }

        if (audioClip != null)
        {
            audioClip.stop();
            audioClip.flush();
            audioClip.close();
            try
            {
                stream.close();
            } catch (IOException e)
            {
            }
        }
    }

    public boolean hasAudioClip()
    {
        return audioClip != null;
    }

    public void init()
    {
        // A job that already failed returns at once, with no thread started.
        if (jobsWithAudioError.contains(job))
            return;

        if (job.getVideoInfo() == null || job.getVideoInfo().getAudio() == null
                || !job.getVideoInfo().getAudio().isDecodable())
        {
            jobsWithAudioError.add(job);
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                File audioFile = job.getAudioFile();
                if (audioFile == null)
                {
                    // The observer calls init again, which then finds the audio file and goes on
                    // to open the clip.
                    job.observersGotAudioFile.add(new Delegs.VoidObserver()
                    {
                        @Override
                        public void invoke()
                        {
                            VideoPlayerAudio.this.init();
                        }
                    });

                    // The extractor is kept so that dispose can abort it.
                    runningAudioExtractor = job.startExtractAudioFile();
                    return;
                }
                else
                {
                    startAudioLater(audioFile);
                }
            }

            private void startAudioLater(final File audioFile)
            {
                // The clip is opened on the JavaFX application thread, not on the worker thread.
                Platform.runLater(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        startAudio(audioFile);
                    }
                });
            }
        };
        job.getContext().getTools().threadTools.runInThread(task);
    }

    public boolean isPlaying()
    {
        return isPlaying;
    }

    public void mute(boolean mute, int frameIndex)
    {
        // Acts only when a clip exists and the mute state really changes. Unmuting seeks to
        // frameIndex so the sound resumes at the current frame.
        if (audioClip != null && mute != isMuted)
        {
            isMuted = mute;
            BooleanControl muteControl = (BooleanControl) audioClip.getControl(BooleanControl.Type.MUTE);
            muteControl.setValue(mute);
            if (!isMuted)
                seek(frameIndex);
        }
    }

    public void playPause(boolean play, int frameIndex)
    {
        if (null != audioClip)
        {
            if (play)
            {
                try
                {
                    // Seeks before starting. If either step throws, isPlaying keeps its old value.
                    seek(frameIndex);
                    audioClip.start();

                    isPlaying = true;

                } catch (Exception e)
                {
                }
            }
            else
            {
                audioClip.stop();
                isPlaying = false;
            }
        }
    }

    public void seek(int frameIndex)
    {
        if (audioClip != null)
        {
            try
            {
                double i = frameIndex;
                // Turns the frame index into microseconds, so frame 50 at 25 fps becomes 2,000,000
                // µs.
                long shouldBeAt = (long) (1000000 * i / job.getFps());
                long isAt = audioClip.getMicrosecondPosition();
                // Drift of up to 10,000 µs is tolerated, and the clip is moved only beyond that.
                if (Math.abs(isAt - shouldBeAt) > 10000)
                {
                    log("seek audio #" + frameIndex + ", " + shouldBeAt / 1000 + "ms, lag="
                            + (-isAt + shouldBeAt) / 1000 + "ms");
                    audioClip.setMicrosecondPosition(shouldBeAt);
                }
            } catch (Exception e)
            {
            }
        }
    }

    public void setPlaying(boolean isPlaying)
    {
        this.isPlaying = isPlaying;
    }

    private void startAudio(File audioFile)
    {
        try
        {
            if (null != audioFile)
            {
                stream = AudioSystem.getAudioInputStream(audioFile);
                AudioFormat format = stream.getFormat();
                DataLine.Info info = new DataLine.Info(Clip.class, format);
                audioClip = (Clip) AudioSystem.getLine(info);
                audioClip.open(stream);

                mute(false, 0);

                // Observers are notified only after the clip has opened.
                triggerAudioExtractionFinished();
            }
        } catch (Exception ex)
        {
            // On failure the job is marked as failed and its audio file is deleted.
            job.getContext().log("Audio Error: " + audioFile.getName());
            jobsWithAudioError.add(job);
            // An open clip keeps its stream so dispose can close it, and only an orphaned stream
            // is closed here.
            if (audioClip == null && stream != null)
            {
                try
                {
                    stream.close();
                } catch (IOException e)
                {
                }
            }
            try
            {
                if (null != audioFile)
                    audioFile.delete();
            } catch (Exception e)
            {
            }
        }
    }

    private void triggerAudioExtractionFinished()
    {
        for (Delegs.VoidObserver obs : obsAudioExtraction)
        {
            obs.invoke();
        }
    }

}
