/*
 * Holds one frame image for the player and can replace it with a copy padded out to a target size,
 * so that a cropped and rotated frame sits where its crop rectangle lies inside the full frame.
 * addCropPadding works out four border widths from the rotate part's crop rectangle and passes
 * them to FxTools.copyMakeBorder. It then sets the flag that isPaddedCrop reports, and getImg
 * returns whichever image is current.
 */
package org.op.video.player;

import java.awt.Rectangle;

import javafx.scene.image.Image;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JobPartRotate;

public class PlayerShowingImage extends ContextOwner
{
    private boolean isPaddedCrop = false;
    private Image img;

    public PlayerShowingImage(IContext ctx, Image img)
    {
        super(ctx);
        this.img = img;
    }

    /**
     * Does nothing when the rotate part is disabled or when the output switches width and height.
     * padToHeight comes from the job's original aspect ratio, so a width of 800 with a ratio of
     * 1.6 gives 500.
     */
    public void addCropPadding(JobPartRotate jpr, int padToWidth)
    {
        if (jpr.isEnabled())
        {
            boolean isVert = jpr.getJob().getOutputSettings().isVideoSwitchWidthAndHeight();
            if (!isVert)
            {
                int padToHeight = (int) (padToWidth/jpr.getJob().getOriginalAspectRatio());

                if (jpr.is90())
                {
                    Rectangle4d r = jpr.getCropRect();
                    // On this path the crop rectangle is in fractions of the frame, and the
                    // borders are passed as top, right, bottom, left. For example, r.x=0.1 and
                    // r.w=0.8 at width 800 give a left border of 80 and a right border of 80.
                    img = FxTools.getInstance(getContext()).copyMakeBorder(img,
                        padToWidth, padToHeight, (int)(r.y*padToHeight), (int)(padToWidth*(1-r.x-r.w)), (int)(padToHeight*(1-r.y-r.h)), (int)(r.x*padToWidth), getContext());
                }
                else
                {
                    double scale = padToWidth/jpr.getJob().getOriginalSize().width;
                    // The pixel crop rectangle is scaled by the same factor, and each border fills
                    // whatever the scaled rectangle leaves on that side.
                    Rectangle r = jpr.getRotCropRectCoordinates();
                    r.x=(int)( scale* r.x);
                    r.y=(int)( scale* r.y);
                    r.height=(int)( scale* r.height);
                    r.width=(int)( scale* r.width);
                    img = FxTools.getInstance(getContext()).copyMakeBorder(img,
                        padToWidth, padToHeight, r.y, padToWidth-r.x-r.width, padToHeight-r.y-r.height, r.x, getContext());
                }
                // The flag is set only once an image has actually been padded.
                isPaddedCrop = true;
            }
        }
    }


    public Image getImg()
    {
        return img;
    }

    public boolean isPaddedCrop()
    {
        return isPaddedCrop;
    }

}
