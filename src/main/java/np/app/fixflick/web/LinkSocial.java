/*
 * Opens the social page URL, read from the app string under URL_ID_SOCIAL, in the app browser, and
 * does nothing when that string is null or empty.
 */
package np.app.fixflick.web;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxBrowser;

public class LinkSocial {
    public static final String URL_ID_SOCIAL = "urlsocial";
    public static void navigate(IContext ctx) {
        String url = ctx.getApp().getString(URL_ID_SOCIAL);
        if(url!=null && url.length()>0) {
            FxBrowser.navigate(ctx, url);
        }
    }
    
}
