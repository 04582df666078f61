/*
 * Base for hover tooltips shown in a non-detachable PopOver beside a parent node; subclasses
 * supply the content node and how text is set. The mouse handlers run on the FX thread through
 * Platform.runLater and share isMouseEntered and the show timestamp. Entering shows the tooltip
 * unless a PopOverCreator popover is open. Exiting within POPDELAY ms of a show defers the close
 * by 500 ms, so a quick re-entry keeps it up.
 */
package org.op.tools.fx.controls.popover;

import com.sun.javafx.stage.FocusUngrabEvent;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;

import org.controlsfx.control.PopOver;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;

public abstract class PopOverTooltip extends ContextOwner {
	public static final int POPDELAY = 50;
	private long popTooltipShownTimestamp = 0;
	private boolean isMouseEntered = false;
	/**
	 * Field initializers run in order before the constructor body, so getPopOverNode is called
	 * here during superclass construction, and its node must exist before popOverEditor wraps it.
	 */
	final Node popOverNode = getPopOverNode();
	private double showOffset = 0;
	final PopOver popOverEditor = new PopOver(popOverNode);
	Node parent;
	Node nodeToPressWhenClosing = null;
	private Runnable runBeforeShow = null;

	public PopOverTooltip(IContext ctx, Node parent, PopOver.ArrowLocation arrowLoc) {
		super(ctx);
		this.parent = parent;

		popOverEditor.setArrowLocation(arrowLoc);
		popOverEditor.setCornerRadius(3);
		popOverNode.setStyle("-fx-padding:5;");
		popOverEditor.setDetachable(false);
		popOverEditor.setAutoHide(false);

		// Regenerate mouse enter on the given node upon hiding the tool tip
		popOverEditor.addEventHandler(Event.ANY, new EventHandler<Event>() {
			@Override
			public void handle(Event event) {

				// One-shot: the node is cleared before the synthetic mouse enter is sent, so later
				// focus ungrab events do nothing until setNodeToPressWhenClosing is called again.
				if (event.getEventType() == FocusUngrabEvent.FOCUS_UNGRAB && nodeToPressWhenClosing != null) {
					Node ntp = nodeToPressWhenClosing;
					nodeToPressWhenClosing = null;
					FxTools.getInstance(getContext()).generateMouseEnter(ntp);
				}
			}
		});
	}

	public void closePopTooltip() {
		if (popOverEditor != null)
			popOverEditor.hide();
	}

	protected abstract Node getPopOverNode();

	public void handleMouseEntered() {
		Platform.runLater(new Runnable() {
			public void run() {
				try {
					if (PopOverCreator.getInstance(getContext()).hasOpenPops())
						return;

					isMouseEntered = true;
					// Within POPDELAY of the last show, a new enter neither hides nor reshows the
					// tooltip.
					if (!isPopTooltipDelay()) {
						closePopTooltip();
						if (runBeforeShow != null)
							runBeforeShow.run();
						popOverEditor.show(parent, showOffset);

						popTooltipShownTimestamp = System.currentTimeMillis();
					}
				} catch (Exception ex) {
					log(ex);
				}
			}

		});
	}

	public void handleMouseExited() {
		Platform.runLater(new Runnable() {
			public void run() {
				isMouseEntered = false;
				if (!isPopTooltipDelay())
					closePopTooltip();
				else
					FxTools.getInstance(getContext()).runInWorker(new Runnable() {
						// This initial runnable is executed asynchronously and
						// only waits 500 ms
						public void run() {
							getContext().getTools().threadTools.sleep(500);
						}

					}, new Runnable() {
						public void run() {
							// Then close the tooltip if the mouse is not
							// over it anymore
							if (!isMouseEntered)
								closePopTooltip();
						}

					});
			}
		});
	}

	/**
	 * True for 50 ms after a show, and false before the first show because the timestamp starts at
	 * 0. E.g. a tooltip shown at t and exited at t + 20 gives true.
	 */
	private boolean isPopTooltipDelay() {
		return System.currentTimeMillis() - popTooltipShownTimestamp < POPDELAY;
	}

	public void setNodeToPressWhenClosing(Node ntp) {
		nodeToPressWhenClosing = ntp;
	}

	public void setRunBeforeShow(Runnable runBeforeShow) {
		this.runBeforeShow = runBeforeShow;
	}

	public void setShowOffset(double showOffset) {
		this.showOffset = showOffset;
	}

	public abstract void setText(String txt);

}
