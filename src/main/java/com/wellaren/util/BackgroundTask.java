package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Work off the main thread: onPreExecute, then doInBackground on the app's one worker thread (so
 * tasks run in the order they were started), then onPostExecute on the main thread.
 */
public abstract class BackgroundTask {

    public enum Status { PENDING, RUNNING, FINISHED }

    public static final ThreadPoolExecutor EXECUTOR =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    public volatile Status status = Status.PENDING;

    protected abstract Object doInBackground();

    protected void onPreExecute() {
    }

    protected void onPostExecute(Object result) {
    }

    protected void onCancelled() {
    }

    public final void execute(Void... params) {
        status = Status.RUNNING;
        onPreExecute();
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final Object result = doInBackground();
            main.post(() -> {
                status = Status.FINISHED;
                onPostExecute(result);
            });
        });
    }
}
