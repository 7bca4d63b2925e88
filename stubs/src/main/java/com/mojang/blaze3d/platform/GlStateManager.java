// Stand-in for Minecraft's GlStateManager: the raw GL state wrapper.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /**
     * Empty here; Minecraft's GL methods call OpenGL.
     */
    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) {
    }

    public static void _depthMask(boolean flag) {
    }

    public static void _enableBlend() {
    }

    public static void _disableBlend() {
    }

    public static void _enableDepthTest() {
    }

    public static void _disableDepthTest() {
    }

    public static void _glBindBuffer(int target, int buffer) {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glBindVertexArray(int array) {
    }

    public static void _glBlitFrameBuffer(int sx0, int sy0, int sx1, int sy1, int dx0, int dy0, int dx1, int dy1, int mask, int filter) {
    }

    /**
     * Always 0 here, as are _glGenVertexArrays and getBoundFramebuffer; Minecraft returns OpenGL's
     * values.
     */
    public static int _glGenBuffers() {
        return 0;
    }

    public static int _glGenVertexArrays() {
        return 0;
    }

    public static void _pixelStore(int name, int param) {
    }

    public static void _viewport(int x, int y, int w, int h) {
    }

    public static int getBoundFramebuffer() {
        return 0;
    }

    public static void _backupGlState(net.neoforged.neoforge.client.GlStateBackup state) {
    }

    public static void _restoreGlState(net.neoforged.neoforge.client.GlStateBackup state) {
    }

    public enum SourceFactor {
        ONE(1), SRC_ALPHA(770);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ONE_MINUS_SRC_ALPHA(771), ZERO(0);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }

    public enum Viewport {
        INSTANCE;

        /**
         * Never set here, so the getters give 0; Minecraft's _viewport stores its arguments.
         */
        protected int x;
        protected int y;
        protected int width;
        protected int height;

        public static int x() {
            return INSTANCE.x;
        }

        public static int y() {
            return INSTANCE.y;
        }

        public static int width() {
            return INSTANCE.width;
        }

        public static int height() {
            return INSTANCE.height;
        }
    }
}
