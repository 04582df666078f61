package np.app.fixflick.db;

/**
 * Schema of the program's own tables: the current schema version and the table and column names
 * that DataBaseUpdater creates and the readers and writers query. Column names carry the table's
 * short prefix (S_, C_, P_, I_, VT_); the persisted job data name their columns the same way.
 */
public final class DbC {

	/** Schema version reached by the last step of DataBaseUpdater. */
	public static final int DB_VERSION = 15;

	/** User camera calibrations (v2): id, name, xml in that order. */
	public static final String T_CALIBS_C = "CALIBS_C";
	public static final String C_C_ID = "C_ID";
	public static final String C_C_NAME = "C_NAME";
	public static final String C_C_XML = "C_XML";

	/** Job settings per input file, keyed by file name and size (v3, columns added up to v14). */
	public static final String T_SETTINGS_S = "SETTINGS_S";
	public static final String C_S_ID = "S_ID";
	public static final String C_S_FILENAME = "S_FILENAME";
	public static final String C_S_FILESIZE = "S_FILESIZE";
	public static final String C_S_XML = "S_XML";
	/** Same name as JobAnalysisData.getDbColumn(). */
	public static final String C_S_DATA = "S_DATA";
	public static final String C_S_THUMB = "S_THUMB";
	public static final String C_S_FILEPATH = "S_FILEPATH";
	public static final String C_S_TYPE = "S_TYPE";
	public static final String C_S_LASTSAVE = "S_LASTSAVE";
	/** Same name as JobAdditionalData.getDbColumn(). */
	public static final String C_S_DATA_ADDITIONAL = "S_DATA_ADDITIONAL";
	public static final String C_S_META_TXT = "S_META_TXT";
	public static final String C_S_META_THUMB = "S_META_THUMB";
	public static final String C_S_META_THUMB_ORIGW = "S_META_THUMB_ORIGW";
	public static final String C_S_META_THUMB_ORIGH = "S_META_THUMB_ORIGH";

	/** Presets (v5, group added in v11). */
	public static final String T_PRESETS_P = "PRESETS_P";
	public static final String C_P_ID = "P_ID";
	public static final String C_P_NAME = "P_NAME";
	public static final String C_P_XML_CHOICE = "P_XML_CHOICE";
	public static final String C_P_XML_JOB = "P_XML_JOB";
	public static final String C_P_GROUP = "P_GROUP";

	/** Stored images (v12). */
	public static final String T_IMAGES_I = "IMAGES_I";
	public static final String C_I_ID = "I_ID";
	public static final String C_I_NAME = "I_NAME";
	public static final String C_I_TYPE = "I_TYPE";
	public static final String C_I_FORMAT = "I_FORMAT";
	public static final String C_I_DATA = "I_DATA";

	/** Video thumbnails per settings row and index (v15). */
	public static final String T_VIDEOTNS_VT = "VIDEOTNS_VT";
	public static final String C_VT_ID = "VT_ID";
	public static final String C_VT_INDEX = "VT_INDEX";
	public static final String C_VT_S_ID = "VT_S_ID";
	public static final String C_VT_DATA = "VT_DATA";

	private DbC() {
	}
}
