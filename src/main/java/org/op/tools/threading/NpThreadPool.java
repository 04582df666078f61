package org.op.tools.threading;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

/**
 * general threadpools that are resettable from anywhere, looked up by name.
 */
public class NpThreadPool extends ContextOwner {

	/**
	 * One executor per name.
	 */
	HashMap<String, ExecutorService> execServices = new HashMap<String, ExecutorService>();

	public NpThreadPool(IContext ctx){
		super(ctx);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// shutdown lets queued tasks still finish. Errors are ignored.
		for (ExecutorService es : execServices.values()) {
			try {
				es.shutdown();
			} catch (Exception e) {
			}
		}
	};

	public ExecutorService getExecutor(String name, int creationSize) {
		return getExecutor(name, creationSize, false);
	}

	/**
	 * get an executor from this pool with as many threads as there are cores or
	 * a given number create it with the amount of threads if creationSize >0
	 * and if it is not already in our list. otherwise, get it from the list.
	 */
	public synchronized ExecutorService getExecutor(String name, int creationSize, boolean replaceIfExists) {
		// The existing pool is stopped with shutdownNow, which interrupts its running tasks.
		if (replaceIfExists)
			terminateExecutor(name);
		if (execServices.containsKey(name) == false) {
			// creationSize only applies when the name is new. For an existing name it is ignored.
			// A value of 0 or less means one thread per available processor.
			if (creationSize <= 0) {
				creationSize = Runtime.getRuntime().availableProcessors(); // default
																				// size
			}
			ExecutorService es = Executors.newFixedThreadPool(creationSize);
			execServices.put(name, es);
		}

		return execServices.get(name);
	}

	/**
	 * interrupts all threads in all pools
	 */
	public synchronized void shutdownNow() {
		// Executors stay in the map, so getExecutor returns the same shut-down instance for that
		// name until terminateExecutor or replaceIfExists removes it.
		for (ExecutorService es : execServices.values()) {
			es.shutdownNow();
		}

	}

	/**
	 * shutsDown an executor and kicks it from the list. pass the same to
	 * getExecutor(String name, int size) to create a new one after that.
	 */
	public synchronized void terminateExecutor(String name) {

		if (execServices.containsKey(name)) {
			ExecutorService es = execServices.get(name);
			es.shutdownNow();
			execServices.remove(name);
		}

	}

}
