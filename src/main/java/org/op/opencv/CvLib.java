/*
 * Loads OpenCV native libraries for the process. loadLibrary loads the core library and logs any
 * failure instead of throwing; loadOcvFfMpegLibrary loads the ffmpeg add-on only on Windows while
 * ALLOW_OCV_FFMPEG is set, and records success in HAS_OCV_FFMPEG.
 */
package org.op.opencv;

import org.op.tools.app.ContextFactory;
import org.op.tools.os.OsTools;
import org.opencv.core.Core;

public class CvLib {
    public static boolean ALLOW_OCV_FFMPEG = true;    
    /**
     * Stays false unless the ffmpeg library loads, and so always on other platforms.
     */
    public static boolean HAS_OCV_FFMPEG = false;    

    static public void loadLibrary() {
        try {
            String lib=Core.NATIVE_LIBRARY_NAME;
            System.loadLibrary(lib);            
        } catch (Exception ex) {
            ContextFactory.getRoot().log("Could not load OpenCV library");
            ContextFactory.getRoot().log(ex);
        } catch (UnsatisfiedLinkError err) {
            ContextFactory.getRoot().log("Could not load OpenCV library: " + err);
        }
    }
    
    static public void loadOcvFfMpegLibrary() {
        if(ALLOW_OCV_FFMPEG) {
            OsTools osTools=new OsTools(ContextFactory.getRoot());
            if(osTools.isOsWindows()) {
                try {
                    System.loadLibrary("opencv_ffmpeg348_64"); //opencv 3.4.8
                    HAS_OCV_FFMPEG=true;
                } catch (UnsatisfiedLinkError err) {
                    ContextFactory.getRoot().log("Could not load OpenCV ffmpeg library: " + err);
                }
            }
        }
    }    
    
}
