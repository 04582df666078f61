/*
 * Analyzes the colors of a job's images and maps them to new colors, including a background color
 * taken at a chosen pixel. calcPalette loads each input image once, optionally removes JPEG
 * artifacts, builds its palette and color composition, and caches the result per file name in
 * matDataMap. The getters read from that cache, and the variants without a file name use the first
 * file registered. Analysis progress is forwarded to the obsProgressAnalysis observers, clear()
 * empties the cache so a later calcPalette analyzes again, and getFilters hands this part to one
 * FilterColorMap.
 */
package org.op.video.job.jobparts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.paint.Color;

import org.op.opencv.JMat;
import org.op.opencv.palette.ColorComposite;
import org.op.opencv.palette.ColorMap;
import org.op.opencv.palette.ColorTools;
import org.op.opencv.palette.MatColorAnalyzer;
import org.op.opencv.palette.MatColorComposition;
import org.op.opencv.palette.MatColorData;
import org.op.opencv.palette.MatPalette;
import org.op.tools.observers.Delegs;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyInteger;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterColorMap;
import org.op.video.job.FileCollectionJob;
import org.op.video.job.InputFile;
import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class JobPartColorMap extends JobPart {

	/////////////////////////////////////////////////////////////////////////////////////
	// Members
	private ColorMap colorMap = new ColorMap();
	/**
	 * Cache keyed by file name; an entry is created the first time a name is seen and never
	 * replaced, so each file is analyzed once until clear() runs.
	 */
	HashMap<String, MatColorData> matDataMap = new HashMap<>();
	/**
	 * Entry of the first file name put into the cache, even when that file did not exist; backs
	 * the getters that take no file name.
	 */
	private MatColorData firstMatData = null;
	/**
	 * Receives the (current, max) progress of each MatColorAnalyzer run started by calcPalette.
	 */
	public List<Delegs.IntIntObserver> obsProgressAnalysis = new ArrayList<Delegs.IntIntObserver>();

	private final NpPropertyBoolean removeJpegArtifacts = new NpPropertyBoolean(jobChangeNoTn, true);
	/**
	 * The background pixel defaults to (0, 0), the top-left corner of the image.
	 */
	private final NpPropertyInteger bgPixelCoordX = new NpPropertyInteger(jobChangeNoTn, 0);
	private final NpPropertyInteger bgPixelCoordY = new NpPropertyInteger(jobChangeNoTn, 0);

	/**
	 * When set, getColorMap delegates to this part instead of returning this part's own colorMap.
	 */
	private JobPartColorMap inheritColorMapFrom = null;

	/////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	public JobPartColorMap(Job job) {
		super(job, true);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	public void calcPalette() {

		// A file collection analyzes every project file; any other job analyzes only its single
		// input file.
		if (job instanceof FileCollectionJob) {
			FileCollectionJob fj = (FileCollectionJob) job;
			for (String file : fj.getProjectFiles()) {
				calcPalette(file);
			}
		} else {
			InputFile jif = job.getInputFile();
			calcPalette(jif.getFileName());
		}
	}

	private void calcPalette(String filename) {

		// Because known names are skipped, a file that was missing on the first call is not
		// retried until clear() empties the cache.
		if (matDataMap.containsKey(filename) == false) {
			MatColorData matData = new MatColorData(getContext());
			matDataMap.put(filename, matData);
			if (firstMatData == null)
				firstMatData = matData;

			// A missing file keeps its new entry, but that entry gets no image, palette or
			// composition.
			if (new File(filename).exists() == false) {
				// no file - ignore
			} else {
				// The image is loaded only when none is held yet; the artifact-free copy replaces
				// the loaded Mat, which is released first so it does not linger.
				if (cvt.isEmpty(matData.getOrigImageBgra())) {

					matData.setOrigImageBgra(cvt.loadImageBgra(filename));
					if (doRemoveJpegArtifacts()) {
						JMat artifact = cvt.removeJpegArtifacts(matData.getOrigImageBgra());

						// replace original, if removal was applied
						cvt.release(matData.getOrigImageBgra());
						matData.setOrigImageBgra(artifact);
					}
				}

				// Picture palette
				// taking the original image
				MatPalette pal = new MatPalette(job.getContext(), matData.getOrigImageBgra());
				matData.setImgPalette(pal);

				// Analyse colors from original image and the created picture palette
				MatColorAnalyzer mca = new MatColorAnalyzer(job.getContext(), matData.getOrigImageBgra(), pal);
				// Forwards each analyzer progress step to this part's own observers.
				mca.obsProgress.add(new Delegs.IntIntObserver() {

					@Override
					public void invoke(int current, int max) {
						triggerProgressAnalysis(current, max);
					}
				});
				MatColorComposition mcc = mca.analyze();
				matData.setMatColCompose(mcc);
			}
		}
	}

	/**
	 * Clears all analyzed data
	 */
	public void clear() {
		matDataMap.clear();
		firstMatData = null;
	}

	public boolean doRemoveJpegArtifacts() {
		// The format check uses the job's input file, so in a collection every project file gets
		// the same decision.
		return isRemoveJpegArtifacts() && job.getInputFile().isJpgFormat();
	}

	public Color getBackgroundColor() {
		return getBackgroundColor(firstMatData);
	}

	private Color getBackgroundColor(MatColorData matColorData) {
		if (null == matColorData) {
			return Color.WHITE;
		}

		Mat origImageBgra = matColorData.getOrigImageBgra();
		MatColorComposition mcc = matColorData.getMatColCompose();
		if (null == origImageBgra || null == mcc) {
			return Color.WHITE;
		}

		// get the color composite (k-color) from the selected pixel (for background)
		ColorComposite cc = mcc.getColorComp(bgPixelCoordY.get(), bgPixelCoordX.get());

		// get the bg color of the original image at the selected pixel
		Color color = ColorTools.getColor(origImageBgra.get(bgPixelCoordY.get(), bgPixelCoordX.get()));

		// A disabled part reports the image's own color; only an enabled part substitutes the
		// mapped color.
		if (!isEnabled())
			return color;

		if (colorMap != null) {
			color = colorMap.get(cc);
		}

		// transparency support?
		boolean supportTransparency = job.getOutputSettings().getOutCodec().isSupportTransparency();
		// A translucent mapped color is kept only if the output codec can store transparency;
		// otherwise white is returned.
		if (color.getOpacity() == 1 || supportTransparency) {
			return color;
		}
		return Color.WHITE;
	}

	public Color getBackgroundColor(String filename) {
		if (this.matDataMap.containsKey(filename) == false || null == matDataMap.get(filename).getOrigImageBgra()) {
			return Color.WHITE;
		}
		MatColorData matColorData = matDataMap.get(filename);

		return getBackgroundColor(matColorData);
	}

	public int getBgPixelCoordX() {
		return bgPixelCoordX.get();
	}

	public int getBgPixelCoordY() {
		return bgPixelCoordY.get();
	}

	public ColorMap getColorMap() {

		// Follows the inheritance link recursively, so a chain of parts resolves to the map of the
		// last part in the chain.
		if (inheritColorMapFrom != null)
			return inheritColorMapFrom.getColorMap();

		return colorMap;
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size outSize) {
		ArrayList<FilterBase> arrayList = new ArrayList<FilterBase>();
		arrayList.add(new FilterColorMap(this));
		return arrayList;
	}

	public MatColorComposition getMatColorComposition() {
		return firstMatData.getMatColCompose();
	}

	/**
	 * A file name without an entry makes the lookup throw; the exception is caught and turned into
	 * null, as in the getters below.
	 */
	public MatColorComposition getMatColorComposition(String filename) {
		try {
			return matDataMap.get(filename).getMatColCompose();
		} catch (Exception ex) {
			return null;
		}
	}

	public MatPalette getMatPalette() {
		// With no analyzed files there is nothing to merge; otherwise a new palette collects the
		// palette of every cached entry.
		if (matDataMap.size() < 1)
			return null;

		MatPalette combinedMp = new MatPalette(getContext(), null);
		for (MatColorData mcd : matDataMap.values()) {
			combinedMp.add(mcd.getImgPalette());
		}

		return combinedMp;
	}

	public MatPalette getMatPalette(String filename) {
		try {
			return matDataMap.get(filename).getImgPalette();
		} catch (Exception ex) {
			return null;
		}
	}

	public JMat getOrigImageBgra() {
		if (null != firstMatData) {
			return firstMatData.getOrigImageBgra();
		} else {
			return null;
		}
	}

	public Mat getOrigImageBgra(String filename) {
		try {
			return matDataMap.get(filename).getOrigImageBgra();
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public boolean isAvailable() {
		return isImageJob();
	}

	@Override
	public boolean isEnabled() {
		return super.isEnabled();
	}

	public boolean isRemoveJpegArtifacts() {
		return removeJpegArtifacts.get();
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	@Override
	public void reset() {
		// Only disables the part; the cache, the color map and the background pixel are left as
		// they are.
		this.setEnabled(false);
	}

	public void setBgPixelCoord(int x, int y) {
		this.bgPixelCoordX.set(x);
		this.bgPixelCoordY.set(y);
	}

	public void setColorMap(ColorMap colorMap) {
		// Identity comparison: the job is marked changed only when a different ColorMap instance
		// is set.
		if (colorMap != this.colorMap) {
			this.colorMap = colorMap;
			this.job.changed(true);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	public void setInheritColorMapFrom(JobPartColorMap inheritColorMapFrom) {
		this.inheritColorMapFrom = inheritColorMapFrom;
	}

	public void setRemoveJpegArtifacts(boolean remove) {
		this.removeJpegArtifacts.set(remove);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Private Methods

	private void triggerProgressAnalysis(int current, int max) {
		for (Delegs.IntIntObserver obs : obsProgressAnalysis) {
			obs.invoke(current, max);
		}
	}

}
