/*
 * Database base class that also carries the CvTools helper obtained for the same context.
 */
package np.app.fixflick.db;

import org.op.opencv.CvTools;
import org.op.tools.app.IContext;
import org.op.tools.db.DbContextOwner;

public class CvDbContextOwner extends DbContextOwner {

  protected final CvTools cvt = CvTools.getInstance(getContext());

  public CvDbContextOwner(final IContext ctx) {
    super(ctx);
  }
}
