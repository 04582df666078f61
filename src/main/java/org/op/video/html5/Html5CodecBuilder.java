/*
 * Supplies codec instances for HTML5 export. getOgg and getWebM return plain new instances. getMp4
 * prefers a hardware H.264 codec when one reports support, unless an application option forces
 * software. Every MP4 codec from here gets its bitrate multiplier bounded to the range 0.5 to 1.
 */
package org.op.video.html5;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecH264Mp4MacVideotoolbox;
import org.op.video.job.codec.CodecH264Mp4WinNvEnc;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecWebm;

public class Html5CodecBuilder extends ContextOwner {
    private static final double MINMULT = 0.5;
    private static final int MAXMULT = 1;
    /**
     * The option is read once in the constructor, so a later change to it is not seen by an
     * existing builder.
     */
    private boolean isForceH264Software = false;

    public Html5CodecBuilder(IContext ctx) {
        super(ctx);
        // option 83: force software H.264 encoding
        isForceH264Software = AppOptionsStore.getInstance(ctx).getOptionBool(AppOptionsStore.OPT_HTML5_FORCE_SOFTWARE_H264);
    }

    public CodecH264Mp4 getMp4() {
        CodecH264Mp4 c = new CodecH264Mp4();
        // With the option off, the first of the two hardware codec classes whose isSupported
        // returns true replaces the software codec. If neither does, the software codec stays.
        if (!isForceH264Software) {
            if (CodecH264Mp4MacVideotoolbox.isSupported()) {
                c = new CodecH264Mp4MacVideotoolbox();
            } else if (CodecH264Mp4WinNvEnc.isSupported()) {
                c = new CodecH264Mp4WinNvEnc();
            }
        }
        // The bounds are applied to whichever codec was chosen, since all three are CodecH264Mp4
        // instances.
        c.setBitrateMultMax(MAXMULT);
        c.setBitrateMultMin(MINMULT);
        return c;
    }

    public CodecOgg getOgg() {
        return new CodecOgg();
    }

    public CodecWebm getWebM() {
        return new CodecWebm();
    }
}
