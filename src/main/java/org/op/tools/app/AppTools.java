/*
 * Bundles the helper objects for one context and creates them all when an AppTools is constructed.
 * Field initializers run after super(ctx), so getContext() already returns the context passed in,
 * and every helper except MathTools is bound to it.
 */
package org.op.tools.app;

import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.os.OsTools;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;

public class AppTools extends ContextOwner {
	public final FileTools fileTools = new FileTools(getContext());
	public final StringTools stringTools = new StringTools(getContext());
	public final ThreadTools threadTools = new ThreadTools(getContext());
	public final MathTools mathTools = new MathTools();
	public final OsTools osTools = new OsTools(getContext());
	public final NpThreadPool threadPool = new NpThreadPool(getContext());
	public final SemaphoreTools semaTools = new SemaphoreTools(getContext());
	
	public AppTools(IContext ctx) {
		super(ctx);
	}
}
