/*
 * Blends two GL_TEXTURE_2D textures into a newly created texture of a given size by drawing a
 * full-screen quad into an off-screen framebuffer. init links the program, deletes the attached
 * shader objects and generates the single framebuffer that every blend call reuses. blend first
 * calls createOutputTexture, which allocates an empty RGBA texture, attaches it to that
 * framebuffer, checks completeness and sets the viewport; it then draws with the first texture on
 * unit 0 and the second on unit 1. The returned texture belongs to the caller, who must delete it;
 * release frees only the program and the framebuffer.
 */
package app.render

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class TwoInputBlendFilter {

    /**
     * Positions and texture coordinates pass through unchanged, so each output pixel samples both
     * inputs at the same normalized coordinate.
     */
    private val vertexShader = """attribute vec4 vertex_position;
attribute mediump vec4 input_texture_coordinate;
varying mediump vec2 texture_coordinate;
void main()
 {
   gl_Position = vertex_position;
   texture_coordinate = input_texture_coordinate.xy;
 }
"""

    /**
     * mix(dst, src, src.a) gives dst·(1−a) + src·a per channel, alpha included: dst (1,0,0,1) with
     * src (1,1,1,0.25) gives (1,0.25,0.25,0.8125); a src alpha of 0 keeps dst and 1 replaces it.
     */
    private val fragmentShader = """precision lowp float;
varying mediump vec2 texture_coordinate;
uniform sampler2D dst_frame;
uniform sampler2D src_frame;
 void main() {
     vec4 dst_color = texture2D(dst_frame, texture_coordinate);
     vec4 src_color = texture2D(src_frame, texture_coordinate);
     vec4 color = clamp(mix(dst_color,src_color,src_color.a), 0.0, 1.0);
     gl_FragColor = color;
  }""".trimIndent()
    /**
     * Strip order gives two triangles that cover the whole framebuffer.
     */
    private val vertexCoords = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(vertexCoords.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(vertexCoords).apply { position(0) }

    /**
     * Paired by index with vertexCoords, so the texture's (0,0) corner, the first texel row in
     * memory, is written at clip (-1,-1).
     */
    private val textureCoords = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    private val textureBuffer: FloatBuffer = ByteBuffer.allocateDirect(textureCoords.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(textureCoords).apply { position(0) }
    /**
     * One framebuffer, generated in init and reused by each blend; only its colour attachment
     * changes from call to call.
     */
    private val framebufferIds = IntArray(1)

    private val program: Int

    init {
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
        // The linked program keeps what it needs; the shader objects can go.
        GLES20.glDeleteShader(vShader)
        GLES20.glDeleteShader(fShader)
        GLES20.glGenFramebuffers(1, framebufferIds, 0)
    }

    /**
     * Returns with the framebuffer still bound and the new texture as its colour attachment, so
     * blend's draw lands in that texture.
     */
    private fun createOutputTexture(width: Int, height: Int): Int {
        val textureIds = IntArray(1)
        GLES20.glGenTextures(1, textureIds, 0)
        val textureId = textureIds[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // The minification filter uses no mipmaps, so level 0 alone makes the texture complete.
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST.toFloat()
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        // GLES 2.0 needs clamp-to-edge wrapping for a non-power-of-two texture to be complete.
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE.toFloat()
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE.toFloat()
        )
        // Allocate graphics memory for the texture
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height,
            0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
        )
        // Each call attaches a fresh texture, replacing the previous call's attachment; the
        // earlier texture keeps its contents and stays valid for its owner.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0])
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, textureId, 0
        )
        // A zero width or height makes the attachment incomplete, and the RuntimeException
        // propagates out of blend.
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw RuntimeException("Framebuffer not complete, status=$status")
        }
        // match the viewport to the output texture
        GLES20.glViewport(0, 0, width, height)
        return textureId
    }

    /**
     * 加载制定shader的方法
     *
     * @param type       - shader的类型  GLES20.GL_VERTEX_SHADER   GLES20.GL_FRAGMENT_SHADER
     * @param shaderCode - shader脚本的代码
     * @return - shader索引
     */
    private fun compileShader(type: Int, shaderCode: String): Int {

        // 创建一个vertex shader type(GLES20.GL_VERTEX_SHADER)
        // 或fragment shader type(GLES20.GL_FRAGMENT_SHADER)
        val shader = GLES20.glCreateShader(type)

        // 将脚本内容加载到shader
        GLES20.glShaderSource(shader, shaderCode)

        // 编译shader
        GLES20.glCompileShader(shader)

        // 存放编译状态的数组
        val compiled = IntArray(1)

        // 获取Shader的编译情况
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)

        // A failed compile returns 0 rather than the shader handle.
        if (compiled[0] == 0) {
            return 0
        }
        return shader
    }

    /**
     * dstTextureId goes to unit 0 and srcTextureId to unit 1, and src's alpha decides the mix;
     * PreviewRenderer passes the frame as dst and the overlay as src. The viewport stays at
     * width×height afterwards.
     */
    fun blend(dstTextureId: Int, srcTextureId: Int, width: Int, height: Int): Int {
        val textureId = createOutputTexture(width, height)
        GLES20.glUseProgram(program)
        val vertex_position = GLES20.glGetAttribLocation(program, "vertex_position")
        GLES20.glEnableVertexAttribArray(vertex_position)
        GLES20.glVertexAttribPointer(vertex_position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)

        val vTexCoord = GLES20.glGetAttribLocation(program, "input_texture_coordinate")
        GLES20.glEnableVertexAttribArray(vTexCoord)
        GLES20.glVertexAttribPointer(vTexCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer)

        val dstFrame = GLES20.glGetUniformLocation(program, "dst_frame")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dstTextureId)
        GLES20.glUniform1i(dstFrame, 0)

        val srcFrame = GLES20.glGetUniformLocation(program, "src_frame")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTextureId)
        GLES20.glUniform1i(srcFrame, 1)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(vertex_position)
        GLES20.glDisableVertexAttribArray(vTexCoord)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)
        // Rebinding framebuffer 0 sends later draws in this context back to the default surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        //wait for gpu
        GLES20.glFinish()
        // glFinish above blocks until every command has executed, so the texture is fully written
        // before the caller samples it, as PreviewRenderer does on its render thread.
        return textureId
    }

    /**
     * Textures already returned by blend are not deleted here; their callers delete them.
     */
    fun release() {
        GLES20.glDeleteProgram(program)
        GLES20.glDeleteFramebuffers(1, framebufferIds, 0)
    }
}
