/*
 * Speeds up MapRegionData.read in two ways. With fastRegionDecode on and FtbMapDecode's slots
 * free, each distinct image read through getRGB is decoded once into a slot's int array, and later
 * pixels are read from that array. Chunk lookups go through the region's locked getMapChunk. The
 * xz and region of the last lookup are kept so the following requireNonNullElse can get-or-put the
 * fresh chunk into the region. All per-read fields are cleared in finally when read ends.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMapDecode;
import com.example.createtickcontroller.client.FtbMapPerfSwitches;
import com.example.createtickcontroller.client.FtbMapRegionDuck;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.awt.image.BufferedImage;
import java.util.Objects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * {@code MapRegionData.read()}：
 * <ol>
 *   <li>{@code getRGB} redirect：每张图首次访问时整片解码进槽位的 int 数组，之后直接读数组；解码失败或槽位用尽时回退 {@code getRGB}。
 *   <li>{@code getMapChunk(xz)} 改走 {@link FtbMapRegionDuck} 的加锁版本，并记下本次查找的 region/xz，
 *       供随后的 {@code Objects.requireNonNullElse} 在未找到时改为 get-or-put。
 * </ol>
 */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.map.MapRegionData", remap = false)
public abstract class FtbMapRegionDataMixin {

    /**
     * Slots claimed for the current read. It is null when fast decode is off or the slots were
     * busy, and then getRGB goes straight to the image.
     */
    @Unique
    private FtbMapDecode.Slots createTickController$slots;

    // 最近一次 getMapChunk(xz) 的参数，由紧随其后的 requireNonNullElse 消费
    @Unique
    private Object createTickController$lookupXz;

    /**
     * Region of the last lookup, consumed together with lookupXz.
     */
    @Unique
    private Object createTickController$lookupRegion;

    @WrapMethod(method = "read()V", require = 0)
    private void createTickController$readScope(Operation<Void> original) {
        FtbMapDecode.Slots slots = null;
        if (FtbMapPerfSwitches.fastRegionDecode) {
            slots = FtbMapDecode.slots();
            // A read that finds the slots busy decodes nothing and does not release them.
            if (slots.busy) {
                slots = null;
                // 槽位已被占用：本次走原版 getRGB
            } else {
                slots.busy = true;
            }
        }
        createTickController$slots = slots;
        try {
            original.call();
        } finally {
            // Lookup fields are cleared too, so a lookup left unconsumed cannot pair with a
            // requireNonNullElse in a later read.
            createTickController$slots = null;
            createTickController$lookupXz = null;
            createTickController$lookupRegion = null;
            if (slots != null) {
                // 释放前断开对图像的引用
                for (int i = 0; i < slots.count; i++) {
                    // Pixel arrays stay in their slots for reuse. Only the image references, count
                    // and busy flag are reset.
                    slots.images[i] = null;
                }
                slots.count = 0;
                slots.busy = false;
            }
        }
    }

    @Redirect(method = "read()V", at = @At(value = "INVOKE", target = "Ljava/awt/image/BufferedImage;getRGB(II)I"), require = 0)
    private int createTickController$rgb(BufferedImage image, int x, int y) {
        FtbMapDecode.Slots s = createTickController$slots;
        if (s == null) {
            return image.getRGB(x, y);
        }
        // 按引用查找该图已占用的槽位（512×512，行跨度 1 << 9）
        BufferedImage[] imgs = s.images;
        int n = s.count;
        for (int i = 0; i < n; i++) {
            if (imgs[i] == image) {
                // The pixel index x + (y << 9) equals x + y × 512; for example, x 3 and y 2 gives
                // 1027. A slot whose decode failed keeps serving getRGB.
                return s.decoded[i] ? s.pixels[i][x + (y << 9)] : image.getRGB(x, y);
            }
        }
        // All slots are in use, so this image is read pixel by pixel through getRGB.
        if (n == imgs.length) {
            return image.getRGB(x, y);
        }
        int[] px = s.pixels[n];
        if (px == null) {
            // One int per pixel. The array stays in the slot and is reused by later reads.
            s.pixels[n] = px = new int[FtbMapDecode.PIXELS];
        }
        imgs[n] = image;
        // Decoding happens on the first pixel requested from an image. A failed decode still
        // occupies the slot, so it is not retried during this read.
        s.decoded[n] = FtbMapDecode.decode(image, px);
        s.count = n + 1;
        return s.decoded[n] ? px[x + (y << 9)] : image.getRGB(x, y);
    }

    @Redirect(method = "read()V",
            at = @At(value = "INVOKE", target = "Ldev/ftb/mods/ftbchunks/client/map/MapRegion;getMapChunk(Ldev/ftb/mods/ftblibrary/math/XZ;)Ldev/ftb/mods/ftbchunks/client/map/MapChunk;"),
            require = 0)
    @Coerce
    private Object createTickController$getMapChunkLocked(@Coerce Object region, @Coerce Object xz) {
        // Stored for the requireNonNullElse redirect that follows, which relies on read calling
        // the two in that order.
        createTickController$lookupXz = xz;
        createTickController$lookupRegion = region;
        return ((FtbMapRegionDuck) region).createTickController$getMapChunkLocked(xz);
    }

    @Redirect(method = "read()V",
            at = @At(value = "INVOKE", target = "Ljava/util/Objects;requireNonNullElse(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
            require = 0)
    private Object createTickController$chunkGetOrPut(Object found, Object fresh) {
        Object xz = createTickController$lookupXz;
        Object region = createTickController$lookupRegion;
        createTickController$lookupXz = null;
        createTickController$lookupRegion = null;
        // Falls back to a plain requireNonNullElse when a chunk was found, no lookup is pending,
        // fresh is null, or the region is not a duck.
        if (found != null || xz == null || fresh == null || !(region instanceof FtbMapRegionDuck d)) {
            return Objects.requireNonNullElse(found, fresh);
        }
        // Returns the region's get-or-put result for xz, with fresh as the value to insert.
        return d.createTickController$getOrPutChunk(xz, fresh);
    }
}
