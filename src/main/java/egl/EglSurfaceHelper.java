/*
 * Builds one EGL10 display, config and ES 2 context at construction and keeps them for the
 * helper's whole life. Callers create window surfaces, make the context current with a surface on
 * their own thread, draw, and destroy their surfaces before release. Every surface uses the single
 * config chosen here.
 */
package egl;

import android.opengl.EGL14;
import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * A GL ES 2 context that shares textures with another context, and window surfaces to draw into
 * with it. Made with EGL10, as the renderer queries and swaps its surfaces with EGL10.
 */
public class EglSurfaceHelper {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final EGL10 egl = (EGL10) EGLContext.getEGL();
    private final EGLDisplay display;
    private final EGLConfig config;
    private final EGLContext context;

    /**
     * Must run on the thread where sharedContext is current: EGL10 cannot wrap an EGL14 handle, so
     * the context to share is taken as EGL10's current one.
     */
    public EglSurfaceHelper(android.opengl.EGLContext sharedContext) {
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The version numbers written into the array are not used.
        egl.eglInitialize(display, new int[2]);
        int[] attributes = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        // Takes the first config that has 8 bits per channel and can render ES 2.
        egl.eglChooseConfig(display, attributes, configs, 1, new int[1]);
        config = configs[0];
        // EGL14.EGL_NO_CONTEXT gives an unshared context; any other value only turns sharing on,
        // and the context current on this thread is the one shared.
        EGLContext share = EGL14.EGL_NO_CONTEXT.equals(sharedContext) ? EGL10.EGL_NO_CONTEXT : egl.eglGetCurrentContext();
        // Asks for client version 2, so GLES20 calls work once the context is current.
        context = egl.eglCreateContext(display, config, share, new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
    }

    public EGLSurface createWindowSurface(Surface surface) {
        // Made with this helper's config, so the surface matches the context in makeCurrent.
        return egl.eglCreateWindowSurface(display, config, surface, new int[]{EGL10.EGL_NONE});
    }

    /** Makes this helper's context current on the calling thread with the given surfaces. */
    public void makeCurrent(EGLSurface draw, EGLSurface read) {
        egl.eglMakeCurrent(display, draw, read, context);
    }

    public void destroySurface(EGLSurface surface) {
        // release does not destroy surfaces, so call this for each surface from
        // createWindowSurface first.
        egl.eglDestroySurface(display, surface);
    }

    /** Detaches and destroys the context; call it on the thread that made it current. */
    public void release() {
        // Unbinding first lets the context be destroyed at once, rather than only when it stops
        // being current.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(display, context);
    }
}
