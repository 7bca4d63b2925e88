// Stand-in for Minecraft's Minecraft: the client singleton.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    /**
     * Fixed at false in this stub, whereas Minecraft sets it from the operating system.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread thread = Thread.currentThread();
    public ClientLevel level;
    public LocalPlayer player;
    public Entity cameraEntity;
    public HitResult hitResult;
    public Screen screen;
    public Options options;
    public Gui gui;
    public GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;
    private Overlay overlay;
    private Window window;
    private RenderTarget mainRenderTarget;
    private DeltaTracker timer;
    private boolean paused;
    private RenderBuffers renderBuffers;
    private TextureManager textureManager;
    private SkinManager skinManager;
    private ModelManager modelManager;
    private ResourceManager resourceManager;
    private ItemRenderer itemRenderer;
    private BlockEntityRenderDispatcher blockEntityRenderDispatcher;

    /**
     * Gives null here, since nothing in this stub sets the instance, whereas Minecraft sets it
     * when the client is built.
     */
    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Always false in this stub, whereas Minecraft returns true under Fabulous graphics.
     */
    public static boolean useShaderTransparency() {
        return false;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean pollTask() {
        Runnable r = tasks.poll();
        if (r == null) return false;
        r.run();
        return true;
    }

    public int getPendingTasksCount() {
        return tasks.size();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public boolean isPaused() {
        return paused;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    /**
     * Always false in this stub, whereas Minecraft's check counts glowing entities and the
     * spectator outline key.
     */
    public boolean shouldEntityAppearGlowing(Entity entity) {
        return false;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }
}
