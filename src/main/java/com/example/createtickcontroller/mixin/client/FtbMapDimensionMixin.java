/*
 * Makes MapDimension.getColors take a region's data from FtbMapPerf.neighbourData instead of
 * calling getDataBlocking on the region.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMapPerf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * {@code MapDimension.getColors(chunkX, chunkZ, ColorsFromRegion)} 里对 {@code MapRegion.getDataBlocking()}
 * 的调用改由 {@link FtbMapPerf#neighbourData} 提供区域数据。
 */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.map.MapDimension", remap = false)
public abstract class FtbMapDimensionMixin {

    @Redirect(method = "getColors(IILdev/ftb/mods/ftbchunks/client/map/ColorsFromRegion;)[I",
            at = @At(value = "INVOKE",
                    target = "Ldev/ftb/mods/ftbchunks/client/map/MapRegion;getDataBlocking()Ldev/ftb/mods/ftbchunks/client/map/MapRegionData;"),
            require = 0)
    @Coerce
    private Object createTickController$colorsData(@Coerce Object region) {
        return FtbMapPerf.neighbourData(region);
    }
}
