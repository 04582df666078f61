/*
 * Asks how noise should be processed and remembers the answer in AppOptionsStore when the dialog
 * closes. When the always box is ticked, the value from getDenoiseMode is stored, which is the
 * constant cpu whichever radio button is selected; otherwise ask is stored. On open, the two radio
 * buttons are grouped with the low-quality one preselected, and initialize shows the Mac or the
 * Windows minimize controls depending on the OS.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.dialogs.PseudoModalDialog2;

public class NoiseModeDialog extends PseudoModalDialog2 {
    @FXML
    public RadioButton fxRbCpuLq;
    @FXML
    public RadioButton fxRbCpuHq;
    @FXML
    public CheckBox fxChkAlways;
    @FXML
    public Button fxBtnMinimizeMac;
    @FXML
    public Button fxBtnMinimizeWin;
    @FXML
    public HBox fxHboxMacButtons;

    public NoiseModeDialog(IContext ctx) {
        super(ctx);
    }

    @Override
    protected void close() {
        // The option is written on every close, so unticking the box resets a remembered choice
        // back to ask.
        if (fxChkAlways.isSelected())
            AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_CPUNOISEMODE, getDenoiseMode());
        else
            AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_CPUNOISEMODE, "ask");
        super.close();
    }

    @Override
    protected void doWhenDialogOpen() {
        fxRbCpuLq.setSelected(true);
        // Grouping here makes the two buttons mutually exclusive each time the dialog opens.
        ToggleGroup group = new ToggleGroup();
        fxRbCpuLq.setToggleGroup(group);
        fxRbCpuHq.setToggleGroup(group);
    }

    @FXML
    public void fxHandleBtnClose() {
        close();
    }

    public String getDenoiseMode() {
        return "cpu";
    }

    @FXML
    public void initialize() {
        boolean mac = getContext().getTools().osTools.isOsMac();
        fxHboxMacButtons.setVisible(mac);
        fxBtnMinimizeWin.setVisible(!mac);
    }
}
