/*
 * Moves presets between the app and XML files or strings. Export builds a presets document by hand
 * and writes it to a file picked in a save dialog. Each preset contributes its escaped name plus
 * its stored job XML and copy-choice XML. Import parses with a DOM builder that rejects doctypes
 * and accepts presets at the top level or grouped in cat elements. Each preset is built from its
 * name, group, choice and job children, and the list is sorted. File and string imports then
 * rename new presets whose names clash. Errors are logged and give an empty or partial list.
 */
package np.app.fixflick.tools;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;

import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.BaseXml;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.presets.Preset;
import org.op.video.job.presets.PresetCategory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PresetExportImport extends BaseXml {
  private static final String S_PRESET = "preset";
  private static final String S_PRESETS = "presets";
  private static final String S_NAME = "name";
  private static final String S_GROUP = "group";

  public PresetExportImport(IContext ctx) {
    super(ctx);
  }

  public void exportPreset(Preset p) {
    List<Preset> pl = new ArrayList<Preset>();
    pl.add(p);
    exportPresets(pl);
  }

  public void exportPresets(List<Preset> ps) {
    try {
      String xml = getXml(ps);
      FileChooser fc = FileChooserManager.createFileChooser(getContext(), "xml");
      File f = fc.showSaveDialog(((FxApp) getContext().getApp()).getMainStage());
      if (f != null) {
        // Any existing file at the chosen path is deleted before the XML is written.
        f.delete();
        FileChooserManager.saveOpenedDir(getContext(), f, 76);
        getContext().getTools().fileTools.saveStringToFile(f, xml);
      }
    } catch (Exception ex) {
      log(ex);
    }
  }

  /**
   * Parses the children of the preset's choice element into a SettingsCopyChoice.
   */
  private SettingsCopyChoice getChoice(Node node) {
    Node choiceNode = getChildNode(node, "choice");
    SettingsCopyChoiceXml sccx = new SettingsCopyChoiceXml(getContext());
    return sccx.parse(choiceNode.getChildNodes());
  }

  /**
   * Each imported preset gets a new dummy job marked as not an image, filled from the children of
   * its job element.
   */
  private Job getJob(Node node) {
    Node nj = getChildNode(node, "job");
    Job j = JobFactory.getInstance(getContext()).getJobDummy();
    j.getInputFile().setIsImage(false);
    JobXml jx = new JobXml(getContext());
    jx.parseXml(j, nj.getChildNodes(), false);
    return j;
  }

  /** Escapes characters that would break the XML text content. */
  private static String escapeXmlText(String s) {
    // A null name passes through as null, so getXml writes the literal text "null" inside the name
    // element.
    if (s == null)
      return null;
    // & is replaced first so the & of &lt; and &gt; is not escaped again: "a<b" becomes "a&lt;b",
    // not "a&amp;lt;b".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Only the name is escaped; the job and choice XML are appended as stored, and no group element
   * is written. For example, a preset named "A&B" gives <preset><name>A&amp;B</name>…</preset>
   * inside <presets>.
   */
  private String getXml(List<Preset> ps) {
    StringBuilder sb = new StringBuilder();
    sb.append("<" + S_PRESETS + ">");

    for (Preset p : ps) {
      sb.append("<" + S_PRESET + ">");
      sb.append("<" + S_NAME + ">" + escapeXmlText(p.getName()) + "</" + S_NAME + ">");
      sb.append(p.getJobXml());
      sb.append(p.getCopyChoiceXml());
      sb.append("</" + S_PRESET + ">");
    }
    sb.append("</" + S_PRESETS + ">");
    return sb.toString();
  }

  protected List<Preset> importPresets(String xml) {
    List<Preset> list = new ArrayList<>();
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // preset XML may come from the web, so doctypes and entities are rejected
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      InputStream is = new StringTools(getContext()).getInputStream(xml);
      Document dom = db.parse(is);
      Element docEl = dom.getDocumentElement();
      NodeList catChildren = docEl.getChildNodes();
      // Top-level children are either cat elements or preset elements. Text, whitespace and any
      // other element are skipped.
      for (int cc = 0; cc < catChildren.getLength(); cc++) {
        Node catChild = catChildren.item(cc);
        String catChildName = catChild.getNodeName();
        if (catChildName.equals("cat")) {
          // A cat element needs both title and updated attributes. If one is missing, getNamedItem
          // returns null and the exception is caught below, ending the import with the presets
          // parsed so far.
          String catTitle = catChild.getAttributes().getNamedItem("title").getTextContent();
          String catUpdate = catChild.getAttributes().getNamedItem("updated").getTextContent();
          PresetCategory pcat = new PresetCategory(catTitle, catUpdate);
          NodeList presetChildren = catChild.getChildNodes();
          for (int pc = 0; pc < presetChildren.getLength(); pc++) {
            Node child = presetChildren.item(pc);
            if (child.getNodeName().equals(S_PRESET)) {
              Preset p = parsePresetNode(child);
              if (p != null) {
                p.setCat(pcat);
                list.add(p);
              }
            }
          }
        } else if (catChildName.equals(S_PRESET)) {
          Preset p = parsePresetNode(catChild);
          if (p != null)
            list.add(p);
        }
      }
    } catch (Exception ex) {
      log(ex);
    }
    // The sort also runs after a caught failure, so a partial list is still returned sorted.
    Preset.sort(list);
    return list;
  }

  /**
   * Returns an empty list when the dialog is cancelled or reading the file fails.
   */
  public List<Preset> importPresetsFromFile(List<Preset> knownPresets) {
    try {
      FileChooser fc = FileChooserManager.createFileChooser(getContext(), "xml");
      File f = fc.showOpenDialog(((FxApp) getContext().getApp()).getMainStage());
      if (f != null) {
        FileChooserManager.saveOpenedDir(getContext(), f, 76);
        String xml = getContext().getTools().fileTools.readFileAsString(f.getAbsolutePath());
        return importPresetsFromString(knownPresets, xml);
      }
    } catch (Exception ex) {
      log(ex);
    }
    return new ArrayList<Preset>();
  }

  /**
   * importPresets logs its own parse errors, so a malformed string gives an empty or partial list.
   * That list still gets unique names.
   */
  public List<Preset> importPresetsFromString(List<Preset> knownPresets, String xml) {
    List<Preset> list = new ArrayList<Preset>();
    try {
      list.addAll(importPresets(xml));
      makeUniqueNames(knownPresets, list);
    } catch (Exception ex) {
      log(ex);
    }
    return list;
  }

  @SuppressWarnings("boxing")
  private void makeUniqueNames(List<Preset> knownPresets, List<Preset> newPresets) {
    List<Preset> allPresets = new ArrayList<Preset>();
    allPresets.addAll(knownPresets);
    allPresets.addAll(newPresets);

    for (Preset np : newPresets) {
      for (Preset kp : allPresets) {
        if (np != kp) {
          if (np.getName().equals(kp.getName())) {
            np.setName(np.getName() + " " + System.identityHashCode(np));
          }
        }
      }
    }
  }

  /**
   * Returns null for any other element name. Both callers pass only preset elements, and
   * importPresets skips a null result.
   */
  private Preset parsePresetNode(Node node) {
    String nodename = node.getNodeName();
    if (nodename.equals(S_PRESET)) {
      String name = getChildNodeValueString(node, S_NAME);
      String group = getChildNodeValueString(node, S_GROUP);
      SettingsCopyChoice scc = getChoice(node);
      Job j = getJob(node);
      return new Preset(getContext(), name, group, j, scc);
    }
    return null;
  }
}
