/*
 * Shows a list of images one at a time in a dialog with previous, next and per-image dot buttons.
 * The static show loads the FXML, hands the images to its controller and opens it. Once the dialog
 * is open, doWhenDialogOpen adds the image view and dots and shows the first image. Every
 * navigation path changes showingIndex and then calls showImage, which redraws the image, the
 * next/exit look, the previous button's enabled state and the dot styles from that single index.
 */
package org.op.tools.fx.dialogs;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.WrappedImageView;

/**
 * Tutorial images are shown In a Carousel-like dialog, allowing the user to
 * cycle through the images using previous/next buttons.
 */
public class TutorialCarouselDialog extends PseudoModalDialog2 {

	private final static int SIZE_NAVBTN = 14;
	private final static int SIZE_PREVNEXTBTN = 24;
	private static final String CSS_CLASS_NAVOFF = "tutbtnnavoff";
	private static final String CSS_CLASS_NAVON = "tutbtnnavon";
	public static final String FXML = "/org/op/tools/fx/dialogs/TutorialCarousel.fxml";
	private WrappedImageView iv;
	@FXML
	public Label fxLblHeader;
	@FXML
	public HBox fxHbButtons;
	@FXML
	public HBox fxHbImg;
	@FXML
	public Button fxBtnNext;
	@FXML
	public Button fxBtnPrev;

	/**
	 * The controller is the instance FXML created. Its images must be set before the dialog opens,
	 * because doWhenDialogOpen builds one dot per image.
	 */
	public static void show(IContext ctx, Stage parent, List<Image> images, String title) {
		FxTools fxt = FxTools.getInstance(ctx);
		FxRootControl fxrc = fxt.load(FXML);
		TutorialCarouselDialog tcd = (TutorialCarouselDialog) fxrc.controller;
		tcd.setData(images);
		tcd.show(fxrc, title, true);
	}

	private final List<Image> images = new ArrayList<Image>();

	private int showingIndex = 0;

	public TutorialCarouselDialog(IContext ctx) {
		super(ctx);
	}

	@Override
	protected void doWhenDialogOpen() {
		// Built here, not in the constructor, because the FXML-injected containers exist only once
		// the dialog is open.
		iv = new WrappedImageView();
		fxHbImg.getChildren().add(iv);
		initButtons();
		FxTools.getInstance(getContext()).setAllWidthsHeights(fxBtnNext, SIZE_PREVNEXTBTN, SIZE_PREVNEXTBTN);
		FxTools.getInstance(getContext()).setAllWidthsHeights(fxBtnPrev, SIZE_PREVNEXTBTN, SIZE_PREVNEXTBTN);
		showImage();
		fxLblHeader.setText(JavaApplication.getLabel("tutheader") + " " + getContext().getApp().getAppDesc().appName);
	}

	@FXML
	public void fxHandleBtnNext() {
		// On the last image this button closes the dialog instead of moving on. An empty list also
		// counts as last, since the index 0 is at least −1.
		boolean isLast = showingIndex >= (images.size() - 1);
		if (isLast) {
			close();
		} else {
			showingIndex++;
			if (showingIndex >= images.size()) {
				showingIndex = images.size() - 1;
			}
			showImage();
		}
	}

	@FXML
	public void fxHandleBtnPrev() {
		showingIndex--;
		if (showingIndex < 0) {
			showingIndex = 0;
		}
		showImage();
	}

	/**
	 * Each dot keeps its own index in a final copy of the loop variable, so a click jumps straight
	 * to that image.
	 */
	private void initButtons() {
		for (int i = 0; i < images.size(); i++) {
			final int buttonIndex = i;
			Button btn = new Button();
			btn.setText("");
			FxTools.getInstance(getContext()).setAllWidthsHeights(btn, SIZE_NAVBTN, SIZE_NAVBTN);
			fxHbButtons.getChildren().add(btn);
			btn.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					showingIndex = buttonIndex;
					showImage();
				}
			});
		}
	}

	private void setData(List<Image> img) {
		images.addAll(img);
	}

	private void showImage() {
		// Needs at least one image: with an empty list this get throws IndexOutOfBoundsException.
		iv.setImage(images.get(showingIndex));
		boolean isLast = showingIndex >= (images.size() - 1);
		// Both classes are removed before one is added back, so repeated calls never pile up
		// classes. The last image shows the exit style.
		fxBtnNext.getStyleClass().remove("tutbtnnext");
		fxBtnNext.getStyleClass().remove("tutbtnexit");
		if (isLast) {
			fxBtnNext.getStyleClass().add("tutbtnexit");
		} else {
			fxBtnNext.getStyleClass().add("tutbtnnext");
		}
		fxBtnPrev.setDisable(showingIndex <= 0);
		for (int i = 0; i < fxHbButtons.getChildren().size(); i++) {
			Node n = fxHbButtons.getChildren().get(i);
			// Clearing all classes removes the button's default styling too, leaving only the on
			// or off class.
			n.getStyleClass().clear();
			if (i == showingIndex) {
				n.getStyleClass().add(CSS_CLASS_NAVON);
			} else {
				n.getStyleClass().add(CSS_CLASS_NAVOFF);
			}
		}
	}
}
