/*
 * Subclass of ImportProgressDialog that inherits its whole import flow unchanged.
 */
package np.app.fixflick.control;

import org.op.tools.app.IContext;

public class ImportProgressSingleFileDialog extends ImportProgressDialog {

    public ImportProgressSingleFileDialog(IContext ctx) {
        super(ctx);
    }

}
