// Stand-in for Minecraft's ShaderInstance: a loaded shader program.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.joml.Matrix4f;

/**
 * Nothing is loaded or compiled: the id stays 0, getUniform always gives null and safeGetUniform
 * the dummy, and apply, clear and close do nothing, unlike Minecraft, which links and binds a
 * program.
 */
public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniformMap = new HashMap<>();
    private final Map<String, Object> samplerMap = new HashMap<>();
    private int programId;
    public Uniform MODEL_VIEW_MATRIX;
    public Uniform FOG_SHAPE;
    public Uniform CHUNK_OFFSET;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat vertexFormat) throws IOException {
        this.name = location.toString();
        this.vertexFormat = vertexFormat;
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat vertexFormat) throws IOException {
        this.name = name;
        this.vertexFormat = vertexFormat;
    }

    public String getName() {
        return name;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public int getId() {
        return programId;
    }

    public Uniform getUniform(String name) {
        return uniformMap.get(name);
    }

    public AbstractUniform safeGetUniform(String name) {
        Uniform u = getUniform(name);
        return u == null ? DUMMY_UNIFORM : u;
    }

    public void setSampler(String name, Object value) {
        samplerMap.put(name, value);
    }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
