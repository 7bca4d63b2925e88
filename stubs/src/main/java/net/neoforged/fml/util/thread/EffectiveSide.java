// Stand-in for FML's EffectiveSide: the logical side of the calling thread (client only on the client's main thread).
package net.neoforged.fml.util.thread;

import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.loading.FMLEnvironment;

public final class EffectiveSide {
    private EffectiveSide() {}

    public static LogicalSide get() {
        return FMLEnvironment.dist.isClient() && !Thread.currentThread().getName().startsWith("Server") ? LogicalSide.CLIENT : LogicalSide.SERVER;
    }
}
