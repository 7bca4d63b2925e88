/*
 * Inspects a target class's bytecode after a named mixin has been applied to it, and records "ok"
 * under a matching system property when a structural check passes. postApply picks the check from
 * the mixin name's suffix and the target's internal name. Each check uses the ASM tree helpers at
 * the bottom of the class. These find one method by name and optional descriptor, locate injected
 * handler calls by the MARK substring, and require that a method calls only allow-listed
 * owner.name keys. Some checks read other classes through load. A failed check simply returns
 * false and leaves its property unset.
 */
package com.example.createtickcontroller;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.spongepowered.asm.service.MixinService;

final class IrisBatchChecks {
    /**
     * System property keys that postApply sets to "ok"; nothing in this class clears or reads
     * them.
     */
    private static final String FAST_PATH_PROPERTY = "createtickcontroller.irisbatch.fastPath";
    private static final String HOLDER_PROPERTY = "createtickcontroller.irisbatch.holder";
    private static final String SORT_PROPERTY = "createtickcontroller.irisbatch.sort";
    private static final String TRANSITIONS_PROPERTY = "createtickcontroller.irisbatch.transitions";
    private static final String SBB_PROPERTY = "createtickcontroller.irisbatch.sbbGetBuffer";

    /**
     * Calls whose method name contains this prefix followed by a handler name, such as "fastPath",
     * count as calls to this mod's injected handlers; the match uses contains, not equality.
     */
    private static final String MARK = "createTickController$";
    /**
     * Internal names use slashes as ASM stores them; load converts them to dotted form only for
     * the Mixin bytecode provider.
     */
    private static final String IMPL = "net/irisshaders/batchedentityrendering/impl/";
    private static final String FBMBS = IMPL + "FullyBufferedMultiBufferSource";
    private static final String SBB = IMPL + "SegmentedBufferBuilder";
    private static final String HOLDER = IMPL + "ByteBufferBuilderHolder";
    private static final String ROM = IMPL + "ordering/RenderOrderManager";
    private static final String GRAPH = IMPL + "ordering/GraphTranslucencyRenderOrderManager";
    private static final String DIGRAPH = "de/odysseus/ithaka/digraph/Digraph";
    private static final String MAP_DIGRAPH = "de/odysseus/ithaka/digraph/MapDigraph";
    private static final String RENDER_TYPE = "net/minecraft/client/renderer/RenderType";

    private static final String RENDER_ORDER_PROPERTY = "createtickcontroller.irisbatch.renderOrder";

    private IrisBatchChecks() {}

    /**
     * The mixin name is matched by suffix, so any package works, and the target's internal name
     * must also match. The quad-sort mixin sets two properties independently, so either one can
     * pass without the other.
     */
    static void postApply(ClassNode target, String mixin) throws Exception {
        if (mixin.endsWith(".IrisBatchGetBufferFastPathMixin")) {
            if (target.name.equals(FBMBS) && checkFastPath(target)) {
                System.setProperty(FAST_PATH_PROPERTY, "ok");
            }
        } else if (mixin.endsWith(".IrisBatchHolderMixin")) {
            if (target.name.equals(HOLDER) && checkHolder(target)) {
                System.setProperty(HOLDER_PROPERTY, "ok");
            }
        } else if (mixin.endsWith(".IrisBatchQuadSortMixin")) {
            if (target.name.equals(SBB) && checkSort(target)) {
                System.setProperty(SORT_PROPERTY, "ok");
            }
            if (target.name.equals(SBB) && checkSbbGetBuffer(target)) {
                System.setProperty(SBB_PROPERTY, "ok");
            }
        } else if (mixin.endsWith(".IrisBatchStateTransitionMixin")) {
            if (target.name.equals(FBMBS) && checkTransitions(target)) {
                System.setProperty(TRANSITIONS_PROPERTY, "ok");
            }
        } else if (mixin.endsWith(".IrisBatchRenderOrderCacheMixin")) {
            if (target.name.equals(GRAPH) && checkRenderOrder(target)) {
                System.setProperty(RENDER_ORDER_PROPERTY, "ok");
            }
        }
    }

    /**
     * getRenderOrder must carry both the cachedOrder and storeOrder handlers. Apart from those, it
     * may make only the listed calls and may write no fields.
     */
    private static boolean checkRenderOrder(ClassNode c) {
        if (!hasHandler(c, "getRenderOrder", "()Ljava/util/List;", "cachedOrder")
                || !hasHandler(c, "getRenderOrder", "()Ljava/util/List;", "storeOrder")) return false;
        Set<String> roAllowed = Set.of(
                "java/util/EnumMap.values", "java/util/Collection.iterator", "java/util/Iterator.hasNext",
                "java/util/Iterator.next", "de/odysseus/ithaka/digraph/Digraph.getVertexCount",
                "java/util/ArrayList.<init>",
                "de/odysseus/ithaka/digraph/util/fas/FeedbackArcSetProvider.getFeedbackArcSet",
                "de/odysseus/ithaka/digraph/util/fas/FeedbackArcSet.getEdgeCount",
                "de/odysseus/ithaka/digraph/util/fas/FeedbackArcSet.vertices",
                "de/odysseus/ithaka/digraph/util/fas/FeedbackArcSet.targets", "java/lang/Iterable.iterator",
                "de/odysseus/ithaka/digraph/Digraph.remove",
                "de/odysseus/ithaka/digraph/Digraphs.toposort", "java/util/List.addAll"
        );
        if (!onlyCalls(c, "getRenderOrder", "()Ljava/util/List;", roAllowed, true)) return false;
        // This scans every method, injected ones included. feedbackArcSetProvider may be assigned
        // only in a constructor, and any MapDigraph must be built with its no-arg constructor. The
        // only fas class that may be constructed is SimpleFeedbackArcSetProvider, with no
        // arguments and inside a constructor.
        boolean providerOk = false;
        for (MethodNode m : c.methods) {
            if (m.instructions == null) continue;
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof FieldInsnNode fi
                        && fi.getOpcode() == Opcodes.PUTFIELD
                        && fi.owner.equals(GRAPH)
                        && fi.name.equals("feedbackArcSetProvider")
                        && !m.name.equals("<init>")) return false;
                if (insn instanceof MethodInsnNode mi && mi.name.equals("<init>")) {
                    if (mi.owner.equals(MAP_DIGRAPH) && !mi.desc.equals("()V")) return false;
                    if (mi.owner.startsWith("de/odysseus/ithaka/digraph/util/fas/")) {
                        if (mi.owner.equals("de/odysseus/ithaka/digraph/util/fas/SimpleFeedbackArcSetProvider")
                                && mi.desc.equals("()V") && m.name.equals("<init>")) providerOk = true;
                        else return false;
                    }
                }
            }
        }
        // At least one permitted provider construction must have been seen, not merely the absence
        // of forbidden ones.
        if (!providerOk) return false;
        // The ordering code must be deterministic: no clocks, randomness or identity hashes.
        for (String provider : new String[]{
                "de/odysseus/ithaka/digraph/util/fas/SimpleFeedbackArcSetProvider",
                "de/odysseus/ithaka/digraph/util/fas/AbstractFeedbackArcSetProvider",
                "de/odysseus/ithaka/digraph/Digraphs"}) {
            // If any of the three classes cannot be loaded, the check fails rather than being
            // skipped.
            ClassNode pc = load(provider);
            if (pc == null) return false;
            for (MethodNode m : pc.methods) {
                if (m.instructions == null) continue;
                for (AbstractInsnNode insn : m.instructions) {
                    if (!(insn instanceof MethodInsnNode mi)) continue;
                    String key = mi.owner + "." + mi.name;
                    // A Random built with an explicit seed, descriptor (J)V, is accepted, but any
                    // other Random constructor fails the check.
                    if (key.equals("java/lang/System.nanoTime")
                            || key.equals("java/lang/System.currentTimeMillis")
                            || key.equals("java/lang/Math.random")
                            || mi.owner.equals("java/util/concurrent/ThreadLocalRandom")
                            || key.equals("java/lang/System.identityHashCode")
                            || (mi.owner.equals("java/util/Random") && mi.name.equals("<init>") && !mi.desc.equals("(J)V")))
                        return false;
                }
            }
        }
        // readyUp must call getRenderOrder exactly once, and the next non-ignorable call after it
        // must be reset. For example, getRenderOrder then reset gives orders=1 and
        // pendingOrder=false, so it passes; getRenderOrder followed by getSegments fails at once;
        // getRenderOrder as the last call leaves pendingOrder true, so it fails.
        ClassNode fb = load(FBMBS);
        MethodNode readyUp = fb == null ? null : method(fb, "readyUp", "()V");
        if (readyUp == null) return false;
        boolean pendingOrder = false;
        int orders = 0;
        for (AbstractInsnNode insn : readyUp.instructions) {
            if (!(insn instanceof MethodInsnNode mi) || ignorable(mi)) continue;
            String key = mi.owner + "." + mi.name;
            if (pendingOrder) {
                if (!key.equals(ROM + ".reset")) return false;
                pendingOrder = false;
            }
            if (key.equals(ROM + ".getRenderOrder")) {
                pendingOrder = true;
                orders++;
            }
        }
        return orders == 1 && !pendingOrder;
    }

    /**
     * Passing null as the descriptor matches getBuffer by name alone, so method returns null, and
     * the check fails, if several getBuffer overloads exist.
     */
    private static boolean checkFastPath(ClassNode c) throws Exception {
        if (!hasHandler(c, "getBuffer", null, "fastPath")) return false;
        if (!hasHandler(c, "getBuffer", null, "record")) return false;
        // Each of these methods must carry the invalidate handler; endBatchWithType is matched by
        // name only.
        for (String[] f : new String[][]{{"readyUp", "()V"}, {"endBatch", "()V"}, {"endBatchWithType", null},
                {"freeAndDeleteBuffer", "()V"}, {"weAreOutOfMemory", "()V"}})
            if (!hasHandler(c, f[0], f[1], "invalidate")) return false;
        if (!hasHandler(c, "startGroup", "()V", "groupStarted")
                || !hasHandler(c, "maybeStartGroup", "()Z", "groupMaybeStarted")
                || !hasHandler(c, "endGroup", "()V", "groupEnded")
                || !hasHandler(c, "pushWrappingFunction", null, "wrapPushed")
                || !hasHandler(c, "popWrappingFunction", "()V", "wrapPopped"))
            return false;

        // getBuffer may make only these calls and must write no fields, ignoring injected handlers
        // and mixin runtime calls.
        Set<String> getBufferAllowed = Set.of(
                FBMBS + ".removeReady", "java/util/function/Function.apply", ROM + ".begin",
                "java/util/LinkedHashMap.get", "java/util/LinkedHashMap.size",
                "java/util/LinkedHashMap.entrySet",
                "java/util/LinkedHashMap.remove", "java/util/LinkedHashMap.put",
                "java/util/Set.iterator", "java/util/Iterator.next", "java/util/Iterator.remove",
                "java/util/Map$Entry.getKey", "java/util/Map$Entry.getValue",
                "java/lang/Integer.valueOf", "java/lang/Integer.intValue",
                SBB + ".getBuffer"
        );
        if (!onlyCalls(c, "getBuffer", null, getBufferAllowed, true)) return false;
        // removeReady may only clear collections; field writes are allowed there.
        if (!onlyCalls(c, "removeReady", "()V",
                Set.of("java/util/Map.clear", "java/util/List.clear"), false)) return false;

        if (!onlyCalls(c, "startGroup", "()V", Set.of(ROM + ".startGroup"), true)) return false;
        if (!onlyCalls(c, "maybeStartGroup", "()Z", Set.of(ROM + ".maybeStartGroup"), true)) return false;
        if (!onlyCalls(c, "endGroup", "()V", Set.of(ROM + ".endGroup"), true)) return false;

        // The no-arg constructor must contain a NEW of GRAPH.
        MethodNode init = method(c, "<init>", "()V");
        if (init == null || !creates(init, GRAPH)) return false;

        // Each key is a call, and its value names the only methods of this class that may contain
        // it. An empty set, as for resetType, means no non-injected method may call it. Calls
        // missing from the map are unrestricted.
        Map<String, Set<String>> callers = new HashMap<>();
        callers.put(SBB + ".getBuffer", Set.of("getBuffer"));
        callers.put(SBB + ".getSegments", Set.of("readyUp"));
        callers.put(SBB + ".clearBuffers", Set.of("endBatch"));
        callers.put(SBB + ".freeAndDeleteBuffer", Set.of("freeAndDeleteBuffer"));
        callers.put(SBB + ".lastDitchAttempt", Set.of("weAreOutOfMemory"));
        callers.put(ROM + ".reset", Set.of("readyUp"));
        callers.put(ROM + ".resetType", Set.of());
        callers.put(ROM + ".begin", Set.of("getBuffer"));
        callers.put(ROM + ".startGroup", Set.of("startGroup"));
        callers.put(ROM + ".maybeStartGroup", Set.of("maybeStartGroup"));
        callers.put(ROM + ".endGroup", Set.of("endGroup"));
        callers.put("java/util/LinkedHashMap.clear", Set.of("readyUp"));
        callers.put("java/util/LinkedHashMap.put", Set.of("getBuffer"));
        callers.put("java/util/LinkedHashMap.remove", Set.of("getBuffer"));
        if (!callersOnly(c, callers)) return false;

        // The separately loaded SBB must also pass the same getBuffer allow-list used for the
        // quad-sort property.
        ClassNode sbb = load(SBB);
        if (sbb == null || !checkSbbGetBuffer(sbb)) return false;

        ClassNode graph = load(GRAPH);
        if (graph == null) return false;
        MethodNode begin = method(graph, "begin", null);
        if (begin == null) return false;
        // begin must stay within these calls, and beginShape then fixes their order and the
        // inGroup test that follows them.
        if (!onlyCalls(graph, "begin", null, Set.of(
                GRAPH + ".getTransparencyType", "java/util/EnumMap.get",
                DIGRAPH + ".add", "java/util/EnumMap.put",
                DIGRAPH + ".get", "java/util/OptionalInt.orElse",
                DIGRAPH + ".put"), false)) return false;
        if (!beginShape(begin)) return false;
        if (!onlyCalls(graph, "getTransparencyType", null,
                Set.of(IMPL + "WrappableRenderType.unwrap", IMPL + "BlendingStateHolder.getTransparencyType"), false))
            return false;
        // MapDigraph.add may only test for a key, create an empty map and put it.
        ClassNode mg = load(MAP_DIGRAPH);
        return mg != null && onlyCalls(mg, "add", null, Set.of(
                "java/util/Map.containsKey", "java/util/Map.put", MAP_DIGRAPH + ".createEmptyMap"), false);
    }

    /**
     * The first three calls must be exactly getTransparencyType, EnumMap.get and Digraph.add, in
     * that order. After them, the first field instruction must be a GETFIELD of inGroup whose next
     * real instruction is IFEQ. Field accesses before the third call are ignored, while a fourth
     * call before that field access fails. Reaching the end without the inGroup test returns
     * false.
     */
    private static boolean beginShape(MethodNode begin) {
        String[] order = {GRAPH + ".getTransparencyType", "java/util/EnumMap.get", DIGRAPH + ".add"};
        int idx = 0;
        for (AbstractInsnNode insn : begin.instructions) {
            if (insn instanceof MethodInsnNode mi) {
                if (idx >= order.length || !((mi.owner + "." + mi.name).equals(order[idx]))) return false;
                idx++;
            } else if (idx == order.length && insn instanceof FieldInsnNode fi) {
                if (fi.getOpcode() != Opcodes.GETFIELD || !fi.name.equals("inGroup")) return false;
                AbstractInsnNode next = fi.getNext();
                while (next != null && next.getOpcode() < 0) next = next.getNext();
                return next instanceof JumpInsnNode && next.getOpcode() == Opcodes.IFEQ;
            }
        }
        return false;
    }

    private static boolean checkSbbGetBuffer(ClassNode sbb) {
        // Field writes are allowed here, and a call to SBB.getBuffer itself is allowed.
        return onlyCalls(sbb, "getBuffer", null, Set.of(
                "java/util/Map.computeIfAbsent",
                IMPL + "ByteBufferBuilderHolder.wasUsed",
                IMPL + "RenderTypeUtil.isTriangleStripDrawMode",
                IMPL + "BufferBuilderExt.splitStrip",
                SBB + ".weAreOutOfMemory",
                SBB + ".getBuffer"
        ), false);
    }

    private static boolean checkHolder(ClassNode c) {
        // The target must list the duck interface among its interfaces after the mixin has
        // applied.
        if (!c.interfaces.contains("com/example/createtickcontroller/client/irisbatch/IrisHolderDuck")) return false;
        return hasHandler(c, "wasUsed", "()V", "recordHolder")
                && onlyCalls(c, "wasUsed", "()V", Set.of("java/lang/System.currentTimeMillis"), false);
    }

    private static boolean checkSort(ClassNode c) {
        // The method is looked up by this exact name, so a differently numbered name makes the
        // check fail.
        MethodNode lambda = method(c, "lambda$getSegments$2", null);
        if (lambda == null) return false;
        int handled = 0;
        for (AbstractInsnNode insn : lambda.instructions) {
            if (!(insn instanceof MethodInsnNode mi)) continue;
            // Each call to MeshData.sortQuads, or to an injected fastSort handler, must have its
            // result dropped by an immediate POP. Exactly one such call is allowed: if both the
            // original and the replacement appear, handled is 2 and the check fails.
            boolean original = mi.name.equals("sortQuads") && mi.owner.equals("com/mojang/blaze3d/vertex/MeshData");
            boolean injected = mi.name.contains(MARK + "fastSort");
            if (!original && !injected) continue;
            AbstractInsnNode next = insn.getNext();
            while (next != null && next.getOpcode() < 0) next = next.getNext();
            if (next == null || next.getOpcode() != Opcodes.POP) return false;
            handled++;
        }
        return handled == 1;
    }

    private static boolean checkTransitions(ClassNode c) {
        Set<String> allowed = Set.of(
                "net/minecraft/client/Minecraft.getInstance", "net/minecraft/client/Minecraft.getProfiler",
                FBMBS + ".readyUp", "net/minecraft/util/profiling/ProfilerFiller.push",
                "net/minecraft/util/profiling/ProfilerFiller.popPush", "net/minecraft/util/profiling/ProfilerFiller.pop",
                "java/util/List.iterator", "java/util/Iterator.hasNext", "java/util/Iterator.next",
                "java/util/Map.containsKey", "java/util/Map.getOrDefault", "java/util/Map.remove",
                "java/util/Collections.emptyList",
                IMPL + "BufferSegment.type", IMPL + "BufferSegment.meshData", RENDER_TYPE + ".draw",
                RENDER_TYPE + ".setupRenderState", RENDER_TYPE + ".clearRenderState",
                FBMBS + ".getTargetClearTime", SBB + ".clearBuffers", FBMBS + ".removeReady",
                IMPL + "BlendingStateHolder.getTransparencyType", "java/util/ArrayList.<init>",
                "java/util/List.add", "java/util/List.removeAll", "java/lang/String.valueOf"
        );
        // endBatchWithType is matched by name only, and both methods must pass every rule in the
        // loop.
        for (String[] f : new String[][]{{"endBatch", "()V"}, {"endBatchWithType", null}}) {
            MethodNode m = method(c, f[0], f[1]);
            if (m == null) return false;
            if (!onlyCalls(c, f[0], f[1], allowed, false)) return false;
            int reset = index(m, "resetPending");
            int flush = index(m, "flushPending");
            // Exactly one resetPending and one flushPending handler call must exist.
            if (count(m, "resetPending") != 1 || count(m, "flushPending") != 1) return false;
            int setup = -1, clear = -1, draw = -1, i = 0;
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode mi) {
                    String key = mi.owner + "." + mi.name;
                    // Role 1 is draw, 2 is setup and 3 is clear. Setup and clear may be the
                    // original call or the wrapping handler, and a second call in any role fails,
                    // so the original and its wrapper cannot both be present.
                    int role = key.equals(RENDER_TYPE + ".draw") ? 1
                            : (key.equals(RENDER_TYPE + ".setupRenderState") || mi.name.contains(MARK + "wrapSetup")) ? 2
                            : (key.equals(RENDER_TYPE + ".clearRenderState") || mi.name.contains(MARK + "wrapClear")) ? 3 : 0;
                    if (role == 1) { if (draw >= 0) return false; draw = i; }
                    else if (role == 2) { if (setup >= 0) return false; setup = i; }
                    else if (role == 3) { if (clear >= 0) return false; clear = i; }
                }
                // i counts every node, pseudo-instructions included, the same way index does, so
                // the positions can be compared.
                i++;
            }
            // All five positions must exist and rise strictly. For example, reset=3, setup=10,
            // draw=20, clear=25 and flush=30 passes. A missing draw leaves it at -1, so setup >=
            // draw fails.
            if (reset < 0 || reset >= setup || setup >= draw || draw >= clear || clear >= flush) return false;
        }
        return true;
    }

    private static ClassNode load(String internalName) {
        try {
            // Any failure from the Mixin provider is swallowed, and the code falls back to reading
            // the class file from the context loader, then from this class's own loader.
            return MixinService.getService().getBytecodeProvider().getClassNode(internalName.replace('/', '.'));
        } catch (Throwable ignored) {
        }
        for (ClassLoader loader : new ClassLoader[]{Thread.currentThread().getContextClassLoader(), IrisBatchChecks.class.getClassLoader()}) {
            if (loader == null) continue;
            try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
                if (in == null) continue;
                ClassNode node = new ClassNode();
                // Flags 0 keep debug info and frames, so the node carries the same
                // pseudo-instructions the index checks skip or count.
                new ClassReader(in.readAllBytes()).accept(node, 0);
                return node;
            } catch (Throwable ignored) {
            }
        }
        // null here makes every caller's check fail.
        return null;
    }

    /**
     * Returns the single method matching the name and, when desc is not null, the descriptor. It
     * returns null when nothing matches or when more than one method matches.
     */
    private static MethodNode method(ClassNode c, String name, String desc) {
        MethodNode found = null;
        for (MethodNode m : c.methods) {
            if (!m.name.equals(name) || (desc != null && !m.desc.equals(desc))) continue;
            if (found != null) return null;
            found = m;
        }
        return found;
    }

    private static boolean hasHandler(ClassNode c, String name, String desc, String handler) {
        MethodNode m = method(c, name, desc);
        // False when the method is missing or ambiguous, or when it has no matching handler call.
        return m != null && index(m, handler) >= 0;
    }

    /**
     * Returns the position of the first matching handler call, counting every instruction node, or
     * -1 when there is none.
     */
    private static int index(MethodNode m, String handler) {
        int i = 0;
        for (AbstractInsnNode insn : m.instructions) {
            if (insn instanceof MethodInsnNode mi && mi.name.contains(MARK + handler)) return i;
            i++;
        }
        return -1;
    }

    private static int count(MethodNode m, String handler) {
        int n = 0;
        for (AbstractInsnNode insn : m.instructions)
            if (insn instanceof MethodInsnNode mi && mi.name.contains(MARK + handler)) n++;
        return n;
    }

    /**
     * Calls to injected handlers and into the two runtime package prefixes are skipped by the
     * allow-list and ordering checks.
     */
    private static boolean ignorable(MethodInsnNode mi) {
        return mi.name.contains(MARK)
                || mi.owner.startsWith("org/spongepowered/")
                || mi.owner.startsWith("com/llamalad7/");
    }

    /**
     * Fails when the method is missing, ambiguous or has no instruction list. Otherwise every
     * non-ignorable call must be allow-listed and, if noFieldWrites is set, no PUTFIELD or
     * PUTSTATIC may appear.
     */
    private static boolean onlyCalls(ClassNode c, String name, String desc, Set<String> allowed, boolean noFieldWrites) {
        MethodNode m = method(c, name, desc);
        if (m == null || m.instructions == null) return false;
        for (AbstractInsnNode insn : m.instructions) {
            if (insn instanceof MethodInsnNode mi) {
                if (!ignorable(mi) && !allowed.contains(mi.owner + "." + mi.name)) return false;
            } else if (noFieldWrites && insn instanceof FieldInsnNode fi
                    && (fi.getOpcode() == Opcodes.PUTFIELD || fi.getOpcode() == Opcodes.PUTSTATIC)) {
                return false;
            }
        }
        return true;
    }

    private static boolean callersOnly(ClassNode c, Map<String, Set<String>> callers) {
        for (MethodNode m : c.methods) {
            // Injected handler methods are exempt, so they may call anything in the map.
            if (m.instructions == null || m.name.contains(MARK)) continue;
            for (AbstractInsnNode insn : m.instructions) {
                if (!(insn instanceof MethodInsnNode mi)) continue;
                Set<String> ok = callers.get(mi.owner + "." + mi.name);
                if (ok != null && !ok.contains(m.name)) return false;
            }
        }
        return true;
    }

    /**
     * True when the method contains a NEW of exactly this internal name.
     */
    private static boolean creates(MethodNode m, String type) {
        for (AbstractInsnNode insn : m.instructions)
            if (insn instanceof TypeInsnNode t && t.getOpcode() == Opcodes.NEW && t.desc.equals(type))
                return true;
        return false;
    }
}
