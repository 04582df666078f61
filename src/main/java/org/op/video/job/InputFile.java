/*
 * Describes one input: its path, its size in bytes and as a display string from the file tools,
 * whether it is an image, an optional camera taken from EXIF, and an optional proxy path.
 * getReadFileName returns the proxy when one is set, so readers open the proxy instead of the
 * original file.
 */
package org.op.video.job;

import java.io.File;

import org.op.opencv.profile.Camera;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class InputFile extends ContextOwner {

    private String proxyFileName = null;
    private final String fileName;
    private final String fileSizeStr;
    private long fileSize;
    /**
     * Stays true until setIsImage is called.
     */
    private boolean isImage = true;
    private Camera cameraFromExif = null;

    /**
     * Empty placeholder with a blank name, size string "0" and size 0.
     */
    InputFile(IContext ctx) {
        super(ctx);
        fileName = "";
        fileSizeStr = "0";
        fileSize = 0;
    }

    InputFile(IContext ctx, String fileName) {
        super(ctx);
        this.fileName = fileName;
        fileSizeStr = getContext().getTools().fileTools.getFileSizeMb(fileName);
        try {
            // File.length returns 0 for a missing file, and the catch also falls back to 0.
            fileSize = new File(fileName).length();
        } catch (Exception ex) {
            fileSize = 0;
        }
    }

    public Camera getCamera() {
        return cameraFromExif;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }


    public String getFileSizeStr() {
        return fileSizeStr;
    }

    String getProxyFileName() {
        return proxyFileName;
    }

    public String getReadFileName() {
        if (proxyFileName != null) {
            return proxyFileName;
        } else {
            return fileName;
        }
    }

    public boolean isImage() {
        return isImage;
    }

    /**
     * The comparison ignores case, and any exception while reading the extension yields false.
     */
    private boolean isInputExtension(String[] formats) {
        try {
            String ext = getContext().getTools().fileTools.getExtension(fileName).toLowerCase();
            for (String f : formats) {
                if (ext.equalsIgnoreCase(f)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isJpgFormat() {
        return isInputExtension(new String[]{"jpg", "jpeg"});
    }

    public boolean isVectorFormat() {
        return isInputExtension(new String[]{"svg"});
    }

    public void setCamera(Camera cam) {
        cameraFromExif = cam;
    }

    public void setIsImage(boolean isImage) {
        this.isImage = isImage;
    }

    void setProxyFileName(String proxyFileName) {
        this.proxyFileName = proxyFileName;
    }

}
