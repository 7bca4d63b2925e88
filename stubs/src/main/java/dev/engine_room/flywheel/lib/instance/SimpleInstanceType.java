// Stand-in for Flywheel's SimpleInstanceType: an instance type from a factory, layout, writer and shaders.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.InstanceWriter;
import dev.engine_room.flywheel.api.layout.Layout;
import net.minecraft.resources.ResourceLocation;

public class SimpleInstanceType<I extends Instance> implements InstanceType<I> {
    private final Factory<I> factory;
    private final Layout layout;
    private final InstanceWriter<I> writer;
    private final ResourceLocation vertexShader;
    private final ResourceLocation cullShader;

    SimpleInstanceType(Factory<I> factory, Layout layout, InstanceWriter<I> writer, ResourceLocation vertexShader, ResourceLocation cullShader) {
        this.factory = factory;
        this.layout = layout;
        this.writer = writer;
        this.vertexShader = vertexShader;
        this.cullShader = cullShader;
    }

    public static <I extends Instance> Builder<I> builder(Factory<I> factory) {
        return new Builder<>(factory);
    }

    @Override
    public I create(InstanceHandle handle) {
        return factory.create(this, handle);
    }

    @Override
    public Layout layout() {
        return layout;
    }

    @Override
    public InstanceWriter<I> writer() {
        return writer;
    }

    @FunctionalInterface
    public interface Factory<I extends Instance> {
        I create(InstanceType<I> type, InstanceHandle handle);
    }

    public static class Builder<I extends Instance> {
        private final Factory<I> factory;
        private Layout layout;
        private InstanceWriter<I> writer;
        private ResourceLocation vertexShader;
        private ResourceLocation cullShader;

        Builder(Factory<I> factory) {
            this.factory = factory;
        }

        public Builder<I> layout(Layout layout) {
            this.layout = layout;
            return this;
        }

        public Builder<I> writer(InstanceWriter<I> writer) {
            this.writer = writer;
            return this;
        }

        public Builder<I> vertexShader(ResourceLocation vertexShader) {
            this.vertexShader = vertexShader;
            return this;
        }

        public Builder<I> cullShader(ResourceLocation cullShader) {
            this.cullShader = cullShader;
            return this;
        }

        /**
         * Unlike Flywheel, which rejects a missing layout, writer or shader, this stub builds with
         * nulls.
         */
        public SimpleInstanceType<I> build() {
            return new SimpleInstanceType<>(factory, layout, writer, vertexShader, cullShader);
        }
    }
}
