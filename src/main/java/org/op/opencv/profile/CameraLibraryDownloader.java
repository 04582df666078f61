package org.op.opencv.profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.op.opencv.XmlTools;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.observers.Delegs;
import org.op.tools.web.HttpRequestHelper;

/**
 * Downloads the camera and the calibration XML of the camera library (formats: see CameraLibrary)
 * in a worker and stores them in the MiscDataStore options DownloadedCameras.OPTID_DL_CAMS and
 * OPTID_DL_CALIBS, where DownloadedCameras reads them. The URLs are the application strings
 * STR_ID_URL_CAMS and STR_ID_URL_CALIBS; without them nothing is downloaded.
 */
public class CameraLibraryDownloader extends ContextOwner
{
	public static final String STR_ID_URL_CAMS = "urlcameras";
	public static final String STR_ID_URL_CALIBS = "urlcalibs";

	/**
	 * Fired on the worker when the download has ended, whether it succeeded or not.
	 */
	public final List<Delegs.VoidObserver> observersFinished = Collections.synchronizedList(new ArrayList<Delegs.VoidObserver>());

	private volatile boolean newData = false;

	public CameraLibraryDownloader(IContext ctx)
	{
		super(ctx);
	}

	public void beginDownload()
	{
		getContext().getTools().threadPool.getExecutor(getClass().getName(), 1).execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					download();
				}
				catch (Exception ex)
				{
					log(ex);
				}
				finally
				{
					List<Delegs.VoidObserver> snapshot;
					synchronized (observersFinished)
					{
						snapshot = new ArrayList<Delegs.VoidObserver>(observersFinished);
					}
					for (Delegs.VoidObserver obs : snapshot)
					{
						obs.invoke();
					}
				}
			}
		});
	}

	/**
	 * True once a download has stored documents that differ from the ones stored before.
	 */
	public boolean isNewData()
	{
		return newData;
	}

	private void download()
	{
		String urlCams = getContext().getApp().getString(STR_ID_URL_CAMS);
		String urlCalibs = getContext().getApp().getString(STR_ID_URL_CALIBS);
		if (urlCams == null || urlCalibs == null)
		{
			log("CameraLibraryDownloader: no camera library URL");
			return;
		}
		HttpRequestHelper rh = new HttpRequestHelper(getContext());
		String xmlCams = rh.executeGetRequest(urlCams);
		String xmlCalibs = rh.executeGetRequest(urlCalibs);
		// Both documents are stored together or not at all.
		if (!XmlTools.isValidXml(xmlCams) || !XmlTools.isValidXml(xmlCalibs))
		{
			log("CameraLibraryDownloader: no valid camera library received");
			return;
		}
		MiscDataStore md = MiscDataStore.getInstance(getContext());
		if (!xmlCams.equals(md.getOption(DownloadedCameras.OPTID_DL_CAMS)) || !xmlCalibs.equals(md.getOption(DownloadedCameras.OPTID_DL_CALIBS)))
		{
			md.setOption(DownloadedCameras.OPTID_DL_CAMS, xmlCams);
			md.setOption(DownloadedCameras.OPTID_DL_CALIBS, xmlCalibs);
			newData = true;
		}
	}
}
