// Stand-in for Minecraft's Options: the client options.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private int renderDistance = 12;

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    /**
     * Fixed at 12 here, whereas Minecraft also caps it by the server's render distance.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
