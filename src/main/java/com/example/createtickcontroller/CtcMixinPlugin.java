/*
 * Decides during mixin loading which mixins may apply, and after each one applies, records in JVM
 * system properties which injected handler calls actually landed in the target bytecode.
 * shouldApplyMixin first defers to MixinTargets.check. It then matches the mixin class name
 * against suffix and substring rules that need exact mod versions from the NeoForge loading mod
 * list, specific field names and descriptors read from the target's bytecode through the mixin
 * service, or both. Version verdicts are cached in static state, so each mod lookup runs once per
 * run. postApply scans the transformed ClassNode with missing, missingAll, calls and
 * callsThreadLocal, and writes comma-joined lists of absent handlers, or ok/partial flags, as
 * system properties.
 */
package com.example.createtickcontroller;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Mixin plugin that gates version-specific mixins on the exact versions of the target mods and on
 * the presence of the target fields, and records handler coverage in system properties after apply.
 */
public final class CtcMixinPlugin implements IMixinConfigPlugin {
    /**
     * Set to a comma-joined list of the lazy-timeout hooks that lack their handler call, empty
     * when both are present.
     */
    private static final String CHAIN_ROUTING_MISSING_PROPERTY = "createtickcontroller.r1.missingHandlers";
    /**
     * Set to ok or partial after the three behaviour hooks are checked.
     */
    private static final String BEHAVIOUR_HOOKS_PROPERTY = "createtickcontroller.filters.behaviourHooks";
    /**
     * Set to ok or partial after the render-scale fast path is checked.
     */
    private static final String FM_SCALE_PROPERTY = "createtickcontroller.fancymenu.scaleFastPath";
    /**
     * Each *_SUPPORTED value is a pipe-separated list of exact version strings; exactVersion
     * splits it and accepts only a literal match, so 2.0.5|2.0.6 admits those two and rejects
     * 2.0.7 or 2.0.5.1.
     */
    private static final String SABLE_SUPPORTED = "2.0.5|2.0.6";
    private static final String COASTERS_SUPPORTED = "0.1.5";
    private static final String LOCONAUTICS_SUPPORTED = "0.1.3BETA";
    private static final String LIGHTWORKS_SUPPORTED = "1.0.1";
    /**
     * Several Lightworks mixins accept a second version, while the catch-all Lightworks rule in
     * shouldApplyMixin uses only LIGHTWORKS_SUPPORTED.
     */
    private static final String LIGHTWORKS_OVERLAYS_SUPPORTED = "1.0.1|1.1.0";
    private static final String LIGHTWORKS_CHANGES_SUPPORTED = "1.0.1|1.1.0";
    private static final String LIGHTWORKS_BEAM_SUPPORTED = "1.0.1|1.1.0";
    private static final String LIGHTWORKS_BODY_SUPPORTED = "1.0.1|1.1.0";
    private static final String PROPULSION_SUPPORTED = "2.0|2.1";
    private static final String STRAW_STATUES_SUPPORTED = "21.1.0";
    /**
     * Both the form with build metadata and the form without it are listed because the comparison
     * is exact string equality, not version ordering.
     */
    private static final String IRIS_FLUSH_SUPPORTED = "1.8.14-beta.1+mc1.21.1|1.8.14-beta.1";
    private static final String LOCONAUTICS_FLUSH_SUPPORTED = "0.1.4BETA";
    private static final String COASTERS_FLUSH_SUPPORTED = "0.1.6";
    private static final String XAERO_MINIMAP_SUPPORTED = "26.6.0";

    /**
     * Nothing is prepared on load; every decision is made lazily in shouldApplyMixin.
     */
    @Override public void onLoad(String mixinPackage) {}
    /**
     * Null lets Mixin use the refmap named in the mixin config, if any.
     */
    @Override public String getRefMapperConfig() { return null; }

    /**
     * Every version-gated mixin is tied to the exact mod versions listed above; an unrecognized
     * version leaves the mixin off.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // MixinTargets.check vetoes first; a false there stops the mixin whatever the rules below
        // say.
        if (!MixinTargets.check(targetClassName, mixinClassName)) {
            return false;
        }
        // This mixin is gated only on the target having a field named level of type ClientLevel,
        // not on a mod version.
        if (mixinClassName.endsWith(".SableEmptyLayerSkipMixin")) {
            return hasField(targetClassName, "level", "Lnet/minecraft/client/multiplayer/ClientLevel;");
        }
        if (mixinClassName.endsWith(".VeilUniformLookupMixin")) {
            return hasField(targetClassName, "uniforms", "Lit/unimi/dsi/fastutil/objects/Object2ObjectMap;");
        }
        // Every IrisFlush mixin needs the listed Iris version first; the three named ones then
        // also need their fields, and any other IrisFlush mixin applies on the version alone. This
        // substring rule sits before the other Iris checks, so a name containing .IrisFlush never
        // reaches them.
        if (mixinClassName.contains(".IrisFlush")) {
            if (!exactVersion("iris", IRIS_FLUSH_SUPPORTED)) {
                return false;
            }
            if (mixinClassName.endsWith(".IrisFlushFbmbsMixin")) {
                return hasField(targetClassName, "affinities", "Ljava/util/LinkedHashMap;")
                    && hasField(targetClassName, "typeToSegment", "Ljava/util/Map;")
                    && hasField(targetClassName, "renderOrder", "Ljava/util/List;")
                    && hasField(targetClassName, "isReady", "Z")
                    && hasField(targetClassName, "drawCalls", "I")
                    && hasField(targetClassName, "renderTypes", "I");
            }
            if (mixinClassName.endsWith(".IrisFlushSbbMixin")) {
                return hasField(targetClassName, "buffers", "Ljava/util/Map;");
            }
            if (mixinClassName.endsWith(".IrisFlushHolderMixin")) {
                return hasField(targetClassName, "lastUse", "J")
                    && hasField(targetClassName, "builder", "Lcom/mojang/blaze3d/vertex/ByteBufferBuilder;");
            }
            return true;
        }
        // These Iris mixins do not contain .IrisFlush in their names, so they carry their own
        // version check.
        if (mixinClassName.endsWith(".IrisCustomUniformsPushMixin")) {
            return exactVersion("iris", IRIS_FLUSH_SUPPORTED)
                && hasField(targetClassName, "locationMap", "Ljava/util/Map;");
        }
        if (mixinClassName.endsWith(".IrisFboDeferExtendedShaderMixin")
            || mixinClassName.endsWith(".IrisFboDeferFbmbsMixin")) {
            return exactVersion("iris", IRIS_FLUSH_SUPPORTED);
        }
        if (mixinClassName.endsWith(".IrisProgramUniformsStageMixin")) {
            return exactVersion("iris", IRIS_FLUSH_SUPPORTED)
                && hasField(targetClassName, "dynamic", "Lcom/google/common/collect/ImmutableList;");
        }
        // Any mixin in the client RenderScale group can be switched off at launch with
        // -Dctc.renderScale=false. The property defaults to true, and only the word false, in any
        // letter case, disables the group, so a value like 0 or no leaves it on.
        if (mixinClassName.contains(".client.RenderScale")) {
            if ("false".equalsIgnoreCase(System.getProperty("ctc.renderScale", "true"))) {
                return false;
            }
            if (mixinClassName.endsWith(".RenderScaleIrisTargetsMixin")) {
                return exactVersion("iris", IRIS_FLUSH_SUPPORTED)
                    && hasField(targetClassName, "currentDepthTexture", "I")
                    && hasField(targetClassName, "cachedDepthBufferVersion", "I");
            }
            return true;
        }
        // Skipping another mod's flush needs both Iris and that mod at their listed versions.
        if (mixinClassName.endsWith(".ModFlushSkipLoconauticsMixin")) {
            return exactVersion("iris", IRIS_FLUSH_SUPPORTED)
                && exactVersion("loconautics", LOCONAUTICS_FLUSH_SUPPORTED);
        }
        if (mixinClassName.endsWith(".ModFlushSkipCoastersMixin")) {
            return exactVersion("iris", IRIS_FLUSH_SUPPORTED)
                && exactVersion("simulatedcoasters", COASTERS_FLUSH_SUPPORTED);
        }
        // Gated only on the field, with no Iris version check, unlike the IrisFlush group.
        if (mixinClassName.endsWith(".IrisBatchRenderOrderCacheMixin")) {
            return hasField(targetClassName, "types", "Ljava/util/EnumMap;");
        }
        if (mixinClassName.endsWith(".IrisBatchMapDigraphMixin")) {
            return hasField(targetClassName, "vertexMap", "Ljava/util/Map;");
        }
        // Matched by substring, so every mixin whose name contains .FtbMap shares the single
        // cached FTB Chunks verdict.
        if (mixinClassName.contains(".FtbMap")) {
            return ftbChunksSupported();
        }
        // All plot-version mixins need the listed Sable version; postApply later reports which of
        // their handlers landed.
        if (mixinClassName.endsWith(".SablePlotVersionMixin")
            || mixinClassName.endsWith(".SableServerPlotLoadMixin")
            || mixinClassName.endsWith(".PlotChunkLinkMixin")
            || mixinClassName.endsWith(".PlotBlockEntityLinkMixin")
            || mixinClassName.endsWith(".CreateRailPlotVersionMixin")
            || mixinClassName.endsWith(".SableParticleQueryMixin")
            || mixinClassName.endsWith(".SableParticleWindowMixin")) {
            return exactVersion("sable", SABLE_SUPPORTED);
        }
        // Both mods must match; if Sable fails, the coasters lookup never runs because && stops
        // early.
        if (mixinClassName.endsWith(".CoasterCartSyncSnapMixin")
            || mixinClassName.endsWith(".CoasterCartLinkSyncMixin")) {
            return exactVersion("sable", SABLE_SUPPORTED) && exactVersion("simulatedcoasters", COASTERS_SUPPORTED);
        }
        if (mixinClassName.endsWith(".LoconauticsSubLevelBlocksMixin")) {
            return exactVersion("sable", SABLE_SUPPORTED) && exactVersion("loconautics", LOCONAUTICS_SUPPORTED);
        }
        // The specific Lightworks rules come before the generic .Lightworks substring rule. If
        // they were placed after it, these mixins would be judged against LIGHTWORKS_SUPPORTED
        // alone, so a Lightworks at 1.1.0 would switch them off.
        if (mixinClassName.endsWith(".LightworksProjectedTintMixin")) {
            return exactVersion("lightworks", LIGHTWORKS_OVERLAYS_SUPPORTED);
        }
        if (mixinClassName.endsWith(".LightworksBlockChangesMixin")) {
            return exactVersion("lightworks", LIGHTWORKS_CHANGES_SUPPORTED);
        }
        if (mixinClassName.endsWith(".LightworksBeamVisualMixin")
            || mixinClassName.endsWith(".LightworksBeamCacheMixin")) {
            return exactVersion("lightworks", LIGHTWORKS_BEAM_SUPPORTED);
        }
        if (mixinClassName.endsWith(".LightworksBodyReplayHolderMixin")
            || mixinClassName.endsWith(".LightworksBodyReplayRendererMixin")) {
            return exactVersion("lightworks", LIGHTWORKS_BODY_SUPPORTED);
        }
        // Catch-all for any other Lightworks mixin, accepting only LIGHTWORKS_SUPPORTED.
        if (mixinClassName.contains(".Lightworks")) {
            return exactVersion("lightworks", LIGHTWORKS_SUPPORTED);
        }
        if (mixinClassName.endsWith(".PropulsionThrusterIdleMixin")
            || mixinClassName.endsWith(".PropulsionPlumeModeMixin")) {
            return exactVersion("createpropulsion", PROPULSION_SUPPORTED);
        }
        if (mixinClassName.contains(".StrawStatue")) {
            return exactVersion("strawstatues", STRAW_STATUES_SUPPORTED);
        }
        if (mixinClassName.contains(".XaeroRadar")) {
            return exactVersion("xaerominimap", XAERO_MINIMAP_SUPPORTED);
        }
        // Mixins matching no rule apply unconditionally once MixinTargets.check has passed.
        return true;
    }

    private static final java.util.Map<String, Boolean> exactVersions = new java.util.concurrent.ConcurrentHashMap<>();

    /** The verdict is fixed for the whole run, so it is resolved once per (mod, version) pair
     *  instead of once per mixin target. */
    private static boolean exactVersion(String id, String expected) {
        // computeIfAbsent runs the lookup lambda only when the key has no entry yet, so the mod
        // list is read, and any mismatch logged, once per key.
        return exactVersions.computeIfAbsent(id + "@" + expected, k -> {
        String version = null;
        try {
            // Looks up the mod file carrying this id, then takes the version of the mod inside it
            // whose id matches; a file may hold several mods, and if more than one matched, the
            // last would win.
            ModFileInfo file = LoadingModList.get().getModFileById(id);
            if (file != null) {
                for (IModInfo mod : file.getMods()) {
                    if (id.equals(mod.getModId())) {
                        version = mod.getVersion().toString();
                    }
                }
            }
        } catch (Throwable ignored) {
            // Any Throwable from the lookup counts as the mod being absent, giving false with no
            // log line.
            version = null;
        }
        // The split pattern uses a character class because a bare | is regex alternation and would
        // split between every character; for example, 2.0.5|2.0.6 gives [2.0.5, 2.0.6], and a
        // loaded 2.0.6 yields true.
        boolean ok = version != null && java.util.Arrays.asList(expected.split("[|]")).contains(version);
        // Only a present mod at an unlisted version is logged; an absent mod is silently false.
        if (!ok && version != null) {
            org.slf4j.LoggerFactory.getLogger("createtickcontroller").info(
                "[CTC] {} {} is not {}: the matching version-gated optimization stays off",
                id, version, expected);
        }
        return ok;
        }).booleanValue();
    }

    // The FTB Chunks map mixins apply only to this exact FTB Chunks build.
    private static final String FTB_CHUNKS_SUPPORTED = "2101.1.21";
    /**
     * Null means not yet resolved; once set, it holds the FTB Chunks verdict for the rest of the
     * run.
     */
    private static Boolean ftbChunksSupported;

    /**
     * Same lookup as exactVersion, but cached in its own field and compared against a single
     * version with equals, so no pipe list is accepted.
     */
    private static boolean ftbChunksSupported() {
        Boolean cached = ftbChunksSupported;
        if (cached != null) {
            return cached;
        }
        String version = null;
        try {
            ModFileInfo file = LoadingModList.get().getModFileById("ftbchunks");
            if (file != null) {
                for (IModInfo mod : file.getMods()) {
                    if ("ftbchunks".equals(mod.getModId())) {
                        version = mod.getVersion().toString();
                    }
                }
            }
        } catch (Throwable ignored) {
            version = null;
        }
        // Calling equals on the constant handles a null version and returns false.
        boolean ok = FTB_CHUNKS_SUPPORTED.equals(version);
        if (!ok && version != null) {
            org.slf4j.LoggerFactory.getLogger("createtickcontroller").info(
                "[CTC] FTB Chunks {} is not {}: the 1.7.1 large map fixes stay off", version, FTB_CHUNKS_SUPPORTED);
        }
        // Both outcomes are cached, so a missing or unsupported FTB Chunks is not re-read for each
        // .FtbMap mixin.
        ftbChunksSupported = ok;
        return ok;
    }

    /**
     * Returns a comma-joined list of the handlers with no call site anywhere in the class, or an
     * empty string when every handler is called. A handler counts as found when any direct
     * method-call instruction invokes a method whose name contains it. Methods whose own name
     * contains the handler are skipped, so the merged handler body does not count as its own call
     * site. For example, with $pvLoaded called and $pvChunkReady not, the result is $pvChunkReady.
     */
    private static String missing(ClassNode cls, String... handlers) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String handler : handlers) {
            boolean found = false;
            for (MethodNode m : cls.methods) {
                if (m.instructions != null && !m.name.contains(handler)) {
                    for (AbstractInsnNode insn : m.instructions) {
                        if (insn instanceof MethodInsnNode mi && mi.name.contains(handler)) {
                            found = true;
                            break;
                        }
                    }
                    // Once one method has the call, the remaining methods are not scanned for this
                    // handler.
                    if (found) {
                        break;
                    }
                }
            }
            if (!found) {
                out.add(handler);
            }
        }
        return String.join(",", out);
    }

    /** Reads the target through the mixin bytecode provider; no Class.forName() is used. */
    private static boolean hasField(String targetClassName, String name, String desc) {
        try {
            // The name is turned from slash form into dotted form before the lookup; a dotted name
            // passes through unchanged.
            ClassNode node = MixinService.getService().getBytecodeProvider()
                .getClassNode(targetClassName.replace('/', '.'));
            // A field matches only when both name and JVM descriptor agree, so a field kept by
            // name but given another type is treated as absent.
            if (node != null && node.fields != null) {
                for (FieldNode f : node.fields) {
                    if (f.name.equals(name) && f.desc.equals(desc)) {
                        return true;
                    }
                }
            } else {
                // When the class node or its field list is null, the answer is false and no
                // warning is logged.
                return false;
            }
        } catch (Throwable ignored) {
        }
        // Reached when the fields were scanned without a match or the lookup threw; both cases log
        // the class, field and descriptor at warn level.
        org.slf4j.LoggerFactory.getLogger("createtickcontroller").warn(
            "[CTC] {} has no field {} {} - the matching 1.7.0-r5a optimization stays off",
            targetClassName, name, desc);
        return false;
    }

    /**
     * No cross-config target information is used, since every decision here is made per mixin.
     */
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those named in the config.
        return null;
    }

    /**
     * Nothing is done before apply; every check runs in postApply on the finished class.
     */
    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    /**
     * Reports handler coverage for the mixin just applied. Branches are tried in order on the
     * mixin class name, and most return once they have written their property, so later branches
     * do not see that mixin. Scans are wrapped in catches, so a failure only leaves a property
     * unset.
     */
    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
                          String mixinClassName, IMixinInfo mixinInfo) {
        if (mixinClassName != null
            && mixinClassName.endsWith(".XaeroRadarInvisibleMixin")) {
            // Set without inspecting the class; control then continues down the method, where no
            // later branch matches this name.
            System.setProperty("createtickcontroller.xaeroRadarMixinApplied", "true");
        }
        // Each DrawMerge mixin reports which of its target methods lack a "$dm*" handler call.
        if (mixinClassName != null && mixinClassName.contains(".DrawMerge")) {
            // A DrawMerge mixin whose name has no case below leaves key null and falls through to
            // the later checks instead of returning.
            try {
                String key = null;
                String value = null;
                if (mixinClassName.endsWith(".DrawMergeGlStateBarrierMixin")) {
                    key = "glstate";
                    // missingAll lists each named GL method that is absent or has any body without
                    // a $dmBarrier call, so the property reads empty only when every listed method
                    // is covered.
                    value = missingAll(targetClass, "$dmBarrier", DRAW_MERGE_GL_STATE);
                } else if (mixinClassName.endsWith(".DrawMergeRenderSystemBarrierMixin")) {
                    key = "rendersystem";
                    value = missingAll(targetClass, "$dmBarrier",
                        "setShader", "_setShaderTexture", "_setShaderColor", "setShaderFogStart",
                        "setShaderFogEnd", "setShaderFogColor", "setShaderFogShape", "setShaderGlintAlpha",
                        "setShaderLights", "setProjectionMatrix", "setTextureMatrix", "resetTextureMatrix",
                        "applyModelViewMatrix", "_restoreProjectionMatrix", "setShaderGameTime", "lineWidth",
                        "getShaderTexture");
                } else if (mixinClassName.endsWith(".DrawMergeUploaderBarrierMixin")) {
                    key = "uploader";
                    // The uploader and vertex buffer lists name the same two methods in reverse
                    // order, which changes only the order of names in the reported string.
                    value = missingAll(targetClass, "$dmBarrier", "drawWithShader", "draw");
                } else if (mixinClassName.endsWith(".DrawMergeVertexBufferBarrierMixin")) {
                    key = "vertexbuffer";
                    value = missingAll(targetClass, "$dmBarrier", "draw", "drawWithShader");
                } else if (mixinClassName.endsWith(".DrawMergeShardBarrierMixin")) {
                    key = "shard";
                    value = missingAll(targetClass, "$dmBarrier", "setupRenderState", "clearRenderState");
                } else if (mixinClassName.endsWith(".DrawMergeUniformBarrierMixin")) {
                    key = "uniform";
                    value = missingAll(targetClass, "$dmBarrier", "markDirty");
                } else if (mixinClassName.endsWith(".DrawMergeBufferSourceMixin")) {
                    key = "buffersource";
                    // The buffer source uses missing rather than missingAll: it asks only whether
                    // each handler is called somewhere in the class, not from which method.
                    value = missing(targetClass, "$dmEndLastDone", "$dmBarrierEndBatch");
                }
                if (key != null) {
                    // The value is the comma-joined list of uncovered names, empty when all are
                    // covered; for example, an uploader target with only draw covered stores
                    // drawWithShader under createtickcontroller.drawmerge.uploader.
                    System.setProperty("createtickcontroller.drawmerge." + key, value);
                    return;
                }
            } catch (Throwable ignored) {
                // A failure while scanning leaves the property unset and ends the method, so none
                // of the later checks run for this mixin.
                return;
            }
        }
        // The plot-version mixins report under createtickcontroller.plotVersion plus a short part
        // name; for any other name, part stays null and control moves on.
        if (mixinClassName != null) {
            String part = null;
            String value = null;
            try {
                if (mixinClassName.endsWith(".SablePlotVersionMixin")) {
                    part = "plot";
                    value = missing(targetClass, "$pvLinkChunk", "$pvChunkAdded",
                        "$pvRemoved", "$pvBlockChange");
                } else if (mixinClassName.endsWith(".SableServerPlotLoadMixin")) {
                    part = "serverPlot";
                    value = missing(targetClass, "$pvLoaded", "$pvChunkReady");
                } else if (mixinClassName.endsWith(".PlotChunkLinkMixin")) {
                    part = "chunk";
                    value = missing(targetClass, "$pvBeSet", "$pvBeRemoved", "$pvBeCleared");
                } else if (mixinClassName.endsWith(".PlotBlockEntityLinkMixin")) {
                    part = "blockEntity";
                    value = missing(targetClass, "$pvSetRemoved", "$pvClearRemoved");
                } else if (mixinClassName.endsWith(".CreateRailPlotVersionMixin")) {
                    part = "rail";
                    value = missing(targetClass, "$pvRailPlaced");
                }
                if (part != null) {
                    System.setProperty("createtickcontroller.plotVersion." + part, value);
                    return;
                }
            } catch (Throwable ignored) {
                return;
            }
        }
        if (mixinClassName != null
            && mixinClassName.endsWith(".LightworksProjectedTintMixin")) {
            try {
                System.setProperty("createtickcontroller.lightworks.tint", missing(targetClass,
                    "$lwBumpBeam", "$lwBumpSpot", "$lwBumpGlow", "$lwBumpRelight", "$lwBumpClear"));
            } catch (Throwable ignored) {
            }
            // Any failure skips the property but still returns, so the later branches never see
            // this mixin.
            return;
        }
        if (mixinClassName != null
            && mixinClassName.endsWith(".LightworksBlockChangesMixin")) {
            try {
                System.setProperty("createtickcontroller.lightworks.changes",
                    missing(targetClass, "$lwChangedHead", "$lwChangedReturn", "$lwAny"));
            } catch (Throwable ignored) {
            }
            return;
        }
        if (mixinClassName != null && mixinClassName.contains(".FtbMap")) {
            // Each FTB map mixin reports its missing handlers in a "createtickcontroller.ftbmap." property.
            try {
                String key = null;
                String value = null;
                if (mixinClassName.endsWith(".FtbMapRegionMixin")) {
                    key = "createtickcontroller.ftbmap.region";
                    value = missing(targetClass, "$fastImage", "$imageReturn", "$dataOutsideLock",
                        "$dataTouch", "$keepImage", "$markDirty", "$uploadInvalidate");
                } else if (mixinClassName.endsWith(".FtbMapRegionDataMixin")) {
                    key = "createtickcontroller.ftbmap.regionData";
                    value = missing(targetClass, "$getMapChunkLocked", "$chunkGetOrPut");
                } else if (mixinClassName.endsWith(".FtbMapRenderTaskMixin")) {
                    key = "createtickcontroller.ftbmap.renderTask";
                    value = missing(targetClass, "$bufferPixel", "$flushThenAfter", "$westData", "$northData");
                } else if (mixinClassName.endsWith(".FtbMapTileWidgetMixin")) {
                    key = "createtickcontroller.ftbmap.tile";
                    value = missing(targetClass, "$tileHead");
                }
                if (key != null) {
                    System.setProperty(key, value);
                }
            } catch (Throwable ignored) {
            }
            // Returns whether or not a key matched, so an unrecognized .FtbMap mixin is simply not
            // reported.
            return;
        }
        // The IrisFlush and IrisBatch groups hand their checks to IrisFlushChecks and
        // IrisBatchChecks; any Throwable raised there is swallowed and the method returns.
        if (mixinClassName != null && mixinClassName.contains(".IrisFlush")) {
            try {
                IrisFlushChecks.postApply(targetClass, mixinClassName);
            } catch (Throwable ignored) {
            }
            return;
        }
        if (mixinClassName != null && mixinClassName.contains(".IrisBatch")) {
            try {
                IrisBatchChecks.postApply(targetClass, mixinClassName);
            } catch (Throwable ignored) {
            }
            return;
        }
        if (mixinClassName != null
            && mixinClassName.endsWith(".SmartBlockEntityFlwMixin")) {
            // Records whether each behaviour hook has its injected handler call.
            try {
                // Each of read, initialize and attachBehaviourLate must call its own handler, and
                // calls also accepts a handler referenced from a lambda inside that method. The &&
                // chain stops at the first miss, and any miss gives partial.
                boolean ok = calls(targetClass, "read",
                        "createTickController$behavioursChangedRead")
                    && calls(targetClass, "initialize",
                        "createTickController$behavioursChangedInit")
                    && calls(targetClass, "attachBehaviourLate",
                        "createTickController$behavioursChangedLate");
                System.setProperty(BEHAVIOUR_HOOKS_PROPERTY, ok ? "ok" : "partial");
            } catch (Throwable ignored) {
            }
            return;
        }
        if (mixinClassName != null
            && mixinClassName.endsWith(".FancyMenuRenderScaleFastPathMixin")) {
            // The render-scale fast path is "ok" only when all four accessors are intercepted
            // and no ThreadLocal call remains in the class.
            try {
                boolean ok =
                    calls(targetClass, "getCurrentRenderScale", "createTickController$get")
                    && calls(targetClass, "getCurrentAdditionalRenderScale", "createTickController$get")
                    && calls(targetClass, "resetActiveRenderScale_FancyMenu", "createTickController$set")
                    && calls(targetClass, "setActiveRenderScale_FancyMenu", "createTickController$set")
                    && !callsThreadLocal(targetClass);
                // ok and partial are the only two values written; a throw during the scan leaves
                // the property unset. callsThreadLocal scans every method, so a ThreadLocal call
                // left anywhere in the class marks it partial.
                System.setProperty(FM_SCALE_PROPERTY, ok ? "ok" : "partial");
            } catch (Throwable ignored) {
            }
            return;
        }
        if (mixinClassName != null
            && mixinClassName.endsWith(".ChainRoutingLazyTimeoutsMixin")) {
            // Report every missing lazy-timeout handler.
            try {
                // Unlike the ok/partial flags, this branch reports names: empty when both hooks
                // call their handlers, and insert,advertiseTo when neither does.
                java.util.List<String> missing = new java.util.ArrayList<>();
                if (!calls(targetClass, "insert", "createTickController$beforeInsert")) {
                    missing.add("insert");
                }
                if (!calls(targetClass, "advertiseTo", "createTickController$beforeAdvertise")) {
                    missing.add("advertiseTo");
                }
                System.setProperty(CHAIN_ROUTING_MISSING_PROPERTY, String.join(",", missing));
            } catch (Throwable ignored) {
            }
        }
    }

    /** Whether any method of the class calls ThreadLocal get, set or remove. */
    private static boolean callsThreadLocal(ClassNode cls) {
        // The call's owner must be exactly java/lang/ThreadLocal; methods with null instruction
        // lists are skipped.
        for (MethodNode m : cls.methods) {
            if (m.instructions == null) {
                continue;
            }
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode mi
                    && mi.owner.equals("java/lang/ThreadLocal")
                    && (mi.name.equals("get") || mi.name.equals("set") || mi.name.equals("remove"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** GL state methods that must each carry a DrawMerge barrier call. */
    static final String[] DRAW_MERGE_GL_STATE = {
        "_disableScissorTest", "_enableScissorTest", "_scissorBox",
        "_disableDepthTest", "_enableDepthTest", "_depthFunc", "_depthMask",
        "_disableBlend", "_enableBlend", "_blendFunc", "_blendFuncSeparate", "_blendEquation",
        "_glUseProgram", "_glUniform1", "_glUniform1i", "_glUniform2", "_glUniform3", "_glUniform4",
        "_glUniformMatrix2", "_glUniformMatrix3", "_glUniformMatrix4",
        "_glBindBuffer", "_glBindVertexArray", "_glBufferData", "_glMapBuffer", "_glUnmapBuffer",
        "_glDeleteBuffers", "_glCopyTexSubImage2D", "_glDeleteVertexArrays",
        "_glBindFramebuffer", "_glBlitFrameBuffer", "_glBindRenderbuffer",
        "_glDeleteRenderbuffers", "_glDeleteFramebuffers", "_glRenderbufferStorage",
        "_glFramebufferRenderbuffer", "_glFramebufferTexture2D",
        "glActiveTexture", "glBlendFuncSeparate", "glDeleteProgram",
        "_enableCull", "_disableCull", "_polygonMode", "_enablePolygonOffset",
        "_disablePolygonOffset", "_polygonOffset", "_enableColorLogicOp",
        "_disableColorLogicOp", "_logicOp", "_activeTexture", "_texParameter",
        "_deleteTexture", "_deleteTextures", "_bindTexture", "_texImage2D",
        "_texSubImage2D", "upload", "_viewport", "_colorMask", "_stencilFunc",
        "_stencilMask", "_stencilOp", "_clearDepth", "_clearColor", "_clearStencil",
        "_clear", "_glDrawPixels", "_vertexAttribPointer", "_vertexAttribIPointer",
        "_enableVertexAttribArray", "_disableVertexAttribArray", "_drawElements",
        "_pixelStore", "_readPixels", "_restoreGlState"
    };

    /** Names of the given methods that are absent or have a body without a handler call. */
    private static String missingAll(ClassNode cls, String handler, String... names) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String name : names) {
            boolean seen = false;
            boolean ok = true;
            // Every method with the name is checked. With two overloads of draw where only one
            // calls the handler, ok turns false and draw is reported. A name with no method
            // carrying instructions is reported too, through seen.
            for (MethodNode m : cls.methods) {
                if (m.name.equals(name) && m.instructions != null) {
                    seen = true;
                    boolean found = false;
                    for (AbstractInsnNode insn : m.instructions) {
                        // The call counts when the invoked method's name contains the handler
                        // text, so a handler renamed with extra text around $dmBarrier still
                        // matches.
                        if (insn instanceof MethodInsnNode mi && mi.name.contains(handler)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        ok = false;
                    }
                }
            }
            if (!seen || !ok) {
                out.add(name);
            }
        }
        return String.join(",", out);
    }

    /**
     * Returns true as soon as any method named target, of any overload, holds a direct call to a
     * method whose name contains handler, or an invokedynamic whose bootstrap arguments include a
     * method handle with such a name. For example, calls(cls, insert,
     * createTickController$beforeInsert) on a class with no insert method gives false.
     */
    private static boolean calls(ClassNode cls, String target, String handler) {
        for (MethodNode m : cls.methods) {
            if (m.name.equals(target) && m.instructions != null) {
                for (AbstractInsnNode insn : m.instructions) {
                    if (insn instanceof MethodInsnNode mi && mi.name.contains(handler)) {
                        return true;
                    }
                    // Handler references from lambdas appear as invokedynamic bootstrap handles.
                    if (insn instanceof InvokeDynamicInsnNode indy && indy.bsmArgs != null) {
                        for (Object o : indy.bsmArgs) {
                            // Only Handle arguments are checked; other bootstrap arguments, such
                            // as types or strings, are ignored.
                            if (o instanceof org.objectweb.asm.Handle h && h.getName().contains(handler)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // A target method that does not exist is reported the same way as one lacking the handler.
        return false;
    }
}
