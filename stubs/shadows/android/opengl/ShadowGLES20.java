package android.opengl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU's OpenGL ES 2.0 driver under Robolectric, on top of Robolectric's own
 * shadow (which compiles and links every shader and program): it reports the implementation limits
 * of a common phone GPU; every other call draws nothing, as the rest of GLES20 does here.
 */
@Implements(GLES20.class)
public class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        switch (pname) {
            case GLES20.GL_MAX_VERTEX_ATTRIBS:
            case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS:
            case GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS:
                params[offset] = 16;
                break;
            case GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS:
                params[offset] = 256;
                break;
            case GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS:
                params[offset] = 224;
                break;
            case GLES20.GL_MAX_VARYING_VECTORS:
                params[offset] = 15;
                break;
            case GLES20.GL_MAX_TEXTURE_SIZE:
                params[offset] = 4096;
                break;
            default:
                params[offset] = 0;
        }
    }
}
