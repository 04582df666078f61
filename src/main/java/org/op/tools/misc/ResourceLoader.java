/*
 * Reads resource streams into an image or a string, or copies them to a temporary file created
 * through the context's file tools. Read failures are logged through the inherited log methods and
 * turned into null or an empty string instead of exceptions.
 */
package org.op.tools.misc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class ResourceLoader extends ContextOwner{
    public ResourceLoader(IContext ctx) {
        super(ctx);
    }

    public BufferedImage getImage(InputStream inputStream){
        try {
            // ImageIO.read also returns null when no registered reader recognises the data.
            return ImageIO.read(inputStream);
        } catch (Exception e) {
            log(String.valueOf(inputStream));
            log(e);
            return null;
        }
    }

    public String getString(InputStream resource) {
        try {
            StringWriter writer = new StringWriter();
            // This IOUtils.copy overload decodes bytes with the platform default charset.
            IOUtils.copy(resource, writer);
            return writer.toString();
        } catch (Exception e) {
            log(String.valueOf(resource));
            log(e);
            return "";
        }
    }

    /**
     * The caller hands over the stream: it is closed on every path, and any failure returns null
     * without logging.
     */
    public File saveResourceToTempDir(InputStream inputStream, String extension, String appfoldername){
        FileOutputStream fos = null;
        try {

            File f = getContext().getTools().fileTools.createTempFile(appfoldername, extension);
            fos = new FileOutputStream(f);

            IOUtils.copy(inputStream, fos);
            inputStream.close();
            fos.close();
            return f;
        } catch (Exception e) {
            return null;
        } finally{
            try {
                fos.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                inputStream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
