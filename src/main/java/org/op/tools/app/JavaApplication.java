/*
 * Abstract base for the desktop application. The constructor links the app to its context,
 * registers it in the per-context registry, and then calls loadProperties, logs version info, and
 * calls initMisc and initStringMap, in that order. Subclass overrides called there run before the
 * subclass's own field initializers. The static FACE resolves the AppFace when this class is
 * initialized. Other methods cover the single-instance lock with its shutdown hook,
 * uncaught-exception handling, app wrap setup, and version and URL strings.
 */
package org.op.tools.app;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.swing.UIManager;

import org.op.tools.app.undo.UndoRedoStack;
import org.op.tools.general.InstanceByName;
import org.op.tools.misc.JustOneLock;
import org.op.tools.misc.StringTools;
import org.op.tools.os.JvmTools;

public abstract class JavaApplication extends ContextOwner {

	/**
	 * Set during class initialization, so AppFace.get() runs before any JavaApplication exists,
	 * and all instances share this face.
	 */
	protected static AppFace FACE = AppFace.get();
	protected JavaApplication(IContext ctx) {
		super(ctx);
		
		// Linking the app to the context first lets overrides called below reach it through the
		// context.
		ctx.setApp(this);

		theApps.put(ctx, this);
		
		loadProperties();
		ctx.log(getFullVersionInfo()+StringTools.BR+StringTools.BR);
		
		initMisc();
		
		initStringMap();
	}

	protected abstract void initMisc();

	public static final String STR_ID_URL_ERROR = "urlerror";
	public static final String STR_ID_URL_HOMEPAGE = "urlhomepage";
	public static final String STR_ID_URL_FEEDBACK = "urlfeedback";
	public static final String STR_ID_URL_CONTACTUS = "urlcontactus";
	public static final String STR_ID_URL_LICCHECK = "urllicensecheck";
	public static final String STR_ID_URL_TRIALCHECK = "urltrialcheck";
	public static final String STR_ID_URL_LPL = "urllpl";
	
	public abstract String[] getWebLinks();

	public abstract String getPropertyString(String key);

	public abstract boolean isPropertyContains(String key, String value);
	
	public abstract ILabelProvider getLabelProvider();
	
	protected abstract void loadProperties();

	protected abstract void initStringMap();
	
	public String getString(String id) {
		// An unknown id yields null, which getVendorAddress returns unchanged.
		return getVendorAddress(stringMap.get(id));
	}

	/**
	 * With the JVM parameter -Dlqd.opt.vendorurl (e.g. http://127.0.0.1:8080) the vendor address,
	 * the homepage URL the fixed URLs and the properties' links start with, is replaced by the
	 * given one.
	 */
	protected String getVendorAddress(String s) {
		String vendor = new JvmTools().getParamVal("-Dlqd.opt.vendorurl");
		String home = stringMap.get(STR_ID_URL_HOMEPAGE);
		// If home is H and s is H followed by "/help", the result is the vendor value followed by
		// "/help". The rewrite needs s, home and vendor all non-null and s starting with home.
		if (vendor != null && s != null && home != null && s.startsWith(home)) s = vendor + s.substring(home.length());
		return s;
	}
	
	public static String getLabel(String id) {
		// Uses the app registered for the root context; if none is registered, get returns null
		// and this call throws NullPointerException.
		return theApps.get(ContextFactory.getRoot()).getLabelProvider().getLabel(id);
	}
	
	protected HashMap<String, String> stringMap = new HashMap<String, String>();

	public abstract URL getAppIconUrl();

	public static final String SETTING_TNSIZE = "tns";
	public abstract int getSettingInt(String key);
	
	protected abstract void setCustomLookAndFeel() throws Exception;
	
	public void setLookAndFeel(boolean useSystemLaf) {
		try {
			if(useSystemLaf) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} else {
				setCustomLookAndFeel();
			}
		} catch(Exception ex) {
			log("Unable to load native look and feel: " + ex.getMessage());
		}
	}
	
	public abstract AppDescriptor getAppDesc();

	public abstract String[] getAppLicensingNames();
	
	protected abstract String getAppLanguage();

	private IAppWrap createAppWrap() {
		String classname = getPropertyString("appwrap");
		// The class name comes from the "appwrap" property, and an AppWrapNull is passed as the
		// alternative instance.
		Object appwrap = InstanceByName.getInstance(getContext(), classname, new AppWrapNull(), false);
		return (IAppWrap)appwrap;
	}
	
	public void initAppWrap() {
		String currentJarPath = getCurrentJarPath();
		
		String lang = getAppLanguage();

		// A bare language code is doubled, e.g. "de" becomes "de-de", while "en_US" or "pt-BR"
		// stay unchanged.
		if(lang.indexOf("-")<0 && lang.indexOf("_")<0) lang += "-"+lang;

		String dir = "";
				
		// When running from an unpacked class directory, that directory is used; otherwise
		// fileTools.getPath derives the folder from the jar path.
		if(new File(currentJarPath).isDirectory()) {
			dir = currentJarPath;
		} else {
			dir = getContext().getTools().fileTools.getPath(currentJarPath);
		}
		
		getFace().initAppWrap(this, lang, dir);
	}

	public UndoRedoStack getUndoRedo() { return undoRedo; }

	protected final UndoRedoStack undoRedo = new UndoRedoStack();
	
	/**
	 * Written in the constructor and read by getLabel with the root context.
	 */
	protected static final SingletonsPerContext<JavaApplication> theApps = new SingletonsPerContext<>();

	protected boolean isPreventClose = false;
	
	protected abstract void onShutDown();
	
	public void initUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler ueh = new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				handleUncaughtException(ex);
			}
		};

		// The same handler becomes both the JVM-wide default and the current thread's own handler.
		Thread.setDefaultUncaughtExceptionHandler(ueh);
		Thread.currentThread().setUncaughtExceptionHandler(ueh);
	}

	public void handleUncaughtException(Throwable ex) {
		log(ex);
		
		// The exception is logged and the logger finished before the message is shown.
		getContext().getLogger().finish();
		
		showUncaughtErrorMessage(ex);
	}

	protected abstract void showUncaughtErrorMessage(Throwable ex);
	
	public void setPreventClose(boolean prevent) {
		isPreventClose = prevent;
	}
	
	protected void logMachineDetails() {
		try {
			log("CPU: " + System.getenv("PROCESSOR_IDENTIFIER"));
			log("CPU Arch: " + System.getenv("PROCESSOR_ARCHITECTURE"));
			log("Cores: " + getContext().getTools().osTools.getProcessors());
			log("RAM: " + getContext().getTools().osTools.getRAMMb()+"MB");
		} catch(Exception e) {
			// machine details are optional, failures are ignored
		}
	}
	
	protected abstract void showRunningInstanceError();

	public void checkRunningInstance() {
		// The lock is keyed by the application name. A second running instance shows an error and
		// exits with status 1 before any shutdown hook is added.
		JustOneLock ua = new JustOneLock(getContext(), getAppDesc().appName);

		if(ua.isAppActive()) {
			showRunningInstanceError();
			System.exit(1);
		}

		// onShutDown runs at JVM shutdown, and only in an instance that passed the check.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				onShutDown();
			}
		});
	}

	public final AppFace getFace() { return FACE; }
	
	public String getFullVersionInfo() {
		AppDescriptor ad = getAppDesc();
		String version =  ad.appName + " v" + ad.appVersion;
		// Produces "name vX (edition), Java J (Nbit), OS V"; the edition part is added only when
		// it is non-empty.
		if(!new StringTools(getContext()).isEmpty(ad.edition)) version += " (" + ad.edition + ")";
		version += ", ";
		version += "Java " + System.getProperty("java.version") + " (" + System.getProperty("sun.arch.data.model") + "bit), ";
		version += System.getProperty("os.name") + " " + System.getProperty("os.version");

		return version;
	}

	public String getCurrentJarPath() {
		try {
			// This is the location of the code source: a jar file when packaged, a class directory
			// otherwise. On failure the error is logged and null is returned.
			File currentJar = new File(JavaApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
		    String currentJarPath = currentJar.getAbsolutePath();
		    
		    return currentJarPath;
		} catch(Exception ex) {
			log(ex);
			return null;
		}
	}

	public boolean isBetaVersion() {
		String v = getAppDesc().appVersion.toLowerCase();

		// Lower-casing first makes "3.2B" and "3.0 Beta 2" both count as beta.
		return v.endsWith("b") || v.contains("beta");
	}
	
	public List<String> getPreviousNames() { return null; }

	public String getProductName() {
		AppDescriptor ad = getAppDesc();
		// Only the first character of the version is kept, e.g. "12.3" gives "v1".
		return ad.appName+" v" + ad.appVersion.substring(0, 1);
	}

	public abstract int getLicenseLevel();

	public String getAboutDialogText() {
		return getFace().getAboutDialogText();
	}

}
