/*
 * Offers two shared executors from a lazily created singleton. One is a background thread that
 * runs submitted tasks one at a time, in order; the other posts tasks to the main thread's looper.
 */
package common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {
    private static AppExecutors instance;
    private final Executor backgroundExecutor;
    private final Executor mainThreadExecutor;

    private AppExecutors() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        backgroundExecutor = Executors.newSingleThreadExecutor();
        mainThreadExecutor = mainHandler::post;
    }

    /**
     * The method is synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor backgroundExecutor() {
        return backgroundExecutor;
    }

    public Executor mainThreadExecutor() {
        return mainThreadExecutor;
    }
}
