/*
 * Shows a dialog in its own window-modal stage over a parent window and blocks in showModal until
 * it closes. The short showModal overloads fill in defaults and pass everything to the full one,
 * which builds the stage, scene and styles and places the dialog. For undecorated or transparent
 * styles it raises the application's overlay pane to gray out the window behind before showing and
 * lowers it again after closing. Subclasses hook in through doWhenDialogOpen, which runs once the
 * stage is up. With the control-parent flag set, minimizing the dialog also minimizes its parent
 * windows, and the root pane is wired up for mouse dragging.
 */
package org.op.tools.fx.dialogs;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.StageHierarchy;
import org.op.tools.fx.WindowDrag;

/**
 * Dialog that grays out the parent window and does not allow usage.
 */
public abstract class RealModalDialog extends Parent implements IContextOwner {

	/**
	 * Duration of an overlay fade; nothing in this class reads it.
	 */
	private static final Duration OVERLAY_FADE_DURATION = Duration.millis(250);
	/**
	 * Opacity the overlay pane is set to while a dialog covers the application; hideOverlay puts
	 * it back to 0.0.
	 */
	public static final double OVERLAY_OPACITY = 0.4;

	private final IContext ctx;
	protected StageHierarchy dialogStage = null;
	/**
	 * Kept in a field because the iconify listener reads it after showModal has set it.
	 */
	private boolean controlParent = false;
	protected Stage parentStage = null;
	protected Scene scene = null;
	protected Pane rootPane = null;

	public RealModalDialog(IContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Closing the stage makes showAndWait in showModal return, which then hides the overlay. It
	 * needs showModal to have created dialogStage first.
	 */
	protected void close() {
		dialogStage.close();
	}

	protected abstract void doWhenDialogOpen();

	@FXML
	public void fxHandleBtnMinimize() {
		minimize();
	}

	/**
	 * 
	 * @see org.op.tools.app.IContextOwner#getContext()
	 */
	@Override
	public IContext getContext() {
		return ctx;
	}

	public StageHierarchy getDialogStage() {
		return dialogStage;
	}

	private void hideOverlay(StageStyle style) {
		// hide the overlay pane again
		if (style == StageStyle.UNDECORATED || style == StageStyle.TRANSPARENT) {
			Pane overlayPane = ((JavaFxApplication) getContext().getApp()).getOverlayPane();
			overlayPane.toBack();
			overlayPane.setOpacity(0.0);
		}
	}

	private void minimize() {
		dialogStage.setIconified(true);
	}

	/**
	 * Walks up the owner chain from the dialog and iconifies each parent. It goes on only while
	 * the parent is itself a StageHierarchy, so the first plain Stage it reaches is the last one
	 * minimized.
	 */
	private void minimizeHierarchy() {
		StageHierarchy sh = dialogStage;
		while (sh.getParentStage() != null) {
			Stage parentStage = sh.getParentStage();
			sh.getParentStage().setIconified(true);
			if (parentStage instanceof StageHierarchy) {
				sh = (StageHierarchy) parentStage;
			} else {
				break;
			}
		}
	}

	/**
	 * @param fxrc
	 *            : FxRootControl to use as layout. The root node is expected to
	 *            be a Pane.
	 * @param parentWin
	 *            : the parent Stage. If null, the current primary stage is used.
	 * @param title
	 * @param style
	 *            : window class
	 */
	public void showModal(final FxRootControl fxrc, Stage parentWin, String title, StageStyle style) {
		showModal(fxrc, parentWin, title, style, false, null);
	}

	public void showModal(final FxRootControl fxrc, Stage parentWin, String title, StageStyle style, boolean ctrlParent) {
		showModal(fxrc, parentWin, title, style, ctrlParent, null);
	}

	public void showModal(final FxRootControl fxrc, Stage parentWin, String title, StageStyle style, boolean ctrlParent, String[] cssSheet) {
		showModal(fxrc, parentWin, title, style, ctrlParent, cssSheet, null, null, null);
	}

	public void showModal(final FxRootControl fxrc, Stage parentStg, String title, StageStyle style, boolean ctrlParent, String[] cssSheet,
			Double prefWidth, Double prefHeight, IDialogStageCustomizer stagecustom) {
		// Do not open the dialog when the main window is no longer showing
		try {
			// If the main window has already closed, the dialog is not opened. Any exception from
			// this check, such as a missing stage or scene, is swallowed and the dialog opens
			// anyway.
			if (!((JavaFxApplication) getContext().getApp()).getMainStage().getScene().getWindow().isShowing()) {
				System.out.println("showing when closed?!");
				return;
			}
		} catch (Exception ex) {
			// ignore
		}
		controlParent = ctrlParent;
		if (parentStg == null) {
			parentStg = ((JavaFxApplication) getContext().getApp()).getMainStage();
		}
		parentStage = parentStg;
		// The FXML root is expected to be a Pane; any other root type throws ClassCastException
		// here.
		rootPane = (Pane) fxrc.root;
		// Create dialog Stage
		dialogStage = new StageHierarchy();
		if (controlParent) {
			dialogStage.setParentWindow(parentStage);
		}
		try {
			dialogStage.getIcons().add(((JavaFxApplication) getContext().getApp()).getAppIcon());
		} catch (Exception ex) {
			// no icon
		}
		scene = new Scene(rootPane, Color.TRANSPARENT);
		if (cssSheet != null) {
			for (String css : cssSheet) {
				scene.getStylesheets().add(css);
			}
		}
		// Reacts only when the state changes from not iconified to iconified, and only with
		// controlParent set, so the parent chain follows a minimized dialog and nothing happens on
		// restore.
		dialogStage.iconifiedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
				if (newValue && !oldValue && controlParent) {
					minimizeHierarchy();
				}
			}
		});
		dialogStage.setScene(scene);
		dialogStage.setTitle(title);
		// Modality, owner and style must be set before the stage is first shown, because JavaFX
		// rejects these calls once it is showing. That is why they come before showAndWait.
		dialogStage.initModality(Modality.WINDOW_MODAL);
		dialogStage.initOwner(parentStage);
		dialogStage.initStyle(style);
		if (stagecustom != null) {
			stagecustom.customize(dialogStage);
		}
		if (parentStage != null) {
			// Centers the dialog on the parent using the root pane's preferred size. For example,
			// a parent at x=100 that is 800 wide and a pane 400 wide gives x = 100 + (800 − 400) /
			// 2 = 300.
			dialogStage.setX(parentStage.getX() + (parentStage.getWidth() - rootPane.getPrefWidth()) / 2.0);
			dialogStage.setY(parentStage.getY() + (parentStage.getHeight() - rootPane.getPrefHeight()) / 2.0);
		}

		// Try to allow user to drag dialog with mouse
		if (controlParent) {
			// The drag helper is built with the parent stage, not the dialog stage.
			WindowDrag wd = new WindowDrag(parentStage);
			wd.addDraggableNode(rootPane);
		}
		showOverlay(style);
		// The style class tracks the same style test as the overlay, so windows without decoration
		// get the transparent look.
		if (style == StageStyle.UNDECORATED || style == StageStyle.TRANSPARENT) {
			rootPane.getStyleClass().add("defaultWindowTransparent");
		} else {
			rootPane.getStyleClass().add("defaultWindowUtility");
		}
		if (prefWidth != null) {
			dialogStage.setWidth(prefWidth);
		}
		if (prefHeight != null) {
			dialogStage.setHeight(prefHeight);
		}
		// Dialog implementations can decide what to do once shown
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				dialogStage.toFront();
				doWhenDialogOpen();
			}
		});
		try {
			dialogStage.showAndWait();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs after the dialog has closed, or after a failure inside showAndWait, so the overlay
		// is reset on both paths.
		hideOverlay(style);
	}

	private void showOverlay(StageStyle style) {
		// gray out the application behind the dialog
		if (style == StageStyle.UNDECORATED || style == StageStyle.TRANSPARENT) {
			Pane overlayPane = ((JavaFxApplication) getContext().getApp()).getOverlayPane();
			overlayPane.toFront();
			overlayPane.setOpacity(OVERLAY_OPACITY);
		}
	}
}
