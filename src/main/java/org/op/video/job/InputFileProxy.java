/*
 * Decides whether a file needs a proxy; only names with a gif extension, in any case, do.
 */
package org.op.video.job;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class InputFileProxy extends ContextOwner {

    public InputFileProxy(IContext ctx) {
        super(ctx);
    }

    public boolean isProxyNeeded(String fileName) {
        return getContext().getTools().fileTools.getExtension(fileName).equalsIgnoreCase("gif");
    }

}
