package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Renders the hotbar slots (the nine hotbar stacks and the offhand) once into an
 * offscreen framebuffer and composites the result with a single textured quad
 * while the cache is still fresh.
 *
 * <p>The cache is rebuilt when any slot stack, a cooldown step, the selected slot,
 * the offhand side, the player, the GUI scale or the main render target changes, and
 * at least {@code hotbarCacheHz} times a second. While any slot plays its pop
 * animation the hotbar is drawn live.
 *
 * <p>Any failure leaves the cache empty and disables it for the session.
 */
public final class HotbarCache {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Loop-state machine shared by the two slot hooks.
    private static final int IDLE = 0;
    /** The slots draw live through vanilla. */
    private static final int LIVE = 1;
    /** Rebuild phase: the slots draw into the offscreen target. */
    private static final int REFRESH = 2;
    /** Composite phase: the slots are skipped (the composite paints them all at once). */
    private static final int CACHED = 3;

    /** Height in GUI pixels of the screen strip that is copied back from the cache. */
    private static final int STRIP_HEIGHT = 48;
    /**
     * Nine hotbar slots plus the offhand, indexed as in slot().
     */
    private static final int SLOTS = 10;

    /** Disabled-for-session flag. */
    private static boolean failed;
    /**
     * Created on the first rebuild and resized to match the main target. It is freed only by
     * release().
     */
    private static TextureTarget target;
    /** The main render target at the last rebuild; rebound after drawing into the cache. */
    private static RenderTarget mainTarget;
    /** The offscreen target holds all slots exactly as last rebuilt. */
    private static boolean valid;
    /**
     * System.nanoTime() at the last rebuild. It is compared against the refresh period.
     */
    private static long lastRefresh;
    /**
     * Reset to IDLE by endSlots, slotFailed and fail, so the next frame's first slot decides
     * again.
     */
    private static int state = IDLE;

    private static final ItemStack[] stacks = new ItemStack[SLOTS];
    /** Quantized cooldown progress per slot at the last rebuild. */
    private static final int[] cooldowns = new int[SLOTS];
    private static int selected;
    private static HumanoidArm offhandArm;
    /**
     * Identity hash of the player at the last rebuild. A new player object forces a rebuild.
     */
    private static int playerHash;
    private static double guiScale;

    static {
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    private HotbarCache() {
    }

    /**
     * The live-or-cached gate for one slot. Returns true when the slot must be
     * skipped because the cached strip will be composited in its place.
     */
    public static boolean skipSlot(GuiGraphics graphics, Player player) {
        // Only the first slot hook of a pass decides. The remaining slots reuse that decision.
        if (state == IDLE) {
            state = begin(graphics, player);
        }
        return state == CACHED;
    }

    /**
     * Called when a slot render threw; disables the cache if it was being rebuilt.
     */
    public static void slotFailed(Throwable t) {
        if (state == REFRESH) {
            restoreMain();
            fail("an item render threw while the hotbar was drawn into the cache", t);
        }
        state = IDLE;
    }

    /**
     * The end-of-slots hook: finishes a rebuild by rebinding the main target and
     * paints the cached strip. The state is reset before anything that may throw.
     */
    public static void endSlots(GuiGraphics graphics) {
        int s = state;
        state = IDLE;
        // LIVE needs no work here. Vanilla already drew the slots.
        if (s == REFRESH || s == CACHED) {
            try {
                // Pending slot drawing must reach the cache target before the framebuffer check
                // and the rebind.
                graphics.flush();
                if (s == REFRESH) {
                    // Only trust the cache if the slots left our target bound.
                    boolean stillOurs = GlStateManager.getBoundFramebuffer() == target.frameBufferId;
                    // Rebound before the check, so the main target is bound again even when the
                    // cache is then disabled.
                    mainTarget.bindWrite(true);
                    if (!stillOurs) {
                        fail("an item renderer rebound the framebuffer while the hotbar was cached", null);
                        return;
                    }
                    valid = true;
                }
                composite();
            } catch (RuntimeException | LinkageError e) {
                restoreMain();
                fail("could not draw the cached hotbar", e);
            }
        }
    }

    /**
     * Safety net at the end of the hotbar: closes a capture the end-of-slots hook
     * left open and disables the cache if one was still open.
     */
    public static void endOfHotbar(GuiGraphics graphics) {
        if (state == IDLE) {
            return;
        }
        // REFRESH or CACHED means a capture or composite was still outstanding.
        boolean open = state != LIVE;
        endSlots(graphics);
        if (open && !failed) {
            fail("the end-of-slots hook did not run (renderItemHotbar changed by another mod?)", null);
        }
    }

    private static int begin(GuiGraphics graphics, Player player) {
        if (failed || !TickControllerClientConfig.hotbarCache) {
            if (target != null) {
                release();
            }
            return LIVE;
        }
        try {
            Inventory inventory = player.getInventory();
            ItemStack offhand = player.getOffhandItem();
            // A slot playing its pop animation is drawn live.
            for (int i = 0; i < SLOTS; i++) {
                if (slot(inventory, offhand, i).getPopTime() > 0) {
                    // Cleared so the first frame after the animation always rebuilds.
                    valid = false;
                    return LIVE;
                }
            }
            Minecraft mc = Minecraft.getInstance();
            RenderTarget main = mc.getMainRenderTarget();
            double scale = mc.getWindow().getGuiScale();
            HumanoidArm arm = player.getMainArm().getOpposite();
            int hash = System.identityHashCode(player);
            long now = System.nanoTime();
            // Rebuild at least hotbarCacheHz times a second.
            long period = 1_000_000_000L / Math.max(1, TickControllerClientConfig.hotbarCacheHz);
            LocalPlayer local = mc.player;
            float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(true);
            boolean dirty = !valid || target == null || main != mainTarget
                || target.width != main.width || target.height != main.height
                || scale != guiScale || inventory.selected != selected
                || arm != offhandArm || hash != playerHash
                || now - lastRefresh >= period;
            for (int i = 0; !dirty && i < SLOTS; i++) {
                ItemStack stack = slot(inventory, offhand, i);
                // A slot is dirty when its stack differs from the snapshot or its cooldown bucket
                // moved.
                dirty = !ItemStack.matches(stacks[i], stack)
                    || cooldowns[i] != cooldownKey(local, stack, partialTick);
            }
            if (!dirty) {
                return CACHED;
            }
            // Draw what is already pending before redirecting output to the cache target.
            graphics.flush();
            for (int i = 0; i < SLOTS; i++) {
                ItemStack stack = slot(inventory, offhand, i);
                // Copied so that later changes to the live stack cannot make the snapshot match
                // it.
                stacks[i] = stack.copy();
                cooldowns[i] = cooldownKey(local, stack, partialTick);
            }
            selected = inventory.selected;
            offhandArm = arm;
            playerHash = hash;
            guiScale = scale;
            lastRefresh = now;
            mainTarget = main;
            // Stays false until endSlots confirms the slots left the cache target bound.
            valid = false;
            if (target == null) {
                target = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
                // A transparent clear keeps every never-touched pixel composite-neutral.
                target.setClearColor(0f, 0f, 0f, 0f);
            } else if (target.width != main.width || target.height != main.height) {
                target.resize(main.width, main.height, Minecraft.ON_OSX);
            }
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);
            return REFRESH;
        } catch (RuntimeException | LinkageError e) {
            restoreMain();
            fail("could not prepare the cached hotbar", e);
            return LIVE;
        }
    }

    /** Slots 0-8 are the hotbar, slot 9 is the offhand. */
    private static ItemStack slot(Inventory inventory, ItemStack offhand, int index) {
        return index < 9 ? inventory.items.get(index) : offhand;
    }

    /**
     * 0 = no cooldown; otherwise 1 + the cooldown progress quantized to sixteenths.
     */
    private static int cooldownKey(LocalPlayer local, ItemStack stack, float partialTick) {
        if (local == null || stack.isEmpty()) {
            return 0;
        }
        float percent = local.getCooldowns().getCooldownPercent(stack.getItem(), partialTick);
        // For example, 0.5 gives 1 + ceil(8) = 9 and 0.01 gives 2. Any active cooldown maps to at
        // least 2, so it never collides with 0.
        return percent > 0 ? 1 + Mth.ceil(percent * 16) : 0;
    }

    /**
     * Draws the bottom strip of the cached target over the bottom of the screen.
     */
    private static void composite() {
        RenderTarget main = mainTarget;
        // Framebuffer pixels to GUI units. At 1920x1080 and scale 2: right 960, bottom 540, strip
        // 96 px, top (1080 - 96) / 2 = 492, vTop 96 / 1080 ≈ 0.089.
        float right = (float) (main.width / guiScale);
        float bottom = (float) (main.height / guiScale);
        int stripPixels = Math.min(main.height, Mth.ceil(STRIP_HEIGHT * guiScale));
        float top = (float) ((main.height - stripPixels) / guiScale);
        float vTop = (float) stripPixels / main.height;
        float[] color = RenderSystem.getShaderColor();
        float red = color[0];
        float green = color[1];
        float blue = color[2];
        float alpha = color[3];
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, target.getColorTextureId());
        RenderSystem.enableBlend();
        // Premultiplied-alpha compose of the cached strip.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // The strip is flat, so a leftover depth test could only discard pixels.
        RenderSystem.disableDepthTest();
        BufferBuilder buffer = Tesselator.getInstance()
            .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // V runs upward in the framebuffer texture, so the screen bottom samples v = 0 and the
        // strip top samples vTop.
        buffer.addVertex(0f, top, 0f).setUv(0f, vTop);
        buffer.addVertex(0f, bottom, 0f).setUv(0f, 0f);
        buffer.addVertex(right, bottom, 0f).setUv(1f, 0f);
        buffer.addVertex(right, top, 0f).setUv(1f, vTop);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        // Blend returns to the default function and off, and the caller's shader color is put
        // back.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    /**
     * Rebinds the main render target so later drawing does not land in the cache target.
     */
    private static void restoreMain() {
        try {
            // Only used on failure paths, so an error here is ignored to let the original failure
            // be reported.
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        } catch (RuntimeException ignored) {
        }
    }

    private static void release() {
        if (target != null) {
            target.destroyBuffers();
            target = null;
        }
        mainTarget = null;
        valid = false;
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    private static void fail(String what, Throwable t) {
        // The state is cleared and the target released before logging. A release error is ignored
        // so the warning is still written.
        failed = true;
        state = IDLE;
        try {
            release();
        } catch (RuntimeException ignored) {
        }
        LOGGER.warn("[CTC] Hotbar cache disabled for this session: {}", what, t);
    }
}
