/*
 * Shows clickable thumbnails for "none" plus each effect in the effects library, rendered from a
 * job's thumbnail, and tracks the chosen effect and blend mode in JavaFX properties.
 * createEffectsGrid rebuilds the tiles into an AnchorPane, filled row by row or column by column
 * depending on the row count given at construction, or into a FlowPane. Each tile is recorded in
 * maps keyed by effect name. Clicking a tile sets selectedEffect, whose listener moves the
 * highlight border, and updatePreview later redraws every tile from a new frame through the same
 * maps. initBlendChoiceBox links a choice box and selectedBlendMode in both directions.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.op.opencv.CvContextOwner;
import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class EffectsGrid extends CvContextOwner
{
  protected static final String  FX_CURSOR_HAND   = "-fx-cursor:hand;";
  /**
   * The unselected style has the same border width, only transparent, so tiles keep their size
   * when the selection moves.
   */
  protected static final String  FX_VBOX_BORDER   = "-fx-border-radius: 1;-fx-border-color:-contcolor2-light;-fx-border-width: 2;";
  protected static final String  FX_VBOX_NOBORDER = "-fx-border-radius: 1;-fx-border-color:transparent;-fx-border-width: 2;";
  /**
   * Label and map key of the unfiltered tile; it is also highlighted when a null or unknown name
   * is selected.
   */
  protected static final String  NONE             = JavaApplication.getLabel("none2");

  protected final StringProperty selectedEffect;

  /**
   * Starts at -1 for no choice; otherwise holds an index into the blend choice box items.
   */
  public final IntegerProperty   selectedBlendMode;

  /**
   * Keyed by effect name, with NONE for the unfiltered tile; filled by getVbox and read by the
   * selection methods and updatePreview.
   */
  protected final HashMap<String, VBox>      vboxes     = new HashMap<>();
  protected final HashMap<String, ImageView> imgViews   = new HashMap<>();

  /**
   * A positive rows selects the row-filling layout; cols is used only otherwise.
   */
  private final int              rows, cols;

  public EffectsGrid(final IContext ctx, final String effect, final int rows, final int cols)
  {
    super(ctx);
    this.rows = rows;
    this.cols = cols;
    if (effect != null)
    {
      selectedEffect = new SimpleStringProperty(effect);
    }
    else
    {
      selectedEffect = new SimpleStringProperty(NONE);
    }
    selectedBlendMode = new SimpleIntegerProperty(-1);

    selectedEffect.addListener(new ChangeListener<String>()
    {
      @Override
      public void changed(final ObservableValue<? extends String> observable, final String oldValue,
          String newValue)
      {
        // A null value is mapped to NONE so the highlight falls back to the unfiltered tile.
        if (newValue == null)
        {
          newValue = NONE;
        }
        deselectVboxes();
        selectVbox(newValue);
      }
    });

  }

  private void addToPane(final List<Effect> effects, final Job j, final AnchorPane ap)
  {
    if (rows > 0)
    {
      addToPaneByRow(effects, j, ap);
    }
    else
    {
      addToPaneByCol(effects, j, ap);
    }

  }

  private void addToPane(final List<Effect> effects, final Job j, final FlowPane fp)
  {
    // FlowPane tiles use half the thumbnail size, with no scaling to the pane.
    final int thumbwidth = j.getThumbnail().getMat().width() / 2;
    final int thumbheight = j.getThumbnail().getMat().height() / 2;

    for (int i = 0; i < effects.size(); i++)
    {
      final VBox vb = getVbox(effects.get(i), j, thumbwidth, thumbheight);
      fp.getChildren().add(vb);
    }
  }

  protected void addToPaneByCol(final List<Effect> effects, final Job j, final AnchorPane ap)
  {
    // Nothing is added when the job has no thumbnail image.
    if (j == null || j.getThumbnail() == null || j.getThumbnail().getMat() == null)
    {
      return;
    }
    final int cols = getColCount();
    final int parentWidth = (int) ap.getPrefWidth() - 10;

    int thumbwidth = j.getThumbnail().getMat().width() / 2;
    int thumbheight = j.getThumbnail().getMat().height() / 2;

    // The test compares with a third of the width, while the new size uses the width divided by
    // cols. Example: parentWidth 600, cols 4, thumbnail 320x180: 320 > 195, so the height becomes
    // 180*145/320 = 81 and the width 145.
    if (thumbwidth > parentWidth / 3 - 5)
    {
      // The height is scaled first, while thumbwidth still holds the old width, so the aspect
      // ratio is kept.
      thumbheight = thumbheight * (parentWidth / cols - 5) / thumbwidth;
      thumbwidth = parentWidth / cols - 5;
    }

    // Ceiling division, counting the leading null entry: 10 entries in 4 columns give 3 rows, the
    // last holding 2.
    int effectiverows = effects.size() / cols;
    if (effects.size() % cols != 0)
    {
      effectiverows++;
    }

    final HBox[] hboxes = new HBox[effectiverows];
    for (int i = 0; i < effectiverows; i++)
    {
      hboxes[i] = createHBox();
    }

    for (int i = 0; i < effects.size(); i++)
    {
      final VBox vb = getVbox(effects.get(i), j, thumbwidth, thumbheight);
      // Fills row by row: entries 0 to 3 go to row 0, 4 to 7 to row 1 when cols is 4.
      hboxes[i / cols].getChildren().add(vb);
    }

    final VBox vbox = new VBox();
    vbox.setAlignment(Pos.TOP_CENTER);
    vbox.setSpacing(5);
    for (int i = 0; i < hboxes.length; i++)
    {
      vbox.getChildren().add(hboxes[i]);
      hboxes[i].setAlignment(Pos.TOP_CENTER);
    }
    vbox.setAlignment(Pos.TOP_CENTER);
    VBox.setVgrow(vbox, Priority.ALWAYS);
    HBox.setHgrow(vbox, Priority.ALWAYS);
    ap.getChildren().add(vbox);
    AnchorPane.setBottomAnchor(vbox, 0.0);
    AnchorPane.setLeftAnchor(vbox, 0.0);
    AnchorPane.setTopAnchor(vbox, 0.0);
    AnchorPane.setRightAnchor(vbox, 0.0);
  }

  protected void addToPaneByRow(final List<Effect> effects, final Job j, final AnchorPane ap)
  {
    if (j == null || j.getThumbnail() == null || j.getThumbnail().getMat() == null)
    {
      return;
    }
    final int rows = getRowCount();
    final int parentHeight = (int) ap.getPrefHeight() - 10;

    int thumbwidth = j.getThumbnail().getMat().width() / 2;
    int thumbheight = j.getThumbnail().getMat().height() / 2;

    // Same scaling with 30 px per row kept free. Example: parentHeight 390, rows 2, thumbnail
    // 320x180: 180 > 100, so the width becomes 320*165/180 = 293 and the height 165.
    if (thumbheight > parentHeight / 3 - 30)
    {
      thumbwidth = thumbwidth * (parentHeight / rows - 30) / thumbheight;
      thumbheight = parentHeight / rows - 30;
    }

    // With fewer entries than rows, the extra rows stay empty.
    final HBox[] hboxes = new HBox[rows];
    for (int i = 0; i < rows; i++)
    {
      hboxes[i] = createHBox();
    }

    for (int i = 0; i < effects.size(); i++)
    {
      final VBox vb = getVbox(effects.get(i), j, thumbwidth, thumbheight);
      // Fills column by column: with 3 rows, entries 0, 3 and 6 share the first row, so the grid
      // grows sideways.
      hboxes[i % rows].getChildren().add(vb);
    }

    final VBox vbox = new VBox();
    vbox.setAlignment(Pos.TOP_LEFT);
    vbox.setSpacing(5);
    for (int i = 0; i < rows; i++)
    {
      vbox.getChildren().add(hboxes[i]);
    }
    ap.getChildren().add(vbox);
    AnchorPane.setBottomAnchor(vbox, 0.0);
    AnchorPane.setLeftAnchor(vbox, 0.0);
    AnchorPane.setTopAnchor(vbox, 0.0);
    AnchorPane.setRightAnchor(vbox, 0.0);
  }

  public void createEffectsGrid(final Job j, final AnchorPane parent)
  {
    // vboxes is cleared so that selection only sees the new tiles; imgViews entries are
    // overwritten by name in getVbox.
    parent.getChildren().clear();
    vboxes.clear();
    final List<Effect> effects = getEffects();
    addToPane(effects, j, parent);
    FxTools.getInstance(getContext()).setStyleSheetsFromApp(parent, getContext());
  }

  public void createEffectsGrid(final Job j, final FlowPane parent)
  {
    // vboxes is not cleared here; tiles with the same names replace the earlier entries.
    parent.getChildren().clear();
    final List<Effect> effects = getEffects();
    addToPane(effects, j, parent);
    FxTools.getInstance(getContext()).setStyleSheetsFromApp(parent, getContext());
  }

  protected HBox createHBox()
  {
    final HBox hbox = new HBox();
    hbox.setAlignment(Pos.CENTER_LEFT);
    hbox.setSpacing(5);
    return hbox;
  }

  public void deselectVboxes()
  {
    for (final String efname : vboxes.keySet())
    {
      final VBox vbx = vboxes.get(efname);
      vbx.setStyle(FX_VBOX_NOBORDER);
    }
  }

  private int getColCount()
  {
    return cols;
  }

  private List<Effect> getEffects()
  {
    final EffectsLibrary el = new EffectsLibrary(getContext());
    final List<Effect> effects = new ArrayList<Effect>();
    // A leading null stands for "no effect"; the tile builders and updatePreview show the plain
    // thumbnail for it.
    effects.add(null);
    for (final String name : el.getEffectNames())
    {
      effects.add(el.getEffect(name));
    }
    return effects;
  }

  private int getRowCount()
  {
    return rows;
  }

  protected VBox getVbox(final Effect effect, final Job j, final int twidth, final int theight)
  {
    final VBox vb = new VBox();
    vb.setAlignment(Pos.CENTER);
    vb.setStyle(FX_VBOX_NOBORDER);
    // 25 px are added to the thumbnail height for the label below it.
    vb.setMinHeight(theight + 25);
    vb.setPrefHeight(theight + 25);
    vb.setMaxHeight(theight + 25);

    ImageView iv;
    String name;
    Label lb;
    if (effect == null)
    {
      final Image img = j.getThumbnail().getImage();
      iv = new ImageView(img);
      name = NONE;
      lb = new Label(name);
    }
    else
    {
      // The filtered thumbnail is taken from the job by effect name rather than computed here.
      final Mat filtered = j.getThumbnailEffect(effect.getName());
      final Image img = FxCvTools.getInstance(getContext()).getImage(filtered);
      iv = new ImageView(img);
      name = effect.getName();
      lb = new Label(name);
    }

    initVbox(vb, iv, lb, name, twidth, theight);

    vboxes.put(name, vb);
    imgViews.put(name, iv);
    return vb;
  }

  public void initBlendChoiceBox(final ChoiceBox<String> cb)
  {
    cb.getItems().clear();
    // Items follow the order of ImageBlending.MODES, and selectedBlendMode stores the item index,
    // not the mode value.
    for (final int i : ImageBlending.MODES)
    {
      cb.getItems().add(JavaApplication.getLabel("blendmode" + i));
    }

    cb.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>()
    {
      @Override
      public void changed(final ObservableValue<? extends Number> observable, final Number oldValue,
          final Number newValue)
      {
        // Clearing the selection gives index -1, which is written back as -1.
        selectedBlendMode.set(newValue.intValue());
      }
    });
    selectedBlendMode.addListener(new ChangeListener<Number>()
    {
      @Override
      public void changed(final ObservableValue<? extends Number> observable, final Number oldValue,
          final Number newValue)
      {
        // The two listeners feed each other, but the loop ends because setting a property or
        // selection to its current value fires no change event.
        cb.getSelectionModel().select(newValue.intValue());
      }
    });
  }

  private void initVbox(final VBox vb, final ImageView iv, final Label lb, final String name, final int thumbwidth,
      final int thumbheight)
  {
    vb.getChildren().add(iv);
    vb.getChildren().add(lb);
    iv.setStyle(FX_CURSOR_HAND);
    lb.setStyle(FX_CURSOR_HAND);
    iv.setSmooth(true);
    iv.setFitHeight(thumbheight);
    iv.setFitWidth(thumbwidth);
    // With both fit sizes and preserveRatio, the image is scaled to fit inside that box.
    iv.setPreserveRatio(true);
    final EventHandler<Event> clickEvent = new EventHandler<Event>()
    {
      @Override
      public void handle(final Event event)
      {
        // The property listener moves the border; clicking the tile that is already selected
        // changes nothing.
        selectedEffect.set(name);
      }
    };
    iv.setOnMouseClicked(clickEvent);
    lb.setOnMouseClicked(clickEvent);
  }

  public void select(final String effectName)
  {
    // The highlight is also set directly because set fires no event when the name is unchanged,
    // e.g. for a freshly rebuilt tile of the current effect.
    deselectVboxes();
    selectVbox(effectName);
    selectedEffect.set(effectName);

  }

  public IntegerProperty selectedBlendModeProperty()
  {
    return selectedBlendMode;
  }

  public StringProperty selectedEffectProperty()
  {
    return selectedEffect;
  }

  private void selectVbox(final String name)
  {
    // An unknown name falls back to highlighting the NONE tile, if one exists.
    final VBox selVBox = vboxes.get(name);
    if (null != selVBox)
    {
      selVBox.setStyle(FX_VBOX_BORDER);
    }
    else if (null != vboxes.get(NONE))
    {
      vboxes.get(NONE).setStyle(FX_VBOX_BORDER);
    }
  }

  public void updatePreview(final Job j, Mat image)
  {
    try
    {

      // Works on a clone so the caller's Mat is left as it is; the clone and the resized copy are
      // released here.
      image = cvt.clone(image);
      final Mat image2 = cvt
          .resize(image, cvt.fitIn(image.width(), image.height(),
              j.getThumbnail().getMat().size().width, j.getThumbnail().getMat().height()));
      cvt.release(image);
      image = image2;

      // Each effect is applied at strength 1.0 to its own clone of the shrunk frame. A name
      // missing from imgViews, e.g. before createEffectsGrid, throws, and the exception is logged,
      // ending the loop.
      for (final Effect effect : getEffects())
      {
        if (effect == null)
        {
          final Image img = FxCvTools.getInstance(getContext()).getImage(image);
          imgViews.get(NONE).setImage(img);
        }
        else
        {
          final Mat imageClone = cvt.clone(image);
          effect.filter(imageClone, 1.0);
          final Image img = FxCvTools.getInstance(getContext()).getImage(imageClone);
          cvt.release(imageClone);
          imgViews.get(effect.getName()).setImage(img);
        }
      }
      cvt.release(image);
    }
    catch (final Exception ex)
    {
      log(ex);
    }
  }
}
