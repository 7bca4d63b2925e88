package com.example.createtickcontroller.client.statue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL31C;

/**
 * Copies of vanilla core shader programs whose vertex stage adds a CtcOffset
 * uniform to Position. The sources are read back from the live vanilla program;
 * the fragment stage is kept as is. Anything that does not patch cleanly is not
 * copied, and the refusal reason is recorded.
 */
final class StatueBakeShaders {
    private StatueBakeShaders() {}

    // Exactly one Position input declaration is accepted.
    private static final Pattern DECL = Pattern.compile("\\bin\\s+vec3\\s+Position\\s*;");
    private static final Pattern USE = Pattern.compile("\\bPosition\\b");
    // A define naming Position could hide uses behind a macro - refuse these sources
    // rather than model the preprocessor.
    private static final Pattern DEFINE_POS = Pattern.compile("#\\s*define[^\\n]*\\bPosition\\b");

    static final String OFFSET = "CtcOffset";

    /**
     * Holds either the finished copy or its refusal reason, so each vanilla instance is tried only
     * once until clear().
     */
    private static final IdentityHashMap<ShaderInstance, Object> MAP = new IdentityHashMap<>();
    private static int serial;
    static int created;
    static int refused;
    // Refusal reasons with how often each occurred.
    static final java.util.Map<String, Integer> REFUSALS = new java.util.HashMap<>();

    /**
     * Returns null when the copy is refused. Any Throwable thrown while creating it becomes a
     * cached refusal and is not rethrown.
     */
    static ShaderInstance get(ShaderInstance vanilla) {
        Object o = MAP.get(vanilla);
        if (o == null) {
            try { o = create(vanilla); } catch (Throwable t) {
                o = "exception " + t.getClass().getSimpleName() + ": " + t.getMessage();
            }
            if (o instanceof String s) {
                refused++;
                REFUSALS.merge(vanilla.getName() + ": " + s, 1, Integer::sum);
                StatueBake.warn("shader copy refused for " + vanilla.getName() + ": " + s);
            } else created++;
            MAP.put(vanilla, o);
        }
        return o instanceof ShaderInstance s ? s : null;
    }

    /** Refusal reason for this exact vanilla program instance, or null (not tried / copy ok). */
    static String reason(ShaderInstance vanilla) {
        Object o = MAP.get(vanilla);
        return o instanceof String s ? s : null;
    }

    /**
     * Only copies own GL programs; cached reasons are just dropped. After this, the next get()
     * tries every program again.
     */
    static void clear() {
        for (Object o : MAP.values()) if (o instanceof ShaderInstance s) try { s.close(); } catch (Throwable ignored) {}
        MAP.clear();
    }

    static int liveCount() {
        int n = 0;
        for (Object o : MAP.values()) if (o instanceof ShaderInstance) n++;
        return n;
    }

    private static Object create(ShaderInstance vanilla) throws Exception {
        int prog = vanilla.getId();
        if (prog <= 0) return "no program";
        String vs = null, fs = null;
        int[] count = new int[1];
        int[] shaders = new int[8];
        // The array has room for more than two stages so the count can report them; anything but
        // exactly two is refused below.
        GL20C.glGetAttachedShaders(prog, count, shaders);
        if (count[0] != 2) return "stages " + count[0]; // vs+fs: anything else we do not model
        for (int i = 0; i < 2; i++) {
            int kind = GL20C.glGetShaderi(shaders[i], GL20C.GL_SHADER_TYPE);
            String src = GL20C.glGetShaderSource(shaders[i]);
            if (kind == GL20C.GL_VERTEX_SHADER) vs = src;
            else if (kind == GL20C.GL_FRAGMENT_SHADER) fs = src;
        }
        if (vs == null || fs == null) return "sources";
        // Programs with uniform blocks are refused as a whole.
        if (GL20C.glGetProgrami(prog, GL31C.GL_ACTIVE_UNIFORM_BLOCKS) > 0) return "uniform block";
        // Every active uniform must be one vanilla knows (samplers aside).
        java.util.Set<String> vanillaActive = activeUniforms(prog);
        for (String u : vanillaActive) {
            // Sampler0, Sampler1 and so on pass even when vanilla has no Uniform object for them;
            // any other unknown name refuses the program.
            if (vanilla.getUniform(u) == null && !u.matches("Sampler\\d+"))
                return "foreign uniform " + u;
        }
        String patched = patch(vs);
        if (patched == null) return "vertex source not patchable";

        // A name without a namespace parses to the default "minecraft" namespace.
        ResourceLocation name = ResourceLocation.parse(vanilla.getName());
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "shaders/core/" + name.getPath() + ".json");
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        Optional<Resource> jsonRes = rm.getResource(json);
        if (jsonRes.isEmpty()) return "json missing";

        JsonObject j;
        try (Reader r = jsonRes.get().openAsReader()) { j = JsonParser.parseReader(r).getAsJsonObject(); }

        // The serial makes every copy's path unique, and characters outside [a-z0-9_.-] become
        // '_'. For example, "minecraft:rendertype_entity_solid" as the third copy gives
        // "ctcbake/minecraft_rendertype_entity_solid_3".
        String base = "ctcbake/" + name.getNamespace() + "_" + name.getPath().replaceAll("[^a-z0-9_.\\-]", "_") + "_" + (++serial);
        String program = "createtickcontroller:" + base;
        // Both stages point at one base name; the provider below serves the .vsh and .fsh under
        // it.
        j.addProperty("vertex", program);
        j.addProperty("fragment", program);

        JsonArray uni = j.has("uniforms") ? j.getAsJsonArray("uniforms") : new JsonArray();
        JsonObject off = new JsonObject();
        // The offset starts at (0, 0, 0), so an unset copy draws like vanilla.
        off.addProperty("name", OFFSET); off.addProperty("type", "float"); off.addProperty("count", 3);
        JsonArray vals = new JsonArray();
        vals.add(0f); vals.add(0f); vals.add(0f);
        off.add("values", vals);
        uni.add(off);
        j.add("uniforms", uni);

        Map<ResourceLocation, String> files = new HashMap<>();
        files.put(ResourceLocation.fromNamespaceAndPath("createtickcontroller", "shaders/core/" + base + ".json"), j.toString());
        files.put(ResourceLocation.fromNamespaceAndPath("createtickcontroller", "shaders/core/" + base + ".vsh"), patched);
        files.put(ResourceLocation.fromNamespaceAndPath("createtickcontroller", "shaders/core/" + base + ".fsh"), fs);

        // Our generated files first, everything else from the real resource manager.
        net.minecraft.server.packs.PackResources pack = jsonRes.get().source();
        ResourceProvider provider = loc -> {
            String s = files.get(loc);
            if (s != null) {
                byte[] bytes = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                // The resource reuses the vanilla json's pack as its source; the bytes are encoded
                // once and reread on each open.
                return Optional.of(new Resource(pack, () -> new ByteArrayInputStream(bytes)));
            }
            return rm.getResource(loc);
        };

        ShaderInstance ours = new ShaderInstance(provider, ResourceLocation.fromNamespaceAndPath("createtickcontroller", base), vanilla.getVertexFormat());
        Uniform u = ours.getUniform(OFFSET);
        // If the linker dropped CtcOffset, setting it would move nothing, so the copy is closed
        // and refused.
        if (u == null || u.getLocation() < 0) { ours.close(); return OFFSET + " not active"; }
        // Same refusal as the vanilla side above.
        if (GL20C.glGetProgrami(ours.getId(), GL31C.GL_ACTIVE_UNIFORM_BLOCKS) > 0) {
            ours.close(); return "copy has a uniform block";
        }
        Set<String> oursActive = activeUniforms(ours.getId());
        Set<String> expected = new java.util.HashSet<>(vanillaActive);
        expected.add(OFFSET);
        // The copy must expose exactly vanilla's active uniforms plus the offset.
        if (!oursActive.equals(expected)) {
            ours.close(); return "active uniforms differ " + oursActive + " vs " + expected;
        }
        StatueBake.info("statueBake: shader copy of " + vanilla.getName() + " ready (" + base + ")");
        return ours;
    }

    /**
     * GL reports array uniforms as "name[0]". The suffix is cut so the names match the bare names
     * used by getUniform and the sampler check.
     */
    private static java.util.Set<String> activeUniforms(int prog) {
        java.util.Set<String> out = new java.util.HashSet<>();
        int n = GL20C.glGetProgrami(prog, GL20C.GL_ACTIVE_UNIFORMS);
        try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
            java.nio.IntBuffer size = stack.mallocInt(1), type = stack.mallocInt(1);
            for (int i = 0; i < n; i++) {
                String u = GL20C.glGetActiveUniform(prog, i, size, type);
                int b = u.indexOf('[');
                out.add(b >= 0 ? u.substring(0, b) : u);
            }
        }
        return out;
    }

    /** Returns patched source, or null if this source cannot be patched safely. */
    static String patch(String vs) {
        // Already patched, or Position possibly hidden inside a macro.
        if (vs.contains(OFFSET) || DEFINE_POS.matcher(vs).find()) return null;
        Matcher m = DECL.matcher(vs);
        if (!m.find()) return null;
        int ds = m.start(), de = m.end();
        // The second find continues after the first match, so it only succeeds on a second
        // declaration.
        if (m.find()) return null; // declared twice: refuse
        // A use before the declaration would escape the rename below.
        String before = vs.substring(0, ds);
        if (USE.matcher(before).find()) return null;
        String after = vs.substring(de);
        Matcher u = USE.matcher(after);
        if (!u.find()) return null; // Position never used: nothing to offset
        after = u.replaceAll("(Position + CtcOffset)");
        return before + vs.substring(ds, de) + " uniform vec3 " + OFFSET + ";" + after;
    }
}
