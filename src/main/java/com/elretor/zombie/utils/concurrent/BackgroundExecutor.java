/*
 * Injectable singleton that forwards each submitted Runnable to one cached thread pool whose
 * threads are named from "BackgroundExecutor".
 */
package com.elretor.zombie.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {

	private Executor _instance;

	@Inject
	public BackgroundExecutor() {
		// A cached pool creates threads on demand and reuses idle ones, so it puts no upper bound
		// on how many tasks run at once.
		_instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
	}

	@Override
	public void execute(Runnable runnable) {
		_instance.execute(runnable);
	}

}
