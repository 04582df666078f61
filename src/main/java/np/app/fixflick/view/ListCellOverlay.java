/*
 * Renders each overlay entry of a JavaFX list as a row loaded from the ListWidgetOverlay FXML,
 * whose controller is linked to the owning filter panel. The row and its controller are built once
 * per cell and reused: as JavaFX recycles the cell it calls updateItem, which either clears the
 * graphic or pushes the new item into the controller.
 */
package np.app.fixflick.view;

import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.ListWidgetOverlay;
import np.app.fixflick.control.filterpanels.FilterPanelOverlays;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.jobparts.OverlayBase;

public class ListCellOverlay extends ListCell<OverlayBase> implements IContextOwner {
    HBox cellroot = new HBox();
    OverlayBase lastItem = null;
    ListWidgetOverlay wid;
    final FilterPanelOverlays filtPanel;
    private final IContext ctx;

    /**
     * The FXML root must be an HBox and its controller a ListWidgetOverlay, or these casts throw
     * ClassCastException.
     */
    public ListCellOverlay(FilterPanelOverlays parent) {
        this.ctx=parent.getContext();
        this.filtPanel=parent;
        FxRootControl fxrc=FxTools.getInstance(getContext()).load(AppFace.get().getFxml("ListWidgetOverlay"));
        cellroot=(HBox)fxrc.root;
        wid=(ListWidgetOverlay)fxrc.controller;
        wid.setFiltersPanel(filtPanel);
        setGraphic(cellroot);
    }

    @Override
    public IContext getContext() {
        return this.ctx;
    }

    @Override
    protected void updateItem(OverlayBase item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells drop the graphic so recycled cells past the end of the list show nothing,
        // while the loaded row stays in cellroot for later reuse.
        if (empty) {
            lastItem = null;
            setGraphic(null);
        } else {
            lastItem = item;
            wid.showDetails(lastItem);
            setGraphic(cellroot);
        }
    }
}
