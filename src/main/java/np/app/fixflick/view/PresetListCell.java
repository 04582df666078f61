/*
 * Shows each preset of the advanced jobs view as a reusable list row loaded from the
 * ListWidgetPreset FXML, with its controller linked to that view. On each updateItem the row shows
 * the preset's details and sets which action buttons are visible, depending on whether the preset
 * came from LPL.
 */
package np.app.fixflick.view;

import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.JobsViewAdvanced;
import np.app.fixflick.control.ListWidgetPreset;

import org.op.tools.app.AppFace;
import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.presets.Preset;

public class PresetListCell extends ListCell<Preset> implements IContextOwner {
    
	/**
	 * Global switch read on every update: while true the delete button shows for every preset,
	 * including LPL ones; when false it is hidden for LPL presets.
	 */
	public static boolean CAN_DELETE_LPL_PRESET=true;
	
    HBox cellroot = new HBox();
    Preset lastItem = null;
    ListWidgetPreset wid;
    final JobsViewAdvanced advancedView;
    private final IContext ctx;

    public PresetListCell(JobsViewAdvanced parent) {
        this.ctx=parent.getContext();
        this.advancedView=parent;
        FxRootControl fxrc=FxTools.getInstance(getContext()).load(AppFace.get().getFxml("ListWidgetPreset"));
        cellroot=(HBox)fxrc.root;
        wid=(ListWidgetPreset)fxrc.controller;
        wid.setJobsView(advancedView);
        setGraphic(cellroot);
    }

    @Override
    public IContext getContext() {
        return this.ctx;
    }

    @Override
    protected void updateItem(Preset item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            lastItem = null;
            setGraphic(null);
        } else {
            lastItem = item;
            wid.showDetails(lastItem);
            // Export is hidden for LPL presets and also for a null item in a non-empty cell.
            wid.fxBtnExport.setVisible(item!=null && !item.isFromLpl());

            // The null check lets a row layout without a delete button work, while fxBtnExport is
            // used unchecked and must be injected.
            if(wid.fxBtnDelete!=null) {
            	wid.fxBtnDelete.setVisible(CAN_DELETE_LPL_PRESET || item==null || !item.isFromLpl());
            }
            
            setGraphic(cellroot);
        }
    }
}
