/*
 * Draws a GL_TEXTURE_EXTERNAL_OES texture as a full-screen quad, applying a per-frame matrix to
 * its texture coordinates. The constructor compiles both shaders and links them into one program,
 * so it must run on a thread with a current GL context, as must drawWithTransform and release.
 * drawWithTransform binds the texture to unit 0, uploads the matrix, points both attributes at the
 * fixed quad buffers, draws, then unbinds what it set.
 */
package app.render

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

class OesTextureFilter {

    /**
     * inputTextureCoordinate arrives as 2 floats, so GL fills z=0 and w=1 and the matrix's
     * translation column takes effect; e.g. a matrix that flips t maps (0,0) to (0,1).
     */
    private val vertexShader = """
        attribute vec4 vertex_position;
        attribute vec4 inputTextureCoordinate;
        uniform mat4 transformMatrix;
        varying vec2 textureCoordinate;
        void main()
        {
            gl_Position = vertex_position;
            textureCoordinate = (transformMatrix * inputTextureCoordinate).xy;
        }""".trimIndent()
    /**
     * The extension line is required for samplerExternalOES; inputImageTexture is never set, so it
     * keeps the default value 0 and samples unit 0, where drawWithTransform binds the texture.
     */
    private val fragmentShader = """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;
        varying vec2 textureCoordinate;
        uniform samplerExternalOES inputImageTexture;
        void main()
        {
             gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
        }""".trimIndent()

    /**
     * Four corners in triangle-strip order: triangles (-1,-1),(1,-1),(-1,1) and
     * (1,-1),(-1,1),(1,1) together cover all of clip space.
     */
    private val vertexCoords = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )
    /**
     * 8 floats × 4 bytes = 32 bytes of direct, native-order memory for glVertexAttribPointer;
     * position(0) rewinds after put so GL reads from the first vertex.
     */
    private val vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(vertexCoords).apply { position(0) }

    /**
     * Paired by index with vertexCoords, so before the transform clip (-1,-1) samples (0,0) and
     * clip (1,1) samples (1,1).
     */
    private val textureCoords = floatArrayOf(
        0f, 0f,
        1f, 0f,
        0f, 1f,
        1f, 1f
    )
    private val textureBuffer = ByteBuffer.allocateDirect(textureCoords.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(textureCoords).apply { position(0) }

    private val program: Int

    init {
        // load shader objects
        val vShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader)
        val fShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)

        // 创造OpenGL ES程序
        program = GLES20.glCreateProgram()

        // 将顶点着色器加入到程序
        GLES20.glAttachShader(program, vShader)

        // 将片元着色器加入到程序中
        GLES20.glAttachShader(program, fShader)

        // 连接到着色器程序
        GLES20.glLinkProgram(program)
    }

    /**
     * 加载制定shader的方法
     *
     * @param type       shader的类型  GLES20.GL_VERTEX_SHADER   GLES20.GL_FRAGMENT_SHADER
     * @param shaderCode shader脚本的代码
     * @return shader索引
     */
    private fun compileShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * transformMatrix must hold 16 floats in column-major order, as
     * SurfaceTexture.getTransformMatrix fills them; the viewport set by the caller decides where
     * the quad lands.
     */
    fun drawWithTransform(transformMatrix: FloatArray, textureId: Int) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        val uMatrix = GLES20.glGetUniformLocation(program, "transformMatrix")
        GLES20.glUniformMatrix4fv(uMatrix, 1, false, transformMatrix, 0)
        val vPosition = GLES20.glGetAttribLocation(program, "vertex_position")
        GLES20.glEnableVertexAttribArray(vPosition)
        GLES20.glVertexAttribPointer(vPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        val vTexCoord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate")
        GLES20.glEnableVertexAttribArray(vTexCoord)
        GLES20.glVertexAttribPointer(vTexCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(vPosition)
        GLES20.glDisableVertexAttribArray(vTexCoord)
        // Unbinding the texture and program means the next filter sharing this context starts
        // without this draw's bindings.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES20.glUseProgram(0)
    }

    fun release() {
        GLES20.glDeleteProgram(program)
    }
}
