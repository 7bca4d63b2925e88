// Stand-in for Minecraft's GameRenderer: the frame renderer.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static ShaderInstance positionColorShader;
    private static ShaderInstance positionTexShader;
    private static ShaderInstance positionTexColorShader;
    private final Camera mainCamera = new Camera();
    private boolean panoramicMode;

    public Camera getMainCamera() {
        return mainCamera;
    }

    public boolean isPanoramicMode() {
        return panoramicMode;
    }

    /**
     * Always null here, since nothing loads shaders, whereas Minecraft fills these when resources
     * reload.
     */
    public static ShaderInstance getPositionColorShader() {
        return positionColorShader;
    }

    public static ShaderInstance getPositionTexShader() {
        return positionTexShader;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return positionTexColorShader;
    }
}
