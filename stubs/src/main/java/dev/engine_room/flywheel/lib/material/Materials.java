// Stand-in for Flywheel's Materials: the stock materials.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.Material;

/**
 * Every material here is an OPAQUE default, unlike Flywheel, where GLINT and the translucent ones
 * blend.
 */
public final class Materials {
    public static final Material SOLID_BLOCK = SimpleMaterial.builder().build();
    public static final Material SOLID_UNSHADED_BLOCK = SimpleMaterial.builder().build();
    public static final Material CUTOUT_BLOCK = SimpleMaterial.builder().build();
    public static final Material CUTOUT_MIPPED_BLOCK = SimpleMaterial.builder().build();
    public static final Material CUTOUT_MIPPED_UNSHADED_BLOCK = SimpleMaterial.builder().build();
    public static final Material TRANSLUCENT_UNSHADED_BLOCK = SimpleMaterial.builder().build();
    public static final Material TRANSLUCENT_ENTITY = SimpleMaterial.builder().build();
    public static final Material GLINT = SimpleMaterial.builder().build();
}
