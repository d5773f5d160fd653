/*
 * Creates the shared GL context at construction on the caller's thread. Callers then post GL work
 * to getHandler and use getEglHelper from there, and release queues the teardown behind that work.
 */
package egl;

import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own GL context, shared with the context current where it is made, for drawing
 * textures of that context into other surfaces.
 */
public class RenderThread extends HandlerThread {
    private final EglSurfaceHelper eglHelper;
    private Handler handler;

    /** Must be made on the thread where sharedContext is current. */
    public RenderThread(EGLContext sharedContext) {
        super("RenderThread");
        eglHelper = new EglSurfaceHelper(sharedContext);
    }

    public EglSurfaceHelper getEglHelper() {
        return eglHelper;
    }

    /** The handler of this thread; waits until the thread has started. */
    public synchronized Handler getHandler() {
        if (handler == null) {
            // Created once, on first use; because the method is synchronized, concurrent first
            // calls get the same Handler.
            handler = new Handler(getLooper());
        }
        return handler;
    }

    /** Releases the context on this thread after the work already posted, then ends the thread. */
    public void release() {
        getHandler().post(() -> {
            eglHelper.release();
            // quit drops messages posted after this one, so work queued after release never runs.
            quit();
        });
    }
}
