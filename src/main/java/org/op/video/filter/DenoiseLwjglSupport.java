package org.op.video.filter;

public class DenoiseLwjglSupport {
	
	/**
	 * General check whether a device description is available so this filter can be used.
	 * @param cpudescription
	 * @return false if the description is null
	 */
	public static boolean isSupported(String cpudescription) {
		// String.valueOf turns a null argument into the text "null", so a null description and a
		// literal "null" are both reported as unsupported.
		cpudescription= String.valueOf(cpudescription).toLowerCase().trim();
		if (cpudescription.equals("null")) return false;
		
		
		
		return true;
	}
	
	/**
	 * Checks whether the device is suited for multi-frame processing; Intel and Iris devices are excluded.
	 * @param cpudescription
	 * @return
	 */
	public static boolean isSupportedMultiFrames(String cpudescription) {
		if (!isSupported(cpudescription)) return false;
		
		cpudescription= String.valueOf(cpudescription).toLowerCase().trim();
		if (cpudescription.equals("null")) return false;
		
		// The check is case-insensitive because of the lowercasing above, and any description
		// containing either word is excluded.
		if (cpudescription.contains("intel") || cpudescription.contains("iris")) return false;
		
		return true;
	}
}
