/*
 * Holds application-wide options, one store per context, addressed by the integer ids below. It
 * gives OptionsStore the table and column names from OptDbC, so caching, typed getters, observers
 * and the background write queue all come from that base class. A value set here is visible to
 * getOption at once and reaches the table on a later save pass.
 */
package org.op.tools.db.options;

import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.db.OptDbC;

public class AppOptionsStore extends OptionsStore {
	private static final SingletonsPerContext<AppOptionsStore> theInstances = new SingletonsPerContext<>();

	// IMPORTANT:
	// USE UNIQUE NUMBERS, DO NOT REUSE OPTIONS FOR DIFFERENT CONTEXTS!
	public static final int OPT_LICENSE_KEY = 0;
	/**
	 * Each id is written as-is into the id column, so renumbering a constant makes the store read
	 * and write a different row and leaves the old stored value behind. Ids that are skipped, such
	 * as 10 or 18, have no constant here.
	 */
	public static final int OPT_DB_VERSION = 1;
	public static final int OPT_FLASH_INSTALLED = 2;
	public static final int OPT_KEYWORD_OPTI_DA = 3;
	public static final int OPT_KEYWORD_OPTI_PHRASE = 4;
	public static final int OPT_USER_NAME = 5;
	public static final int OPT_USER_PW = 6;
	public static final int OPT_MAX_DB_SIZE_MB = 7;
	public static final int OPT_SEARCH_LANGUAGE = 8;
	public static final int OPT_LAST_UPDATE = 9;
	public static final int OPT_UPDATE_STARTED = 11;
	public static final int OPT_LAST_CLEANFETCH = 12;
	public static final int OPT_SHOWSALES_IS = 13;
	public static final int OPT_SHOWSALES_EL = 14;
	public static final int OPT_SHOWSALES_GI = 15;
	public static final int OPT_SHOWSALES_PP = 16;
	public static final int OPT_SHOWSALES_FREE = 17;
	public static final int OPT_AUTO_LOGIN = 19;
	public static final int OPT_RELEASENOTESSHOWNFORVERSION = 20;
	public static final int OPT_CHECK_FOR_DEACTIVATED = 21;
	public static final int OPT_PAYG_PW = 30; // store pw for pay-as-you-go
	public static final int OPT_LASTCHECK_COLLECTIONS = 31;
	public static final int OPT_PAYG_BALANCE = 32;
	public static final int OPT_LAST_RC_PRICE_UPDATE = 33;
	public static final int OPT_REFETCH_ALL_COLLECTIONS = 34;
	public static final int OPT_SHOWSALES_WEEKEND = 35;
	public static final int OPT_SHOWSALES_PHOTO = 36;
	public static final int OPT_SHOWSALES_VIDEO = 37;
	public static final int OPT_SHOWSALES_ILLUSTRATION = 38;
	public static final int OPT_SHOWSALES_FLASH = 39;
	public static final int OPT_SHOWSALES_AUDIO = 40;
	public static final int OPT_GIPP_INDEPTHCHECK_LASTMONTH = 41; // last month for which in-depth-check was done
	public static final int OPT_GIPP_INDEPTHCHECK_PERFORM = 42; // should an in-depth check be performed?
	public static final int OPT_SHOWSALES_SUBS = 43;
	public static final int OPT_CPUNOISEMODE = 44;
	public static final int OPT_SHOWNOHINTS = 46;
	public static final int OPT_HAS_LICENSE = 47; // is a license key there?
	public static final int OPT_TRIAL_START_RC2 = 48;
	public static final int OPT_OCL_INIT_UNFINISHED = 51;
	public static final int OPT_OCL_DISABLE = 52;
	public static final int OPT_APP_STARTED_NOT_CLOSED = 53;
	public static final int OPT_NOISEWARNING_SHOWN = 54;
	public static final int OPT_LANG = 55;
	public static final int OPT_LAST_OPEN_PATH = 56; // the last path opened in an open/save dialog
	public static final int OPT_EXEC_COUNT = 570;
	public static final int OPT_JOBS_COUNT_V = 58;
	public static final int OPT_JOBS_COUNT_P = 59;
	public static final int OPT_REVIEW_REQUESTED = 60;
	public static final int OPT_HAS_LICENSE_PROMO_VERSION = 62;
	public static final int OPT_LAST_SAVE_PATH1 = 63;
	public static final int OPT_DBLOG = 64;
	public static final int OPT_OUT_FOLDER = 67;
	public static final int OPT_TRIAL_START_LOCAL = 68;
	public static final int OPT_CONTACT_NAME = 69;
	public static final int OPT_CONTACT_MAIL = 70;
	public static final int OPT_TUTORIAL_SHOWN = 71;
	public static final int OPT_TUTORIAL_SHOWN_VER = 72;
	public static final int OPT_FIRSTRUN = 73;
	public static final int OPT_FILTWRAP_SELECTION_BASE = 74;
	public static final int OPT_FILTWRAP_SELECTION_SECTION = 75; // which section tab was selected in filterwrapper
	public static final int OPT_LAST_OPEN_PATH_2 = 76;
	public static final int OPT_CUSTOM_COLOR_HIST = 77;
	public static final int OPT_LAST_OPEN_PATH_3 = 78;
	public static final int OPT_VIDEO_ZOOM = 80;
	public static final int OPT_AUTO_LPL_DOWNLOAD = 81;
	public static final int OPT_DISALLOW_FULLY_EXTERNAL = 82;
	public static final int OPT_HTML5_FORCE_SOFTWARE_H264 = 83;
	public static final int OPT_SKIN = 84;

	/**
	 * Returns the store registered for this context, creating and registering one on first use.
	 * Creating a store also starts its save loop through the OptionsStore constructor, so later
	 * calls reuse that loop instead of starting another one.
	 */
	public static AppOptionsStore getInstance(IContext ctx) {
		AppOptionsStore aos = theInstances.get(ctx);
		if (aos == null) {
			aos = new AppOptionsStore(ctx);
			theInstances.put(ctx, aos);
		}
		return aos;
	}

	/**
	 * Private, so stores are created only through getInstance.
	 */
	private AppOptionsStore(IContext ctx) {
		super(ctx);
	}

	/**
	 * These three names are placed straight into the SQL that OptionsStore builds, so they must be
	 * valid identifiers. Its INSERT OR REPLACE overwrites a stored value only when the id column
	 * is a unique key of that table.
	 */
	@Override
	protected String getIdColName() {
		return OptDbC.C_AO_ID;
	}

	@Override
	protected String getTableName() {
		return OptDbC.T_APPOPTIONS_AO;
	}

	@Override
	protected String getValColName() {
		return OptDbC.C_AO_VALUE;
	}
}
