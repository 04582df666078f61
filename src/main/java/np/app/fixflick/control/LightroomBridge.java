/*
 * Hands a list of files to Lightroom through a plugin URL scheme. First it writes every absolute
 * path, one per line, to lviret.txt in a plugin directory derived from the running jar's location.
 * It reads the file back, compares the contents, and then navigates to the "retfile" URL. If any
 * step throws or the read-back differs, it falls back to one URL-encoded navigation per file. That
 * fallback runs as a task on an executor from the app's thread pool, with a pause after each call.
 */
package np.app.fixflick.control;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;

import np.app.fixflick.FxApp;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxBrowser;

public class LightroomBridge extends ContextOwner {

	private static final int SLEEP_BETWEEN_LR_URL_CALLS=2500;
	private static final String FILENAME_LVIRET="lviret.txt";
	private static final String FILENAME_LVIARGS="lviargs.txt";
	
	private static final String URL="lightroom://plugin.videoimprove.example/";
	
	public LightroomBridge(IContext ctx) {		
		super(ctx);
	}
	
	private ExecutorService getExecutor() {		
		return getContext().getTools().threadPool.getExecutor(getClass().getName(), 1);
	}
	
	public String getLrPluginPath() {
		String path=((FxApp)getContext().getApp()).getCurrentJarPath();
		Path p=Paths.get(path);
		if(getContext().getTools().osTools.isOsMac()) {
			// The plugin directory is five levels above the jar on macOS and two elsewhere; for
			// example, "/x/plugin/bin/app.jar" becomes "/x/plugin" on other systems.
			p=p.getParent().getParent().getParent().getParent().getParent();
		} else {
			p=p.getParent().getParent();
		}
		return p.toString();		
	}
	
	public String getLviArgsFilePath() {
		Path p=Paths.get(getLrPluginPath(),FILENAME_LVIARGS);
		return p.toString();
	}
	
	private String getLviRetFilePath() {
		Path p=Paths.get(getLrPluginPath(),FILENAME_LVIRET);
		return p.toString();
	}
	
	private void importFile(File f) {		
		try {
			String url=URL;
			// URLEncoder also encodes slashes and turns spaces into '+', so '+' is replaced with
			// %20; for example, "/My Videos/a.mp4" becomes "%2FMy%20Videos%2Fa.mp4".
			url+=URLEncoder.encode(f.getAbsolutePath()).replace("+", "%20");		
			log("Calling LR: " + url);			
			FxBrowser.navigate(getContext(), url);
		} catch (Exception ex) {
			log(ex);			
		}
	}
	
	public void importFilesInLightroom(final List<File> files) {
		// A null list does nothing. An empty list still writes an empty file and calls the retfile
		// URL, because the empty read-back matches.
		if(files==null) { return; }
		if(!sendFilesViaRetFile(files)) {			
			// fallback: one URL call per file
			sendFilesViaUrlCalls(files);
		}		
	}
	
	private boolean sendFilesViaRetFile(List<File> files) {
		try {						
			StringBuilder sb=new StringBuilder();
			for(File f:files) {
				sb.append(f.getAbsolutePath());
				sb.append("\n");
			}
			
			String fileText=sb.toString();
			
			String lviRetFilePath=getLviRetFilePath();
			
			log("LviRet path: " + lviRetFilePath);
			log("content: " + fileText + "\n");					
			File file=new File(lviRetFilePath);			
			getContext().getTools().fileTools.writeStringToFile(file, fileText);						
			String verify=getContext().getTools().fileTools.readFileToString(file);			
			log("verify " + verify + "\n");
			// Both sides are trimmed so that a difference only in leading or trailing whitespace
			// does not count as a failed write.
			boolean equals=verify.trim().equals(fileText.trim());
			if(!equals) {
				throw new Exception("sendFilesViaRetFile() written string does not equal");
			}
			
			String url=URL + "retfile";
			log("Calling LR: " + url);			
			FxBrowser.navigate(getContext(), url);			
			
			return true;
		} catch (Exception ex) {
			log(ex);
			return false;
		}		
	}
	
	private void sendFilesViaUrlCalls(final List<File> files) {
		
		Runnable task=new Runnable() {			
			@Override
			public void run() {
				// The same list object is walked later on the executor. The sleep also follows the
				// last file.
				for(File f:files) {
					importFile(f);
					getContext().getTools().threadTools.sleep(SLEEP_BETWEEN_LR_URL_CALLS);
				}	
			}
		};
		
		getExecutor().execute(task);
	}
}
