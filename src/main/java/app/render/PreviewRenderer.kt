/*
 * Renders a SurfaceTexture's frames to a GLSurfaceView and, while an output Surface is attached,
 * also sends each frame blended with a bitmap overlay to that Surface from a second render thread.
 * onSurfaceCreated creates the external texture, its SurfaceTexture and the filters, then starts
 * the render thread with the current EGL context. Each onDrawFrame latches the newest frame and
 * draws it to the view; if eglSurface is set it also builds two fresh textures and posts
 * renderFrame, which draws the blend to eglSurface, swaps, and deletes both textures. Public
 * methods only queue work to the GL thread, where these fields are used.
 */
package app.render

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.Surface
import android.view.TextureView
import egl.EglSurfaceHelper
import egl.RenderThread
import glutil.TextureUtils
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import javax.microedition.khronos.opengles.GL10

/**
 * textureListener is told of the SurfaceTexture and of size changes, as a TextureView would report
 * them.
 */
class PreviewRenderer(private val glSurfaceView: GLSurfaceView, private val textureListener: TextureView.SurfaceTextureListener) : GLSurfaceView.Renderer,
    SurfaceTexture.OnFrameAvailableListener {
    private var textureId: Int = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var passthroughFilter: PassthroughFilter? = null
    private var oesFilter: OesTextureFilter? = null
    private var blendFilter: TwoInputBlendFilter? = null
    private var oesFboRenderer: OesFboRenderer? = null
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var renderThread: RenderThread? = null
    private var eglHelper: EglSurfaceHelper? = null
    private var egl: EGL10? = null
    /**
     * Volatile because attachSurface writes it on the GL thread, destroyEglSurface clears it on
     * the render thread, and both threads read it.
     */
    @Volatile
    private var eglSurface: EGLSurface? = null
    private var eglDisplay: EGLDisplay? = null
    /**
     * Stays 0 until setOverlay runs; applyOverlay then replaces it with the id returned by
     * TextureUtils.loadTexture.
     */
    private var overlayTextureId: Int = 0

    override fun onDrawFrame(gl: GL10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val surfaceTexture = surfaceTexture
        if (surfaceTexture != null) {
            // updateTexImage latches the newest frame into textureId and has to run on the thread
            // whose context owns that texture, which is this GL thread.
            surfaceTexture.updateTexImage()
            // Filled with 16 column-major floats for this frame; the same matrix goes to the view
            // draw and to the off-screen pass.
            val mtx = FloatArray(16)
            surfaceTexture.getTransformMatrix(mtx)
            if (eglSurface != null) {
                GLES20.glViewport(0, 0, viewWidth, viewHeight)
                oesFilter?.drawWithTransform(mtx, textureId)
                // Both textures are created on this thread for every frame and passed to the
                // render thread, which deletes them in renderFrame's finally block.
                val oesFboTextureId = oesFboRenderer!!.drawToTexture(mtx, textureId, viewWidth, viewHeight)
                val blendTextureId = blendFilter!!.blend(oesFboTextureId, overlayTextureId, viewWidth, viewHeight)
                renderThread!!.getHandler().post {
                    renderFrame(blendTextureId, oesFboTextureId)
                }
            } else {
                GLES20.glViewport(0, 0, viewWidth, viewHeight)
                oesFilter?.drawWithTransform(mtx, textureId)
            }
        }
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        // surfaceTexture!! relies on onSurfaceCreated, which GLSurfaceView calls before
        // onSurfaceChanged, having set it.
        textureListener.onSurfaceTextureSizeChanged(surfaceTexture!!, width, height)
        viewWidth = width
        viewHeight = height
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig?) {
        textureId = TextureUtils.createOesTexture()
        //create surface texture with renderer textureId
        surfaceTexture = SurfaceTexture(textureId)
        // Each new frame calls onFrameAvailable, which requests a render so onDrawFrame runs and
        // latches it.
        surfaceTexture!!.setOnFrameAvailableListener(this)
        // The size reported here is 0×0; the real size reaches the listener in onSurfaceChanged.
        textureListener.onSurfaceTextureAvailable(surfaceTexture!!, 0, 0)

        //create texture filter
        passthroughFilter = PassthroughFilter()
        oesFilter = OesTextureFilter()
        blendFilter = TwoInputBlendFilter()
        oesFboRenderer = OesFboRenderer()

        initEgl()
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
    }

    private fun initEgl() {
        // eglGetCurrentContext returns a context only on a thread where one is current, so it is
        // captured here on the GL thread. A render thread from an earlier GL context ends first.
        renderThread?.release()
        renderThread = RenderThread(EGL14.eglGetCurrentContext())
        eglHelper = renderThread!!.getEglHelper()
        egl = EGLContext.getEGL() as EGL10
        eglDisplay = egl!!.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        renderThread!!.start()
    }

    private fun renderFrame(blendTextureId: Int, oesFboTextureId: Int) {
        try {
            val currentSurface = eglSurface
            // Makes eglSurface current for both drawing and reading on the render thread's context
            // before any GL call.
            eglHelper!!.makeCurrent(currentSurface, currentSurface)
            val width = IntArray(1)
            egl!!.eglQuerySurface(
                egl!!.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY),
                eglSurface, EGL10.EGL_WIDTH, width
            )
            val height = IntArray(1)
            egl!!.eglQuerySurface(
                egl!!.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY),
                eglSurface, EGL10.EGL_HEIGHT, height
            )
            // The viewport comes from the EGL surface rather than from viewWidth×viewHeight, so
            // the blend texture built at view size is stretched to fill it; a 1280×720 surface
            // gets glViewport(0, 0, 1280, 720).
            GLES20.glViewport(0, 0, width[0], height[0])
            passthroughFilter?.drawTexture(blendTextureId)
            egl!!.eglSwapBuffers(eglDisplay, eglSurface)
        } catch (ignore: Exception) {
            //ignore
        } finally {
            // finally runs whether drawing succeeded or threw, so the two per-frame textures from
            // onDrawFrame are deleted after each task.
            GLES20.glDeleteTextures(1, intArrayOf(oesFboTextureId), 0)
            GLES20.glDeleteTextures(1, intArrayOf(blendTextureId), 0)
        }
    }

    private fun freeGlResources() {
        renderThread?.release()
        passthroughFilter?.release()
        oesFilter?.release()
        blendFilter?.release()
        oesFboRenderer?.release()
        surfaceTexture?.release()
        // Both ids go in one call; glDeleteTextures ignores the id 0, which overlayTextureId still
        // holds if no overlay was ever set.
        GLES20.glDeleteTextures(2, intArrayOf(textureId, overlayTextureId), 0)
    }

    private fun destroyEglSurface() {
        eglHelper?.destroySurface(eglSurface)
        this.eglSurface = null
    }

    /**
     * GL objects may only be touched on the thread holding their context, so these calls are
     * queued to the GLSurfaceView thread. The target surface is destroyed on the render thread,
     * after the frames already posted to it.
     */
    fun release() {
        glSurfaceView.queueEvent { freeGlResources() }
    }

    fun setSurface(surface: Surface) {
        glSurfaceView.queueEvent { attachSurface(surface) }
    }

    fun detachSurface() {
        // The first hop reaches the GL thread, where renderThread is assigned; posting to its
        // handler queues the destruction behind renderFrame tasks posted earlier.
        glSurfaceView.queueEvent { renderThread?.getHandler()?.post { destroyEglSurface() } }
    }

    fun setOverlay(bitmap: Bitmap) {
        glSurfaceView.queueEvent { applyOverlay(bitmap) }
    }

    private fun applyOverlay(bitmap: Bitmap) {
        // -1 is passed while no overlay texture exists (id 0), otherwise the current id; whatever
        // id comes back becomes overlayTextureId.
        this.overlayTextureId = TextureUtils.loadTexture(bitmap, if (overlayTextureId == 0) -1 else overlayTextureId)
    }

    private fun attachSurface(surface: Surface) {
        // Stays null while eglHelper is null, and onDrawFrame then keeps drawing to the view only.
        eglSurface = eglHelper?.createWindowSurface(surface)
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        glSurfaceView.requestRender()
    }
}
