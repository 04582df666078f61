/*
 * Submits a list of FutureTasks to an executor, then blocks on each in list order until all
 * finish, rethrowing the first failure met.
 */
package org.op.tools.threading;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

public class ExecutorTools {

	public static void executeAll(ExecutorService es, List<FutureTask> tasks) {
		for (FutureTask ft : tasks) {
			es.execute(ft);
		}

	}

	public static void getAll(List<FutureTask> tasks) throws InterruptedException, ExecutionException {
		for (FutureTask f : tasks) {
			f.get(); // blocking
		}

	}

}
