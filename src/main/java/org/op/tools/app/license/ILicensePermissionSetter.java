package org.op.tools.app.license;

import java.util.HashMap;

/**
 * Supplies the permissions and limits that belong to a licence type.
 */
public interface ILicensePermissionSetter {

	/**
	 * @return attribute name to permission for the licence type
	 */
	public HashMap<String, Boolean> getPermissions(int licenseType);

	/**
	 * @return attribute name to limit for the licence type
	 */
	public HashMap<String, Integer> getLimits(int licenseType);
}
