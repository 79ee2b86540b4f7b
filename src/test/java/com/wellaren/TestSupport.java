package com.wellaren;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.util.BackgroundTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app, MainActivity on a module, the forum stand-in server, waiting. */
public final class TestSupport {

    public static final long INLINE_WEB = 1, LINK_WEB = 2, FORUM = 3;

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** The forum stand-in server on a free port, set as the forum module's server. */
    public static HttpServer forumServer(String dataFile) throws Exception {
        HttpServer server = forum.ForumServer.start(0, dataFile);
        app().dataManager.getModule(FORUM).url = "http://127.0.0.1:" + server.getAddress().getPort();
        return server;
    }

    public static ActivityController<MainActivity> main(long moduleId) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("ModuleId", moduleId)).setup();
        settle();
        return controller;
    }

    private static Thread worker;

    /** Runs the main looper until the background tasks and what they posted are done. */
    public static void settle() {
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (workerWaits()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (workerWaits()) {
                    return;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new AssertionError("background work did not finish");
    }

    /** True when the worker thread is parked on an empty queue: no task is queued, just taken or running. */
    private static boolean workerWaits() {
        try {
            if (worker == null) {
                worker = BackgroundTask.EXECUTOR.submit(Thread::currentThread).get();
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return worker.getState() == Thread.State.WAITING && BackgroundTask.EXECUTOR.getQueue().isEmpty()
                && BackgroundTask.EXECUTOR.getActiveCount() == 0;
    }
}
