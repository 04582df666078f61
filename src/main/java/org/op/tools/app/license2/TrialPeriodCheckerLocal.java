package org.op.tools.app.license2;

import java.util.Date;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.misc.DateTools;

/**
 * Controlls local low resolution free trial period, intended not to disturb normal users of the app
 * 
 */
public class TrialPeriodCheckerLocal extends ContextOwner
{
	public TrialPeriodCheckerLocal(IContext ctx)
	{
		super(ctx);
	}
	
	public Date getTrial()
	{
	  // option id 48 stores the default local trial start
	  return getTrial(48, 14);
	}

	public Date getTrial(int appoptid, int trialperioddays)
	{
		String trialstart = AppOptionsStore.getInstance(getContext()).getOption(appoptid);
		if (trialstart == null)
		{
			AppOptionsStore.getInstance(getContext()).saveNowAsDefaultDateString(appoptid);
		}
		Date start = AppOptionsStore.getInstance(getContext()).getDateFromDateString(appoptid, 0);
		Date expire = DateTools.addDays(start, trialperioddays);
		expire = DateTools.setToEndOfDay(expire);
		return expire;
	}
	
}
