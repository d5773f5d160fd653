/*
 * Copies an external OES frame into an ordinary GL_TEXTURE_2D by rendering it through one
 * framebuffer, created at construction and reused for every frame. Each drawToTexture call
 * allocates a fresh texture, attaches it, draws with OesTextureFilter and unbinds the framebuffer;
 * release frees the filter and the framebuffer but not the returned textures.
 */
package app.render

import android.opengl.GLES20

/**
 * Draws an external OES texture into a new 2D texture through a framebuffer, so other filters and
 * a shared context can sample the frame.
 */
class OesFboRenderer {

    private val oesFilter = OesTextureFilter()

    /**
     * Generated in the initializer, so the object must be built on a thread with a current GL
     * context, like every GLES20 call here.
     */
    private val framebufferIds = IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }

    /**
     * Draws the OES texture, with the SurfaceTexture's transform, into a new width x height RGBA
     * texture and returns it; the caller must delete it. Framebuffer 0 is bound again afterwards.
     */
    fun drawToTexture(transformMatrix: FloatArray, oesTextureId: Int, width: Int, height: Int): Int {
        val textureIds = IntArray(1)
        GLES20.glGenTextures(1, textureIds, 0)
        val textureId = textureIds[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat())
        // A null pixel pointer only reserves width x height RGBA storage; the draw below fills it.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height,
            0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
        )
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0])
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, textureId, 0
        )
        // The viewport is left at width x height afterwards, so the caller must set its own before
        // drawing to the screen.
        GLES20.glViewport(0, 0, width, height)
        oesFilter.drawWithTransform(transformMatrix, oesTextureId)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return textureId
    }

    fun release() {
        oesFilter.release()
        GLES20.glDeleteFramebuffers(1, framebufferIds, 0)
    }
}
