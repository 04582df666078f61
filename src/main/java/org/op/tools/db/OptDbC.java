package org.op.tools.db;

/**
 * Table and column names of the option tables: one row per option, an integer id and a text value.
 * Named like the program's own tables in DbC (table name with its short suffix, columns with the
 * short prefix).
 */
public final class OptDbC {

	/** Application options (AppOptionsStore). */
	public static final String T_APPOPTIONS_AO = "APPOPTIONS_AO";
	public static final String C_AO_ID = "AO_ID";
	public static final String C_AO_VALUE = "AO_VALUE";

	/** UI options such as window positions (UiOptionsStore). */
	public static final String T_UIOPTIONS_UO = "UIOPTIONS_UO";
	public static final String C_UO_ID = "UO_ID";
	public static final String C_UO_VALUE = "UO_VALUE";

	/** Miscellaneous longer values (MiscDataStore). */
	public static final String T_MISCDATA_MD = "MISCDATA_MD";
	public static final String C_MD_ID = "MD_ID";
	public static final String C_MD_VALUE = "MD_VALUE";

	/** Default export settings (DefaultExportSettingsStore, created by the v4 update). */
	public static final String T_DEFAULTEXPORTSETTINGS_DES = "DEFAULTEXPORTSETTINGS_DES";
	public static final String C_DES_ID = "DES_ID";
	public static final String C_DES_VALUE = "DES_VALUE";

	private OptDbC() {
	}
}
