// Stand-in for Flywheel's SimpleMaterial: a material built from settings.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.CardinalLightingMode;
import dev.engine_room.flywheel.api.material.CutoutShader;
import dev.engine_room.flywheel.api.material.DepthTest;
import dev.engine_room.flywheel.api.material.FogShader;
import dev.engine_room.flywheel.api.material.LightShader;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.MaterialShaders;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.material.WriteMask;
import net.minecraft.resources.ResourceLocation;

// Only the transparency is kept: it is the one setting read back.
public class SimpleMaterial implements Material {
    private final Transparency transparency;

    SimpleMaterial(Transparency transparency) {
        this.transparency = transparency;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only the transparency is copied here, unlike Flywheel's builderOf, which copies every
     * setting of the given material.
     */
    public static Builder builderOf(Material material) {
        return new Builder().transparency(material.transparency());
    }

    @Override
    public Transparency transparency() {
        return transparency;
    }

    public static class Builder {
        private Transparency transparency = Transparency.OPAQUE;

        public Builder transparency(Transparency value) {
            transparency = value;
            return this;
        }

        public Builder shaders(MaterialShaders value) {
            return this;
        }

        public Builder fog(FogShader value) {
            return this;
        }

        public Builder cutout(CutoutShader value) {
            return this;
        }

        public Builder light(LightShader value) {
            return this;
        }

        public Builder texture(ResourceLocation value) {
            return this;
        }

        public Builder blur(boolean value) {
            return this;
        }

        public Builder mipmap(boolean value) {
            return this;
        }

        public Builder backfaceCulling(boolean value) {
            return this;
        }

        public Builder polygonOffset(boolean value) {
            return this;
        }

        public Builder depthTest(DepthTest value) {
            return this;
        }

        public Builder writeMask(WriteMask value) {
            return this;
        }

        public Builder useOverlay(boolean value) {
            return this;
        }

        public Builder useLight(boolean value) {
            return this;
        }

        public Builder cardinalLightingMode(CardinalLightingMode value) {
            return this;
        }

        public Builder ambientOcclusion(boolean value) {
            return this;
        }

        public SimpleMaterial build() {
            return new SimpleMaterial(transparency);
        }
    }
}
