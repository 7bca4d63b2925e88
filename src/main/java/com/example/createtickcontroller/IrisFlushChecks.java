/*
 * Inspects the ASM class trees of several Iris batched-rendering classes, and Minecraft's
 * ByteBufferBuilder, right after this mod's mixins have been applied to them. postApply picks one
 * check from the pair of mixin name and target class name. Each check returns null when every
 * condition holds, or a short label for the first condition that fails. The checks are built from
 * a few instruction scanners: method lookup, handler presence, call allow-lists, caller pinning
 * and field-writer pinning. Injected handlers are recognised by the MARK substring in their names.
 * The class keeps no state beyond constant strings; system properties and log lines are its only
 * output.
 */
package com.example.createtickcontroller;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.LoggerFactory;

// Verifies that the Iris batched-entity-rendering classes targeted by the flush fixes still have
// the shape the fixes assume. Each check records its verdict in a "...irisflush.*" system
// property ("ok" or "failed: <reason>"); a failed check leaves the matching fix off.
final class IrisFlushChecks {

    /**
     * Keys of the verdict properties. Each matching postApply call writes one of them, except
     * FBMBS's turn, which writes both the fbmbs and the merge key.
     */
    private static final String FBMBS_PROPERTY = "createtickcontroller.irisflush.fbmbs";
    private static final String SBB_PROPERTY = "createtickcontroller.irisflush.sbb";
    private static final String HOLDER_PROPERTY = "createtickcontroller.irisflush.holder";
    private static final String BBB_PROPERTY = "createtickcontroller.irisflush.bbb";
    private static final String MERGE_PROPERTY = "createtickcontroller.irisflush.merge";

    /**
     * JVM internal names, slash-separated, matching the owner strings ASM reports, so call keys
     * throughout are built as owner + "." + name.
     */
    private static final String RENDER_TYPE = "net/minecraft/client/renderer/RenderType";
    /**
     * Substring searched for in method names to recognise the handlers this mod's mixins inject;
     * hasHandler, ignorable, callersOnly and fieldWritersOnly all rely on it.
     */
    private static final String MARK = "createTickController$";
    private static final String IMPL = "net/irisshaders/batchedentityrendering/impl/";
    private static final String FBMBS = IMPL + "FullyBufferedMultiBufferSource";
    private static final String SBB = IMPL + "SegmentedBufferBuilder";
    private static final String HOLDER = IMPL + "ByteBufferBuilderHolder";
    private static final String MTB = IMPL + "MemoryTrackingBuffer";
    private static final String ROM = IMPL + "ordering/RenderOrderManager";
    private static final String BBB = "com/mojang/blaze3d/vertex/ByteBufferBuilder";
    private static final String SEGMENT = IMPL + "BufferSegment";

    private IrisFlushChecks() {
    }

    /**
     * Runs the check for whichever fix class this postApply call delivers.
     *
     * @param target the Iris class just transformed
     * @param mixin the applying mixin's name; merge is decided on FBMBS's turn
     */
    static void postApply(ClassNode target, String mixin) {
        // Both stay null when no branch matches, for example a known mixin name paired with some
        // other target class; the null property then ends the call with nothing recorded.
        String why = null;
        String property = null;
        // Both the mixin suffix and the exact target name must match, so a mixin applied to
        // another class triggers no check.
        if (mixin.endsWith(".IrisFlushFbmbsMixin") && target.name.equals(FBMBS)) {
            property = FBMBS_PROPERTY;
            why = checkFbmbs(target);
        } else if (mixin.endsWith(".IrisFlushSbbMixin") && target.name.equals(SBB)) {
            property = SBB_PROPERTY;
            why = checkSbb(target);
        } else if (mixin.endsWith(".IrisFlushHolderMixin") && target.name.equals(HOLDER)) {
            property = HOLDER_PROPERTY;
            why = checkHolder(target);
        } else if (mixin.endsWith(".IrisFlushByteBufferBuilderMixin") && target.name.equals(BBB)) {
            property = BBB_PROPERTY;
            why = checkBbb(target);
        }
        if (property == null) {
            return;
        }
        // The merge shape check runs during FBMBS's turn, since the merged methods live there.
        if (property.equals(FBMBS_PROPERTY)) {
            // The merge verdict is recorded independently of the FBMBS verdict, so either can pass
            // while the other fails.
            String m = checkMerge(target);
            System.setProperty(MERGE_PROPERTY, m == null ? "ok" : "failed: " + m);
            if (m != null) {
                LoggerFactory.getLogger("createtickcontroller").info(
                        "[CTC] irisFlush check {} failed ({}): segment merge stays off",
                        MERGE_PROPERTY, m);
            }
        }
        // Null means every condition held; otherwise it is the label of the earliest failing step.
        if (why == null) {
            System.setProperty(property, "ok");
        } else {
            System.setProperty(property, "failed: " + why);
            LoggerFactory.getLogger("createtickcontroller").info(
                    "[CTC] irisFlush check {} failed ({}): the matching fix stays off",
                    property, why);
        }
    }

    /**
     * Steps run in order and return at the first failure, so the reason names only the earliest
     * problem found.
     */
    private static String checkFbmbs(ClassNode c) {
        // hasHandler also returns false when readyUp ()V is not found, so a missing method reports
        // as "readyUp hooks".
        if (!hasHandler(c, "readyUp", "()V", "flushReadyUpHead")
                || !hasHandler(c, "readyUp", "()V", "flushReadyUpTail")) {
            return "readyUp hooks";
        }
        if (!hasHandler(c, "getAllocatedSize", "()J", "flushSizeHead")
                || !hasHandler(c, "getAllocatedSize", "()J", "flushSizeTail")) {
            return "getAllocatedSize hooks";
        }
        // readyUp may only make the calls listed here.
        if (!onlyCalls(c, "readyUp", "()V", Set.of(
                "net/minecraft/client/Minecraft.getInstance",
                "net/minecraft/client/Minecraft.getProfiler",
                "net/minecraft/util/profiling/ProfilerFiller.push",
                "net/minecraft/util/profiling/ProfilerFiller.popPush",
                "net/minecraft/util/profiling/ProfilerFiller.pop",
                SBB + ".getSegments",
                "java/util/List.iterator",
                "java/util/Iterator.hasNext",
                "java/util/Iterator.next",
                SEGMENT + ".type",
                "java/util/Map.computeIfAbsent",
                "java/util/List.add",
                ROM + ".getRenderOrder",
                ROM + ".reset",
                "java/util/LinkedHashMap.clear"))) {
            return "readyUp calls";
        }
        // onlyCalls skips injected handlers and mixin plumbing, so the hook calls checked above do
        // not count against these allow lists.
        if (!onlyCalls(c, "getAllocatedSize", "()J",
                Set.of(SBB + ".getAllocatedSize"))) {
            return "getAllocatedSize calls";
        }
        // getTargetClearTime may derive its value only from getAllocatedSize and toMib, which ties
        // the clear time to the size the hooked getAllocatedSize reports.
        if (!onlyCalls(c, "getTargetClearTime", "()I",
                Set.of(FBMBS + ".getAllocatedSize", FBMBS + ".toMib"))) {
            return "getTargetClearTime calls";
        }
        // Each pinned call target may only be called from the listed methods.
        Map<String, Set<String>> callers = new HashMap<>();
        callers.put("java/util/LinkedHashMap.put", Set.of("getBuffer"));
        callers.put("java/util/LinkedHashMap.remove", Set.of("getBuffer"));
        callers.put("java/util/LinkedHashMap.clear", Set.of("readyUp"));
        callers.put(ROM + ".begin", Set.of("getBuffer"));
        callers.put(ROM + ".reset", Set.of("readyUp"));
        // With an empty set, no non-injected method of the class may call resetType at all.
        callers.put(ROM + ".resetType", Set.of());
        callers.put(SBB + ".getBuffer", Set.of("getBuffer"));
        callers.put(SBB + ".getSegments", Set.of("readyUp"));
        callers.put(SBB + ".clearBuffers", Set.of("endBatch"));
        callers.put(FBMBS + ".getTargetClearTime", Set.of("endBatch"));
        if (!callersOnly(c, callers)) {
            return "callers";
        }
        // Each pinned field may only be written by the listed methods.
        Map<String, Set<String>> writers = new HashMap<>();
        // Only PUTFIELD stores on this class's own fields are checked; fields not listed may be
        // written anywhere.
        writers.put("renderOrder", Set.of("<init>", "readyUp"));
        writers.put("isReady", Set.of("readyUp", "removeReady"));
        writers.put("affinities", Set.of("<init>"));
        writers.put("renderOrderManager", Set.of("<init>"));
        writers.put("builders", Set.of("<init>"));
        if (!fieldWritersOnly(c, c.name, writers)) {
            return "field writers";
        }
        // endBatch must contain exactly one getTargetClearTime call and one clearBuffers call;
        // zero or two of either fails.
        MethodNode end = method(c, "endBatch", "()V");
        if (end == null || countCalls(end, FBMBS + ".getTargetClearTime") != 1
                || countCalls(end, SBB + ".clearBuffers") != 1) {
            return "endBatch shape";
        }
        return null;
    }

    /**
     * getBuffer is looked up with a null descriptor, so it must be the only method of that name or
     * every getBuffer step here fails.
     */
    private static String checkSbb(ClassNode c) {
        if (!hasHandler(c, "getBuffer", null, "flushTouch")) {
            return "hooks";
        }
        if (!hasHandler(c, "clearBuffers", "(I)V", "flushClear")
                || !hasHandler(c, "lastDitchAttempt", "()V", "flushForceFull")
                || !hasHandler(c, "freeAndDeleteBuffer", "()V", "flushForceFull")) {
            return "hooks";
        }
        // getBuffer may only call the methods listed.
        if (!onlyCalls(c, "getBuffer", null, Set.of(
                "java/util/Map.computeIfAbsent",
                HOLDER + ".wasUsed",
                "net/irisshaders/batchedentityrendering/impl/RenderTypeUtil.isTriangleStripDrawMode",
                "net/irisshaders/batchedentityrendering/impl/BufferBuilderExt.splitStrip",
                SBB + ".weAreOutOfMemory",
                SBB + ".getBuffer"))) {
            return "getBuffer calls";
        }
        // clearBuffers may reach its builders only through values() and removeIf; the removal
        // predicate lives in a synthetic lambda checked next.
        if (!onlyCalls(c, "clearBuffers", "(I)V",
                Set.of("java/util/Map.values", "java/util/Collection.removeIf"))) {
            return "clearBuffers calls";
        }
        // clearBuffers must have exactly one lambda, and it may only call deleteOrClear.
        MethodNode lambda = null;
        // Scans by the synthetic lambda name prefix; a second match makes the lambda ambiguous and
        // fails the check.
        for (MethodNode m : c.methods) {
            if (m.name.startsWith("lambda$clearBuffers$")) {
                if (lambda != null) {
                    return "clearBuffers lambdas";
                }
                lambda = m;
            }
        }
        // The lambda's own descriptor is passed, so method() resolves exactly this lambda.
        if (lambda == null || !onlyCalls(c, lambda.name, lambda.desc,
                Set.of(HOLDER + ".deleteOrClear"))) {
            return "clearBuffers lambda";
        }
        // Only the listed methods may add, remove or clear builders.
        Map<String, Set<String>> callers = new HashMap<>();
        callers.put("java/util/Map.computeIfAbsent", Set.of("getBuffer"));
        // Empty sets forbid put, remove, putIfAbsent and the Collection or Iterator removals in
        // every non-injected method, leaving only the paths listed here for adding or dropping
        // builders.
        callers.put("java/util/Map.put", Set.of());
        callers.put("java/util/Map.remove", Set.of());
        callers.put("java/util/Map.putIfAbsent", Set.of());
        callers.put("java/util/Map.clear", Set.of("getSegments", "freeAndDeleteBuffer"));
        callers.put("java/util/Collection.removeIf", Set.of("clearBuffers", "lastDitchAttempt"));
        callers.put("java/util/Collection.remove", Set.of());
        callers.put("java/util/Collection.clear", Set.of());
        callers.put("java/util/Iterator.remove", Set.of());
        callers.put(HOLDER + ".wasUsed", Set.of("getBuffer"));
        // The allowed caller is matched by the exact name lambda$clearBuffers$3, so the lambda
        // found above must carry that index for this step to pass.
        callers.put(HOLDER + ".deleteOrClear", Set.of("lambda$clearBuffers$3"));
        if (!callersOnly(c, callers)) {
            return "callers";
        }
        return null;
    }

    /**
     * lastUse may be set only by construction and wasUsed, and deleteOrClear may only read the
     * clock and close or clear its builder.
     */
    private static String checkHolder(ClassNode c) {
        if (!hasHandler(c, "wasUsed", "()V", "flushWasUsed")) {
            return "hook";
        }
        Map<String, Set<String>> writers = new HashMap<>();
        writers.put("lastUse", Set.of("<init>", "wasUsed"));
        writers.put("builder", Set.of("<init>"));
        if (!fieldWritersOnly(c, c.name, writers)) {
            return "field writers";
        }
        if (!onlyCalls(c, "wasUsed", "()V",
                Set.of("java/lang/System.currentTimeMillis"))) {
            return "wasUsed calls";
        }
        if (!onlyCalls(c, "deleteOrClear", "(I)Z", Set.of(
                "java/lang/System.currentTimeMillis",
                BBB + ".close",
                BBB + ".clear"))) {
            return "deleteOrClear calls";
        }
        if (!onlyCalls(c, "getAllocatedSize", "()J",
                Set.of(MTB + ".getAllocatedSize"))) {
            return "getAllocatedSize calls";
        }
        return null;
    }

    private static String checkBbb(ClassNode c) {
        // The constructor is looked up by name and the (I)V descriptor, so the handler must sit in
        // that constructor.
        if (!hasHandler(c, "<init>", "(I)V", "flushGenInit")
                || !hasHandler(c, "resize", "(I)V", "flushGenResize")
                || !hasHandler(c, "close", "()V", "flushGenClose")) {
            return "hooks";
        }
        // capacity may only be written by the constructor and resize.
        Map<String, Set<String>> writers = new HashMap<>();
        writers.put("capacity", Set.of("<init>", "resize"));
        if (!fieldWritersOnly(c, c.name, writers)) {
            return "capacity writers";
        }
        // clear may only log a warning and delegate to discard.
        if (!onlyCalls(c, "clear", "()V", Set.of(
                "org/slf4j/Logger.warn",
                "com/mojang/blaze3d/vertex/ByteBufferBuilder.discard"))) {
            return "clear calls";
        }
        if (!onlyCalls(c, "discard", "()V", Set.of(
                "com/mojang/blaze3d/vertex/ByteBufferBuilder.checkOpen",
                "com/mojang/blaze3d/vertex/ByteBufferBuilder.discardResults"))) {
            return "discard calls";
        }
        // discard must test resultCount (getfield followed by ifle) before calling discardResults.
        MethodNode discard = method(c, "discard", "()V");
        // The scan stops at the first resultCount read or the first discardResults call, whichever
        // comes first; reaching the call first leaves guarded false.
        boolean guarded = false;
        for (AbstractInsnNode insn : discard.instructions) {
            if (insn instanceof FieldInsnNode fi && fi.getOpcode() == Opcodes.GETFIELD
                    && fi.name.equals("resultCount")) {
                AbstractInsnNode next = fi.getNext();
                // Labels, line numbers and frames report opcode -1 and are skipped. For example,
                // getfield resultCount, label, ifle gives guarded = true.
                while (next != null && next.getOpcode() < 0) {
                    next = next.getNext();
                }
                guarded = next instanceof JumpInsnNode && next.getOpcode() == Opcodes.IFLE;
                break;
            }
            if (insn instanceof MethodInsnNode mi && mi.name.equals("discardResults")) {
                break;
            }
        }
        if (!guarded) {
            return "discard guard";
        }
        // getAllocatedSize must make no calls and read the capacity field.
        MethodNode size = method(c, "getAllocatedSize", "()J");
        // With an empty allow list, any call that is not ignorable fails this step.
        if (size == null || !onlyCalls(c, "getAllocatedSize", "()J", Set.of())) {
            return "getAllocatedSize";
        }
        boolean readsCapacity = false;
        for (AbstractInsnNode insn : size.instructions) {
            // Any field instruction named capacity counts, read or write, with any owner.
            if (insn instanceof FieldInsnNode fi && fi.name.equals("capacity")) {
                readsCapacity = true;
            }
        }
        if (!readsCapacity) {
            return "getAllocatedSize field";
        }
        return null;
    }

    /**
     * Returns null only when both endBatch ()V and the single method named endBatchWithType pass.
     * Otherwise it returns the method name plus the failing step.
     */
    private static String checkMerge(ClassNode c) {
        // Calls the segment loop may make besides the draw: list/map traversal and
        // BufferSegment accessors.
        Set<String> between = Set.of(
                "java/util/List.iterator",
                "java/util/Iterator.hasNext",
                "java/util/Iterator.next",
                SEGMENT + ".type",
                SEGMENT + ".meshData",
                "java/util/Map.remove");
        // endBatchWithType uses a null descriptor, so it must be unique by name.
        for (String[] spec : new String[][]{
                {"endBatch", "()V"},
                {"endBatchWithType", null}}) {
            MethodNode m = method(c, spec[0], spec[1]);
            if (m == null) {
                return spec[0] + " missing";
            }
            if (!hasHandler(c, spec[0], spec[1], "flushMergeBegin")) {
                return spec[0] + " begin hook";
            }
            // Exactly one setup, draw and clear site, in the order setup < mergeRendering = true
            // < draw < clear; between setup and clear only the allowed calls and field writes.
            int setup = -1, draw = -1, clear = -1, mergeOn = -1, i = 0, setups = 0, draws = 0, clears = 0;
            // i counts every instruction, labels and line numbers included, so the recorded
            // positions are indices into this method's full instruction list.
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode mi) {
                    String key = mi.owner + "." + mi.name;
                    // A site counts whether it is the plain RenderType call or an injected handler
                    // standing in its place.
                    if (key.equals(RENDER_TYPE + ".setupRenderState")
                            || mi.name.contains(MARK + "wrapSetup")) {
                        setup = i;
                        setups++;
                    } else if (key.equals(RENDER_TYPE + ".draw")
                            || mi.name.contains(MARK + "flushMergeDraw")) {
                        draw = i;
                        draws++;
                    } else if (key.equals(RENDER_TYPE + ".clearRenderState")
                            || mi.name.contains(MARK + "wrapClear")) {
                        clear = i;
                        clears++;
                    }
                } else if (insn instanceof FieldInsnNode fi && fi.getOpcode() == Opcodes.PUTSTATIC
                        && fi.name.equals("mergeRendering") && mergeOn < 0 && setup >= 0) {
                    // iconst_1 followed (skipping labels and line numbers) by the putstatic
                    AbstractInsnNode prev = fi.getPrevious();
                    while (prev != null && prev.getOpcode() < 0) {
                        prev = prev.getPrevious();
                    }
                    if (prev != null && prev.getOpcode() == Opcodes.ICONST_1) {
                        mergeOn = i;
                    }
                }
                i++;
            }
            // Example: setup 10, mergeOn 14, draw 30, clear 45 passes. Two draw sites instead give
            // "endBatch sites 1/2/1".
            if (setups != 1 || draws != 1 || clears != 1) {
                return spec[0] + " sites " + setups + "/" + draws + "/" + clears;
            }
            // If mergeOn is still -1, the order test fails, because setup is at least 0 once
            // exactly one site was seen.
            if (!(setup < mergeOn && mergeOn < draw && draw < clear)) {
                return spec[0] + " order";
            }
            // The second pass reuses the indices from the first and inspects only instructions
            // strictly between setup and clear.
            i = 0;
            for (AbstractInsnNode insn : m.instructions) {
                if (i > setup && i < clear && insn instanceof MethodInsnNode mi) {
                    if (i != draw && !ignorable(mi)
                            && !between.contains(mi.owner + "." + mi.name)) {
                        return spec[0] + " calls " + mi.owner + "." + mi.name
                                + " inside the type loop";
                    }
                }
                // Stores to mergeRendering and drawCalls are permitted inside the loop, and any
                // other field store fails; field reads are not restricted.
                if (i > setup && i < clear && insn instanceof FieldInsnNode fi
                        && (fi.getOpcode() == Opcodes.PUTFIELD
                        || fi.getOpcode() == Opcodes.PUTSTATIC)
                        && !fi.name.equals("mergeRendering") && !fi.name.equals("drawCalls")) {
                    return spec[0] + " writes " + fi.name + " inside the type loop";
                }
                i++;
            }
        }
        return null;
    }

    /** The unique method with the given name (and descriptor when not null), or null. */
    private static MethodNode method(ClassNode c, String name, String desc) {
        // Returns null both when nothing matches and when several methods match, so callers treat
        // ambiguity like absence.
        MethodNode found = null;
        for (MethodNode m : c.methods) {
            if (m.name.equals(name) && (desc == null || m.desc.equals(desc))) {
                if (found != null) {
                    return null;       // ambiguous - fail closed
                }
                found = m;
            }
        }
        return found;
    }

    /** Whether the method body calls our injected handler of that name. */
    private static boolean hasHandler(ClassNode c, String name, String desc, String handler) {
        // Any call whose name contains MARK followed by the handler name qualifies, whatever its
        // owner or descriptor.
        MethodNode m = method(c, name, desc);
        if (m == null) {
            return false;
        }
        for (AbstractInsnNode insn : m.instructions) {
            if (insn instanceof MethodInsnNode mi && mi.name.contains(MARK + handler)) {
                return true;
            }
        }
        return false;
    }

    /** Calls that are skipped by the checks: our own injected methods and mixin plumbing. */
    private static boolean ignorable(MethodInsnNode mi) {
        // Owners under org/spongepowered/ and com/llamalad7/ are the mixin libraries' packages, so
        // their plumbing calls are exempt.
        return mi.name.contains(MARK)
                || mi.owner.startsWith("org/spongepowered/")
                || mi.owner.startsWith("com/llamalad7/");
    }

    /** Fails when the method is missing or makes any call not on the allow list. */
    private static boolean onlyCalls(ClassNode c, String name, String desc, Set<String> allowed) {
        // A method that cannot be resolved uniquely fails rather than passing with no calls to
        // inspect.
        MethodNode m = method(c, name, desc);
        if (m == null || m.instructions == null) {
            return false;
        }
        for (AbstractInsnNode insn : m.instructions) {
            if (insn instanceof MethodInsnNode mi
                    && !ignorable(mi) && !allowed.contains(mi.owner + "." + mi.name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches owner.name exactly and ignores the descriptor; injected calls count too if their key
     * matches.
     */
    private static int countCalls(MethodNode m, String key) {
        int n = 0;
        for (AbstractInsnNode insn : m.instructions) {
            if (insn instanceof MethodInsnNode mi
                    && (mi.owner + "." + mi.name).equals(key)) {
                n++;
            }
        }
        return n;
    }

    /** Every call to a pinned target may come only from the listed methods; our injected
        methods are skipped. */
    private static boolean callersOnly(ClassNode c, Map<String, Set<String>> allowed) {
        // Methods whose own name contains MARK are skipped, so injected handlers may call pinned
        // targets freely. Callers match by name only, so overloads share one permission.
        for (MethodNode m : c.methods) {
            if (m.instructions == null || m.name.contains(MARK)) {
                continue;
            }
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode mi) {
                    Set<String> ok = allowed.get(mi.owner + "." + mi.name);
                    if (ok != null && !ok.contains(m.name)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Every write to a pinned field of {@code owner} may come only from the listed methods. */
    private static boolean fieldWritersOnly(ClassNode c, String owner,
            Map<String, Set<String>> allowed) {
        // Only PUTFIELD stores whose owner equals the given class are checked, so PUTSTATIC stores
        // and same-named fields of other classes pass unchecked.
        for (MethodNode m : c.methods) {
            if (m.instructions == null || m.name.contains(MARK)) {
                continue;
            }
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof FieldInsnNode fi && fi.getOpcode() == Opcodes.PUTFIELD
                        && fi.owner.equals(owner)) {
                    Set<String> ok = allowed.get(fi.name);
                    if (ok != null && !ok.contains(m.name)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
