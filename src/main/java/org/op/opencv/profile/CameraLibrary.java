package org.op.opencv.profile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.op.opencv.XmlTools;
import org.op.opencv.calibration.CalibData;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.observers.Delegs;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All camera profiles known in a context: the built-in ones (from a resource), the downloaded ones
 * and the user's own calibrations. Lookups search the user cameras first, then the downloaded, then
 * the built-in ones.
 * <p>
 * Calibration XML: {@code <root><calibration id="ID"><w/><h/><fx/><fy/><cx/><cy/><k1/><k2/><p1/><p2/><k3/></calibration>...</root>},
 * as UserCameras writes it. Camera XML: {@code <root><camera calib="ID"><name/><mode/><display/>
 * <sensorw/><sensorh/><coverage/><focal35/></camera>...</root>}, where only name and calib are
 * required.
 */
public class CameraLibrary extends ContextOwner
{
	private static final SingletonsPerContext<CameraLibrary> theInstances = new SingletonsPerContext<>();

	/**
	 * The built-in library. Either resource may be missing, which leaves it empty.
	 */
	public static final String RES_BUILTIN_CAMS = "/org/op/opencv/res/cameras.xml";
	public static final String RES_BUILTIN_CALIBS = "/org/op/opencv/res/calibs.xml";

	/**
	 * The values a calibration element holds, as CalibData(ctx, map) reads them.
	 */
	private static final String[] CALIB_KEYS = { "w", "h", "fx", "fy", "cx", "cy", "k1", "k2", "p1", "p2", "k3" };

	/**
	 * Image aspects within 1% count as equal.
	 */
	private static final double ASPECT_TOLERANCE = 0.01;

	/**
	 * Fired, on the calling thread, when the downloaded cameras are replaced.
	 */
	public final List<Delegs.VoidObserver> observersEnabledCamerasChanged = Collections.synchronizedList(new ArrayList<Delegs.VoidObserver>());
	/**
	 * Fired, on the calling thread, when the user cameras are replaced.
	 */
	public final List<Delegs.VoidObserver> observersUserCamerasListChanged = Collections.synchronizedList(new ArrayList<Delegs.VoidObserver>());

	private final List<Camera> camsBuiltIn;
	private volatile List<Camera> camsDownloaded = Collections.emptyList();
	private volatile List<Camera> camsUser = Collections.emptyList();

	public static synchronized CameraLibrary getInstance(IContext ctx)
	{
		CameraLibrary cl = theInstances.get(ctx);
		if (cl == null)
		{
			cl = new CameraLibrary(ctx);
			theInstances.put(ctx, cl);
		}
		return cl;
	}

	private CameraLibrary(IContext ctx)
	{
		super(ctx);
		camsBuiltIn = Collections.unmodifiableList(loadBuiltIn());
	}

	private List<Camera> loadBuiltIn()
	{
		List<Camera> cams = new ArrayList<Camera>();
		try (InputStream resCalibs = CameraLibrary.class.getResourceAsStream(RES_BUILTIN_CALIBS);
				InputStream resCams = CameraLibrary.class.getResourceAsStream(RES_BUILTIN_CAMS))
		{
			if (resCalibs == null || resCams == null)
			{
				log("CameraLibrary: no built-in cameras");
				return cams;
			}
			loadCams(loadCalibs(resCalibs), resCams, cams);
		}
		catch (Exception ex)
		{
			log(ex);
		}
		return cams;
	}

	/**
	 * Reads all calibration elements of the document. A calibration that fails to read is logged
	 * and left out; an unreadable document gives an empty map.
	 *
	 * @return the calibrations by their id
	 */
	public HashMap<String, CalibData> loadCalibs(InputStream is)
	{
		HashMap<String, CalibData> calibs = new HashMap<String, CalibData>();
		try
		{
			Document dom = XmlTools.parse(is);
			NodeList nodes = dom.getDocumentElement().getElementsByTagName("calibration");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element calib = (Element) nodes.item(i);
				try
				{
					HashMap<String, Double> calibValues = new HashMap<String, Double>();
					parseCalibrationNode(calib, calibValues);
					calibs.put(calib.getAttribute("id"), new CalibData(getContext(), calibValues));
				}
				catch (Exception ex)
				{
					log("CameraLibrary: skipped calibration " + calib.getAttribute("id"));
					log(ex);
				}
			}
		}
		catch (Exception ex)
		{
			log(ex);
		}
		return calibs;
	}

	/**
	 * Reads all camera elements of the document into cams. A camera whose calibration is not in
	 * calibs, or that fails to read, is logged and left out.
	 */
	public void loadCams(Map<String, CalibData> calibs, InputStream is, List<Camera> cams)
	{
		try
		{
			Document dom = XmlTools.parse(is);
			NodeList nodes = dom.getDocumentElement().getElementsByTagName("camera");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element cam = (Element) nodes.item(i);
				String name = getChildText(cam, "name", "");
				try
				{
					CalibData cd = calibs.get(cam.getAttribute("calib"));
					if (name.isEmpty() || cd == null)
					{
						log("CameraLibrary: skipped camera '" + name + "' without name or calibration");
						continue;
					}
					String mode = getChildText(cam, "mode", "");
					String display = getChildText(cam, "display", (name + " " + mode).trim());
					Size sensor = cd.calibSize;
					if (!getChildText(cam, "sensorw", "").isEmpty())
					{
						sensor = new Size(Double.parseDouble(getChildText(cam, "sensorw", "")), Double.parseDouble(getChildText(cam, "sensorh", "")));
					}
					double coverage = Double.parseDouble(getChildText(cam, "coverage", "1.0"));
					String focal35 = getChildText(cam, "focal35", "");
					cams.add(new Camera(getContext(), name, mode, sensor, coverage, display, focal35, cd));
				}
				catch (Exception ex)
				{
					log("CameraLibrary: skipped camera " + name);
					log(ex);
				}
			}
		}
		catch (Exception ex)
		{
			log(ex);
		}
	}

	/**
	 * The trimmed text of the first child element with this tag, or def if there is none or it is
	 * empty.
	 */
	private String getChildText(Element parent, String tag, String def)
	{
		NodeList nl = parent.getElementsByTagName(tag);
		if (nl.getLength() == 0)
		{
			return def;
		}
		String text = nl.item(0).getTextContent().trim();
		return text.isEmpty() ? def : text;
	}

	/**
	 * Puts the numbers of a calibration element (w, h, fx, fy, cx, cy, k1, k2, p1, p2, k3) into
	 * calibValues. Absent values are left out.
	 *
	 * @throws NumberFormatException if a value is not a number
	 */
	public void parseCalibrationNode(Node calibration, Map<String, Double> calibValues)
	{
		NodeList children = calibration.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			for (String key : CALIB_KEYS)
			{
				if (key.equals(child.getNodeName()))
				{
					calibValues.put(key, Double.parseDouble(child.getTextContent().trim()));
				}
			}
		}
	}

	/**
	 * Replaces the downloaded cameras and fires observersEnabledCamerasChanged.
	 */
	public void setCamsDownloaded(List<Camera> cams)
	{
		camsDownloaded = copy(cams);
		fire(observersEnabledCamerasChanged);
	}

	/**
	 * Replaces the user cameras and fires observersUserCamerasListChanged.
	 */
	public void setCamsUser(List<Camera> cams)
	{
		camsUser = copy(cams);
		fire(observersUserCamerasListChanged);
	}

	private static List<Camera> copy(List<Camera> cams)
	{
		return cams == null ? Collections.<Camera> emptyList() : Collections.unmodifiableList(new ArrayList<Camera>(cams));
	}

	private static void fire(List<Delegs.VoidObserver> observers)
	{
		List<Delegs.VoidObserver> snapshot;
		synchronized (observers)
		{
			snapshot = new ArrayList<Delegs.VoidObserver>(observers);
		}
		for (Delegs.VoidObserver obs : snapshot)
		{
			obs.invoke();
		}
	}

	/**
	 * User, downloaded and built-in cameras, in lookup order.
	 */
	private List<Camera> getAllCams(boolean includeUser)
	{
		List<Camera> all = new ArrayList<Camera>();
		if (includeUser)
		{
			all.addAll(camsUser);
		}
		all.addAll(camsDownloaded);
		all.addAll(camsBuiltIn);
		return all;
	}

	/**
	 * The display names of the downloaded and built-in cameras, and of the user cameras if
	 * includeUser, sorted ignoring case. The list is a new, modifiable one.
	 *
	 * @param camCheck lists only the names it accepts; null accepts all
	 * @param allowDuplicates false lists a name only once
	 */
	public List<String> getCameraDisplayNamesSorted(ICamNameValidChecker camCheck, boolean allowDuplicates, boolean includeUser)
	{
		List<String> names = new ArrayList<String>();
		for (Camera c : getAllCams(includeUser))
		{
			String name = c.getDisplayName();
			if ((camCheck == null || camCheck.isValidCamName(name)) && (allowDuplicates || !names.contains(name)))
			{
				names.add(name);
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/**
	 * The first camera with this display name, or null (also for null). The camera lists mark the
	 * input file's own camera with the "reccamera" label, which is ignored here.
	 */
	public Camera getCameraByDisplayName(String displayName)
	{
		if (displayName == null)
		{
			return null;
		}
		String name = StringUtils.removeEnd(displayName, JavaApplication.getLabel("reccamera"));
		for (Camera c : getAllCams(true))
		{
			if (name.equals(c.getDisplayName()))
			{
				return c;
			}
		}
		return null;
	}

	/**
	 * The first camera with exactly this name and mode, or null.
	 */
	public Camera getCamera(String name, String mode)
	{
		for (Camera c : getAllCams(true))
		{
			if (c.getCamera().equals(name) && c.getMode().equals(mode))
			{
				return c;
			}
		}
		return null;
	}

	/**
	 * The first camera that fits an image, or null.
	 * <ul>
	 * <li>With a name, the camera's name must equal it (ignoring case and outer spaces) and its
	 * calibrated frame must have the image's aspect; with an empty name, the frame must have the
	 * image's size.</li>
	 * <li>Sizes are compared in landscape orientation; a null imageSize is not compared.</li>
	 * <li>The camera's focal range must hold focal35 (see Camera.isFocal35InRange).</li>
	 * </ul>
	 */
	public Camera getCamera(String name, Size imageSize, double focal35)
	{
		String n = name == null ? "" : name.trim();
		for (Camera c : getAllCams(true))
		{
			if (!n.isEmpty() && !c.getCamera().trim().equalsIgnoreCase(n))
			{
				continue;
			}
			if (imageSize != null && !(n.isEmpty() ? isSameSize(c.getFrameSize(), imageSize) : isSameAspect(c.getFrameSize(), imageSize)))
			{
				continue;
			}
			if (c.isFocal35InRange(focal35))
			{
				return c;
			}
		}
		return null;
	}

	private static boolean isSameSize(Size s1, Size s2)
	{
		return Math.abs(Math.max(s1.width, s1.height) - Math.max(s2.width, s2.height)) < 1
				&& Math.abs(Math.min(s1.width, s1.height) - Math.min(s2.width, s2.height)) < 1;
	}

	private static boolean isSameAspect(Size s1, Size s2)
	{
		if (Math.min(s1.width, s1.height) <= 0 || Math.min(s2.width, s2.height) <= 0)
		{
			return false;
		}
		double a1 = Math.max(s1.width, s1.height) / Math.min(s1.width, s1.height);
		double a2 = Math.max(s2.width, s2.height) / Math.min(s2.width, s2.height);
		return Math.abs(a1 - a2) <= ASPECT_TOLERANCE * a2;
	}
}
