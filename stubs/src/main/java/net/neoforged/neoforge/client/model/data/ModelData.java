// Stand-in for NeoForge's ModelData: extra per-block data passed to baked models.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
}
