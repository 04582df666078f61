/*
 * Chains processors into a pipeline by feeding each one's output queue into the next one's input.
 * It starts them together and cancels all of them when any of them reports an exception.
 * Cancel-cause observers are told only of non-null causes.
 */
package org.op.tools.threading.pipeline;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.observers.Delegs;

public class PipelineProcessor {

	public final ArrayList<Delegs.ExceptionObserver> observersCancelCause = new ArrayList<Delegs.ExceptionObserver>();

	List<QueueProcessor> procs = new ArrayList<QueueProcessor>();
	boolean cancelled = false;

	public void begin() {
		cancelled = false;
		Delegs.ExceptionObserver excObs = new Delegs.ExceptionObserver() {
			@Override
			public void invoke(Exception e) {
				cancel(e);
			}
		};
		for (QueueProcessor proc : procs) {
			proc.setPipeline(this);
			proc.observersException.add(excObs);
			proc.begin();
		}
	}

	public void cancel() {
		cancel(null);
	}

	public void cancel(Exception cause) {
		cancelled = true;
		for (QueueProcessor proc : procs)
			proc.cancel(cause);
		triggerCancelCause(cause);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Reaches only the processors already set, so it must be called after setProcessors.
	 */
	public void setExceptionObserver(Delegs.ExceptionObserver exceptionObserver) {
		for (QueueProcessor qp : procs)
			qp.observersException.add(exceptionObserver);
	}

	public void setProcessors(List<QueueProcessor> procs) {
		this.procs = procs;
		// The first processor keeps the input queue it was built with.
		for (int i = 1; i < procs.size(); i++) {
			procs.get(i).setInQueue(procs.get(i - 1).getOutQueue());
		}
	}

	public void triggerCancelCause(Exception cause) {
		if (cause != null)
			for (Delegs.ExceptionObserver obs : observersCancelCause) {
				obs.invoke(cause);
			}

	}
}
