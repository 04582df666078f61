/*
 * Asks the user for a review at most once: only when a "reviewlink" property exists, the stored
 * flag is unset and the stored usage counters reach the thresholds. The flag is persisted before
 * the AskForReview dialog is loaded and shown.
 */
package np.app.fixflick;

import np.app.fixflick.control.AskForReview;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

public class FxAppAskReview extends ContextOwner
{
	/**
	 * All three thresholds must hold: at least 8 runs, at least 5 video jobs, and at least 15 jobs
	 * in total. For example, 10 image jobs plus 5 video jobs passes, while 12 image jobs plus 4
	 * video jobs fails on the video count.
	 */
	private static final int EXEC_COUNT_ASK_REVIEW = 8;
	private static final int JOBS_COUNT_ASK_REVIEW_VIDEO = 5;	
	private static final int JOBS_COUNT_ASK_REVIEW_TOTAL = 15;

	public FxAppAskReview(IContext ctx)
	{
		super(ctx);

	}

	private boolean alreadyAsked()
	{
		return AppOptionsStore.getInstance(getContext()).getOptionBool(AppOptionsStore.OPT_REVIEW_REQUESTED);
	}

	public void askForReview()
	{
		if (hasLink())
		{
			if (!alreadyAsked() && usedEnough())
			{
				// Setting the flag first means a failure while showing the dialog still prevents a
				// second request.
				AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_REVIEW_REQUESTED, true);
				showMessage();
			}
		}
	}

	public String getLink()
	{
		return ((FxApp) getContext().getApp()).getPropertyString("reviewlink");
	}

	private boolean hasLink()
	{
		// String.valueOf turns a missing property into "null", which counts as no link.
		return !String.valueOf(getLink()).equals("null");
	}

	private void showMessage()
	{
		FxRootControl root = FxTools.getInstance(getContext()).load(AppFace.get().getFxml("AskForReview"));
		AskForReview controller = (AskForReview) root.controller;
		controller.show(root, JavaApplication.getLabel("review"), true);
	}

	private boolean usedEnough()
	{
		int execCount = AppOptionsStore.getInstance(getContext()).getOptionAsInt(AppOptionsStore.OPT_EXEC_COUNT);
		int imageJobs = AppOptionsStore.getInstance(getContext()).getOptionAsInt(AppOptionsStore.OPT_JOBS_COUNT_P);
		int videoJobs = AppOptionsStore.getInstance(getContext()).getOptionAsInt(AppOptionsStore.OPT_JOBS_COUNT_V);		
		return execCount >= EXEC_COUNT_ASK_REVIEW && videoJobs >= JOBS_COUNT_ASK_REVIEW_VIDEO && (imageJobs + videoJobs >= JOBS_COUNT_ASK_REVIEW_TOTAL);
	}
}
