/*
 * Abstract base for an application face that supplies resource search paths, CSS files, images,
 * texts, features and the app wrap. get() lazily creates one shared instance. It reads the class
 * name from the JVM parameter -Dlqd.opt.face, uses DEFAULT_FACE_NAME when that is blank, and
 * builds the instance through InstanceByName. The FXML, resource and image lookups walk the path
 * lists supplied by the subclass in order and return the first match found on the classpath.
 */
package org.op.tools.app;

import java.io.InputStream;
import java.net.URL;

import javafx.scene.image.Image;

import org.op.tools.general.InstanceByName;
import org.op.tools.misc.ResourceLoader;
import org.op.tools.misc.StringTools;
import org.op.tools.os.JvmTools;
import org.op.tools.os.OsTools;

public abstract class AppFace {
	
	private static AppFace theInstance = null;
	
	private static final String DEFAULT_FACE_NAME = "np.app.videoimprove.face.lqd.AppViFacelqd";
	
	public static AppFace get() {
		
		if(theInstance == null) {
			String facename = new JvmTools().getParamVal("-Dlqd.opt.face");
			ContextFactory.getRoot().log("-Dlqd.opt.face = " + facename);
			
			if((facename == null) || (facename.trim().length() == 0)) {
				ContextFactory.getRoot().log("*** NO APPFACE SPECIFIED, USING DEFAULT: " + DEFAULT_FACE_NAME);
				facename = DEFAULT_FACE_NAME;
			}
			
			// The named class must extend AppFace, or this cast throws ClassCastException.
			theInstance = (AppFace)InstanceByName.getInstance(ContextFactory.getRoot(), facename);
		}
		
		return theInstance;
	}
	
	protected final StringTools stringTools = new StringTools(ContextFactory.getRoot());
	protected final OsTools rootOsTools = new OsTools(ContextFactory.getRoot());
	protected final ResourceLoader rootResourceLoader = new ResourceLoader(ContextFactory.getRoot());
	
	public abstract Object getRootScene(IContext ctx, Object stageObj, Object root);
	public abstract String[] getBundleNames();

	public String adjustPathsForSkin(String style) { return style; }
	
	/**
	 * With path "/fxml/", name "main" and subfldr "dlg", the candidate is "/fxml/dlg/main.fxml".
	 * The path string is returned rather than a URL, and null when no path matches.
	 */
	public String getFxml(String name, final String subfldr) {
		for(String path:getPathsFxml()) {
			String file = "";
			if(subfldr == null) {
				file = path+name+".fxml";
			} else {
				file = path+subfldr+"/"+name+".fxml";
			}
			// Class.getResource resolves names without a leading slash relative to this class's
			// package, so the path lists decide where the search happens.
			if(AppFace.class.getResource(file) != null) return file;
		}
		
		return null;
	}
	
	protected abstract String[] getPathsRes();
	protected abstract String[] getPathsFxml();
	public abstract String[] getPathsImg();

	public InputStream getResourceAsInputStream(String name) {
		for(String path:getPathsRes()) {
			String file = path+name;
			if(AppFace.class.getResource(file) != null) return getClass().getResourceAsStream(file);
		}
		
		return null;
	}
	
	public String getFxml(String name) {
		return getFxml(name, null);
	}
	
	public URL getImageResource(String name) {
		for(String path:getPathsImg()) {
			String file = path+name;
			URL res = AppFace.class.getResource(file);
			if(res != null) return res;
		}
		
		return null;
	}

	public abstract String getCssFileBase();
	public abstract String getCssFileApp();
	
	/**
	 * Operating systems other than Mac and Windows get an empty string.
	 */
	public String getCssFileOs() {
		if(rootOsTools.isOsMac()) {
			return getCssFileOsMac();
		} else if(rootOsTools.isOsWindows()) {
			return getCssFileOsWin();
		}

		return "";
	}
	
	public abstract String getCssFileOsMac();
	public abstract String getCssFileOsWin();
	public abstract String getCustomRangeSliderSkin();
	public abstract String getCustomRangeSlider3Skin();
	
	public static final int SCENE_MIN_WIDTH_ASH = 900;
	public static final int SCENE_MIN_HEIGHT_ASH = 600;
	public abstract String[] getCssFileResolutionFileName();
	
	public abstract Object getStageStyle();

	public abstract String getPropFileWin();
	public abstract String getPropFileMac();

	public abstract String getAboutDialogText();
	public abstract Object getBoxImage();
	public abstract Image getHeaderImage();
	
	public abstract IAppFeatures getFeatures();
	
	public abstract String getPublisher();

	public abstract String getWatermarkBeta();
	public abstract String getWatermarkDemo();

	public abstract AppLanguages getKnownLanguages();

	public abstract void initFromContext(IContext ctx);
	
	public abstract IAppWrap getAppWrap();
	
	protected abstract IAppCustomKeyInfo getCustomKeyInfo();

	public void initAppWrap(JavaApplication app, String lang, String dir) {
		IAppWrap appWrap = getAppWrap();
		IAppCustomKeyInfo keyInfo = getCustomKeyInfo();
		// Initialization is skipped entirely when either the wrap or the key info is null.
		if(appWrap != null && keyInfo != null) {
			appWrap.init(dir, app.getAppDesc().appProdId, app.getAppDesc().appVersion, app.getAppDesc().appName, app.getAppDesc().appRegFix,
				lang, keyInfo.getKeySecret(), keyInfo.getKeyVersion(), keyInfo.getKeyId());
		}
	}
}
