/*
 * Pairs the original and the filtered frame for one player position, each wrapped as a
 * PlayerShowingImage. It turns the original into an OpenCV matrix only on demand. getOriginalMat
 * builds and caches the matrix on its first call, and releaseOrigMat frees it and clears the cache
 * so a later call builds it again. Both are synchronized so the two cannot interleave.
 */
package org.op.video.player;

import javafx.scene.image.Image;

import org.op.opencv.CvContextOwner;
import org.op.opencv.JMat;
import org.op.tools.app.IContext;
import org.op.video.tools.FxCvTools;

public class PlayerShowingImageSet extends CvContextOwner
{
    private final PlayerShowingImage filtered;
    private final PlayerShowingImage original;
    private JMat originalMat = null;

    public PlayerShowingImageSet(IContext ctx, Image orig, Image filt)
    {
        super(ctx);
        filtered = new PlayerShowingImage(ctx, filt);
        original = new PlayerShowingImage(ctx, orig);
    }

    public PlayerShowingImage getFiltered()
    {
        return filtered;
    }

    public PlayerShowingImage getOriginal()
    {
        return original;
    }

    public synchronized JMat getOriginalMat()
    {
        if (originalMat == null)
        {
            originalMat = FxCvTools.getInstance(getContext()).getMat(original.getImg());
        }
        return originalMat;
    }

    public synchronized void releaseOrigMat()
    {
        cvt.release(originalMat);
        originalMat = null;
    }

}
