package org.op.tools.app.license2;

import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.macid.MacId;
import org.op.tools.misc.DateTools;
import org.op.tools.web.HttpRequestHelper;

/**
 * Controlls local low resolution free trial period, intended not to disturb normal users of the app
 * as well aso to control trial-period from central location
 *
 */
public class TrialPeriodChecker extends ContextOwner
{
  static final int TRIALPERIOD = 14;

  public class TrialStatus 
  {     
    public final Date expire;
    public final boolean extendable;
    
    public TrialStatus(Date exp, boolean extend) 
    {
      expire = exp;
      extendable = extend;
    }
    
    public TrialStatus(String httpResponse) 
    { 
      Date d = null;
      int exts = 0;
      
      try 
      {
        httpResponse = httpResponse.trim();
        String arr[] = httpResponse.split(";");
        long time = Long.parseLong( arr[0].trim() );
        d = new Date( time * 1000L );
        d = DateTools.addDays(d, TRIALPERIOD);
        d = DateTools.setToEndOfDay(d);
        
        exts =  Integer.parseInt( arr[1].trim() );
      }
      catch (Exception ex) 
      {
        log("TrialStatus parse:"+ex.getMessage());
        d = null;
        exts = 0;
      }

      expire = d;
      extendable = exts > 0 ? true : false;
    }
  }

  public TrialPeriodChecker(IContext ctx)
  {
    super(ctx);
  }
  
  
  /**
   * Tries to extend trial if it is not extended yet.
   * 
   * @return status of the extended trial. Null if the trial could not be extended.
   */
  public TrialStatus extendTrial()
  {
    List<String> uuids = new MacId().getMacIds();
    for (String uuid : uuids) 
    {
      TrialStatus ts = getRunningTrialWeb(uuid);
      if (ts != null && ts.extendable) 
      {
        try {
          String url = getContext().getApp().getString("urltrialcheck");
          // hash following as it must not be public in plain
          uuid = DigestUtils.sha256Hex(uuid).trim().toUpperCase();
          log("Trial: extend for: "+uuid );
          url += "?uid="+uuid+"&start=extend&pwd=TRIAL_PASSWORD_PLACEHOLDER";
          HttpRequestHelper rh = new HttpRequestHelper(getContext());
          HttpGet postReq = (HttpGet) rh.GetRequest(url, false); 
          DefaultHttpClient cl = rh.getClient();
          String response = rh.executeRequest(cl, postReq).trim();
          ts = new TrialStatus(response);
          log("Trial: EXTENDED = "+ts.expire);
          return ts;
        }
        catch(Exception ex) {
          log("Trial: could not extend trial.");
          return null;
        }
      }
    }  
    
    
    return null;
  }
  
  
  /**
   * Returns the trial status stored on the web service for the given id,
   * or null if it could not be retrieved.
   * 
   * @return null || status of the running trial
   */
  private TrialStatus getRunningTrialWeb(String uuid) 
  {
      try {
        String url = getContext().getApp().getString("urltrialcheck");
        // hash following as they must not be public in plain
        uuid = DigestUtils.sha256Hex(uuid).trim().toUpperCase();
        url += "?uid="+uuid+"&pwd=TRIAL_PASSWORD_PLACEHOLDER";

        log("Trial: retrieve for: "+uuid );
        
        HttpRequestHelper rh = new HttpRequestHelper(getContext());
        HttpGet getReq = (HttpGet) rh.GetRequest(url, false);
        DefaultHttpClient cl = rh.getClient();
        String response = rh.executeRequest(cl, getReq);
        TrialStatus ts = new TrialStatus(response);
        log("Trial: expiry = "+ts.expire);
        return ts;
      }
      catch(Exception ex) 
      {
        log("Trial: could not retrieve.");
        return null;
      }    
  }

  
  /**
   * Trial checker based on local database running for the last 14 days
   */
  public TrialStatus getTrialLocal() 
  {
    TrialPeriodCheckerLocal tpl = new TrialPeriodCheckerLocal(getContext());
    // option id 68 stores the local trial start
    Date exp = tpl.getTrial(68, TRIALPERIOD);
    return new TrialStatus(exp, false);
  }

  
  /**
   * starts and controlls fthe trial period via webservices. gets expiration date back.
   * 
   */
  public TrialStatus getTrialWeb()
  {
    // check for running trial
    List<String> uuids = new MacId().getMacIds();
    for (String uuid : uuids) 
    {
      TrialStatus ts = getRunningTrialWeb(uuid);
      if ( ts != null && ts.expire != null ) { return ts; }
    }
    
    // no running trial, 
    TrialStatus startweb = startTrialWeb();
    if (startweb != null) { return startweb; }

    // web could not be reached, fall back to local trial
    TrialPeriodCheckerLocal tpl = new TrialPeriodCheckerLocal(getContext());
    Date exp = tpl.getTrial(68, TRIALPERIOD);
    return new TrialStatus(exp, false);
  }

  public boolean isExtendable()
  {
    return false; 
  } 
  
  
  
  /**
   * Called when no trail has ever been run. Starts the trial via webservice.
   * Gets expiry date back or null on error.
   * 
   * @return status of the started trial
   */
  private TrialStatus startTrialWeb() 
  {
    List<String> uuids = new MacId().getMacIds();
    if (uuids.size() == 0) { return new TrialStatus( DateTools.setToEndOfMonth(new Date()), false ); }
    
    try {
      String url = getContext().getApp().getString("urltrialcheck");
      String uuid = uuids.get(0); // take first
      uuid = DigestUtils.sha256Hex(uuid).trim().toUpperCase();
      log("Trial: start for: "+uuid );
      url += "?uid="+uuid+"&start=trial&pwd=TRIAL_PASSWORD_PLACEHOLDER";
      HttpRequestHelper rh = new HttpRequestHelper(getContext());
      HttpGet postReq = (HttpGet) rh.GetRequest(url, false); 
      DefaultHttpClient cl = rh.getClient();
      String response = rh.executeRequest(cl, postReq).trim();
      TrialStatus ts = new TrialStatus(response);
      log("Trial: STARTED = "+ts.expire);
      return ts;
    }
    catch(Exception ex) {
      log("Trial: could not start trial.");
      return null;
    }
  }

}
