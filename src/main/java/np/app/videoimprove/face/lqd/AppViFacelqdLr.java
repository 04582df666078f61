package np.app.videoimprove.face.lqd;

/**
 * The face of the photo library plugin edition: the video improver's face, whose settings name the
 * plugin edition (the args file at start, the import check box after an export).
 */
public class AppViFacelqdLr extends AppViFacelqd {

	private static final String PROPS_LR = "/np/app/videoimprove/face/lqd/lr.properties";

	@Override
	public String getPropFileWin() {
		return PROPS_LR;
	}

	@Override
	public String getPropFileMac() {
		return PROPS_LR;
	}
}
