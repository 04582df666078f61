/*
 * A job that stands for a set of files rather than one input: its input file is a PseudoInputFile
 * and the file paths live in the job's additional data. Changing the list removes duplicates,
 * clears the colour map and notifies the obsFileCollectionChanged observers. getJobs expands the
 * collection into one cloned job per file, each inheriting the collection's colour map, and
 * updateMosaicThumbnail rebuilds the preview from all the files.
 */
package org.op.video.job;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

import org.op.opencv.JMat;
import org.op.tools.app.IContext;
import org.op.tools.misc.ListTools;
import org.op.tools.observers.Delegs;
import org.op.video.tools.FxCvTools;
import org.opencv.core.CvType;
import org.opencv.core.Size;

public class FileCollectionJob extends Job {

    final public List<Delegs.VoidObserver> obsFileCollectionChanged = new ArrayList<>();

    FileCollectionJob(IContext ctx) {
        super(ctx);
        inputFile = new PseudoInputFile(getContext(), this);
    }

    FileCollectionJob(IContext ctx, String fileName, IJobPersistor jp) {
        super(ctx, fileName, jp);
        inputFile = new PseudoInputFile(getContext(), fileName, this);
    }

    public void addProjectFiles(List<String> selectedNewFiles) {
        List<String> allfiles = new ArrayList<>();
        allfiles.addAll(getProjectFiles());
        allfiles.addAll(selectedNewFiles);
        setProjectFiles(allfiles);
    }

    public List<Job> getJobs() {
        List<Job> jobs = new ArrayList<>();
        for (String fileName : getProjectFiles()) {
            Job j = (Job) clone();
            jobs.add(j);
            // Each clone gets a real InputFile, and its palette is calculated before its original
            // size is forced to the size of the colour map's original image.
            j.inputFile = new InputFile(getContext(), fileName);
            j.getJobParts().getColorMap().calcPalette();
            j.getJobParts().getColorMap().setInheritColorMapFrom(getJobParts().getColorMap());
            Size size = j.getJobParts().getColorMap().getOrigImageBgra().size();
            j.forceOriginalSize(size);
            // The collection's own size is a placeholder: while no output size was chosen, each
            // image keeps its own.
            if (getOutputSettings().getOutSize().equals(getOriginalSize())) {
                j.getOutputSettings().setOutSize(size);
            }
        }
        return jobs;
    }

    public List<String> getProjectFiles() {
        return getAdditionalData().getProjectFiles();
    }

    public List<File> getProjectFilesAsFiles() {
        List<File> files = new ArrayList<>();
        for (String f : getProjectFiles()) {
            files.add(new File(f));
        }
        return files;
    }

    public void setProjectFiles(List<String> files) {
        // Duplicates are removed before storing, so adding a path that is already listed leaves
        // the list unchanged.
        files = ListTools.getUniqueValues(files);
        getAdditionalData().setProjectFiles(files, true);
        triggerFileCollectionChanged();
    }

    private void triggerFileCollectionChanged() {
        getJobParts().getColorMap().clear();
        for (Delegs.VoidObserver obs : obsFileCollectionChanged) {
            // Null entries in the observer list are skipped.
            if (null != obs) {
                obs.invoke();
            }
        }
    }

    /**
     * Builds the mosaic from all files, passing 200 and 150. An empty collection instead gets a 1
     * by 1 original size and a 1 by 1 three-channel 8-bit thumbnail. Both paths then refresh the
     * filtered thumbnail and report the change.
     */
    public void updateMosaicThumbnail() {
        if (getProjectFiles().size() > 0) {
            FxCvTools fxcvt = FxCvTools.getInstance(getContext());
            Image img = fxcvt.createMosaic(getProjectFiles(), 200, 150);
            JMat mat = fxcvt.getMat(img);
            setThumbnail(mat);
        } else {
            setOriginalSize(new Size(1, 1));
            setThumbnail(cvt.createMat(new Size(1, 1), CvType.CV_8UC3));
        }
        recalcFilteredThumbnail();
        changed(true, false);
    }

}
