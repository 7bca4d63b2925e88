/*
 * Classifies each RenderType once, on its first info() call, into a cached Info recording whether
 * it can be baked, the refusal reason, blending, texture and vanilla shader. New Infos are kept in
 * ALL in discovery order. addEdge builds an acyclic ordering graph between Infos. order() rebuilds
 * a topological order only after a new type or edge marks it dirty. sig() groups types whose
 * non-texture shards are identical, so order() can keep same-signature, same-shader types
 * together. clear() resets all static state, including ranks and signatures.
 */
package com.example.createtickcontroller.client.statue;

import com.example.createtickcontroller.client.drawmerge.DrawMergeTypes;
import com.example.createtickcontroller.client.irisbatch.CompositeShardsDuck;
import com.example.createtickcontroller.mixin.client.StatueBakeTextureShardAccessor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-RenderType facts: whether the type can be baked (and why not), plus the
 * ordering graph between types. Everything here is conservative: an unknown
 * shard or flag means the type is refused.
 */
final class StatueBakeTypes {
    private StatueBakeTypes() {}

    static final class Info {
        final RenderType type;
        final int rank; // discovery order (used for deterministic tie-breaks)
        boolean ok;
        String reason;
        boolean blended;
        boolean veilDyn;
        // Texture is sampled with blur or mipmaps.
        boolean blendFilterUnsafe;
        ResourceLocation texture; // TextureStateShard's resolved location
        ShaderInstance shader;   // vanilla program reported by DrawMergeTypes.bakeFlags
        final List<Info> succ = new ArrayList<>(); // ordering edges: this -> succ
        final List<StatueBakeBucket> buckets = new ArrayList<>();
        int visFrame = -1;
        int sel = -1;
        // Blended and filtered texture together.
        boolean alwaysUnsafe;
        int sig = -2; // shard signature index; -2 = not computed yet, -1 = not grouped
        RenderStateShard texShard; // the type's single TextureStateShard
        int indeg; // scratch for order()
        boolean done; // scratch for order()

        Info(RenderType type, int rank) { this.type = type; this.rank = rank; }

        @Override public String toString() { return StatueBakeTypes.shortName(type); }
    }

    /**
     * Keyed by identity, so each RenderType instance gets exactly one Info.
     */
    private static final IdentityHashMap<RenderType, Info> INFOS = new IdentityHashMap<>();
    private static final List<List<RenderStateShard>> SIGS = new ArrayList<>(); // non-texture shard lists
    // When ordering, prefer continuing with a type of the same shard signature and shader.
    public static boolean SHADER_KEEP =
            !"false".equalsIgnoreCase(System.getProperty("ctc.statueBake.shaderKeep", "true"));

    private static final List<Info> ALL = new ArrayList<>();
    /**
     * Returned as is by order() while orderDirty is false.
     */
    private static List<Info> order = new ArrayList<>();
    private static boolean orderDirty = true;
    private static int nextRank;
    // True once any classified type is veil-dynamic.
    static boolean anyVeilType;

    /**
     * Returns null for a type never passed to info(); it neither classifies nor uses up a rank.
     */
    static Info peek(RenderType type) { return INFOS.get(type); }

    /**
     * The rank is taken before classify runs, so a type whose classification throws is still
     * cached and ordered, with ok false and reason "classify " plus the exception's simple name.
     */
    static Info info(RenderType type) {
        Info i = INFOS.get(type);
        if (i == null) {
            i = new Info(type, nextRank++);
            try { classify(i); } catch (Throwable t) {
                i.ok = false; i.reason = "classify " + t.getClass().getSimpleName();
            }
            INFOS.put(type, i); ALL.add(i); orderDirty = true;
        }
        return i;
    }

    private static void classify(Info i) {
        RenderType t = i.type;
        ShaderInstance[] sh = new ShaderInstance[1];
        // Bit 1 must be set to continue; on refusal the upper 16 bits index REASONS, e.g. flags
        // 0x00030000 gives r = 3 and the reason "type(" + REASONS[3] + ")", and an index past the
        // array gives "type(?)".
        int flags = DrawMergeTypes.bakeFlags(t, sh);
        if ((flags & 1) == 0) {
            int r = flags >>> 16;
            fail(i, "type(" + (r < DrawMergeTypes.REASONS.length ? DrawMergeTypes.REASONS[r] : "?") + ")");
            return;
        }
        if (t.mode() != VertexFormat.Mode.QUADS) { fail(i, "mode"); return; }
        if (t.format() != DefaultVertexFormat.NEW_ENTITY) { fail(i, "format"); return; }
        boolean blended = false;
        // Both else branches refuse as "depth/offset", so acceptance needs bit 0x10 clear and bit
        // 4 set.
        if ((flags & 0x10) == 0) {
        if ((flags & 4) == 0) {
            fail(i, "depth/offset"); return;
        }
        // Only types that expose their shard list through CompositeShardsDuck can be checked; any
        // other class is refused as "class".
        if (t instanceof CompositeShardsDuck d) {
            boolean transparencySeen = false, textureSeen = false;
            for (RenderStateShard s : d.createTickController$states()) {
                Class<?> c = s.getClass();
                if (c == RenderStateShard.TransparencyStateShard.class) {
                    transparencySeen = true;
                    // Transparency is matched by identity against the two shared constants; any
                    // other transparency shard is refused.
                    if (s == RenderStateShard.NO_TRANSPARENCY) blended = false;
                    else if (s == RenderStateShard.TRANSLUCENT_TRANSPARENCY) blended = true;
                    else { fail(i, "blend " + s); return; }
                } else if (c == RenderStateShard.DepthTestStateShard.class) {
                    // only LEQUAL depth testing is accepted
                    if (!s.toString().endsWith("[<=]")) { fail(i, "depth test " + s); return; }
                } else if (c == RenderStateShard.WriteMaskStateShard.class) {
                    // The write mask is judged by its toString text, and both colour and depth
                    // writes must be on.
                    String w = s.toString();
                    if (!w.contains("writeColor=true") || !w.contains("writeDepth=true")) {
                        fail(i, "write mask"); return;
                    }
                } else if (c == RenderStateShard.TexturingStateShard.class
                        || c == RenderStateShard.OffsetTexturingStateShard.class) {
                    if (s != RenderStateShard.DEFAULT_TEXTURING) { fail(i, "texturing " + s); return; }
                } else if (s == RenderStateShard.POLYGON_OFFSET_LAYERING
                        || s == RenderStateShard.OR_REVERSE_COLOR_LOGIC) {
                    fail(i, "layering/logic"); return;
                } else if (c == RenderStateShard.TextureStateShard.class) {
                    // The texture location is read through the accessor this shard is cast to; a
                    // null or empty Optional refuses the type.
                    StatueBakeTextureShardAccessor a = (StatueBakeTextureShardAccessor) s;
                    Optional<ResourceLocation> tex = a.createTickController$bakeTexture();
                    if (tex == null || tex.isEmpty()) { fail(i, "no texture"); return; }
                    i.texture = tex.get();
                    textureSeen = true;
                    // Blur or mipmaps do not refuse the type; they only set blendFilterUnsafe.
                    if (a.createTickController$bakeBlur() || a.createTickController$bakeMipmap())
                        i.blendFilterUnsafe = true;
                } else {
                    // other texture shard kinds (e.g. multi-texture, no texture) are refused
                    if (s instanceof RenderStateShard.EmptyTextureStateShard) {
                        // In this catch-all branch only EmptyTextureStateShard instances are
                        // refused; other shard classes pass through.
                        fail(i, "texture shard"); return;
                    }
                }
            }
            // Without both a transparency shard and a TextureStateShard the type is refused, so
            // blending is never assumed to be off.
            if (!(transparencySeen && textureSeen)) {
                fail(i, "shards"); return;
            }
            i.alwaysUnsafe = blended && i.blendFilterUnsafe;
        } else { fail(i, "class"); return; }
        } else { fail(i, "depth/offset"); return; }
        // sh[0] is the vanilla program that bakeFlags stored into the array.
        if (sh[0] == null) { fail(i, "shader"); return; }
        if (!DEBUG_REFUSE.isEmpty()) {
            String n = shortName(t);
            // Empty parts are skipped, so "a,,b" acts like "a,b"; each part is matched as a
            // substring of shortName.
            for (String part : DEBUG_REFUSE.split(",")) if (!part.isEmpty() && n.contains(part)) {
                fail(i, "debug refuse " + part); return;
            }
        }
        i.blended = blended;
        i.shader = sh[0];
        i.veilDyn = (flags & 0x40) != 0;
        // anyVeilType is set only here and reset only by clear().
        if (i.veilDyn) anyVeilType = true;
        // Clears any reason, so an accepted type reports null.
        i.ok = true; i.reason = null;
    }

    // -Dctc.statueBake.debugRefuse=comma,separated,substrings: refuse every type whose
    // short name contains one of them.
    private static final String DEBUG_REFUSE =
            System.getProperty("ctc.statueBake.debugRefuse", "");

    /**
     * Changes only ok and reason; fields already set during classification stay as they are.
     */
    private static void fail(Info i, String why) { i.ok = false; i.reason = why; }

    /** Adds the ordering edge a -> b; false if a == b or the edge would close a cycle. */
    static boolean addEdge(Info a, Info b) {
        if (a == b) return false;
        // An existing edge counts as success and leaves the order untouched.
        if (a.succ.contains(b)) return true;
        // If b already reaches a, the new edge would close a cycle: with A -> B present,
        // addEdge(B, A) calls reaches(A, B), which is true, so it returns false.
        if (reaches(b, a, new IdentityHashMap<>())) return false;
        a.succ.add(b);
        orderDirty = true;
        return true;
    }

    /**
     * Depth-first search; seen stops revisits, so each node is expanded at most once per call.
     */
    static boolean reaches(Info from, Info to, IdentityHashMap<Info, Boolean> seen) {
        if (from == to) return true;
        if (seen.put(from, Boolean.TRUE) != null) return false;
        for (Info n : from.succ) if (reaches(n, to, seen)) return true;
        return false;
    }

    /** Index of the type's non-texture shard list (shards compared by identity); -1 unless
     *  the type has exactly one TextureStateShard. */
    static int sig(Info i) {
        // -2 means not computed; a computed -1 is cached as well.
        if (i.sig != -2) return i.sig;
        int r = -1;
        try {
            if (i.type instanceof CompositeShardsDuck d) {
                List<RenderStateShard> rest = new ArrayList<>();
                RenderStateShard tex = null;
                int texN = 0;
                for (RenderStateShard sh : d.createTickController$states()) {
                    // Null shards go into rest, and rest is compared by identity in list order.
                    if (sh != null && sh.getClass() == RenderStateShard.TextureStateShard.class) {
                        tex = sh; texN++;
                    } else rest.add(sh);
                }
                // With zero or several texture shards, r stays -1 and texShard is left unset.
                if (texN == 1) {
                    i.texShard = tex;
                    // Linear search for an identical earlier list; a new list is appended, so its
                    // index is the former SIGS size.
                    for (int k = 0; k < SIGS.size() && r < 0; k++) {
                        List<RenderStateShard> o = SIGS.get(k);
                        if (o.size() != rest.size()) continue;
                        boolean same = true;
                        for (int j = 0; j < o.size() && same; j++) {
                            same = o.get(j) == rest.get(j);
                        }
                        if (same) r = k;
                    }
                    if (r < 0) { r = SIGS.size(); SIGS.add(rest); }
                }
            }
        } catch (Throwable t) { r = -1; } // not grouped: still correct
        i.sig = r; return r;
    }

    /** Topological order (Kahn), ties broken by rank; with SHADER_KEEP, types sharing the
     *  last scheduled type's signature and shader are preferred. */
    static List<Info> order() {
        if (!orderDirty) return order;
        List<Info> out = new ArrayList<>(ALL.size());
        // Scratch fields are rebuilt from the edges on every rebuild, so earlier runs leave
        // nothing behind.
        for (Info i : ALL) { i.indeg = 0; i.done = false; }
        for (Info i : ALL) for (Info n : i.succ) n.indeg++;
        Info last = null;
        while (out.size() < ALL.size()) {
            Info best = null;
            // With SHADER_KEEP on, if the last type had signature 2 and shader S, a ready type
            // with signature 2 and shader S is taken before any other ready type, even one of
            // lower rank.
            int lastSig = SHADER_KEEP && last != null ? sig(last) : -1;
            if (lastSig >= 0) {
                for (Info i : ALL) {
                    if (i.done || i.indeg != 0 || sig(i) != lastSig || i.shader != last.shader) continue;
                    if (best == null || i.rank < best.rank) best = i;
                }
            }
            // Fallback: the ready type with the lowest rank.
            if (best == null) for (Info i : ALL) {
                if (i.done || i.indeg != 0) continue;
                if (best == null || i.rank < best.rank) best = i;
            }
            if (best == null) break; // residual cycle: remaining types in discovery order
            best.done = true; out.add(best);
            last = best;
            for (Info n : best.succ) n.indeg--;
        }
        // Types left on a cycle are appended in ALL order, so the result always holds every type.
        for (Info i : ALL) if (!i.done) out.add(i);
        order = out; orderDirty = false;
        return order;
    }

    /**
     * Forces the next order() call to rebuild.
     */
    static void orderChanged() { orderDirty = true; }

    static int count() { return ALL.size(); }

    /**
     * Returns the live list, not a copy.
     */
    static List<Info> all() { return ALL; }

    static void clear() {
        // nextRank restarts at 0, so types seen after a clear are ranked again from the start.
        INFOS.clear(); ALL.clear(); order = new ArrayList<>(); orderDirty = true; nextRank = 0;
        SIGS.clear();
        anyVeilType = false;
    }

    /** Short readable name: the type's name plus its texture location, capped at 100 chars. */
    static String shortName(RenderType type) {
        String s = String.valueOf(type);
        // For "RenderType[entity_solid:CompositeState[...]" head becomes "entity_solid", the text
        // between the first '[' and the next ':'; with no such pair, head is the whole string.
        int b = s.indexOf('['), c = b >= 0 ? s.indexOf(':', b) : -1;
        String head = b >= 0 && c > b ? s.substring(b + 1, c) : s;
        int t = s.indexOf("texture[Optional[");
        if (t >= 0) {
            // t + 17 skips "texture[Optional[", so
            // "...texture[Optional[minecraft:textures/x.png]..." turns head into
            // "entity_solid(minecraft:textures/x.png)".
            int e = s.indexOf(']', t + 17);
            if (e > t) head = head + "(" + s.substring(t + 17, e) + ")";
        }
        return head.length() > 100 ? head.substring(0, 100) : head;
    }
}
