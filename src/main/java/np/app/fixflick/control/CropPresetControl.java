/*
 * Builds a context menu from the crop preset list and applies a chosen preset's aspect ratio to
 * the rotate/crop filter panel. Presets named "SEP" become separators, presets without info become
 * submenus, and the rest become clickable items. Each entry is nested under its parent's submenu
 * when that parent was created earlier in the list. Clicking an item locks the aspect ratio,
 * writes the preset's height and width aspects into the panel's text fields and shows or hides an
 * info marker.
 */
package np.app.fixflick.control;

import java.util.HashMap;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;

import np.app.fixflick.control.filterpanels.FilterPanelRotateCrop;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.animate.FxAnimations;
import org.op.video.tools.CropPreset;
import org.op.video.tools.CropPresets;

public class CropPresetControl extends ContextOwner
{

  public CropPresetControl(final IContext ctx)
  {
    super(ctx);
  }

  public ContextMenu getContextMenu(final FilterPanelRotateCrop fprc)
  {
    final List<CropPreset> croppres = CropPresets.getPresets(getContext());
    // Maps each submenu preset to its Menu so that later presets can find their parent, keyed by
    // the preset object itself.
    final HashMap<CropPreset, Menu> createdMenuMap = new HashMap<>();

    final ContextMenu cm = new ContextMenu();
    for (final CropPreset cp : croppres)
    {
      // cp.name must not be null, since equals is called on it.
      if (cp.name.equals("SEP"))
      {
        cm.getItems().add(new SeparatorMenuItem());
      }
      else
      {
        javafx.scene.control.MenuItem cpm = null;
        javafx.scene.control.MenuItem item = null;
        // A preset with null info is treated as a group heading: it becomes a Menu with no action
        // of its own.
        if (cp.info == null)
        {
          item = new Menu(cp.name);
          createdMenuMap.put(cp, (Menu) item);
        }
        else
        {
          final CropPreset fcp = cp;
          item = new MenuItem(cp.name);
          item.setOnAction(new EventHandler<ActionEvent>()
          {
            @Override
            public void handle(final ActionEvent event)
            {
              handleClicked(fprc, fcp);
            }
          });
        }
        // Only submenus are in the map, so a child lands at the top level when its parent is
        // missing, comes later in the list, or is a clickable item rather than a group.
        if (cp.parent != null && createdMenuMap.get(cp.parent) != null)
        {
          createdMenuMap.get(cp.parent).getItems().add(item);
        }
        else
        {
          cm.getItems().add(item);
        }
      }
    }
    return cm;
  }

  private void handleClicked(final FilterPanelRotateCrop fprc, final CropPreset fcp)
  {
    try
    {
      fprc.fxChkLockAspectRatio.setSelected(true);
      fprc.fxTxtAspectH.setText("" + fcp.hAspect);
      fprc.fxTxtAspectW.setText("" + fcp.wAspect);

      // info is never null for clickable items, so this test separates empty info from non-empty
      // info; the marker is hidden for empty info so no marker from an earlier preset stays
      // visible.
      if (fcp.info != null && fcp.info.length() > 0)
      {
        Tooltip.install(fprc.fxRotCropPresetInfo, new Tooltip(fcp.getInfoString()));
        fprc.fxRotCropPresetInfo.setVisible(true);
        // Pulses the marker three times to draw attention to the new tooltip.
        FxAnimations.animatePulse(fprc.fxRotCropPresetInfo, 3);
      }
      else
      {
        fprc.fxRotCropPresetInfo.setVisible(false);
      }
    }
    catch (final Exception ex)
    {
      // Failures are only logged; the panel may then be partly updated.
      log(ex);
    }
  }

}
