/*
 * Controller for the popover that edits a ColorPicker's color as a six-digit hex code. setParent
 * must run first. It stores the target picker, fills the text field from its color, builds the
 * history buttons from stored options, and only then attaches the text listener, which pushes each
 * valid entry straight onto the picker. History buttons just write their code into the field, so
 * they reuse the same path. saveHistory is called from outside once a color is accepted.
 */
package org.op.tools.fx.controls;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.controlsfx.control.PopOver;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.misc.StringTools;

public class ColorPickerWithCustomPopover extends ContextOwner implements IPopOverCloseable
{

  public static final String FXML = "/org/op/tools/fx/controls/ColorPickerWithCustomPopover.fxml";
  /**
   * Upper bound on stored history codes; saveHistory drops the oldest entry beyond this.
   */
  private static final int MAX_HISTORY_LEN = 10;
  private static final int HIST_BTN_SIZE = 12;

  @FXML
  public Button fxBtnCancel;

  @FXML
  public Button fxBtnOk;

  @FXML
  public TextField fxTxtHex;

  @FXML
  public HBox fxHbSaved;

  private ColorPicker parent = null;

  private Color originalColor = null;

  public ColorPickerWithCustomPopover(IContext ctx)
  {
    super(ctx);
  }

  /**
   * Each button is inserted at index 0, so entries loaded in list order end up newest first; for
   * example, history [A, B, C] displays as C, B, A.
   */
  private void addHistoryEntry(String s)
  {
    Button btn = new Button();
    Tooltip tt = new Tooltip("#" + s);
    Tooltip.install(btn, tt);
    btn.getStyleClass().add("iconbutton");
    btn.setPrefHeight(HIST_BTN_SIZE);
    btn.setPrefWidth(HIST_BTN_SIZE);
    btn.setMinHeight(HIST_BTN_SIZE);
    btn.setMinWidth(HIST_BTN_SIZE);
    btn.setMaxHeight(HIST_BTN_SIZE);
    btn.setMaxWidth(HIST_BTN_SIZE);
    btn.setText(" ");
    // The code is used directly as a CSS background color, which is why loadHistory only passes
    // entries that getColor accepts.
    btn.setStyle("-fx-background-color: #" + s + ";");
    btn.setOnAction(new EventHandler<ActionEvent>()
    {
      @Override
      public void handle(ActionEvent event)
      {
        fxTxtHex.setText(s);
      }
    });

    fxHbSaved.getChildren().add(0, btn);
  }

  @Override
  public void closePopOver()
  {
  }

  @Override
  @FXML
  public PopOver.ArrowLocation getArrowLocation()
  {
    return PopOver.ArrowLocation.LEFT_CENTER;
  }

  @Override
  public Button getCancelButton()
  {
    return fxBtnCancel;
  }

  @Override
  public Button getCloseButton()
  {
    return fxBtnOk;
  }

  /**
   * Returns null for any text that is not exactly six valid hex digits after trimming; for
   * example, " #ff8800" gives a color and "fff" gives null.
   */
  Color getColor()
  {
    try
    {
      String t = getTrimmedText();
      return getColor(t);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * The length check rejects three-digit and eight-digit forms that Color.valueOf would otherwise
   * accept.
   */
  private Color getColor(String t)
  {
    try
    {
      if (t.length() != 6)
      {
        return null;
      }
      return Color.valueOf("#" + t);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * Strips spaces, "#" and "0x", so "0xFF8800" becomes "FF8800". The cleaned text is written back
   * later through runLater rather than inside the current text change. That write fires the
   * listener again, but the text is already clean by then, so no further rewrite follows.
   */
  private String getTrimmedText()
  {
    String t = fxTxtHex.getText();
    t = t.trim();
    t = t.replace("#", "");
    t = t.replace("0x", "");
    final String t2 = t;
    if (!t.equals(fxTxtHex.getText()))
    {
      Platform.runLater(new Runnable()
      {
        @Override
        public void run()
        {
          fxTxtHex.setText(t2);
        }
      });
    }
    return t;
  }

  private void initEvents()
  {
    fxTxtHex.textProperty().addListener(new ChangeListener<String>()
    {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
      {
        Color color = getColor();
        if (color != null)
        {
          parent.setValue(color);
        }
      }
    });
  }

  @Override
  public boolean isNoArrow()
  {
    return false;
  }

  /**
   * Stored entries may carry "#", which is stripped, and invalid codes are skipped. Any exception
   * stops loading and leaves the row as far as it got.
   */
  private void loadHistory()
  {
    try
    {
      List<String> hist = AppOptionsStore.getInstance(getContext()).getOptionAsList(AppOptionsStore.OPT_CUSTOM_COLOR_HIST);
      for (String s : hist)
      {
        s = s.replace("#", "");
        if (getColor(s) != null)
        {
          addHistoryEntry(s);
        }
      }

    }
    catch (Exception e)
    {
    }
  }

  /**
   * New codes are appended and existing ones keep their place. When the list exceeds ten, the
   * first and oldest entry is removed. Since at most one code is added per call, one removal keeps
   * the limit as long as the stored list was within it.
   */
  void saveHistory(Color c)
  {
    if (c != null)
    {
      List<String> hist = AppOptionsStore.getInstance(getContext()).getOptionAsList(AppOptionsStore.OPT_CUSTOM_COLOR_HIST);
      // Upper-casing the code means the same color is not stored twice in different case.
      String hex = new StringTools(getContext()).getColorHexCode(FxTools.getInstance(getContext()).getAwtColorFromFx(c)).toUpperCase();
      if (!hist.contains(hex))
      {
        hist.add(hex);
      }
      if (hist.size() > MAX_HISTORY_LEN)
      {
        hist.remove(0);
      }

      AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_CUSTOM_COLOR_HIST, hist);
    }
  }

  public void setParent(ColorPicker parent)
  {
    this.parent = parent;
    originalColor = parent.getValue();
    // The field is filled before initEvents adds the listener, so this first write does not push a
    // value back onto the picker.
    fxTxtHex.setText(new StringTools(getContext()).getColorHexCode(FxTools.getInstance(getContext()).getAwtColorFromFx(originalColor)).replace("#", ""));
    loadHistory();
    initEvents();
  }
}
