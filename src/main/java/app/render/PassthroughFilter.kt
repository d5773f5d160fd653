/*
 * Draws an ordinary GL_TEXTURE_2D texture unchanged as a full-screen quad. Construction compiles
 * and links the program, so the constructor, drawTexture and release all need a GL context current
 * on the calling thread. drawTexture binds the texture to unit 0, points the sampler uniform at
 * that unit, feeds the fixed quad and texture-coordinate buffers to the two attributes and draws a
 * four-vertex strip, then resets the texture binding and program.
 */
package app.render

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * 普通的纹理过滤类
 */
class PassthroughFilter {
    /**
     * Texture coordinates pass through without any matrix, so texture (0,0) lands on clip (-1,-1)
     * and the image keeps its stored orientation.
     */
    private val vertexShader = """attribute vec4 vertex_position;
attribute vec4 inputTextureCoordinate;
varying vec2 textureCoordinate;
void main()
{
    gl_Position = vertex_position;
    textureCoordinate =  inputTextureCoordinate.xy;
}""".trimIndent()
    private val fragmentShader = """precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
void main()
{
     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
}""".trimIndent()

    /**
     * Strip order (-1,-1),(1,-1),(-1,1),(1,1) yields two triangles that fill the whole viewport.
     */
    private val vertexCoords = floatArrayOf(
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
    )
    /**
     * 32 bytes (8 floats × 4) of direct native-order memory; position(0) after put lets GL read
     * from the first float.
     */
    private val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(vertexCoords.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertexCoords).apply { position(0) }

    private val textureCoords = floatArrayOf(
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f
    )
    private val textureBuffer: FloatBuffer = ByteBuffer.allocateDirect(textureCoords.size * 4)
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
        val compiled = IntArray(1)
        // Reads GL_COMPILE_STATUS into compiled[0]; 0 means the compile failed, and the method
        // then returns 0 in place of the handle.
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            return 0
        }
        return shader
    }

    /**
     * textureId must name a GL_TEXTURE_2D texture; the caller's viewport decides the output area,
     * e.g. PreviewRenderer.renderFrame sets it to the EGL surface size first.
     */
    fun drawTexture(textureId: Int) {
        GLES20.glUseProgram(program)
        val uTexture = GLES20.glGetUniformLocation(program, "inputImageTexture")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // The sampler is set to 0 to match GL_TEXTURE0, activated above.
        GLES20.glUniform1i(uTexture, 0)
        val vPosition = GLES20.glGetAttribLocation(program, "vertex_position")
        GLES20.glEnableVertexAttribArray(vPosition)
        GLES20.glVertexAttribPointer(vPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        val vTexCoord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate")
        GLES20.glEnableVertexAttribArray(vTexCoord)
        GLES20.glVertexAttribPointer(vTexCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(vPosition)
        GLES20.glDisableVertexAttribArray(vTexCoord)
        // Leaves GL_TEXTURE_2D and the program unbound so later draws in this context start
        // without this draw's state.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)
    }
    fun release() {
        GLES20.glDeleteProgram(program)
    }
}
