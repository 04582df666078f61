/*
 * A five-star rating control in which five FXML image views act as stars. Clicking a star lights
 * it and every star to its left, and sets the rating to that star's position. initialize links the
 * views into an array, attaches click handlers and starts the control at three stars.
 */
package org.op.tools.fx.controls;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.op.tools.app.IContext;

public class Rating5Star extends AnchorPane
{

  public static final String FXML = "/org/op/tools/fx/controls/Rating5StarFxml.fxml";

  private static final Image STAR_ON = new Image(Rating5Star.class.getResourceAsStream("/images/staron.png"));
  private static final Image STAR_OFF = new Image(Rating5Star.class.getResourceAsStream("/images/staroff.png"));

  @FXML
  public ImageView fxImg0;

  @FXML
  public ImageView fxImg1;

  @FXML
  public ImageView fxImg2;

  @FXML
  public ImageView fxImg3;

  @FXML
  public ImageView fxImg4;

  private ImageView[] images = null;
  /**
   * The rating is one-based while star indices are zero-based; initialize overwrites this initial
   * 1 with 3.
   */
  private int rating = 1;

  public Rating5Star()
  {
  }

  /** The form FxTools.load creates controllers with; the context is not needed. */
  public Rating5Star(IContext ctx)
  {
  }

  /**
   * Matches by identity; -1 means the view is not one of the five stars.
   */
  private int getIndex(ImageView i)
  {
    int idx = 0;
    for (ImageView iv : images)
    {
      if (iv == i)
      {
        return idx;
      }
      idx++;
    }
    return -1;
  }

  /**
   * @return the rating
   */
  public int getRating()
  {
    return rating;
  }

  /**
   * Clicking the third star (index 2) lights stars 0 to 2 and gives rating 3.
   */
  private void handleClick(ImageView sender)
  {
    int idx = getIndex(sender);
    setImages(idx);
    rating = idx + 1;
  }

  @FXML
  public void initialize()
  {
    images = new ImageView[]
    {
      fxImg0, fxImg1, fxImg2, fxImg3, fxImg4
    };
    for (final ImageView iv : images)
    {
      final ImageView fiv = iv;
      iv.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>()
      {
        @Override
        public void handle(MouseEvent event)
        {
          handleClick(fiv);
          // Consumed so the click does not also reach handlers on parent nodes.
          event.consume();
        }
      });
    }
    setRating(3);
  }

  /**
   * All stars are cleared first so that lowering the rating turns off the higher ones; an index of
   * -1 leaves every star off.
   */
  private void setImages(int selectedStarIndex)
  {
    for (int i = 0; i < images.length; i++)
    {
      images[i].setImage(STAR_OFF);
    }
    for (int i = 0; i <= selectedStarIndex; i++)
    {
      images[i].setImage(STAR_ON);
    }
  }

  private void setRating(int rating)
  {
    this.rating = rating;
    setImages(rating - 1);
  }

}
