/*
 * Loads camera definitions and their calibration data from two XML strings kept in the options
 * store, and passes the resulting camera list to the camera library. beginDownloadCameras first
 * loads whatever is already stored, then starts a downloader and reloads only when the downloader
 * reports new data on finishing. loadCameras is synchronized on the instance, so the first load
 * and a reload triggered by completion cannot run at the same time.
 */
package org.op.opencv.profile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.XmlTools;
import org.op.opencv.calibration.CalibData;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;

public class DownloadedCameras extends ContextOwner
{
    public static final int OPTID_DL_CAMS = 220120151;
    public static final int OPTID_DL_CALIBS = 220120152;

    public DownloadedCameras(IContext ctx)
    {
        super(ctx);
    }

    public void beginDownloadCameras()
    {
        // Stored data is loaded before the download starts, whatever the download's outcome.
        loadCameras();
        final CameraLibraryDownloader cld = new CameraLibraryDownloader(getContext());
        cld.observersFinished.add(new Delegs.VoidObserver()
        {
            @Override
            public void invoke()
            {
                // The observer captures the final local downloader so that the completion handler
                // can ask it whether anything changed.
                downloadFinished(cld);
            }
        });
        cld.beginDownload();
    }

    protected void downloadFinished(CameraLibraryDownloader cld)
    {
        // When the download brings nothing new, the cameras already set are kept.
        if (cld.isNewData()) loadCameras();
    }

    public synchronized void loadCameras()
    {
        MiscDataStore md = MiscDataStore.getInstance(getContext());
        String xmlCams = md.getOption(OPTID_DL_CAMS);
        String xmlCalibs = md.getOption(OPTID_DL_CALIBS);

        // Both documents must be valid XML; if either is not, the library's downloaded camera list
        // is left as it was.
        if (XmlTools.isValidXml(xmlCalibs) && XmlTools.isValidXml(xmlCams))
        {
            InputStream resCalib = new StringTools(getContext()).getInputStream(xmlCalibs);
            CameraLibrary camlib = CameraLibrary.getInstance(getContext());
            // Calibrations are parsed first because the resulting map is passed to loadCams along
            // with the camera XML.
            HashMap<String, CalibData> calibMap = camlib.loadCalibs(resCalib);

            List<Camera> downloadedCameras = new ArrayList<Camera>();
            InputStream resCam = new StringTools(getContext()).getInputStream(xmlCams);

            camlib.loadCams(calibMap, resCam, downloadedCameras);
            camlib.setCamsDownloaded(downloadedCameras);
        }
    }
}
