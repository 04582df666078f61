/*
 * Downloads preset XML from the URL in the app string "urllpl" and parses it with the inherited
 * importPresets. The result is cached in a static list that all instances share.
 */
package np.app.fixflick.tools;

import java.util.ArrayList;
import java.util.List;

import np.app.fixflick.FxApp;

import org.op.tools.app.IContext;
import org.op.tools.web.HttpRequestHelper;
import org.op.video.job.presets.Preset;

public class PresetDownload extends PresetExportImport {
  private static List<Preset> loadedPresets = new ArrayList<Preset>();
  public PresetDownload(IContext ctx) {
    super(ctx);
  }

  public List<Preset> downloadPresetsFromLpl() {
    // Once any preset has loaded, later calls return the cached list without a request. An empty
    // result is never cached, so the next call tries again.
    if (loadedPresets.size() > 0)
      return loadedPresets;
    try {
      String url = ((FxApp) getContext().getApp()).getString("urllpl");
      HttpRequestHelper rh = new HttpRequestHelper(getContext());
      String xml = rh.executeGetRequest(url);
      List<Preset> importPresets = importPresets(xml);
      loadedPresets.addAll(importPresets);
      return loadedPresets;
    } catch (Exception ex) {
      log(ex);
      // On failure a new empty list is returned and the cache is left unchanged.
      return new ArrayList<Preset>();
    }
  }
}
