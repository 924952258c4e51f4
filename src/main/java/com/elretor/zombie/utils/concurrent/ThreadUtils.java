/*
 * Helpers that run or schedule work on the Android main thread through one static Handler bound to
 * the main Looper, plus a factory that names worker threads by service.
 */
package com.elretor.zombie.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {

    /**
     * Static, so every instance posts to the same main-thread queue.
     */
    private final static Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ThreadUtils() {

    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void runOnUiThread(Runnable run) {
        // Runs synchronously when already on the main thread, otherwise queues it to run later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            run.run();
        } else {
            _uiHandler.post(run);
        }
    }

    public void postOnUiThread(Runnable run, long delay, boolean removeExisting) {
        // Drops pending posts of this same Runnable first, so repeated calls leave only one
        // pending run.
        if (removeExisting)
            _uiHandler.removeCallbacks(run);

        // A delay of zero or less posts without delay.
        if (delay > 0)
            _uiHandler.postDelayed(run, delay);
        else
            _uiHandler.post(run);
    }

    public void post(View view, Runnable r) {
        view.post(r);
    }

    public void removeUiThreadRunnable(Runnable r) {
        _uiHandler.removeCallbacks(r);
    }

    public static ThreadFactory getNamedThreadFactory(final String serviceName) {
        return new ThreadFactory() {
            // Each factory counts from 0, so a factory for "BackgroundExecutor" names threads
            // BackgroundExecutor-Thread-0, BackgroundExecutor-Thread-1 and so on.
            private int count = 0;
            @Override
            public Thread newThread(Runnable runnable) {
                // Takes group, priority and non-daemon status from the default factory and only
                // changes the name.
                Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                thread.setName(serviceName + "-Thread-" + count++);
                return thread;
            }
        };

    }
}
