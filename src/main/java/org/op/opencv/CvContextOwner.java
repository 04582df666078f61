/*
 * Base for context-bound classes that use OpenCV helpers, giving subclasses the CvTools instance
 * for their context, fetched once at construction.
 */
package org.op.opencv;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class CvContextOwner extends ContextOwner {
    protected final CvTools cvt;
    public CvContextOwner(IContext ctx) {
        super(ctx);
        cvt=CvTools.getInstance(ctx);
    }
}
