package org.op.tools.macid;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hardware (MAC) addresses of this machine's network interfaces.
 */
public class MacId {

	/**
	 * The addresses of the non-loopback, non-virtual interfaces that have one, as upper-case hex
	 * pairs joined by "-" (e.g. "00-1A-2B-3C-4D-5E"), sorted and without duplicates. Empty if none
	 * can be read.
	 */
	public List<String> getMacIds() {
		List<String> ids = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isLoopback() || ni.isVirtual()) {
					continue;
				}
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					sb.append(i > 0 ? "-" : "").append(String.format("%02X", mac[i]));
				}
				if (!ids.contains(sb.toString())) {
					ids.add(sb.toString());
				}
			}
		} catch (Exception ignored) {
		}
		Collections.sort(ids);
		return ids;
	}
}
