package org.op.tools.app.license;

import java.util.HashMap;

/**
 * This class holds the permission information pertaining to a specific license as well as some description.
 */
public class LicensePermissions
{
  protected boolean              valid;
  protected int                  licenseType;
  protected String               requires;
  protected String               message;
  final static public int        LIMIT_MAXVAL = 99999999;
  protected HashMap<String, Boolean> permissions  = new HashMap<String, Boolean>();
  protected HashMap<String, Integer> limits       = new HashMap<String, Integer>();
  
  /**
   * Constructor for the Licensepermission based on permission object
   * 
   * @param valid  Wether or not the license is valid
   * @param i_licenseType  License Type
   * @param trialwarning  Trial limitation warning
   * @param message  Message to be given to the user
   * @param pinfo  permission object to get permission from.
   */
  public LicensePermissions(boolean valid, int i_licenseType, String trialwarning, String message, ILicensePermissionSetter pinfo)
  {
    this.valid = valid;
    this.licenseType = i_licenseType;
    this.requires = trialwarning;
    this.message = message;
    if (pinfo != null)
    {
      permissions = pinfo.getPermissions(i_licenseType);
      
      limits = pinfo.getLimits(this.licenseType);
    }

  }

  /**
  *
  * @return Returns some integer representation of the type of license being used (for the corresponding permission handler)
  */
  public int getLicenseType()
  {
    return licenseType;
  }

  /**
  * Gets a Limit for a specified attribute.
  * @param objName Attribute to check permissions for.
  * @return Returns the limit defined for that attribute, or 0 if none is defined.
  */
  public int getLimit(String objName)
  {
    if (limits.containsKey(objName))
    {
      return limits.get(objName);
    }
    else
    {
      return 0;
    }
  }

  /**
  * Gets the trial / warning message that should be displayed to the user
  */
  public String getMessage()
  {
    return message;
  }

  /**
  * Gets the trial limiation warning
  */
  public String getRequires()
  {
    return requires;
  }

  /**
  * Gets the permission for a specified attribute.
  * @param objName Attribute to check permissions for.
  * @return Returns the permission value defined for that attribute, or false if none is defined.
  */
  public boolean hasPermission(String objName)
  {
    if (permissions.containsKey(objName))
    {
      return permissions.get(objName);
    }
    else
    {
      return false;
    }

  }

  /**
  * States wether or not the Object is considered valid.
  * The validation has to take place during its creation.
  */
  public boolean isValid()
  {
    return valid;
  };

}
