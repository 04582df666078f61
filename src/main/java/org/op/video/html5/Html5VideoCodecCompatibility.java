/*
 * Maps a browser name and a list of chosen output codecs to the minimum browser version string
 * that can play at least one of them. Each browser checks codecs in its own fixed order and
 * returns the first match, so the result reflects the first codec checked, not the lowest version.
 * A browser name that matches no constant exactly, or a list with none of the checked codecs,
 * yields null.
 */
package org.op.video.html5;

import java.util.List;

import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.OutputCodec;

/**
 * HTML5 Video - CodeCs and Browser Compatibility
 */
public class Html5VideoCodecCompatibility {
    /**
     * These names are compared with equals in getCompatibleVersion, so callers must pass the exact
     * string, including case.
     */
    public static final String SAFARI = "Safari";
    public static final String OPERA = "Opera";
    public static final String FIREFOX = "Firefox";
    public static final String EDGE = "Edge";
    public static final String IE = "Internet Explorer";
    public static final String CHROME = "Chrome";
    public static final String ANDROID = "Android";

    /**
     * At most one browser block can match. Within a block, an empty codec list falls through every
     * check to the final null.
     */
    public static String getCompatibleVersion(String browser, List<OutputCodec> codecs) {
        if (browser.equals(SAFARI)) {
            if (hasCodec(CodecH264Mp4.class, codecs)) {
                return "3.1+";
            }
        }

        // When both the ogg and webm codecs are in the list, this block returns "10.5+" because
        // ogg is checked first.
        if (browser.equals(OPERA)) {
            if (hasCodec(CodecOgg.class, codecs)) {
                return "10.5+";
            }
            if (hasCodec(CodecWebm.class, codecs)) {
                return "10.6+";
            }
            if (hasCodec(CodecH264Mp4.class, codecs)) {
                return "24.0+";
            }
        }

        if (browser.equals(FIREFOX)) {
            if (hasCodec(CodecOgg.class, codecs)) {
                return "3.5+";
            }
            if (hasCodec(CodecWebm.class, codecs)) {
                return "4.0+";
            }
            if (hasCodec(CodecH264Mp4.class, codecs)) {
                return "34.0+";
            }
        }

        if (browser.equals(EDGE)) {
            if (hasCodec(CodecH264Mp4.class, codecs)) {
                return "12.0+";
            }
        }

        if (browser.equals(IE)) {
            if (hasCodec(CodecH264Mp4.class, codecs)) {
                return "10.0+";
            }
        }

        if (browser.equals(CHROME)) {
            if (hasCodec(CodecOgg.class, codecs)) {
                return "3.0+";
            }
            if (hasCodec(CodecH264Mp4.class, codecs)) {
                return "3.0+";
            }
            if (hasCodec(CodecWebm.class, codecs)) {
                return "6.0+";
            }
        }

        if (browser.equals(ANDROID)) {
            if (hasCodec(CodecWebm.class, codecs)) {
                return "2.3+";
            }
            if (hasCodec(CodecH264Mp4.class, codecs)) {
                return "3.0+";
            }
        }

        return null;
    }

    /**
     * Matching uses exact class equality, so an instance of a subclass of CodecH264Mp4 does not
     * count as CodecH264Mp4 here.
     */
    private static boolean hasCodec(Class c, List<OutputCodec> codecs) {
        for (OutputCodec oc : codecs) {
            if (oc.getClass().equals(c)) {
                return true;
            }
        }
        return false;
    }
}
