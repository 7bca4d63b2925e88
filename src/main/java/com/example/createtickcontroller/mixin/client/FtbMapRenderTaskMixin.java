package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMapPerf;
import com.example.createtickcontroller.client.FtbMapRegionDuck;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Buffers the pixel writes of FTB's RenderMapImageTask and flushes them into the region before
 * its afterImageRenderTask; also redirects the neighbour data reads.
 */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.map.RenderMapImageTask", remap = false)
public abstract class FtbMapRenderTaskMixin {

    private static final String SET_PIXEL = "Ldev/ftb/mods/ftbchunks/client/map/MapRegion;setRenderedMapImageRGBA(III)V";
    private static final String GET_DATA = "Ldev/ftb/mods/ftbchunks/client/map/MapRegion;getDataBlocking()Ldev/ftb/mods/ftbchunks/client/map/MapRegionData;";

    /**
     * Scope of one task run: acquires a pooled buffer when allowed, and always flushes and
     * releases it afterwards, even if the task throws.
     */
    @WrapMethod(method = "runMapTask()V", require = 0)
    private void createTickController$renderScope(Operation<Void> original) {
        // With no buffer every pixel write goes straight to the region.
        FtbMapPerf.RenderBuffer buffer = FtbMapPerf.bufferAllowed(this) ? FtbMapPerf.acquireRenderBuffer() : null;
        this.createTickController$buffer = buffer;
        this.createTickController$bufferRegion = null;
        try {
            original.call();
        } finally {
            // flush anything still pending, then always clear and release the buffer
            try {
                // Flushes pixels still pending when afterImageRenderTask was not reached, for
                // example because the task threw.
                FtbMapRegionDuck r = this.createTickController$bufferRegion;
                if (buffer != null && r != null) {
                    FtbMapPerf.flushRenderBuffer(buffer, r);
                }
            } finally {
                this.createTickController$buffer = null;
                this.createTickController$bufferRegion = null;
                if (buffer != null) {
                    FtbMapPerf.releaseRenderBuffer(buffer);
                }
                // Runs on every exit, buffered or not, after the buffer is released.
                FtbMapPerf.afterRenderTask();
            }
        }
    }

    /**
     * Buffers pixel writes inside the 512x512 area for the first region written to; pixels for any
     * other region, out-of-range pixels, or writes without a buffer go straight to the region.
     */
    @Redirect(method = "runMapTask()V", at = @At(value = "INVOKE", target = SET_PIXEL), require = 0)
    private void createTickController$bufferPixel(@Coerce Object region, int x, int z, int col) {
        FtbMapPerf.RenderBuffer b = this.createTickController$buffer;
        FtbMapRegionDuck d = (FtbMapRegionDuck) region;
        // Non-zero when x or z lies outside 0..511, negatives included. x = 512 sets bit 9, and x
        // = -1 sets every bit above 8.
        if (b == null || ((x | z) & ~0x1ff) != 0) {
            d.createTickController$setPixelDirect(x, z, col);
        } else {
            // The first region written to claims the buffer for the rest of the run or until the
            // next flush.
            FtbMapRegionDuck owner = this.createTickController$bufferRegion;
            if (owner == null) {
                this.createTickController$bufferRegion = d;
            } else if (owner != d) {
                d.createTickController$setPixelDirect(x, z, col);
                return;
            }
            // Row-major index x + 512·z. For x = 3 and z = 2 it is 1027, marked in written word
            // 1027 >>> 6 = 16 at bit 1027 & 63 = 3, since a long shift uses only the low 6 bits.
            int i = x | (z << 9);
            b.pixels[i] = col;
            b.written[i >>> 6] |= 1L << i;
        }
    }

    /**
     * Flushes the buffered pixels into their region, then runs the region's afterImageRenderTask.
     */
    @Redirect(method = "runMapTask()V", at = @At(value = "INVOKE", target = "Ldev/ftb/mods/ftbchunks/client/map/MapRegion;afterImageRenderTask()V"), require = 0)
    private void createTickController$flushThenAfter(@Coerce Object region) {
        FtbMapPerf.RenderBuffer b = this.createTickController$buffer;
        FtbMapRegionDuck owner = this.createTickController$bufferRegion;
        // The owner is cleared first so the scope's finally does not flush the same pixels again,
        // and later writes can claim the buffer anew.
        this.createTickController$bufferRegion = null;
        if (b != null && owner != null) {
            FtbMapPerf.flushRenderBuffer(b, owner);
        }
        ((FtbMapRegionDuck) region).createTickController$afterRender();
    }

    /** Neighbour data reads (west and north) go through FtbMapPerf.neighbourData. */
    @Redirect(method = "runMapTask()V", at = @At(value = "INVOKE", target = GET_DATA, ordinal = 1), require = 0)
    @Coerce
    private Object createTickController$westData(@Coerce Object region) {
        // Ordinals 1 and 2 are the second and third getDataBlocking calls. The first one, ordinal
        // 0, is left to FTB.
        return FtbMapPerf.neighbourData(region);
    }

    @Redirect(method = "runMapTask()V", at = @At(value = "INVOKE", target = GET_DATA, ordinal = 2), require = 0)
    @Coerce
    private Object createTickController$northData(@Coerce Object region) {
        return FtbMapPerf.neighbourData(region);
    }

    /** Pixel buffer for the current task run, or null when not buffering. */
    @Unique
    private FtbMapPerf.RenderBuffer createTickController$buffer;
    /** The one region this task is buffering for. */
    @Unique
    private FtbMapRegionDuck createTickController$bufferRegion;
}
