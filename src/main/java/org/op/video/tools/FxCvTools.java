package org.op.video.tools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import org.op.opencv.CvContextOwner;
import org.op.opencv.CvTools;
import org.op.opencv.JMat;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.fx.FxLoadedImagesCache;
import org.op.tools.fx.FxTools;
import org.op.tools.numbers.MathTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * OpenCV <=> JavaFx
 */
public class FxCvTools extends CvContextOwner {
	/**
	 * One instance per context.
	 */
	private static final SingletonsPerContext<FxCvTools> theInstances = new SingletonsPerContext<FxCvTools>();

	/**
	 * This must stay below theInstances. Static fields initialize in order, and getInstance needs
	 * the map to exist.
	 */
	private static final Image IMGPROCERR=FxCvTools.getInstance(ContextFactory.getRoot()).getImage(CvTools.IMGPROCERR);
	
	private FxCvTools(IContext ctx) {
		super(ctx);
	}
	
	/**
	 * @param ctx
	 * @return The one instance.
	 */
	public static FxCvTools getInstance(IContext ctx){
		FxCvTools ct =  theInstances.get(ctx);
		if (ct==null){
			ct = new FxCvTools(ctx);
			theInstances.put(ctx, ct);
		}
		return ct;
	}
	
	/**
	 * @param mat
	 * @return A JFX Image instance from the mat.
	 */
	public Image getImage(Mat mat){
		// A null mat gives the shared error image, but a null stream gives null.
		if (null == mat){
			log("m==null");
			return IMGPROCERR;
		}
		InputStream imageInputStream = cvt.getImageInputStream(mat, false);
		if (null == imageInputStream){
			log("imageInputStream==null");
			return null;
		}
		// Image(InputStream) reads the stream fully while constructing, so closing it afterwards
		// is fine.
		Image image = new Image(imageInputStream);
		try {
			imageInputStream.close();
		}
		catch(IOException ignor) {}
		return image;
	}
	
	/**
	 * @param imgbytes Image bytes like from hard drive.
	 * 
	 * @return A FX image from the passed bytes, the error image on error.
	 */
	public Image getImage(byte[] imgbytes){
		Image image = null;
		try{
			ByteArrayInputStream is = new ByteArrayInputStream(imgbytes);
			image = new Image(is);
		}
		catch(Exception iex){
			log(iex);
			// Any exception gives the shared error image, including the NullPointerException from
			// null bytes.
			image = IMGPROCERR;
		}
		return image;
	}
	
	/**
	 * @param fximg The image.
	 * 
	 * @return A mat from the FX image.
	 */
	public JMat getMat(Image fximg) {
		return getMat(fximg, false);
	}
	
	/**
	 * @param fximg The image.
	 * @param allow4Chan If true mats with 1 or 4 channels aren't converted.
	 * 
	 * @return A mat from the FX image.
	 */
	public JMat getMat(Image fximg, boolean allow4Chan) {
		try{
			BufferedImage image = SwingFXUtils.fromFXImage(fximg, null);
			return cvt.getMat(image, allow4Chan);
		} catch(Exception ex) {
			log(ex);
		}
		// This is a clone, so callers may release the result without touching the shared error
		// mat.
		return cvt.clone(CvTools.IMGPROCERR);
	}

	@Deprecated
	public Mat getMat_OLD(Image fximg) {
		try{
			int width = (int)fximg.getWidth(), height = (int)fximg.getHeight();
			PixelReader pr = fximg.getPixelReader();
			Mat m = cvt.createMat(height, width, CvType.CV_8UC3);
			for(int i=0; i<width; ++i)
				for(int j=0; j<height; ++j) {
					Color c=pr.getColor(i, j);
					// OpenCV expects BGR order. i is x, j is y, so put takes (row = j, col = i).
					byte bgr[]=new byte[]{(byte)(c.getBlue()*255),(byte)(c.getGreen()*255),(byte)(c.getRed()*255)};
					m.put(j, i, bgr);
				}
			return m;
		} catch(Exception ex) {
			log(ex);
		}
		return cvt.clone(CvTools.IMGPROCERR);
	}
	
	public BufferedImage getBufferedImage(Mat m) {
		Image img=getImage(m);
		return SwingFXUtils.fromFXImage(img, null);
	}
	
	/**
	 * @param f An image file to be loaded, keeping its proportions.
	 * @param fitw The width to fit.
	 * @param fith The height to fit.
	 * 
	 * @return A FX image.
	 */
	public Image loadImage(File f,int fitw, int fith) {
		Mat loadImage=null;
		Mat resized=null;
		try{
		loadImage=cvt.loadImage(f.getAbsolutePath());
		// Any exception, such as an unreadable file, makes this return null. Both mats are
		// released either way.
		resized=cvt.resize(loadImage, cvt.fitIn(loadImage.width(),loadImage.height(), fitw, fith));
		return FxCvTools.getInstance(getContext()).getImage(resized);
		} catch(Exception ex) {
			return null;
		} finally {
			cvt.release(loadImage);
			cvt.release(resized);
		}
	}
	
	/**
	 * @param imagefiles The image files.
	 * @param w The width.
	 * @param h The height.
	 * 
	 * @return An image with the images in a mosaic.
	 */
	public javafx.scene.image.Image createMosaic(final List<String> imagefiles,final int w, final int h) {
		final javafx.scene.image.WritableImage wi=new javafx.scene.image.WritableImage(w,h);
		FxTools fxt=FxTools.getInstance(getContext());
		if (javafx.application.Platform.isFxApplicationThread()){
			createMosaic(wi, imagefiles, w, h, 4, 3);
		}
		else{
			// Wait for image creation
			final Semaphore s1=new Semaphore(1);
			getContext().getTools().semaTools.acquire(s1);

			fxt.runInUiThread(new Runnable() {
				@Override
				public void run() {
					createMosaic(wi, imagefiles, w, h, 4, 3);
					s1.release();
				}
			});

			// The first acquire took the only permit, so this second acquire blocks until the UI
			// thread releases it after drawing. The permit is then handed back.
			getContext().getTools().semaTools.acquire(s1);
			s1.release();
		}
		return wi;
	}
	
	/**
	 * Lays out the images in rows and columns and draws them into the writable image.
	 * 
	 * @param wi The target image.
	 * @param imagefiles The image files.
	 * @param w The width.
	 * @param h The height.
	 * @param maxCols The number of columns.
	 * @param maxRows The maximum number of rows.
	 */
	private void createMosaic(final javafx.scene.image.WritableImage wi, final List<String> imagefiles,final int w, final int h,final int maxCols,final int maxRows) {
    	final int nrfiles=imagefiles.size();
		// The row count is files / columns, clamped to 1..maxRows. With 4 columns, 7 files give 1
		// row, so only 4 are shown. 13 files give 3 rows, so 12 are shown.
		final int rows=MathTools.clamp(nrfiles/maxCols,1,maxRows);
		final int cols=maxCols;
		try {
			FxTools fxt=FxTools.getInstance(getContext());
			FxLoadedImagesCache cache=FxLoadedImagesCache.getInstance(getContext());
			final VBox vb=new VBox();
			FxTools.getInstance(getContext()).setAllWidthsHeights(vb, w, h);
			vb.setAlignment(Pos.CENTER);
			// Rows stop early once no file index is left for them.
			for (int r=0;r<rows && (r*cols<imagefiles.size());++r){
				final HBox hb=new HBox();
				hb.setAlignment(Pos.CENTER);
				vb.getChildren().add(hb);
				for (int c=0;c<cols;++c){
					final int index=r*cols+c;
					if (index>=imagefiles.size()){
						break;
					}
					final String file=imagefiles.get(index);
					Image img=cache.getCache().get(new File(file));
					if (img==null){
						// On a cache miss the file is loaded to fit the whole mosaic size and then
						// scaled into its cell.
						img=loadImage(new File(file), w, h);
					}
					if (img!=null){
						// Each cell is w/cols by h/rows. For 1920 x 1080 with 4 x 3 this is 480 x
						// 360.
						javafx.scene.image.ImageView iv=fxt.getImageView(img, w/cols, h/rows);
						hb.getChildren().add(iv);
					}
				}
			}
			// snapshot needs the FX application thread, which is why the public createMosaic hands
			// the work to the UI thread.
			vb.snapshot(new javafx.scene.SnapshotParameters(), wi);
		}
		catch(Exception e){
			log(e);
		}
	}

	/**
	 * @param awt AWT-variant
	 * @return A javafx color.
	 */
	public javafx.scene.paint.Color getFxColorFromAwt(java.awt.Color awt){
		// AWT components 0..255 map to FX components 0..1.
    	return new javafx.scene.paint.Color(awt.getRed()/255.0, awt.getGreen()/255.0, awt.getBlue()/255.0, awt.getAlpha()/255.0);
	}
	
	/**
	 * @param awt AWT-variant
	 * @return A javafx font.
	 */
	public javafx.scene.text.Font getFxFontFromAwt(java.awt.Font awt){
		javafx.scene.text.FontWeight weight=FontWeight.NORMAL;
		if (awt.isBold()){
			weight=FontWeight.BOLD;
		}
		javafx.scene.text.FontPosture posture=FontPosture.REGULAR;
		if (awt.isItalic()){
			posture=FontPosture.ITALIC;
		}
    	return Font.font(awt.getFamily(), weight, posture, awt.getSize());
	}
}
