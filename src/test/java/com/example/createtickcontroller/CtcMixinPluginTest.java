/*
 * Tests the mixin plugin's decisions against a fake Mixin service whose class bytecode comes from
 * the CLASSES map. The first test adds fake mod files with versions, registers target classes and
 * checks shouldApplyMixin against versions, a system property and class presence; it also checks
 * the status MixinTargets reports. The second test feeds postApply fake class nodes and reads back
 * the system properties it sets for handler coverage. Both tests clean up the global state they
 * change (mod list, properties, CLASSES) in finally blocks.
 */
package com.example.createtickcontroller;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.*;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.*;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.service.*;

class CtcMixinPluginTest {
    /**
     * Classes the fake service can provide, keyed by dotted name. Only what a test puts here is
     * found.
     */
    static final Map<String, ClassNode> CLASSES = new HashMap<>();
    /**
     * Name prefixes for the plugin's common mixins (M) and client mixins (C).
     */
    static final String M = "com.example.createtickcontroller.mixin.", C = M + "client.";

    /** The host's mixin service as far as the plugin uses it: bytecode of the classes a test gives. */
    public static class Service extends MixinServiceAbstract implements IClassBytecodeProvider {
        public String getName() { return "test"; }
        public boolean isValid() { return true; }
        public IClassProvider getClassProvider() { return null; }
        public IClassBytecodeProvider getBytecodeProvider() { return this; }
        public ITransformerProvider getTransformerProvider() { return null; }
        public IClassTracker getClassTracker() { return null; }
        public IMixinAuditTrail getAuditTrail() { return null; }
        public Collection<String> getPlatformAgents() { return List.of(); }
        public IContainerHandle getPrimaryContainer() { return null; }
        public InputStream getResourceAsStream(String name) { return null; }
        public ClassNode getClassNode(String n) throws ClassNotFoundException { return getClassNode(n, false); }
        public ClassNode getClassNode(String n, boolean r) throws ClassNotFoundException { return getClassNode(n, r, 0); }
        /**
         * Ignores the extra flags. A name not put into CLASSES throws ClassNotFoundException, as a
         * provider does for a class that is not there.
         */
        public ClassNode getClassNode(String n, boolean r, int f) throws ClassNotFoundException {
            ClassNode c = CLASSES.get(n);
            if (c == null) throw new ClassNotFoundException(n);
            return c;
        }
    }

    /**
     * The record components are named getModId and getVersion so that their accessors implement
     * the matching IModInfo methods.
     */
    record Mod(String getModId, ArtifactVersion getVersion) implements IModInfo {}

    /** A class whose methods are "name desc owner.call ..." specs. */
    static ClassNode node(String name, String... methods) {
        // The class name is set as given, so callers pass the internal slash form.
        ClassNode c = new ClassNode();
        c.name = name;
        for (String s : methods) {
            // Each spec splits on spaces into a method name, a descriptor and any number of calls.
            // For example, "m ()V a.h$x" gives method m()V with one static call to a.h$x.
            String[] p = s.split(" ");
            MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC, p[0], p[1], null, null);
            for (int i = 2; i < p.length; i++) {
                // Splitting at the last dot lets the owner part contain slashes, as in
                // java/lang/System.currentTimeMillis.
                int dot = p[i].lastIndexOf('.');
                // Every generated call is static with descriptor ()V; only the owner and name
                // carry meaning.
                m.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, p[i].substring(0, dot), p[i].substring(dot + 1), "()V"));
            }
            c.methods.add(m);
        }
        return c;
    }

    @Test
    void shouldApplyMixinFollowsModVersionsPropertyAndTargets() {
        // Tells Mixin to use Service, so the plugin's bytecode lookups read CLASSES.
        System.setProperty("mixin.service", Service.class.getName());
        // The live mod list is changed in place; the two fake files are removed in finally so
        // other tests do not see them.
        List<ModFileInfo> files = LoadingModList.get().getModFiles();
        ModFileInfo sable = new ModFileInfo(null, List.of(new Mod("sable", new DefaultArtifactVersion("2.0.5"))));
        ModFileInfo lightworks = new ModFileInfo(null, List.of(new Mod("lightworks", new DefaultArtifactVersion("1.2.0"))));
        files.add(sable);
        files.add(lightworks);
        // Registers these targets as present classes; for each class, the version or property
        // decides whether its mixin applies.
        for (String t : List.of("dev.ryanhcode.sable.sublevel.plot.LevelPlot", "com.goldskinmc.lightworks.light.BlockChanges",
                "fuzs.strawstatues.world.entity.decoration.StrawStatue", "avionics.create_dupe_fix.Present"))
            CLASSES.put(t, node(t.replace('.', '/')));
        CtcMixinPlugin plugin = new CtcMixinPlugin();
        try {
            assertTrue(plugin.shouldApplyMixin("dev.ryanhcode.sable.sublevel.plot.LevelPlot", M + "SablePlotVersionMixin"));
            assertFalse(plugin.shouldApplyMixin("com.goldskinmc.lightworks.light.BlockChanges", C + "LightworksBlockChangesMixin"));
            assertFalse(plugin.shouldApplyMixin("fuzs.strawstatues.world.entity.decoration.StrawStatue", C + "StrawStatueHolderMixin"));

            assertTrue(plugin.shouldApplyMixin("net.minecraft.client.Minecraft", C + "RenderScaleMinecraftMixin"));
            // With the property set to FALSE, even in capitals, the render scale mixin for the
            // same target is refused.
            System.setProperty("ctc.renderScale", "FALSE");
            assertFalse(plugin.shouldApplyMixin("net.minecraft.client.Minecraft", C + "RenderScaleMinecraftMixin"));

            // The dupe-fix target class is registered, so the mixin applies and no mixin is yet
            // recorded as skipped.
            assertTrue(plugin.shouldApplyMixin("avionics.create_dupe_fix.Present", M + "DupeFixStackWalkMixin"));
            assertEquals("none", MixinTargets.status());
            // This target name is not in CLASSES, so the mixin is refused and the status names it
            // with its mod id.
            assertFalse(plugin.shouldApplyMixin("avionics/create_dupe_fix/CreateDupeFix", M + "DupeFixStackWalkMixin"));
            assertEquals("DupeFixStackWalkMixin (create_dupe_fix)", MixinTargets.status());
        } finally {
            files.remove(sable);
            files.remove(lightworks);
            CLASSES.clear();
            System.clearProperty("ctc.renderScale");
            System.clearProperty("mixin.service");
            System.clearProperty(MixinTargets.ABSENT_PROPERTY);
        }
    }

    @Test
    void postApplyReportsHandlerCoverage() {
        CtcMixinPlugin plugin = new CtcMixinPlugin();
        String holder = "net/irisshaders/batchedentityrendering/impl/ByteBufferBuilderHolder";
        // Two more method specs shared by both holder cases; split on commas below together with
        // the wasUsed spec.
        String rest = "deleteOrClear (I)Z java/lang/System.currentTimeMillis"
                + ",getAllocatedSize ()J net/irisshaders/batchedentityrendering/impl/MemoryTrackingBuffer.getAllocatedSize";
        try {
            // The node contains a call to the pvRailPlaced handler, and the rail property is set
            // to an empty string.
            plugin.postApply("x", node("x", "m ()V a.handler$zza$createTickController$pvRailPlaced"), M + "CreateRailPlotVersionMixin", null);
            assertEquals("", System.getProperty("createtickcontroller.plotVersion.rail"));
            // Only pvLinkChunk and pvRemoved are present, and the property lists the two handler
            // names that were not found.
            plugin.postApply("x", node("x", "m ()V a.h$createTickController$pvLinkChunk a.h$createTickController$pvRemoved"),
                    M + "SablePlotVersionMixin", null);
            assertEquals("$pvChunkAdded,$pvBlockChange", System.getProperty("createtickcontroller.plotVersion.plot"));

            // The wasUsed method calls the flushWasUsed hook, so the holder is reported as ok.
            plugin.postApply(holder, node(holder, ("wasUsed ()V java/lang/System.currentTimeMillis a.h$createTickController$flushWasUsed,"
                    + rest).split(",")), C + "IrisFlushHolderMixin", null);
            assertEquals("ok", System.getProperty("createtickcontroller.irisflush.holder"));
            // The same holder without that call is reported as failed: hook.
            plugin.postApply(holder, node(holder, ("wasUsed ()V java/lang/System.currentTimeMillis," + rest).split(",")),
                    C + "IrisFlushHolderMixin", null);
            assertEquals("failed: hook", System.getProperty("createtickcontroller.irisflush.holder"));
        } finally {
            for (String p : List.of("plotVersion.rail", "plotVersion.plot", "irisflush.holder"))
                System.clearProperty("createtickcontroller." + p);
        }
    }
}
