/*
 * Queues hint pop-overs for controls and shows them one at a time from one background loop.
 * addHint enqueues on a worker thread, and the loop started in the constructor calls showNextHint,
 * then sleeps SLEEP, and repeats while the sleep returns true and semaInterrupted is false. The
 * one-permit semaShowing keeps hints from overlapping: showNextHint takes the permit for each
 * queued hint, and it is given back either at once when the hint is skipped or later when its
 * pop-over closes. Whether a hint id has been shown is stored in MiscDataStore, so a hint stays
 * shown across runs.
 */
package org.op.tools.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.fx.controls.popover.HintPopOver;
import org.op.tools.fx.controls.popover.HintedControl;
import org.op.tools.fx.controls.popover.PopOverCreator;

public class AppHints extends ContextOwner {

	/**
	 * Pause between loop passes, and between retries when a pop-over cannot be created; passed to
	 * threadTools.sleep.
	 */
	private static final int SLEEP = 1000;
	/**
	 * Compile-time switch: when false, addHint returns before queuing anything.
	 */
	private static final boolean ENABLED = true;

	/**
	 * A CopyOnWriteArrayList lets the worker add entries while showNextHint is iterating, and lets
	 * removeAll run afterwards, without a ConcurrentModificationException.
	 */
	private final List<HintedControl> queuedHints = new CopyOnWriteArrayList<>();
	/**
	 * Single permit: a path that acquires it and never releases it leaves the next acquire in
	 * showNextHint waiting, which stalls every later hint.
	 */
	Semaphore semaShowing = new Semaphore(1);
	/**
	 * Set when acquiring the permit fails; it ends both showNextHint and the background loop.
	 */
	private volatile boolean semaInterrupted = false;

	private AppHints(IContext ctx) {
		super(ctx);

		ExecutorService es = ctx.getTools().threadPool.getExecutor(getClass().getName(), 1);
		es.execute(new Runnable() {

			@Override
			public void run() {
				do {
					showNextHint();
				} while (getContext().getTools().threadTools.sleep(SLEEP) && !semaInterrupted);
			}
		});
	}

	public void addHint(HintedControl hintCtrl) {
		if (!ENABLED)
			return;

		FxTools.getInstance(getContext()).runInWorker(new Runnable() {

			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				// Duplicates are found by runtime class name, so a second instance of the same
				// HintedControl class is dropped while the first is still queued, even if its hint
				// id differs.
				String class2Add = hintCtrl.getClass().getName();
				for (HintedControl ih : queuedHints)
					if (ih.getClass().getName().equals(class2Add))
						return;

				queuedHints.add(hintCtrl);
			}

		}, null);
	}

	/**
	 * Listens on the visible property of the node and each of its ancestors, because hiding any
	 * ancestor hides the hinted node. The first change to invisible detaches the listener from all
	 * of them and closes the pop-over. The isShownHint guard pairs with the close callback in
	 * showHint, so whichever of the two runs first marks the hint shown and releases the permit.
	 */
	private void addVisibilityListener(Node hintNode, HintedControl hintCtrl,  HintPopOver hpo) {
		List<Node> nodes = new ArrayList<>();
		ChangeListener<Boolean> listener = new ChangeListener<Boolean>() {

			@SuppressWarnings("synthetic-access")
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (!newValue) {
					for (Node n : nodes)
						n.visibleProperty().removeListener(this);
					if (isShownHint(hintCtrl.getHintId()))
						return;
					try {
						hpo.closePopOver();
						hasShownHint(hintCtrl);
					} catch (@SuppressWarnings("unused") Exception e) {
					} finally {
						semaShowing.release();
					}
				}
			}
		};

		// Walks up to the scene root, where getParent returns null.
		while (hintNode != null) {
			nodes.add(hintNode);
			hintNode.visibleProperty().addListener(listener);
			hintNode = hintNode.getParent();
		}
	}

	private void hasShownHint(HintedControl hintCtrl) {
		int	id = hintCtrl.getHintId();
		MiscDataStore.getInstance(getContext()).setOption(id, true);
	}

	private boolean isDependencyShown(HintedControl hintCtrl) {
		int depId = hintCtrl.getDependsOnHint();
		// A negative dependency id means the hint depends on nothing.
		return depId < 0 || isShownHint(depId);
	}

	/**
	 * Hints are suppressed only when the stored OPT_SHOWNOHINTS value equals the current app
	 * version string, so a new version shows hints again. A missing option makes equals throw on
	 * null; that case and any other exception give false.
	 */
	private boolean isNoShowHints() {
		try {
			String shownone = AppOptionsStore.getInstance(getContext()).getOption(AppOptionsStore.OPT_SHOWNOHINTS);
			String currentver = getContext().getApp().getAppDesc().appVersion;
			return shownone.equals(currentver);
		} catch (@SuppressWarnings("unused") Exception ex) {
			return false;
		}
	}

	private boolean isShownHint(int hintId) {
		return MiscDataStore.getInstance(getContext()).getOptionBool(hintId);
	}

	private boolean needsHint(HintedControl hintCtrl) {
		boolean isShown = isShownHint(hintCtrl.getHintId());
		return !isShown;
	}

	/**
	 * Takes over the permit acquired in showNextHint. A null hinted node releases it at once;
	 * otherwise the permit stays held until the pop-over closes or hints turn out to be
	 * suppressed.
	 */
	private void showHint(HintedControl hintCtrl) {
		Node hintNode = hintCtrl.getHintedNode();

		if (hintNode != null) {
			Platform.runLater(new Runnable() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					// Checked again on the FX thread, because the option may have changed since
					// showNextHint tested it.
					boolean noHints = isNoShowHints();
					if (noHints) {
						semaShowing.release();
						return;
					}

					PopOverCreator poc = PopOverCreator.getInstance(getContext());
					// Closes any open pop-overs before this one is attached.
					poc.closeAllPops();

					FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/controls/popover/HintPopOver.fxml");
					HintPopOver hpo = (HintPopOver) fxrc.controller;
					hpo.setHintControl(hintCtrl);

					// Runs when the pop-over is closed.
					Runnable closeCallback = new Runnable() {

						@Override
						public void run() {
							if (isShownHint(hintCtrl.getHintId()))
								return;
							hasShownHint(hintCtrl);
							semaShowing.release();
						}

					};

					// If the pop-over cannot be attached, the worker sleeps SLEEP and then
					// showHint runs again as the follow-up runnable. The permit stays held in the
					// meantime, so no other hint starts while this one is being retried.
					if (!poc.createPopOver(hintNode, (Node) fxrc.root, hpo, closeCallback, null)) {
						FxTools.getInstance(getContext()).runInWorker(new Runnable() {
							@SuppressWarnings("synthetic-access")
							@Override
							public void run() {
								System.out.println("try show again: " + hintCtrl.getClass().getName());
								getContext().getTools().threadTools.sleep(SLEEP);
							}

						}, new Runnable() {

							@Override
							public void run() {
								showHint(hintCtrl);
							}

						});
					} else {
						addVisibilityListener(hintNode, hintCtrl, hpo);
					}
				}
			});
		} else {
			semaShowing.release();
		}
	}

	/**
	 * One pass over the queue. Each hint first takes the permit, so a hint that is already showing
	 * blocks the next iteration until it closes. Hints already stored as shown, or flagged shown
	 * in this session, are removed and the permit is returned. Example: with queue [A, B], where B
	 * depends on A, A is shown and B's acquire waits; once A closes and is stored, B's dependency
	 * counts as shown and B appears in the same pass. A hint whose dependency is not yet shown
	 * stays queued for a later pass.
	 */
	private void showNextHint() {
		if (semaInterrupted)
			return;


		if (queuedHints.size() > 0) {
			List<HintedControl> toRemove = new ArrayList<>();
			for (HintedControl nextHint : queuedHints) {

				if (!getContext().getTools().semaTools.acquire(semaShowing)) {
					semaInterrupted = true;
					return;
				}

				boolean needsHint = needsHint(nextHint);
				boolean dependencyShown = isDependencyShown(nextHint);
				if (!needsHint || nextHint.isShown()) {
					toRemove.add(nextHint);
					semaShowing.release();
					continue;
				}

				if (dependencyShown) {
					// Flagged before display. When hints are suppressed, this flag still makes the
					// next pass drop the hint, without storing it as shown.
					nextHint.setShown(true);

					boolean noHints = isNoShowHints();
					if (!noHints)
						showHint(nextHint);
					else
						semaShowing.release();
				} else {
					semaShowing.release();
				}
			}
			// Removal happens after the loop. If the acquire failed, the early return skips it.
			queuedHints.removeAll(toRemove);
		}
	}
}
