/*
 * Opens and tracks controlsfx PopOvers for one application context, with one instance per context.
 * Each create call builds a PopOver around the given content and wires the content's buttons and
 * the window's hide event to close runnables. These share one AtomicBoolean, so whichever runs
 * first runs the callback and the rest do nothing. The call then shows the popover, applies the
 * app style sheets and records it in openPops. closeAllPops and closePops walk openPops to hide
 * and drop entries, and tooltips consult hasOpenPops to stay hidden while a popover is open.
 */
package org.op.tools.fx.controls.popover;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.controlsfx.control.PopOver;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;

public class PopOverCreator extends ContextOwner {
	/**
	 * Information on opened PopOvers
	 */
	private class OpenPop {
		public final Node parent;
		public final Pop pop;

		public OpenPop(Node n, Pop p) {
			this.parent = n;
			this.pop = p;
		}
	}

	/**
	 * PopOver window together with its closeable content
	 */
	private class Pop {
		public PopOver editor;
		public IPopOverCloseable popover;

		public Pop(PopOver editor, IPopOverCloseable popover) {
			this.editor = editor;
			this.popover = popover;
		}

		/**
		 * After close both fields are null, which closeAllPops treats as an entry to skip.
		 */
		public void close() {
			editor.hide();
			popover.closePopOver();
			editor = null;
			popover = null;
		}

	}

	private static final SingletonsPerContext<PopOverCreator> theInstances = new SingletonsPerContext<PopOverCreator>();

	/**
	 * Lazily creates the instance for ctx and caches it, so later calls with the same context
	 * return the same object.
	 */
	public static PopOverCreator getInstance(IContext ctx) {
		PopOverCreator vr = theInstances.get(ctx);
		if (vr == null) {
			vr = new PopOverCreator(ctx);
			theInstances.put(ctx, vr);
		}
		return vr;
	}

	/**
	 * One permit, so concurrent closeAllPops(Node) calls run one after another; no other method
	 * takes it.
	 */
	private Semaphore sema = new Semaphore(1);
	/**
	 * Copy-on-write, so close runnables can remove entries while another loop iterates over its
	 * snapshot.
	 */
	private List<OpenPop> openPops = new CopyOnWriteArrayList<OpenPop>();

	private PopOverCreator(IContext ctx) {
		super(ctx);
	}

	public void closeAllPops() {
		closeAllPops((Node) null);
	}

	/**
	 * Closes everything only on a matching platform: e.g. (true, false) closes on Windows and does
	 * nothing on a Mac.
	 */
	public void closeAllPops(boolean ifIsWindows, boolean ifIsMac) {
		if ((getContext().getTools().osTools.isOsMac() && ifIsMac)
				|| (getContext().getTools().osTools.isOsWindows() && ifIsWindows))
			closeAllPops();
	}

	/**
	 * Closes every popover except those anchored to parentNodeToKeepOpen. With null, all are
	 * closed, including mouse-following ones whose parent is null.
	 */
	public void closeAllPops(Node parentNodeToKeepOpen) {
		try {
			getContext().getTools().semaTools.acquire(sema);
			List<OpenPop> toRemove = new ArrayList<OpenPop>();
			for (OpenPop op : this.openPops) {
				try {
					Pop pop = op.pop;
					// Entries with a null pop or null editor fall through and stay in the list. A
					// recorded popover that is no longer showing is dropped without calling close.
					if (pop == null
							|| (op.parent != parentNodeToKeepOpen || parentNodeToKeepOpen == null)) {
						if (pop != null) {
							if (pop.editor != null) {
								toRemove.add(op);
								if (pop.editor.isShowing())
									pop.close();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Entries are removed after the loop, and the permit is released in finally even when
			// a step throws.
			openPops.removeAll(toRemove);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			sema.release();
		}
	}

	/**
	 * Runs before a new popover opens. It closes and forgets every popover whose content is not a
	 * HintPopOver, so hints stay up beside the new one. An exception ends the loop before the
	 * removal.
	 */
	protected void closePops() {
		try {
			ArrayList<OpenPop> toremove = new ArrayList<OpenPop>();
			for (OpenPop op : openPops)
				if (!(op.pop.popover instanceof HintPopOver)) {
					op.pop.close();
					toremove.add(op);
				}
			openPops.removeAll(toremove);
		} catch (Exception e) {
		}
	}

	/**
	 * Same as the full form with closeOtherPopups true.
	 */
	public synchronized boolean createPopOver(Node parent, Node child, IPopOverCloseable closeablePop, Runnable closeOkCallback,
			Runnable closeCancelCallback) {
		return createPopOver(parent, child, closeablePop, closeOkCallback, closeCancelCallback, true);
	}

	/**
	 * Returns false without opening anything when parent has no screen bounds (localToScreen gives
	 * null when it is not in a shown window) or when any step throws. Returns true once the
	 * popover is shown and recorded.
	 */
	public synchronized boolean createPopOver(Node parent, Node child, IPopOverCloseable closeablePop, Runnable closeOkCallback,
			Runnable closeCancelCallback, boolean closeOtherPopups) {
		try {
			// One flag per popover, shared by its close runnables and its hiding handler. An older
			// popover that finishes hiding later cannot set it.
			final AtomicBoolean hasRunCloseRunnable = new AtomicBoolean(false);
			Bounds bounds = parent.localToScreen(parent.getBoundsInLocal());
			if (bounds == null)
				return false;
			if (closeOtherPopups)
				closePops();
			PopOver editor = new PopOver(child);
			// Both runnables share hasRunCloseRunnable, so after OK has closed the popover, a
			// later cancel or hide event calls no second callback.
			Runnable closeRunOk = getCloseRunnable(parent, closeOkCallback, closeablePop, editor, hasRunCloseRunnable);
			Runnable closeRunCancel = getCloseRunnable(parent, closeCancelCallback, closeablePop, editor, hasRunCloseRunnable);
			// Close button actions. A handler the content already set on its close button (e.g.
			// one that checks the choice on OK) runs first, then the popover closes.
			final EventHandler<ActionEvent> contentOk = closeablePop.getCloseButton().getOnAction();
			final EventHandler<ActionEvent> closeOk = getCloseButtonEventHandler(closeRunOk);
			closeablePop.getCloseButton().setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					if (contentOk != null)
						contentOk.handle(event);
					closeOk.handle(event);
				}
			});
			// For hints, the cancel button stores the option that turns hints off and then runs
			// the OK callback. Other content gets the cancel runnable only if it has a cancel
			// button.
			if (closeablePop instanceof HintPopOver) {
				Runnable cancelRun = getCancelHintsRunnable(parent, closeOkCallback, closeablePop, editor);
				((HintPopOver) closeablePop).getCancelButton().setOnAction(getCloseButtonEventHandler(cancelRun));
			} else if (null != closeablePop.getCancelButton())
				closeablePop.getCancelButton().setOnAction(getCloseButtonEventHandler(closeRunCancel));

			editor.setDetachable(false);
			editor.setAutoHide(false);
			// Hiding the window by other means counts as cancel for content with a cancel button,
			// and as OK for hints and for content without one.
			if ((null != closeablePop.getCancelButton()) && !(closeablePop instanceof HintPopOver)) {
				EventHandler<WindowEvent> wce = getWindowClosingEventHandler(closeRunCancel, hasRunCloseRunnable);
				editor.setOnHidden(wce);
			} // Close with OK button for hints
			else {
				EventHandler<WindowEvent> wce = getWindowClosingEventHandler(closeRunOk, hasRunCloseRunnable);
				editor.setOnHidden(wce);
			}
			editor.setArrowLocation(closeablePop.getArrowLocation());
			if (closeablePop.isNoArrow())
				editor.setArrowSize(0);
			editor.show(parent);
			// The style sheets go onto the root node of the skin, which is read after show.
			Parent parentNode = (Parent) editor.getSkin().getNode();
			FxTools.getInstance(getContext()).setStyleSheetsFromApp(parentNode, getContext());
			// The entry is recorded last, so a show that throws leaves nothing in openPops.
			openPops.add(new OpenPop(parent, new Pop(editor, closeablePop)));
			return true;
		} catch (Exception e) {
			log(e);
			return false;
		}
	}

	/**
	 * Always closes other non-hint popovers first, then opens a detachable popover in the parent
	 * window and moves it with the mouse. Its close runnable gets a null parent, so closing it
	 * leaves its openPops entry; closeAllPops or closePops removes it.
	 */
	public synchronized boolean createPopOverFollowingMouse(final IMouseMove parentWin, Node child, IPopOverCloseable closeablePop,
			Runnable closeCallback) {
		try {
			final AtomicBoolean hasRunCloseRunnable = new AtomicBoolean(false);
			closePops();
			final PopOver editor = new PopOver(child);
			Runnable closeRun = getCloseRunnable(null, closeCallback, closeablePop, editor, hasRunCloseRunnable);
			// Close button actions
			closeablePop.getCloseButton().setOnAction(getCloseButtonEventHandler(closeRun));
			if (closeablePop instanceof HintPopOver) {
				Runnable cancelRun = getCancelHintsRunnable(null, closeCallback, closeablePop, editor);
				((HintPopOver) closeablePop).getCancelButton().setOnAction(getCloseButtonEventHandler(cancelRun));
			}

			editor.setDetachable(true);
			editor.setAutoHide(false);
			// Here the hiding event, not the hidden one, runs the close runnable.
			editor.setOnHiding(getWindowClosingEventHandler(closeRun, hasRunCloseRunnable));
			editor.setArrowLocation(closeablePop.getArrowLocation());
			if (closeablePop.isNoArrow())
				editor.setArrowSize(0);
			editor.show(parentWin.getScene().getWindow());
			Parent parentNode = (Parent) editor.getSkin().getNode();
			FxTools.getInstance(getContext()).setStyleSheetsFromApp(parentNode, getContext());
			openPops.add(new OpenPop(null, new Pop(editor, closeablePop)));
			// Places the popover 15 right of and 25 below the mouse position added to the window
			// origin: with the window at x 100 and d1 40, x becomes 155. Errors while moving are
			// ignored.
			parentWin.addObserver(new Delegs.DoubleDoubleObserver() {
				@Override
				public void invoke(double d1, double d2) {
					if (null != editor)
						try {
							Window window = parentWin.getScene().getWindow();
							editor.setX(window.getX() + d1 + 15);
							editor.setY(window.getY() + d2 + 25);
						} catch (Exception e1) {
						}
				}
			});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Guarded by its own hasRun flag rather than the shared AtomicBoolean. It records the option
	 * first, then closes content and window, drops openPops entries anchored to parent, and calls
	 * the callback.
	 */
	private Runnable getCancelHintsRunnable(final Node parent, final Runnable closeCallback, final IPopOverCloseable closeablePop,
			final PopOver editor) {
		Runnable closeRun = new Runnable() {
			private boolean hasRun = false;

			@Override
			public void run() {
				if (!hasRun) {
					// Remember the application version in which the hints were cancelled
					AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_SHOWNOHINTS,
							getContext().getApp().getAppDesc().appVersion);
					hasRun = true;
					closeablePop.closePopOver();
					editor.hide();
					if (parent != null)
						for (OpenPop op : openPops)
							if (op.parent == parent)
								openPops.remove(op);
					if (null != closeCallback)
						closeCallback.run();
				}
			}
		};
		return closeRun;
	}

	private EventHandler<ActionEvent> getCloseButtonEventHandler(final Runnable closeRun) {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				closeRun.run();
			}
		};
	}

	/**
	 * The popover's flag is set before hide(), so the hiding handler that hide() triggers finds it
	 * set and does not run the callback a second time.
	 */
	private Runnable getCloseRunnable(final Node parent, final Runnable closeCallback, final IPopOverCloseable closeablePop, final PopOver editor,
			final AtomicBoolean hasRunCloseRunnable) {
		Runnable closeRun = new Runnable() {
			@Override
			public void run() {
				if (!hasRunCloseRunnable.get()) {
					hasRunCloseRunnable.set(true);
					closeablePop.closePopOver();
					editor.hide();
					// Entries are matched by parent identity, so every popover anchored to the
					// same node is dropped; with a null parent nothing is removed.
					if (parent != null)
						for (OpenPop op : openPops)
							if (op.parent == parent)
								openPops.remove(op);
					if (null != closeCallback)
						closeCallback.run();
				}
			}
		};
		return closeRun;
	}

	/**
	 * Skips when the shared flag shows a button already closed the popover, and its own triggered
	 * flag makes repeated window events run closeRun at most once.
	 */
	private EventHandler<WindowEvent> getWindowClosingEventHandler(final Runnable closeRun, final AtomicBoolean hasRunCloseRunnable) {
		return new EventHandler<WindowEvent>() {
			private boolean triggered = false;

			@Override
			public void handle(WindowEvent event) {
				if (hasRunCloseRunnable.get())
					triggered = true;
				if (!triggered) {
					triggered = true;
					closeRun.run();
				}
			}
		};
	}

	/**
	 * True if popovers are currently open
	 */
	public boolean hasOpenPops() {
		// PopOverTooltip checks this to keep tooltips hidden while popovers are open.
		return this.openPops.size() > 0;
	}
}
