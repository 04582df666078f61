/*
 * Runs a task on the calling thread while a wait cursor shows on a component, with the busy cursor
 * set by a timer after delayMilliSec. A task that finishes before the delay never shows the busy
 * cursor. The one-argument run looks up the root application's main frame. If there is no frame,
 * the task simply runs.
 */
package org.op.tools.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Timer;
import java.util.TimerTask;

import org.op.tools.app.ContextFactory;

/** Controls the cursor state e.g. wait or normal cursor of a main panel.<br>
 * The cursor is set to 'wait' on the main panel during a long running action.
 */
public class CursorController {
	public static final Cursor    busyCursor    = new Cursor(Cursor.WAIT_CURSOR);
	public static final Cursor    defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Shared by every call: 0 sets the busy cursor right before the task, while e.g. 10 lets a
	 * task finishing within 10 ms skip it.
	 */
	public static int delayMilliSec = 10;

	private CursorController() { }

	public static int getDelay() {
		return delayMilliSec;
	}

	public static void run(final Runnable run) {
		Component component = null;
		try {
			// Any exception here, e.g. a failed cast, leaves component null.
			component = ((JavaSwingAppllication)ContextFactory.getRoot().getApp()).getMainFrame();
		}
		catch (Exception e) { }
		run(run, component);
	}

	public static void run(final Runnable run, final Component component) {
		if (component == null) {
			run.run();
		}
		else if (delayMilliSec == 0) {
			try {
				component.setCursor(busyCursor);
				run.run();
			}
			finally {
				component.setCursor(defaultCursor);
			}
		}
		else {
			TimerTask timerTask = new TimerTask() {
				public void run() {
					component.setCursor(busyCursor);
				}
			};

			Timer timer = new Timer();
			try {
				timer.schedule(timerTask, delayMilliSec);
				run.run();
			}
			finally {
				// Cancelling drops the pending cursor change if the task beat the delay; the
				// default cursor is restored even when the task throws.
				timer.cancel();
				component.setCursor(defaultCursor);
			}
		}
	}

	public static void setDelay(int delayMs) {
		delayMilliSec = delayMs;
	}
}
