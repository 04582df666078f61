/*
 * Per-context singleton that gathers OpenCV helpers. It creates JMat instances while counting
 * creations, and its release overloads count releases. It converts between AWT BufferedImage and
 * Mat, decodes and encodes image bytes, loads files through an ordered chain of IMatLoader
 * objects, and filters, resizes, sharpens and composes images. Most operations catch exceptions,
 * log them and return a fresh copy of the IMGPROCERR picture instead of throwing, so a result can
 * be a valid Mat that holds only the error image. Returned Mats are new objects that the caller is
 * expected to release.
 */
package org.op.opencv;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UnknownFormatConversionException;

import javax.imageio.ImageIO;

import org.op.opencv.effects.CvImageAdjustments;
import org.op.tools.Counters;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.misc.ImageTools;
import org.op.tools.misc.ResourceLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CvTools extends ContextOwner {

    /**
     * Holds one CvTools per context; getInstance fills it lazily.
     */
    private static final SingletonsPerContext<CvTools> theInstances = new SingletonsPerContext<>();

    /**
     * Looks up the context's instance and builds and registers one on first use, which also seeds
     * the default CvMatLoader through the private constructor.
     */
    public static CvTools getInstance(final IContext ctx) {
        CvTools ct = theInstances.get(ctx);
        if (ct == null) {
            ct = new CvTools(ctx);
            theInstances.put(ctx, ct);
        }
        return ct;
    }

    /**
     * Shared error picture. Failing methods hand out clone(IMGPROCERR), never the field itself, so
     * callers can release their result without destroying this shared Mat.
     */
    public static final Mat IMGPROCERR;

    /**
     * AWT form of the same picture; getImage returns a deep copy of it on failure.
     */
    public static final BufferedImage IMGPROCERR_BI;

    static {
        final InputStream is = CvImageAdjustments.class.getResourceAsStream("/org/op/opencv/res/img_proc_err.jpg");
        IMGPROCERR_BI = new ResourceLoader(ContextFactory.getRoot()).getImage(is);
        // Converted through a separate CvTools bound to the root context that is never stored in
        // theInstances; the one-argument getMat drops any alpha.
        IMGPROCERR = new CvTools(ContextFactory.getRoot()).getMat(IMGPROCERR_BI);
    }

    /**
     * Scale factor used when converting 16-bit unsigned mats to 8-bit in ensure8Bit and
     * getImageInputStream.
     */
    public static final double FACT_1_255 = 1 / 255.0d;

    /**
     * Ordered loader chain: readImage asks each loader in turn and takes the first non-empty
     * result. getMatLoaders exposes this live list, so loaders added there join the chain.
     */
    private final List<IMatLoader> matLoaders = new ArrayList<>();

    public JMat bilateralFilter(final Mat mat, final int r,
                                final double sigmaColor,
                                final double sigmaSpace) {
        // Cloning first gives a counted JMat of the source's size and type that the filter then
        // overwrites.
        final JMat m = clone(mat);
        Imgproc.bilateralFilter(mat, m, r, sigmaColor, sigmaSpace);
        return m;
    }

    /**
     * Deep copy into a new counted JMat of the same size and type; also used to wrap plain Mat
     * results as JMat and to hand out private copies of IMGPROCERR.
     */
    public JMat clone(final Mat m) {
        Counters.inc(Counters.COUNT_MAT_CREATED);
        final JMat j = new JMat(m.size(), m.type());
        m.copyTo(j);
        return j;
    }

    /**
     * colormode is an Imgproc COLOR_* code. A failed conversion is logged and yields the error
     * image rather than an exception.
     */
    public Mat convertColorMode(final Mat image, final int colormode) {
        try {
            final Mat converted = createMat();
            Imgproc.cvtColor(image, converted, colormode);
            return converted;
        } catch (final Exception ex) {
            log(ex);
            return clone(IMGPROCERR);
        }
    }

    public JMat createMat() {
        // Every createMat overload bumps COUNT_MAT_CREATED before constructing, matching the
        // COUNT_MAT_RELEASED bump in release(Mat).
        Counters.inc(Counters.COUNT_MAT_CREATED);
        return new JMat();
    }

    public JMat createMat(final int rows, final int cols, final int type) {
        Counters.inc(Counters.COUNT_MAT_CREATED);
        return new JMat(rows, cols, type, new Scalar(0));
    }

    public JMat createMat(final int rows, final int cols, final int type, final Scalar scalar) {
        Counters.inc(Counters.COUNT_MAT_CREATED);
        return new JMat(rows, cols, type, scalar);
    }

    /**
     * Builds a view of the roi that shares pixel data with m, so writes to the result show up in
     * m; getSideBySide relies on this.
     */
    public JMat createMat(final Mat m, final Rect roi) {
        Counters.inc(Counters.COUNT_MAT_CREATED);
        return new JMat(m, roi);
    }

    public JMat createMat(final Size size, final int type) {
        Counters.inc(Counters.COUNT_MAT_CREATED);
        return new JMat(size, type);
    }

    public JMat createMat(final Size size, final int type, final Scalar scalar) {
        Counters.inc(Counters.COUNT_MAT_CREATED);
        return new JMat(size, type, scalar);
    }

    /**
     * Converts in place to 8 bits. 8-bit signed or unsigned input returns at once, and depths
     * other than 16U, 32F and 64F are left as they are. 16U values are multiplied by 1/255, and
     * float values by 255, so 0.2 becomes 51.
     */
    public void ensure8Bit(final JMat loaded) {
        final int d = loaded.depth();
        if (d == CvType.CV_8S || d == CvType.CV_8U) {
            return;
        }
        if (!(d == CvType.CV_16U
                || d == CvType.CV_32F || d == CvType.CV_64F)) {
            return;
        }
        final Mat mCvt = createMat();
        double factor = FACT_1_255;
        if (d == CvType.CV_32F || d == CvType.CV_64F) {
            factor = 255.0d;
        }
        // Only 4- and 3-channel mats get a conversion target type here.
        if (loaded.channels() == 4) {
            loaded.convertTo(mCvt, CvType.CV_8UC4, factor);
        } else if (loaded.channels() == 3) {
            loaded.convertTo(mCvt, CvType.CV_8UC3, factor);
        }
        // Copying back into loaded makes the caller's own reference hold the new data; the
        // temporary is then released.
        mCvt.copyTo(loaded);
        release(mCvt);
    }

    /**
     * Scales an image size to fit inside fitW by fitH while keeping its aspect ratio, using the
     * smaller of the two scales. Example: 400x200 into 100x100 gives wScale 0.25 and hScale 0.5,
     * so the result is 100 by round(200*0.25) = 50. Each side is at least 1.
     */
    public Size fitIn(final double imgW, final double imgH,
                      final double fitW, final double fitH) {

        final double wScale = fitW / imgW;
        final double hScale = fitH / imgH;

        Size newsize;
        if (wScale < hScale) {
            newsize = new Size(Math.max(1, fitW),
                               Math.max(1, (double) Math.round((imgH * wScale))));
        } else {
            newsize = new Size(Math.max(1, (double) Math.round((imgW * hScale))),
                               Math.max(1, fitH));
        }

        return newsize;
    }

    public JMat fromBytes(final byte[] bytes) {
        // Default flag decodes to 3-channel color.
        return fromBytes(bytes, Imgcodecs.CV_LOAD_IMAGE_COLOR);
    }

    /**
     * Wraps the bytes as a MatOfByte and decodes them through imdecode. Undecodable data normally
     * gives an empty JMat, because OpenCV's imdecode returns an empty Mat; null comes back only
     * when an exception is thrown.
     */
    public JMat fromBytes(final byte[] bytes, final int type) {
        try {
            final Mat buf = new MatOfByte(bytes);

            final JMat img = imdecode(buf, type);
            release(buf);
            return img;
        } catch (final Exception ex) {
            return null;
        }
    }

    public JMat fromBytesBgra(final byte[] bytes) {
        // The unchanged flag keeps the alpha channel and the stored bit depth.
        return fromBytes(bytes, Imgcodecs.CV_LOAD_IMAGE_UNCHANGED);
    }

    /**
     * Flattens a mat to a float array in row-major order, one native get call per element, keeping
     * only the first channel's value. Mat.get with a float[] needs CV_32F depth; getMask performs
     * the reverse conversion.
     */
    public float[] getArr(final Mat maskMat) {

        final float[] arr = new float[maskMat.rows() * maskMat.cols()];
        int i = 0;
        final float[] data = new float[1];
        for (int r = 0; r < maskMat.rows(); r++) {
            for (int c = 0; c < maskMat.cols(); c++) {
                maskMat.get(r, c, data);
                arr[i++] = data[0];
            }
        }
        return arr;
    }

    /**
     * The format string is an extension such as ".png", which picks the encoder.
     */
    public byte[] getBytes(final Mat image,
                           final String supportedImageFormat) {
        final MatOfByte buf = new MatOfByte();
        Imgcodecs.imencode(supportedImageFormat, image, buf);
        final byte[] bytes = buf.toArray();
        release(buf);
        return bytes;
    }

    /**
     * Channel mats from Core.split are not counted as created. On failure the error is logged and
     * whatever list exists is returned, possibly empty.
     */
    public List<Mat> getChannels(final Mat m) {
        final List<Mat> channels = new ArrayList<>();
        try {
            Core.split(m, channels);
            return channels;
        } catch (final Exception ex) {
            log(ex);
            return channels;
        }
    }

    /**
     * Round-trips the Mat through PNG or BMP bytes and decodes them with ImageIO. A null stream
     * from the encoder makes ImageIO.read throw, which lands in the catch and returns a deep copy
     * of IMGPROCERR_BI.
     */
    public BufferedImage getImage(final Mat m) {
        try {
            final InputStream in = getImageInputStream(m, true);

            final BufferedImage bufImage = ImageIO.read(in);
            in.close();
            return bufImage;
        } catch (final Exception ex) {
            log(ex);
            return new ImageTools(getContext()).deepCopy(IMGPROCERR_BI);
        }
    }

    /**
     * Picks PNG for 4-channel mats so alpha survives, and BMP for the rest. 16-bit 3- or 4-channel
     * input is first scaled down to 8 bits, and that conversion is written back into m, so the
     * caller's Mat changes.
     */
    public InputStream getImageInputStream(final Mat m, final boolean logerr) {
        try {
            final MatOfByte matOfByte = new MatOfByte();
            final Mat mCvt = createMat();
            if (m.channels() == 4) {
                if (m.type() == CvType.CV_16UC4) {
                    m.convertTo(mCvt, CvType.CV_8UC4, FACT_1_255);
                    mCvt.copyTo(m);
                }
                Imgcodecs.imencode(".png", m, matOfByte);
            } else {
                if (m.type() == CvType.CV_16UC3) {
                    m.convertTo(mCvt, CvType.CV_8UC3, FACT_1_255);
                    mCvt.copyTo(m);
                }
                Imgcodecs.imencode(".bmp", m, matOfByte);
            }

            final byte[] byteArray = matOfByte.toArray();
            release(mCvt);
            release(matOfByte);

            return new ByteArrayInputStream(byteArray);
        } catch (final Exception ex) {
            if (logerr) {
                log(ex);
            }
            return null;
        }
    }

    /**
     * Reverse of getArr: fills a CV_32F mat of size s row by row from inMask, which must hold at
     * least rows*cols values or an ArrayIndexOutOfBoundsException is thrown.
     */
    public JMat getMask(final float[] inMask, final Size s) {
        final JMat maskMat = createMat(s, CvType.CV_32F);
        int i = 0;
        for (int r = 0; r < maskMat.rows(); r++) {
            for (int c = 0; c < maskMat.cols(); c++) {
                maskMat.put(r, c, new double[]{inMask[i++]});
            }
        }
        return maskMat;
    }

    public JMat getMat(final BufferedImage im) {
        // Default drops alpha, so the result has 1 or 3 channels.
        return getMat(im, false);
    }

    /**
     * Byte-backed BGR and gray images are copied directly. Other types are converted with
     * ImageTools and passed back through this method. Example: INT_ARGB with allow4Chan becomes
     * 4BYTE_ABGR, then takes the ABGR branch, where the channels are reordered to BGRA.
     */
    public JMat getMat(final BufferedImage im, final boolean allow4Chan) {
        if (im == null) {
            return null;
        }

        if (im.getType() == BufferedImage.TYPE_3BYTE_BGR) {
            return getMat(im, CvType.CV_8UC3);
        }

        if (im.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            return getMat(im, CvType.CV_8UC1);
        }

        if (im.getType() == BufferedImage.TYPE_4BYTE_ABGR || im.getType() == BufferedImage.TYPE_4BYTE_ABGR_PRE) {
            if (allow4Chan) {
                final JMat mat = getMat(im, CvType.CV_8UC4);

                // raster bytes are A,B,G,R; reorder to B,G,R,A
                final List<Mat> channelsAbgr = new ArrayList<>();
                Core.split(mat, channelsAbgr);
                final List<Mat> channelsBgra = new ArrayList<>();
                channelsBgra.add(channelsAbgr.get(1));
                channelsBgra.add(channelsAbgr.get(2));
                channelsBgra.add(channelsAbgr.get(3));
                channelsBgra.add(channelsAbgr.get(0));

                // Merge writes new data into mat, so the split channel mats can be released
                // afterward.
                Core.merge(channelsBgra, mat);
                release(channelsBgra);
                release(channelsAbgr);

                return mat;

            }
            // Without alpha allowed, ABGR images are flattened to BGR and processed again.
            final ImageTools imgt = new ImageTools(getContext());
            final BufferedImage im2 = imgt.convert(im, BufferedImage.TYPE_3BYTE_BGR);
            return getMat(im2, allow4Chan);
        }

        if (im.getType() == BufferedImage.TYPE_INT_ARGB || im.getType() == BufferedImage.TYPE_INT_ARGB_PRE) {
            if (allow4Chan) {
                final BufferedImage im2 = new ImageTools(getContext()).convert(im, BufferedImage.TYPE_4BYTE_ABGR);
                return getMat(im2, allow4Chan);
            } else {
                final ImageTools imgt = new ImageTools(getContext());
                final BufferedImage im2 = imgt.convert(im, BufferedImage.TYPE_3BYTE_BGR);
                return getMat(im2, allow4Chan);
            }
        }

        // Indexed images pass through ABGR but recurse with the one-argument overload, so they end
        // up 3-channel even when allow4Chan is true.
        if (im.getType() == BufferedImage.TYPE_BYTE_INDEXED) {

            final BufferedImage im2 = new ImageTools(getContext()).convert(im, BufferedImage.TYPE_4BYTE_ABGR);
            return getMat(im2);
        }

        // Any other type, such as INT_RGB, falls back to BGR conversion.
        final ImageTools imgt = new ImageTools(getContext());
        final BufferedImage im2 = imgt.convert(im, BufferedImage.TYPE_3BYTE_BGR);
        return getMat(im2, CvType.CV_8UC3);

    }

    /**
     * Copies the raster's bytes in one put starting at (0,0) into a zero-filled mat of the given
     * type with height rows and width columns. The byte layout must match the type's channel
     * count.
     */
    private JMat getMat(final BufferedImage im, final int type) {
        try {
            final Object data = im.getRaster().getDataBuffer();

            final byte[] pixels;
            if (data instanceof DataBufferInt) {
                final int[] intData = ((DataBufferInt) data).getData();
                pixels = new byte[intData.length];
                for (int i = 0; i < intData.length; i++) {
                    pixels[i] = (byte) intData[i];
                }
            } else {
                pixels = ((DataBufferByte) data).getData();
            }

            final JMat image = createMat(im.getHeight(), im.getWidth(), type);
            image.put(0, 0, pixels);
            return image;
        } catch (final Exception ex) {
            log(ex);
            return clone(IMGPROCERR);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<IMatLoader> getMatLoaders() {
        return matLoaders;
    }

    /**
     * Converts an integer-point contour to float points for APIs that need MatOfPoint2f; the
     * result is not counted.
     */
    public MatOfPoint2f getPoint2f(final MatOfPoint mp) {
        final MatOfPoint2f mp2f = new MatOfPoint2f();
        mp.convertTo(mp2f, CvType.CV_32FC2);
        return mp2f;
    }

    /**
     * point is the center of the cropped rectangle. 1- and 3-channel mats go straight to
     * Imgproc.getRectSubPix; other channel counts, such as BGRA, are cropped one channel at a time
     * and merged into cropped.
     */
    public void getRectSubPix(final Mat mat, final Size size, final Point point, final Mat cropped) {
        if (mat.channels() == 1 || mat.channels() == 3) {
            Imgproc.getRectSubPix(mat, size, point, cropped);
            return;
        }
        final List<Mat> channels = new ArrayList<>();
        final List<Mat> croppedChannels = new ArrayList<>();
        Core.split(mat, channels);
        for (final Mat channel : channels) {
            final Mat cropppedChannel = createMat();
            Imgproc.getRectSubPix(channel, size, point, cropppedChannel);
            croppedChannels.add(cropppedChannel);
        }
        Core.merge(croppedChannels, cropped);
        release(channels);
        release(croppedChannels);
    }

    /**
     * Builds a canvas as wide and tall as the larger input, in imgLeft's type. The left half takes
     * the left half of imgLeft and the right half takes the right half of imgRight. Returns null
     * if either input is null.
     */
    public JMat getSideBySide(final Mat imgLeft, final Mat imgRight) {
        if (imgRight == null || imgLeft == null) {
            return null;
        }

        final double bh = imgLeft.height();
        final double bw = imgLeft.width();
        final double ah = imgRight.height();
        final double aw = imgRight.width();
        final double mw = Math.max(aw, bw);
        final double mh = Math.max(ah, bh);
        try {
            int diff = (int) mw;
            // diff is 1 for odd widths and 0 for even ones. Example: mw 101 gives a left width of
            // 50 and a right rect at x 50 with width 51, which covers all 101 columns.
            diff = Math.abs(diff / 2 * 2 - (int) mw);

            final JMat sbs = createMat(new Size(mw, mh), imgLeft.type());
            sbs.setTo(new Scalar(0, 0, 0));
            final Rect leftRect = new Rect(0, 0, (int) (mw / 2d), (int) mh);
            // leftSide and rightSide are views into sbs, so copying into them fills the canvas.
            // Releasing the views later leaves sbs's data intact because OpenCV reference-counts
            // shared data.
            final Mat leftSide = createMat(sbs, leftRect);
            leftSide.setTo(new Scalar(255, 0, 0));
            final Rect rightRect = new Rect((int) (mw / 2d), 0,
                    (int) (mw / 2d) + diff, (int) mh);
            final Mat rightSide = createMat(sbs, rightRect);
            rightSide.setTo(new Scalar(0, 255, 0));

            Mat leftSubmat = imgLeft.submat(0, (int) bh, 0, (int) (bw / 2d));
            // A smaller source half is padded with black at the bottom and right to match.
            // Example: imgLeft 80x60 beside imgRight 100x100 gives a 50x100 leftSide; leftSubmat
            // is 40 wide and 60 tall, so it gets 40 rows at the bottom and 10 columns at the
            // right.
            if (!leftSide.size().equals(leftSubmat.size())) {
                // The clone keeps the padding off a view of imgLeft.
                leftSubmat = clone(leftSubmat);
                Core.copyMakeBorder(leftSubmat, leftSubmat,
                                    0, Math.abs(leftSide.height() - leftSubmat.height()),
                                    0, Math.abs(leftSide.width() - leftSubmat.width()),
                                    0, new Scalar(0.0d, 0.0d, 0.0d));
            }

            // Takes columns from aw/2 to aw, the right half of imgRight.
            Mat rightSubMat = imgRight.submat(0, (int) ah, (int) (aw / 2d), (int) aw);
            if (!rightSide.size().equals(rightSubMat.size())) {
                rightSubMat = clone(rightSubMat);
                Core.copyMakeBorder(rightSubMat, rightSubMat,
                                    0, Math.abs(rightSide.height() - rightSubMat.height()),
                                    0, Math.abs(rightSide.width() - rightSubMat.width()),
                                    0, new Scalar(0.0d, 0.0d, 0.0d));
            }

            leftSubmat.copyTo(leftSide);
            rightSubMat.copyTo(rightSide);
            release(leftSubmat);
            release(rightSubMat);
            release(leftSide);
            release(rightSide);
            return sbs;
        } catch (final Exception ex) {
            log(ex);
            return clone(IMGPROCERR);
        }

    }

    /**
     * Concatenates each loader's extensions in loader order, keeping duplicates.
     */
    public List<String> getSupportedImageExtensions() {
        final List<String> imgExt = new ArrayList<>();
        for (final IMatLoader loader : getMatLoaders()) {
            imgExt.addAll(loader.getSupportedExtensions());
        }
        return imgExt;
    }

    public String[] getSupportedImageExtensionsArr() {
        final List<String> imgExt = getSupportedImageExtensions();
        return imgExt.toArray(new String[imgExt.size()]);
    }

    /**
     * Re-wraps the decoder's plain Mat as a counted JMat and releases the temporary.
     */
    public JMat imdecode(final Mat buf, final int flags) {
        final Mat image = Imgcodecs.imdecode(buf, flags);
        final JMat jMat = clone(image);
        release(image);
        return jMat;
    }

    /**
     * Encodes in memory with the encoder chosen by filename's extension, then writes the bytes
     * through fileTools. Only IOException is caught and logged; encoder exceptions reach the
     * caller, and mb is released either way.
     */
    public void imwrite(final String filename, final Mat img) {
        final MatOfByte mb = new MatOfByte();
        try {
            Imgcodecs.imencode(filename, img, mb);
            getContext().getTools().fileTools.writeByteArrayToFile(filename, mb.toArray());
        } catch (final IOException e) {
            log(e);
        } finally {
            release(mb);
        }
    }

    public void imwrite(final String filename, final Mat img, final MatOfInt params) {
        final MatOfByte mb = new MatOfByte();
        try {
            Imgcodecs.imencode(filename, img, mb, params);
            getContext().getTools().fileTools.writeByteArrayToFile(filename, mb.toArray());
        } catch (final IOException e) {
            log(e);
        } finally {
            release(mb);
        }
    }

    /**
     * Null-tolerant; a mat with zero rows or zero columns counts as empty.
     */
    public boolean isEmpty(final Mat mat) {

        return mat == null || mat.rows() == 0 || mat.cols() == 0;
    }

    public JMat loadImage(final String fileName) {
        return loadImage(fileName, Imgcodecs.CV_LOAD_IMAGE_COLOR);
    }

    public JMat loadImage(final String fileName, final int type) {
        return readImage(fileName, type);
    }

    public JMat loadImageBgra(final String filename) {
        // Passes -1 for both raster dimensions to the loaders.
        return loadImageBgra(filename, -1, -1);
    }

    /**
     * Loads image as 8 bit BGRA.
     *
     * @param filename
     * @return
     */
    public JMat loadImageBgra(final String filename, final int vectorRasterWidth, final int vectorRasterHeight) {
        // Pipeline: read unchanged, widen 1- or 2-channel input to three copies of channel 0,
        // force 8 bits, then add alpha to 3-channel mats. Example: a 16-bit gray PNG becomes
        // 3-channel 16U, then 8U3, then BGRA. Returns null when no loader yields an image.
        JMat loaded = readImage(filename, Imgcodecs.CV_LOAD_IMAGE_UNCHANGED, vectorRasterWidth, vectorRasterHeight);
        if (isEmpty(loaded)) {
            return null;
        }

        if (loaded.channels() < 3) {
            final List<Mat> channelsIn = new ArrayList<>();
            final List<Mat> channelsOut = new ArrayList<>();
            final JMat matOut = createMat();

            Core.split(loaded, channelsIn);
            // Only channel 0 is copied, so a 2-channel gray-plus-alpha image loses its alpha here.
            channelsOut.add(channelsIn.get(0));
            channelsOut.add(channelsIn.get(0));
            channelsOut.add(channelsIn.get(0));
            Core.merge(channelsOut, matOut);
            release(channelsIn);
            release(loaded);
            loaded = matOut;
        }

        Mat cvt = null;

        ensure8Bit(loaded);

        // 4-channel input needs no conversion and is returned after ensure8Bit.
        if (loaded.channels() == 3) {
            cvt = convertColorMode(loaded, Imgproc.COLOR_BGR2BGRA);
        }
        if (cvt != null) {
            release(loaded);
            // Cloning gives a JMat typed result, since convertColorMode is declared to return Mat.
            loaded = clone(cvt);
            release(cvt);
        }
        return loaded;

    }

    /**
     * Keeps results in input order and drops files that load as null or empty without reporting
     * them.
     */
    public List<Mat> loadImages(final String[] fileNames, final int type) {
        final List<Mat> images = new ArrayList<>();
        for (final String file : fileNames) {
            final Mat img = readImage(file, type);
            if (img != null && !img.empty()) {
                images.add(img);
            }
        }
        return images;
    }

    public void mergeAndReleaseChannels(final List<Mat> channels, final Mat mergeInto) {
        Core.merge(channels, mergeInto);
        release(channels);
    }

    private JMat readImage(final String fileName, final int type) {
        return readImage(fileName, type, -1, -1);
    }

    /**
     * Loaders after the first one that returns a non-empty mat are never asked; null means every
     * loader failed.
     */
    private JMat readImage(final String fileName, final int type,
                           final int vectorRasterWidth, final int vectorRasterHeight) {
        for (final IMatLoader loader : getMatLoaders()) {
            final JMat jm = loader.loadMat(fileName, type, vectorRasterWidth, vectorRasterHeight);
            if (!isEmpty(jm)) {
                return jm;
            }
        }
        return null;
    }

    /**
     * A List<Mat> argument resolves to the more specific List overload, not this one. Any
     * exception raised while releasing is swallowed.
     */
    public void release(final Collection<Mat> values) {
        try {
            for (final Mat v : values) {
                release(v);
            }
        } catch (final Exception ex) {

        }
    }

    public void release(final List<Mat> channels) {
        if (channels != null) {
            for (final Mat c : channels) {
                release(c);
            }
        }
    }

    /**
     * Null-safe. The release counter is bumped on every call with a non-null mat, even when a JMat
     * was already released and its own release does nothing.
     */
    public void release(final Mat c) {
        if (c != null) {
            c.release();
            Counters.inc(Counters.COUNT_MAT_RELEASED);
        }
    }

    /**
     * Bilateral filter with a 9-pixel diameter and both sigmas at 20. OpenCV's bilateralFilter
     * accepts 1- or 3-channel images, so other channel counts, such as BGRA, are filtered one
     * channel at a time and merged.
     */
    public JMat removeJpegArtifacts(final Mat mat) {

        final int r = 9;
        final double sigmaColor = 20;
        final double sigmaSpace = 20;

        if (mat.channels() == 1 || mat.channels() == 3) {
            return bilateralFilter(mat, r, sigmaColor, sigmaSpace);
        }

        final List<Mat> channelsIn = new ArrayList<>();
        final List<Mat> channelsOut = new ArrayList<>();
        final JMat matOut = createMat();

        Core.split(mat, channelsIn);
        for (final Mat ch : channelsIn) {
            final Mat chout = bilateralFilter(ch, r, sigmaColor, sigmaSpace);
            channelsOut.add(chout);
        }

        Core.merge(channelsOut, matOut);
        release(channelsIn);
        release(channelsOut);
        return matOut;
    }

    public Mat resize(final Mat in, final Size size) {
        return resize(in, size, false);
    }

    /**
     * A null input returns null. An empty input, or a target whose rounded width and height equal
     * the input's, returns a plain clone. The interpolation mode changes from 2 to 3 only when
     * both dimensions shrink: 800x600 to 400x300 uses 3, while 800x600 to 400x700 uses 2.
     */
    public Mat resize(final Mat in, final Size size, final boolean sharpen) {
        try {
            if (in == null || in.width() == 0 || in.height() == 0
                    || in.width() == Math.round(size.width) && in.height() == Math.round(size.height)) {
                if (in == null) {
                    return null;
                }
                return clone(in);
            }

            Mat in2 = in;
            if (sharpen) {
                in2 = sharpenUSM(in);
            }
            final Mat out = createMat();
            int mode = 2;
            if (size.height < in2.height() && size.width < in2.width()) {
                mode = 3;
            }
            Imgproc.resize(in2, out, size, 0, 0, mode);
            // Only the sharpened temporary is released; the caller's input is left untouched.
            if (in2 != in) {
                release(in2);
            }

            return out;
        } catch (final Exception ex) {
            log(ex);
            return clone(IMGPROCERR);
        }

    }

    /**
     * Chooses the encoder from the lowercased extension: "jpg" is written at quality 100, "png"
     * with defaults. Any other extension, including "jpeg", raises an exception that the catch
     * logs, so nothing is written and no exception escapes.
     */
    public void saveImg(final Mat m, final File saveTo) {
        try {
            log("Saving Mat " + m.width() + "x" + m.height() + ", " + m.channels() + " channels to " + saveTo);
            final String name = saveTo.getAbsolutePath();

            final String fileExt = getContext().getTools().fileTools.getExtension(name).toLowerCase();

            if (fileExt.equals("jpg")) {

                final MatOfInt params = new MatOfInt(Imgcodecs.CV_IMWRITE_JPEG_QUALITY, 100, 0);
                imwrite(name, m, params);
                release(params);

            } else if (fileExt.equals("png")) {
                imwrite(name, m);

            } else {
                throw new UnknownFormatConversionException("Cannot save " + name + ". Must be png or jpg");
            }
        } catch (final Exception ex) {
            log(ex);
        }
    }

    public void saveImg(final Mat image, final String saveTo) {
        saveImg(image, new File(saveTo));
    }

    public JMat sharpenUSM(final Mat in) {
        // Default amount 1.4.
        return sharpenUSM(in, 1.4d);
    }

    /**
     * Unsharp mask computing in*size + blur*(1-size), with a sigma-3 Gaussian whose kernel size
     * comes from the sigma. With size 1.4, a pixel of 100 whose blurred value is 80 becomes 140 -
     * 32 = 108.
     */
    public JMat sharpenUSM(final Mat in, final double size) {
        try {
            final JMat out = createMat();
            Imgproc.GaussianBlur(in, out, new Size(0, 0), 3);
            Core.addWeighted(in, size, out, (1.0 - size), 0.0d, out);
            return out;
        } catch (final Exception ex) {
            log(ex);
            return clone(IMGPROCERR);
        }

    }

    /**
     * Corrects lens distortion from a camera matrix and distortion coefficients; failures are
     * logged and yield the error image.
     */
    public Mat undistort(final Mat img, final Mat scaledCamera, final Mat distortionCoeffs) {
        try {
            final Mat outM = createMat();
            Imgproc.undistort(img, outM, scaledCamera, distortionCoeffs);
            return outM;
        } catch (final Exception ex) {
            log(ex);
        }
        return clone(IMGPROCERR);
    }

    private CvTools(final IContext ctx) {
        super(ctx);
        // Seeds the loader chain so that loading works without extra setup.
        getMatLoaders().add(new CvMatLoader(getContext()));
    }
}
