package dev.invar;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * The streams' side of the GL thread: plain and external textures, the blit that copies a
 * SurfaceTexture's frame into a plain texture, and the last picture of a stream whose layer was
 * hidden. It also answers whether the device decodes H.264 in hardware.
 */
final class Streams {

    private Streams() {}

    /**
     * Null until the codec list has been read once.
     */
    private static Boolean h264Known;

    /**
     * How many views show each stream in a layer, by stream id.
     */
    private static final HashMap<Integer, Integer> layered = new HashMap<>();

    /**
     * The last picture of each stream whose layer was hidden, as a plain texture, by stream id.
     * Touched on the GL thread only.
     */
    private static final HashMap<Integer, Integer> stills = new HashMap<>();

    /**
     * The blit's program, its attribute and uniform places, and its framebuffer; 0 until made on
     * the current context.
     */
    private static int program, framebuffer, corner, transform, frame;

    /**
     * A square over the whole target, as x, y pairs; the texture coordinates are worked out from
     * them in the shader.
     */
    private static final FloatBuffer SQUARE = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});

    /**
     * The target's row 0 takes the top of the frame, the way an uploaded bitmap lies, so a
     * glReadPixels of the target gives the rows top first.
     */
    private static final String VERTEX = "attribute vec2 corner;\n"
            + "uniform mat4 transform;\n"
            + "varying vec2 at;\n"
            + "void main() {\n"
            + "  at = (transform * vec4(corner.x * 0.5 + 0.5, 0.5 - corner.y * 0.5, 0.0, 1.0)).xy;\n"
            + "  gl_Position = vec4(corner, 0.0, 1.0);\n"
            + "}\n";

    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES frame;\n"
            + "varying vec2 at;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(frame, at);\n"
            + "}\n";

    /**
     * Whether a hardware decoder takes H.264; the answer is kept for the process.
     */
    public static synchronized boolean h264Here() {
        if (h264Known == null) {
            h264Known = StreamLayer.hardwareDecodes(MediaFormat.MIMETYPE_VIDEO_AVC);
            Host.log("streams: " + (h264Known ? "a" : "no") + " hardware H.264 decoder");
        }
        return h264Known;
    }

    /**
     * Tells that a view shows the stream in a layer, or no longer does. A stream can be shown by
     * more than one view, so the opens are counted and the last close ends it.
     */
    public static void layered(int stream, boolean on) {
        synchronized (layered) {
            int now = layered.getOrDefault(stream, 0) + (on ? 1 : -1);
            if (now > 0) {
                layered.put(stream, now);
                return;
            }
            layered.remove(stream);
        }
        // No view shows the stream any more, so its last picture goes with it.
        MBView.toRetire(() -> {
            Integer still = stills.remove(stream);
            if (still != null) GLES20.glDeleteTextures(1, new int[]{still}, 0);
        });
    }

    /**
     * On the GL thread: keeps the copy of a hidden layer's last picture as the stream's texture.
     * The bitmap is recycled here.
     */
    public static void grabbed(int stream, Bitmap bitmap) {
        try {
            boolean shown;
            synchronized (layered) {
                shown = layered.containsKey(stream);
            }
            // A stream closed meanwhile keeps nothing.
            if (!shown) return;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Integer had = stills.get(stream);
            int tex = plain(had != null ? had : 0, width, height);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            stills.put(stream, tex);
            Host.log("stream " + stream + ": its last picture kept (" + width + "x" + height + ")");
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Makes a 2D texture of the given size, or resizes the given one, and returns it bound. Its
     * contents are undefined until drawn or uploaded.
     */
    public static int plain(int tex, int width, int height) {
        if (tex == 0) {
            int[] made = {0};
            GLES20.glGenTextures(1, made, 0);
            tex = made[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        return tex;
    }

    /**
     * Makes an external texture for a SurfaceTexture to attach to.
     */
    public static int external() {
        int[] made = {0};
        GLES20.glGenTextures(1, made, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, made[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return made[0];
    }

    /**
     * Draws the SurfaceTexture's latest frame, through its transform, over the whole of tex. The
     * framebuffer, viewport, program and the tests it turns off are put back afterwards.
     */
    public static void blitFrame(SurfaceTexture st, int ext, int tex, int width, int height) {
        if (program == 0 && !made()) return;
        int[] was = new int[6];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, was, 0);
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, was, 1);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, was, 2);
        boolean scissor = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);
        boolean blend = GLES20.glIsEnabled(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, tex, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        float[] matrix = new float[16];
        st.getTransformMatrix(matrix);
        GLES20.glUniformMatrix4fv(transform, 1, false, matrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ext);
        GLES20.glUniform1i(frame, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        SQUARE.position(0);
        GLES20.glEnableVertexAttribArray(corner);
        GLES20.glVertexAttribPointer(corner, 2, GLES20.GL_FLOAT, false, 0, SQUARE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(corner);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, 0, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, was[0]);
        GLES20.glUseProgram(was[1]);
        GLES20.glViewport(was[2], was[3], was[4], was[5]);
        if (scissor) GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        if (blend) GLES20.glEnable(GLES20.GL_BLEND);
    }

    /**
     * After a context loss: the blit's objects and the kept pictures went with the context, so
     * they are only forgotten.
     */
    public static void blitLost() {
        program = 0;
        framebuffer = 0;
        stills.clear();
    }

    /**
     * Builds the blit's program and framebuffer on the current context; false if the shaders do
     * not build.
     */
    private static boolean made() {
        int vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX);
        int fragment = shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT);
        int linked = GLES20.glCreateProgram();
        GLES20.glAttachShader(linked, vertex);
        GLES20.glAttachShader(linked, fragment);
        GLES20.glLinkProgram(linked);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] ok = {0};
        GLES20.glGetProgramiv(linked, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) {
            Host.log("streams: the blit does not build: " + GLES20.glGetProgramInfoLog(linked));
            GLES20.glDeleteProgram(linked);
            return false;
        }
        corner = GLES20.glGetAttribLocation(linked, "corner");
        transform = GLES20.glGetUniformLocation(linked, "transform");
        frame = GLES20.glGetUniformLocation(linked, "frame");
        int[] buffer = {0};
        GLES20.glGenFramebuffers(1, buffer, 0);
        framebuffer = buffer[0];
        program = linked;
        return true;
    }

    private static int shader(int type, String source) {
        int made = GLES20.glCreateShader(type);
        GLES20.glShaderSource(made, source);
        GLES20.glCompileShader(made);
        return made;
    }
}
