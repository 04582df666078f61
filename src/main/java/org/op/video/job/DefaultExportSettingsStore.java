/*
 * Gives each application context a single options store backed by the default-export-settings
 * table, with the table and column names taken from OptDbC. The OPT_ and VAL_ constants are the
 * ids callers pass to the inherited store. Each VAL_ id is its OPT_ counterpart plus 100, and
 * OPT_UNDISTORT, OPT_REMAUDIO and OPT_DEINTERLACE have no VAL_ partner.
 */
package org.op.video.job;

import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.OptionsStore;

public class DefaultExportSettingsStore extends OptionsStore {

    private static final SingletonsPerContext<DefaultExportSettingsStore> theInstances = new SingletonsPerContext<>();

    public static final int OPT_UNDISTORT = 1;
    public static final int OPT_CAMERA = 2;
    public static final int OPT_META_ARTIST = 3;
    public static final int OPT_META_COPYRIGHT = 4;
    public static final int OPT_META_COMMENT = 5;
    public static final int OPT_FORMAT_VIDEO = 6;
    public static final int OPT_FORMAT_PHOTO = 7;
    public static final int OPT_QUALITY = 8;
    public static final int OPT_REMAUDIO = 9;
    public static final int OPT_DEINTERLACE = 10;

    public static final int VAL_CAMERA = 102;
    public static final int VAL_META_ARTIST = 103;
    public static final int VAL_META_COPYRIGHT = 104;
    public static final int VAL_META_COMMENT = 105;
    public static final int VAL_FORMAT_VIDEO = 106;
    public static final int VAL_FORMAT_PHOTO = 107;
    public static final int VAL_QUALITY = 108;

    /**
     * Creates and registers the store on the first request for a context, then returns that same
     * store. Because the constructor is private, this is the only way to obtain one.
     */
    public static DefaultExportSettingsStore getInstance(IContext ctx) {
        DefaultExportSettingsStore aos = theInstances.get(ctx);
        if (aos == null) {
            aos = new DefaultExportSettingsStore(ctx);
            theInstances.put(ctx, aos);
        }
        return aos;
    }

    private DefaultExportSettingsStore(IContext ctx) {
        super(ctx);
    }

    @Override
    protected String getIdColName() {
        return OptDbC.C_DES_ID;
    }

    @Override
    protected String getTableName() {
        return OptDbC.T_DEFAULTEXPORTSETTINGS_DES;
    }

    @Override
    protected String getValColName() {
        return OptDbC.C_DES_VALUE;
    }
}
