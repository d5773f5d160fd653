package common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;

public class AppExecutors {
    private static AppExecutors instance;
    private final Executor backgroundExecutor;
    private final Executor mainThreadExecutor;

    private AppExecutors() {
        // A looper thread, so background tasks may create Handlers (LocationHelper posts its
        // delayed stop from one).
        HandlerThread thread = new HandlerThread("app-background");
        thread.start();
        Handler backgroundHandler = new Handler(thread.getLooper());
        Handler mainHandler = new Handler(Looper.getMainLooper());
        backgroundExecutor = backgroundHandler::post;
        mainThreadExecutor = mainHandler::post;
    }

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
