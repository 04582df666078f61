/*
 * Runs callbacks after a delay on one background loop per context. addDelayedTask stores a task
 * stamped with its creation time, and the loop started by the constructor calls doDelayedTasks
 * every 250 ms. Each pass runs the tasks whose delay has passed, then removes them. An exception
 * from a callback is logged, and that task is still removed.
 */
package org.op.tools.threading;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;

public class DelayedExecutionTools extends ContextOwner {

	/**
	 * Equality and hash use only the owner, so contains() in addDelayedTask finds any pending task
	 * of the same owner and skips the new one unless forceAdd is set.
	 */
	private class DelayedTask {

		public final Object owner;
		public final Runnable run;
		public final long timeAdded;
		private final long delay;

		public DelayedTask(Object owner, Runnable run, int delay) {
			this.owner = owner;
			this.run = run;
			this.timeAdded = System.currentTimeMillis();
			this.delay = delay;
		}

		@Override
		public boolean equals(Object obj) {
			DelayedTask other = (DelayedTask) obj;
			return owner.equals(other.owner);
		}

		@Override
		public int hashCode() {
			return owner.hashCode();
		}

	}

	private static final SingletonsPerContext<DelayedExecutionTools> theInstances = new SingletonsPerContext<>();

	private static final int WAITSAVEMS = 250;


	/**
	 * Keeps one instance per context; creating it also starts its polling loop.
	 */
	public static synchronized DelayedExecutionTools getInstance(IContext ctx) {
		DelayedExecutionTools det = theInstances.get(ctx);
		if (det == null) {
			det = new DelayedExecutionTools(ctx);
			theInstances.put(ctx, det);
		}

		return det;
	}

	private final CopyOnWriteArrayList<DelayedTask> tasks = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;

	private DelayedExecutionTools(IContext ctx) {
		super(ctx);
		startThread();
	}

	public void addDelayedTask(Object owner, Runnable run, int delayMs, boolean forceAdd) {

		DelayedTask dt = new DelayedTask(owner, run, delayMs);
		if (tasks.contains(dt) == false || forceAdd) {
			tasks.add(dt);
		}

	}

	private void doDelayedTasks() {

		long now = System.currentTimeMillis();
		ArrayList<DelayedTask> doneTasks = new ArrayList<>();

		for (DelayedTask dt : tasks) {
			// A task is due once now reaches its creation time plus its delay: added at 1000 with
			// delay 500, it runs on the first pass at or after 1500, so at most about 250 ms late.
			if (now >= dt.delay + dt.timeAdded) {
				try {
					dt.run.run();
				} catch (Exception ex) {
					getContext().log(ex);
				}
				doneTasks.add(dt);
			}
		}
		for (DelayedTask done : doneTasks) {
			// Removal is by identity, because equals would also match a forced task of the same
			// owner that is not yet due.
			tasks.removeIf(t -> t == done);
		}
	}

	private void startThread() {

		getContext().getTools().threadPool.getExecutor(this.getClass().getName(), 1).execute(new Runnable() {

			@Override
			public void run() {
				while (running) {
					doDelayedTasks();
					getContext().getTools().threadTools.sleep(WAITSAVEMS);

				}

			}
		});
	}

	/**
	 * Drops pending tasks without running them and ends the loop after its current pass.
	 */
	public void waitForFinish() {
		tasks.clear();
		running = false;
	}

}
