/*
 * WebM variant that keeps transparency: frames reach ffmpeg as PNG so alpha survives, and libvpx
 * encodes them in the yuva420p pixel format. It inherits Vorbis audio and title-only metadata. No
 * -b:v is passed, so the quality-derived bitrate of the parent does not reach ffmpeg here.
 */
package org.op.video.job.codec;

import org.op.tools.os.OsTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecWebmAlpha extends CodecWebm {

    @Override
    public boolean canChooseQuality() {
        return true;
    }

    @Override
    protected IFrameEncoder getDefaultFrameEncoder() {
        return new FrameEncoderPng();
    }

    @Override
    public String getDisplayName() {
        return OUT_FORMAT_WEBM_ALPHA;
    }

    @Override
    public boolean isSupportTransparency() {
        return true;
    }

    @Override
    public void putVideoParams(FfMpegExecutor ffmpeg, Job j) {

        // -pix_fmt yuva420p for alpha transparency
        ffmpeg.addArgument("-pix_fmt");
        ffmpeg.addArgument("yuva420p");

        ffmpeg.addArgument("-c:v");
        ffmpeg.addArgument("libvpx");

        // Requests two threads on machines with four or more processors, half the count plain WebM
        // asks for.
        if (new OsTools(j.getContext()).getProcessors() >= 4) {
            ffmpeg.addArgument("-threads");
            ffmpeg.addArgument("2");
        }

        ffmpeg.addArgument("-auto-alt-ref");
        ffmpeg.addArgument("0"); // 0 required for transparency

    }


}
