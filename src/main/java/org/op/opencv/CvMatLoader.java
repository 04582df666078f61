/*
 * Reads an image file into a JMat by loading its bytes and decoding them through CvTools with the
 * requested type; any failure is logged and returns null.
 */
package org.op.opencv;

import java.util.Arrays;
import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.opencv.core.MatOfByte;

public class CvMatLoader extends ContextOwner implements IMatLoader{
    //image file extensions this loader accepts
    public static final String[] SUPPORTED_IMAGE_EXTENSIONS=new String[] {"jpg","jpeg","png","bmp","tif","tiff"};
    
    public CvMatLoader(IContext ctx) {
        super(ctx);
    }

    @Override
    public List<String> getSupportedExtensions() {
        return Arrays.asList(SUPPORTED_IMAGE_EXTENSIONS);
    }
    
    @Override
    public JMat loadMat(String filename,int type) {
        MatOfByte buf=null;
        CvTools cvt=CvTools.getInstance(getContext());
        try {
            byte[] bytes=getContext().getTools().fileTools.readByteArrayFromFile(filename);
            buf=new MatOfByte(bytes);
            return cvt.imdecode(buf,type);
        } catch(Exception ex) {
            log(ex);
            return null;
        } finally {
            // The byte buffer is released on every path; when reading the file fails, buf is still
            // null here.
            cvt.release(buf);
        }
    }

    @Override
    public JMat loadMat(String filename, int type, int vectorRasterWidth, int vectorRasterHeight) {
        return loadMat(filename, type);
    }
    
}
