/*
 * Both public helpers create textures through createTexture, with linear filtering and edge
 * clamping. Every helper leaves binding 0 on its target rather than restoring any earlier binding.
 */
package glutil;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Texture helpers; like every GL call they need a current GL context on the calling thread.
 */
public class TextureUtils {
    /** A new external OES texture, as a SurfaceTexture needs for camera frames. */
    public static int createOesTexture() {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * Uploads the bitmap into texture id, or into a new 2D texture when id is -1, and returns the
     * texture's id.
     */
    public static int loadTexture(Bitmap bitmap, int id) {
        // -1 means a new texture is made; any other id has its image replaced with the bitmap's
        // size and format.
        if (id == -1) {
            id = createTexture(GLES20.GL_TEXTURE_2D);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        // Level 0 with border 0; no mipmaps are made, which matches the non-mipmap filters set at
        // creation.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return id;
    }

    private static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        // Linear filtering and clamp-to-edge are settings an external OES texture accepts, so the
        // same setup serves both targets.
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return textures[0];
    }
}
