package com.example.createtickcontroller.client.drawmerge;

import com.example.createtickcontroller.client.irisbatch.CompositeShardsDuck;
import com.example.createtickcontroller.mixin.client.DrawMergeShaderShardAccessor;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL20C;

/**
 * RenderType classification for draw merging. A composite render type is eligible when its
 * mode, vertex format, render-state shards, shader program and samplers are all of a
 * supported kind; the result is a set of flags, or a refusal reason shifted left by 16.
 */
public final class DrawMergeTypes {
    /** Merge-eligible: mode, format, shards, program and samplers all supported. */
    public static final int ELIGIBLE = 1;
    /** No blending, LEQUAL depth test, full write mask, no color logic and no polygon offset. */
    public static final int OPAQUE = 2;
    /** Depth test is LEQUAL or EQUAL and no polygon offset is applied. */
    public static final int DEPTH_TESTED = 4;
    /** The type uses view-offset-z layering. */
    public static final int VIEW_OFFSET = 8;
    /** The type's shader positions vertices via {@code pos = Position + ChunkOffset}. */
    public static final int CHUNK_OFFSET = 16;
    /** The type sorts its vertices on upload. */
    public static final int SORTED = 32;
    /** The type carries Veil's dynamic-buffer shard. */
    public static final int VEIL_DYN = 64;
    /** Texture, overlay and lightmap bindings present on the type. */
    public static final int WRITES_TEX0 = 128;
    public static final int WRITES_TEX1 = 256;
    public static final int WRITES_TEX2 = 512;

    // Refusal reasons, stored shifted left by 16 in the classify result; REASONS names them by index.
    public static final String[] REASONS = {
            "ok", "class", "mode", "format", "shard", "shader", "program", "sampler", "target", "texture",
            "veilDynamicBuffers"};
    /**
     * Each code is an index into REASONS, so both must stay in step. For example, R_TARGET = 8
     * names "target" and is stored as 8 << 16 = 524288.
     */
    static final int R_CLASS = 1, R_MODE = 2, R_FORMAT = 3, R_SHARD = 4, R_SHADER = 5, R_PROGRAM = 6;
    static final int R_SAMPLER = 7, R_TARGET = 8, R_TEXTURE = 9, R_VEIL = 10;

    private static final Class<?> COMPOSITE;
    static {
        Class<?> composite = null;
        try {
            // The class is loaded without initialization. flags() compares classes exactly, so
            // subclasses are refused with R_CLASS too.
            composite = Class.forName("net.minecraft.client.renderer.RenderType$CompositeRenderType", false,
                    DrawMergeTypes.class.getClassLoader());
        } catch (Throwable ignored) {
            // left null: every type is then refused as an unsupported class
        }
        COMPOSITE = composite;
    }

    // Veil is optional: its dynamic-buffer API is bound reflectively and left null when absent.
    private static final Class<?> VEIL_SHARD;
    private static final MethodHandle VEIL_RENDERER, VEIL_MANAGER, VEIL_ENABLED;
    static {
        Class<?> shard = null;
        MethodHandle renderer = null, manager = null, enabled = null;
        try {
            ClassLoader cl = DrawMergeTypes.class.getClassLoader();
            shard = Class.forName("foundry.veil.impl.client.render.dynamicbuffer.DynamicBufferShard", false, cl);
            Class<?> renderSystem = Class.forName("foundry.veil.api.client.render.VeilRenderSystem", false, cl);
            Class<?> rendererClass = Class.forName("foundry.veil.api.client.render.VeilRenderer", false, cl);
            Class<?> managerClass = Class.forName(
                    "foundry.veil.impl.client.render.dynamicbuffer.DynamicBufferManager", false, cl);
            // A public lookup finds only public members. Any missing class or method lands in the
            // catch below.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            renderer = lookup.findStatic(renderSystem, "renderer", MethodType.methodType(rendererClass));
            manager = lookup.findVirtual(
                    rendererClass, "getDynamicBufferManger", MethodType.methodType(managerClass));
            enabled = lookup.findVirtual(managerClass, "isEnabled", MethodType.methodType(boolean.class));
        } catch (Throwable ignored) {
            // Veil is absent; VEIL_SHARD == null leaves ordinary RenderTypes untouched.
            shard = null;
        }
        // Any failed step leaves VEIL_SHARD null, and then no shard is treated as Veil's.
        VEIL_SHARD = shard;
        VEIL_RENDERER = renderer;
        VEIL_MANAGER = manager;
        VEIL_ENABLED = enabled;
    }

    /** Whether Veil's dynamic buffers are enabled; true whenever Veil or its manager can't be reached. */
    static boolean veilDynamicBuffersOn() {
        // When the enabled handle was never bound, the answer is always true.
        if (VEIL_ENABLED == null) return true;
        try {
            Object r = VEIL_RENDERER.invoke();
            if (r == null) return true;
            Object m = VEIL_MANAGER.invoke(r);
            return m == null || (boolean) VEIL_ENABLED.invoke(m);
        } catch (Throwable ignored) { return true; }
    }

    /**
     * Diagnostic counters keyed by text: unknown shards, classify exceptions and program refusals.
     * Only the unknown-shard entries respect the 64-entry cap.
     */
    static final ConcurrentHashMap<String, Integer> UNKNOWN_SHARDS = new ConcurrentHashMap<>();
    /** Per-type memo generation. Every {@link #invalidate} bumps it; memos stored under an
     *  older generation are recomputed. */
    static int generation = 1;

    /** Program forms: plain {@code vec4(Position, 1.0)} positioning, the {@code pos = Position + ChunkOffset}
     *  variant, or refused. */
    static final int FORM_PLAIN = 1, FORM_CHUNK = 2, FORM_NO = -1;

    private DrawMergeTypes() {}

    /** Forces re-classification of every type. */
    public static void invalidate() { generation++; }

    public static int bakeFlags(RenderType type, ShaderInstance[] shaderOut) {
        return flags(type, shaderOut);
    }

    public static boolean bakeVeilDynamicOn() { return veilDynamicBuffersOn(); }

    /** Classification flags for the type, memoized on its duck; the shader to bind goes to
     *  {@code shaderOut[0]}. Non-composite types are refused with {@link #R_CLASS}. */
    static int flags(RenderType t, ShaderInstance[] shaderOut) {
        // Exact class match, so only composite types reach the duck casts below.
        if (COMPOSITE == null || t.getClass() != COMPOSITE) return R_CLASS << 16;

        DrawMergeTypeDuck duck = (DrawMergeTypeDuck) t;
        // classify() reads Minecraft.useShaderTransparency() (it decides whether the
        // translucent targets pass), so that setting is part of the memo's validity.
        int gen = generation << 1 | (Minecraft.useShaderTransparency() ? 1 : 0);
        // generation starts at 1, so gen is at least 2. For example, generation 3 with shader
        // transparency on gives 7.
        if (duck.createTickController$dmGen() != gen) {
            // A fresh array per classification. classify writes it only on success, so a throw
            // leaves no shader behind.
            ShaderInstance[] shader = new ShaderInstance[1];
            int f;
            try { f = classify(t, shader); }
            catch (Throwable e) {
                // A shard throwing from its accessor degrades that one type
                // to R_SHARD instead of breaking the render.
                f = R_SHARD << 16; shader[0] = null;
                UNKNOWN_SHARDS.merge("exception " + e, 1, Integer::sum);
            }
            duck.createTickController$dmSet(f, gen, shader[0]);
        }
        // For a refused type this is the stored null.
        shaderOut[0] = duck.createTickController$dmShader();
        return duck.createTickController$dmFlags();
    }

    /** Per-type display name, memoized on the duck for composite types. */
    static String name(RenderType t) {
        if (COMPOSITE == null || t.getClass() != COMPOSITE)
            return t.getClass().getSimpleName() + ":" + shortName(t);
        DrawMergeTypeDuck duck = (DrawMergeTypeDuck) t;
        String s = duck.createTickController$dmName();
        // Composite types cache the name. Other types rebuild it on every call.
        if (s == null) duck.createTickController$dmSetName(s = shortName(t));
        return s;
    }

    // The type's toString trimmed to its name plus the texture entry, capped at 120 chars.
    private static final Pattern TEXTURE_IN_NAME = Pattern.compile("texture\\[Optional\\[([^\\]]+)\\]");

    /**
     * Example: a toString of
     * "RenderType[solid:...texture[Optional[minecraft:textures/atlas/blocks.png]..." becomes
     * "solid(minecraft:textures/atlas/blocks.png)".
     */
    private static String shortName(RenderType t) {
        String n = t.toString();
        // If there is no '[' or no ':' after it, the whole toString is kept as the base name.
        int b = n.indexOf('['), c = b >= 0 ? n.indexOf(':', b) : -1;
        if (b >= 0 && c > b) n = n.substring(b + 1, c);
        Matcher m = TEXTURE_IN_NAME.matcher(t.toString());
        if (m.find()) n += "(" + m.group(1) + ")";
        return n.length() > 120 ? n.substring(0, 120) : n;
    }

    private static int classify(RenderType type, ShaderInstance[] shaderOut) {
        VertexFormat.Mode mode = type.mode();
        if (mode != VertexFormat.Mode.QUADS && mode != VertexFormat.Mode.TRIANGLES) return R_MODE << 16;
        VertexFormat format = type.format();
        // Position must be the first element, at offset 0, and the vertex stride must be a
        // multiple of 4 bytes.
        if (format.getOffset(VertexFormatElement.POSITION) != 0 ||
                format.getElements().isEmpty() || format.getElements().get(0) != VertexFormatElement.POSITION ||
                format.getVertexSize() % 4 != 0) return R_FORMAT << 16;

        // The cast goes through Object because RenderType is not statically known to implement the
        // duck.
        List<RenderStateShard> states = ((CompositeShardsDuck) (Object) type).createTickController$states();
        ShaderInstance shader = null;
        boolean texture0 = false, overlay = false, lightmap = false, noBlend = false;
        boolean depthLe = false, depthEq = false, writeColor = true, writeDepth = true;
        boolean polygonOffset = false, viewOffset = false, colorLogic = false, seenShader = false;
        boolean veilDyn = false;
        boolean fabulous = Minecraft.useShaderTransparency();

        for (var s : states) {
            Class<?> c = s.getClass();
            // Shards are matched by exact class or identity. A subclass falls through to the
            // unknown branch and is refused.
            if (c == RenderStateShard.ShaderStateShard.class) {
                Optional<Supplier<ShaderInstance>> sup = ((DrawMergeShaderShardAccessor) s).createTickController$shader();
                // The Optional itself may be null as well as empty.
                if (sup == null || sup.isEmpty()) return R_SHADER << 16;
                shader = sup.get().get();
                if (shader == null || shader.getClass() != ShaderInstance.class) return R_SHADER << 16;
                // Later shader shards overwrite earlier ones, so the last one decides.
                seenShader = true;
            } else if (c == RenderStateShard.TextureStateShard.class) {
                texture0 = true;
            } else if (s == RenderStateShard.NO_TEXTURE) {
            } else if (s instanceof RenderStateShard.EmptyTextureStateShard) {
                // NO_TEXTURE is tested first and passes. Any other empty-texture shard, including
                // multi-texture ones, is refused.
                return R_TEXTURE << 16;
            } else if (s == RenderStateShard.NO_TRANSPARENCY) {
                // The other transparency shards are accepted but leave noBlend false, so those
                // types never get OPAQUE.
                noBlend = true;
            } else if (s == RenderStateShard.TRANSLUCENT_TRANSPARENCY
                    || s == RenderStateShard.ADDITIVE_TRANSPARENCY
                    || s == RenderStateShard.LIGHTNING_TRANSPARENCY
                    || s == RenderStateShard.GLINT_TRANSPARENCY
                    || s == RenderStateShard.CRUMBLING_TRANSPARENCY) {
            } else if (c == RenderStateShard.DepthTestStateShard.class) {
                // The depth function is read from toString. Anything other than "[<=]" or "[==]"
                // sets neither flag, so the type is not DEPTH_TESTED.
                String t = s.toString();
                if (t.endsWith("[<=]")) depthLe = true;
                else if (t.endsWith("[==]")) depthEq = true;
            } else if (c == RenderStateShard.CullStateShard.class) {
            } else if (c == RenderStateShard.LightmapStateShard.class) { lightmap = s.toString().endsWith("[true]"); }
            else if (c == RenderStateShard.OverlayStateShard.class) { overlay = s.toString().endsWith("[true]"); }
            else if (s == RenderStateShard.NO_LAYERING) {
            } else if (s == RenderStateShard.POLYGON_OFFSET_LAYERING) { polygonOffset = true; }
            else if (s == RenderStateShard.VIEW_OFFSET_Z_LAYERING) { viewOffset = true; }
            else if (s instanceof RenderStateShard.OutputStateShard) {
                // The translucent targets only count as separate targets under fabulous
                // transparency: with it off they are accepted like the main target,
                // with it on they fail closed.
                if (!(s == RenderStateShard.MAIN_TARGET
                        || (!fabulous && (s == RenderStateShard.TRANSLUCENT_TARGET
                        || s == RenderStateShard.ITEM_ENTITY_TARGET
                        || s == RenderStateShard.PARTICLES_TARGET
                        || s == RenderStateShard.WEATHER_TARGET
                        || s == RenderStateShard.CLOUDS_TARGET)))) return R_TARGET << 16; // foreign target
            } else if (s == RenderStateShard.DEFAULT_TEXTURING || c == RenderStateShard.OffsetTexturingStateShard.class) {
            } else if (c == RenderStateShard.WriteMaskStateShard.class) {
                // Without a write-mask shard both writes stay true.
                String t = s.toString();
                writeColor = t.contains("writeColor=true");
                writeDepth = t.contains("writeDepth=true");
            } else if (c == RenderStateShard.LineStateShard.class) {
            } else if (s == RenderStateShard.NO_COLOR_LOGIC) {
            } else if (s == RenderStateShard.OR_REVERSE_COLOR_LOGIC) { colorLogic = true; }
            else if (VEIL_SHARD != null && c == VEIL_SHARD) { veilDyn = true; }
            else {
                // Once 64 entries exist, new unknown shards are no longer recorded, but they are
                // still refused.
                if (UNKNOWN_SHARDS.size() < 64) UNKNOWN_SHARDS.merge(c.getName() + " " + s, 1, Integer::sum);
                return R_SHARD << 16;
            }
        }
        if (!seenShader) return R_SHADER << 16;
        // This reads GL shader sources the first time it is called for a shader.
        int form = shaderForm(shader);
        if (form == FORM_NO) return R_PROGRAM << 16;
        // The shader's first vertex attribute must be Position.
        List<String> attrs = shader.getVertexFormat().getElementAttributeNames();
        if (attrs.isEmpty() || !"Position".equals(attrs.get(0))) return R_PROGRAM << 16;
        // Every sampler the shader reads must be bound by a matching shard.
        for (String name : ((DrawMergeShaderDuck) shader).createTickController$dmSamplerNames())
            if (!switch (name) { case "Sampler0" -> texture0; case "Sampler1" -> overlay; case "Sampler2" -> lightmap; default -> false; })
                return R_SAMPLER << 16; // the shader reads a sampler we never bind

        // Example: an opaque LEQUAL type with texture, lightmap and the chunk form gives
        // 1|2|4|16|128|512 = 663.
        int flags = ELIGIBLE;
        // OPAQUE needs an explicit NO_TRANSPARENCY shard. A type with no transparency shard at all
        // never gets it.
        if (noBlend && depthLe && writeColor && writeDepth && !colorLogic && !polygonOffset) flags |= OPAQUE;
        if ((depthLe || depthEq) && !polygonOffset) flags |= DEPTH_TESTED;
        if (viewOffset) flags |= VIEW_OFFSET;
        if (form == FORM_CHUNK) flags |= CHUNK_OFFSET;
        if (type.sortOnUpload()) flags |= SORTED;
        if (veilDyn) flags |= VEIL_DYN;
        if (texture0) flags |= WRITES_TEX0;
        if (overlay) flags |= WRITES_TEX1;
        if (lightmap) flags |= WRITES_TEX2;
        // The shader is set only here, after every check has passed.
        shaderOut[0] = shader;
        return flags;
    }

    /** The shader's program form, memoized on the shader itself (see {@link DrawMergeShaderDuck}). */
    static int shaderForm(ShaderInstance shader) {
        DrawMergeShaderDuck duck = (DrawMergeShaderDuck) shader;
        int f = duck.createTickController$dmForm();
        // Failures are stored as FORM_NO, never 0, so a refused program is not classified again.
        if (f == 0) {
            try { f = computeForm(shader.getId()); } catch (Throwable ignored) { f = FORM_NO; }
            duck.createTickController$dmSetForm(f);
        }
        return f;
    }

    // Shader sources are matched after normalization: comments stripped, whitespace collapsed.
    private static final Pattern COMMENTS = Pattern.compile("//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern WS = Pattern.compile("\\s+");
    /**
     * Caps the verbose source dumps at four per run. Refusals are still counted after that.
     */
    private static int diagDumps;
    // A position write is an assignment: the identifier followed by an assignment
    // operator (not a comparison).
    private static final Pattern GL_POSITION_WRITE = Pattern.compile(
            "\\bgl_Position\\s*(\\.\\s*\\w+\\s*)?([-+*/]?=)(?!=)");
    /**
     * The declaration "vec3 pos = Position + ChunkOffset;" matches this itself. A count of 1
     * therefore means pos has no other write, indexed writes included.
     */
    private static final Pattern POS_WRITE = Pattern.compile("\\bpos\\s*(\\.\\s*\\w+\\s*|\\[[^\\]]*\\]\\s*)?([-+*/]?=)(?!=)");
    private static final Pattern DEFINE_OF_NAMES = Pattern.compile(
            "#\\s*define\\s+(gl_Position|ProjMat|ModelViewMat|Position|ChunkOffset|pos|vec4|vec3)\\b");
    /**
     * These lines are in normalized form: single spaces, none before ';' ',' ')' or after '('.
     */
    private static final String PLAIN = "gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);";
    private static final String CHUNK_DECL = "vec3 pos = Position + ChunkOffset;";
    private static final String CHUNK = "gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);";
    // Veil's rewritten forms of the same lines, with extra parentheses.
    private static final String PLAIN_VEIL = "gl_Position = ((ProjMat * ModelViewMat) * vec4(Position, 1.0));";
    private static final String CHUNK_VEIL = "gl_Position = ((ProjMat * ModelViewMat) * vec4(pos, 1.0));";
    private static final String CHUNK_DECL_VEIL = "vec3 pos = (Position + ChunkOffset);";

    /**
     * Per-program form classification: the program must have exactly one vertex and one
     * fragment stage, the fragment stage must not write {@code gl_FragDepth}, and the vertex
     * source must carry exactly one non-redefined {@code gl_Position} write of either
     * standard form (plain or {@code pos = Position + ChunkOffset}).
     */
    private static int computeForm(int program) {
        if (program <= 0) return FORM_NO;
        int[] count = new int[1];
        // LWJGL passes the array length as the maximum, so count stays within eight.
        int[] shaders = new int[8]; // room for up to eight attached shader ids
        GL20C.glGetAttachedShaders(program, count, shaders);
        String vs = null;
        boolean fsSeen = false;
        for (int i = 0, n = count[0]; i < n; i++) {
            int id = shaders[i];
            int kind = GL20C.glGetShaderi(id, GL20C.GL_SHADER_TYPE);
            String src = GL20C.glGetShaderSource(id);
            if (src == null) return FORM_NO;
            src = normalize(src);
            if (kind == GL20C.GL_VERTEX_SHADER) {
                if (vs != null) return FORM_NO; // more than one vertex stage
                vs = src;
            } else if (kind == GL20C.GL_FRAGMENT_SHADER) {
                // A second fragment stage or any gl_FragDepth mention refuses the program.
                if (fsSeen || src.contains("gl_FragDepth")) return FORM_NO;
                fsSeen = true;
            } else return FORM_NO; // any other stage is unsupported
        }
        if (vs == null || !fsSeen) return diagNo(program, "no vs/fs", vs);

        if (DEFINE_OF_NAMES.matcher(vs).find())
            return diagNo(program, "define of names", vs);
        // With exactly one gl_Position write, the plain and chunk lines cannot both be present, so
        // the order of the two checks below doesn't matter.
        if (countMatches(GL_POSITION_WRITE, vs) != 1)
            return diagNo(program, "gl_Position writes=" + countMatches(GL_POSITION_WRITE, vs), vs);
        if (countOccurrences(vs, PLAIN) + countOccurrences(vs, PLAIN_VEIL) == 1) return FORM_PLAIN;
        if ((countOccurrences(vs, CHUNK) + countOccurrences(vs, CHUNK_VEIL)) == 1
                && (countOccurrences(vs, CHUNK_DECL) + countOccurrences(vs, CHUNK_DECL_VEIL)) == 1
                && countMatches(POS_WRITE, vs) == 1) {
            return FORM_CHUNK;
        }
        return diagNo(program, "no standard position line", vs);
    }

    /** Refusal: logs the first few cases with a source excerpt and counts the reason. */
    private static int diagNo(int program, String why, String vs) {
        // Only the first four refusals are logged. Every refusal is counted below.
        if (diagDumps < 4) {
            diagDumps++;
            String src = vs == null ? "null" : vs;
            int i = src.indexOf("gl_Position");
            LogUtils.getLogger().info("[CTC] drawMerge refuses program {}: {} | around gl_Position: {} | full: {}",
                    program, why, i < 0 ? "-" : src.substring(Math.max(0, i - 300), Math.min(src.length(), i + 300)),
                    src.length() > 6000 ? src.substring(0, 6000) : src);
        }
        // "gl_Position writes=N" produces a separate key for each N.
        UNKNOWN_SHARDS.merge("program refused: " + why, 1, Integer::sum);
        return FORM_NO;
    }

    /** Comments stripped and whitespace collapsed, so matching is immune to formatting
     *  differences and to comments that merely mention a line. */
    private static String normalize(String src) {
        String s = COMMENTS.matcher(src).replaceAll(" ");
        s = WS.matcher(s).replaceAll(" ");
        // Example: "vec4( Position , 1.0 ) ;" becomes "vec4(Position, 1.0);". No space is added
        // after a comma.
        s = s.replace(" ;", ";").replace("( ", "(").replace(" )", ")").replace(" ,", ",");
        return s;
    }

    /**
     * Matches are counted without overlap, each find starting after the previous match.
     */
    private static int countMatches(Pattern p, String s) {
        Matcher m = p.matcher(s);
        int c = 0;
        while (m.find()) c++;
        return c;
    }
    private static int countOccurrences(String s, String sub) {
        int c = 0;
        // Occurrences are counted without overlap, because the search advances past each match.
        for (int i = 0; (i = s.indexOf(sub, i)) >= 0; i += sub.length()) c++;
        return c;
    }
}
