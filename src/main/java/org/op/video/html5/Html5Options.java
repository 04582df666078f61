package org.op.video.html5;

/**
 * Immutable page settings read by Html5CodeWriter.
 */
public class Html5Options {
    public static final String FRAME_FROM_PLAYER_PREFIX = "Frame #";

    public final boolean controls;
    public final boolean autoplay;
    public final boolean preload;
    public final boolean loop;
    public final boolean muted;

    /**
     * add a flash fallback player for the mp4 file, if one was written
     */
    public final boolean flashFallback;

    /**
     * width override, used instead of the output size when greater than 0.
     */
    public final int widthOverride;
    /**
     * Same rule as widthOverride: used only when greater than 0.
     */
    public final int heightOverride;
    /**
     * Null means no poster attribute.
     */
    public final String poster;

    /**
     * @param poster    path of a file to copy over, or "Frame #x" if it has to be computed
     */
    public Html5Options(int wOverride, int hOverride, boolean controls, boolean autoplay, boolean preload,
                        boolean loop, boolean mute,
                        String poster, boolean flash) {
        this.widthOverride = wOverride;
        this.heightOverride = hOverride;
        this.controls = controls;
        this.muted = mute;
        this.flashFallback = flash;
        this.preload = preload;
        this.autoplay = autoplay;
        this.loop = loop;
        this.poster = poster;
    }
}
