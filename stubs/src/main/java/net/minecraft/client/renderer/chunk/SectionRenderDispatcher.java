// Stand-in for Minecraft's SectionRenderDispatcher: the chunk-section compiler.
package net.minecraft.client.renderer.chunk;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.renderer.RenderType;

public class SectionRenderDispatcher {
    public class RenderSection {
        public final AtomicReference<CompiledSection> compiled = new AtomicReference<>(CompiledSection.UNCOMPILED);

        public CompiledSection getCompiled() {
            return compiled.get();
        }
    }

    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();
        final Set<RenderType> hasBlocks = new HashSet<>();

        public boolean isEmpty(RenderType type) {
            // Always true here: nothing compiles sections, so hasBlocks stays empty.
            return !hasBlocks.contains(type);
        }
    }
}
