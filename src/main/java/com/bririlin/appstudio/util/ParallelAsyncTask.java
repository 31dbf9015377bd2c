/*
 * Gives AsyncTaskCompat subclasses one call, parallelExecute, that starts the task on the shared
 * THREAD_POOL_EXECUTOR with the given parameters and returns the task.
 */
package com.bririlin.appstudio.util;

/**
 * 类似 AsyncTask ，区别在于不同并发的AsyncTask在不同版本的android系统下执行情况不同，
 * ParallelAsyncTask 保证在所有android系统版本下并发执行
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTaskCompat<Params, Progress, Result> {

    public final AsyncTaskCompat<Params, Progress, Result> parallelExecute(Params... params) {
        return executeOnExecutor(AsyncTaskCompat.THREAD_POOL_EXECUTOR, params);
    }

}
