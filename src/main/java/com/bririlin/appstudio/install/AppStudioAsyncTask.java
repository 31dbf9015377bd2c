package com.bririlin.appstudio.install;

import com.bririlin.appstudio.util.AsyncTaskCompat;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An {@link AsyncTaskCompat} whose background work runs at the given thread
 * priority and is wrapped in a {@link PrioritizedFuture}. Started with
 * {@link #execute}, tasks wait in a shared queue where the lowest priority
 * value runs first (equal values in the order they were started).
 */
public abstract class AppStudioAsyncTask<Params, Progress, Result> extends AsyncTaskCompat<Params, Progress, Result> {

	private static final int PRIORITY_THREADS = 2;

	private static final Executor sPriorityExecutor = new ThreadPoolExecutor(PRIORITY_THREADS,
			PRIORITY_THREADS, 1, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

	private int mPriority;

	/**
	 * @param threadPriority the android.os.Process priority of the background work
	 */
	public AppStudioAsyncTask(int threadPriority) {
		this(threadPriority, 0);
	}

	/**
	 * @param threadPriority the android.os.Process priority of the background work
	 * @param priority the place in the queue: lower values run first
	 */
	public AppStudioAsyncTask(int threadPriority, int priority) {
		super(threadPriority);
		mPriority = priority;
	}

	@Override
	protected FutureTask<Result> createFuture(Callable<Result> work) {
		return new PrioritizedFuture<Result>(work, mPriority);
	}

	@Override
	public AsyncTaskCompat<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(sPriorityExecutor, params);
	}
}
