package com.bririlin.appstudio.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's own AsyncTask: {@link #doInBackground} runs on an executor, then
 * {@link #onPostExecute} (or {@link #onCancelled} when the task was cancelled)
 * runs on the main thread. {@link #execute} runs tasks one after another;
 * {@link #executeOnExecutor} with {@link #THREAD_POOL_EXECUTOR} runs them in parallel.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> {

    private static final String TAG = AsyncTaskCompat.class.getSimpleName();

    /** Runs every task it is given at once, each on a thread of its own. */
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();

    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final int mThreadPriority;
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mStarted = new AtomicBoolean();
    private final AtomicBoolean mFinished = new AtomicBoolean();
    private volatile FutureTask<Result> mFuture;

    public AsyncTaskCompat() {
        this(Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * @param threadPriority the {@link Process} priority to do the background work at
     */
    protected AsyncTaskCompat(int threadPriority) {
        mThreadPriority = threadPriority;
    }

    protected abstract Result doInBackground(Params... params);

    /** Called on the main thread with the result of {@link #doInBackground}. */
    protected void onPostExecute(Result result) {
    }

    /** Called on the main thread instead of {@link #onPostExecute} once cancelled. */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /** Queues the task behind the other tasks started with this method. */
    public AsyncTaskCompat<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    public final AsyncTaskCompat<Params, Progress, Result> executeOnExecutor(Executor executor,
            final Params... params) {
        mFuture = createFuture(new Callable<Result>() {
            @Override
            public Result call() {
                mStarted.set(true);
                Process.setThreadPriority(mThreadPriority);
                Result result = null;
                try {
                    if (!isCancelled()) {
                        result = doInBackground(params);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Background work failed", t);
                } finally {
                    postFinish(result);
                }
                return result;
            }
        });
        executor.execute(mFuture);
        return this;
    }

    /**
     * Wraps the background work into the future that the executor runs.
     */
    protected FutureTask<Result> createFuture(Callable<Result> work) {
        return new FutureTask<Result>(work);
    }

    /**
     * Cancels the task: {@link #isCancelled} turns true, a task that has not
     * started yet never runs, and {@link #onCancelled} is called instead of
     * {@link #onPostExecute}.
     *
     * @param mayInterruptIfRunning whether to interrupt the thread running the task
     * @return false when the task had already finished
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        FutureTask<Result> future = mFuture;
        boolean cancelled = future != null && future.cancel(mayInterruptIfRunning);
        if (cancelled && !mStarted.get()) {
            /* it will never run, so nothing else reports the end */
            postFinish(null);
        }
        return cancelled;
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    private void postFinish(final Result result) {
        if (mFinished.compareAndSet(false, true)) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled()) {
                        onCancelled(result);
                    } else {
                        onPostExecute(result);
                    }
                }
            });
        }
    }
}
