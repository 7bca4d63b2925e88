/*
 * Drives the client command tree through a real Brigadier dispatcher and checks both the chat
 * feedback and the config values each subcommand writes. A static block builds a private event
 * bus, registers ClientCommands on it and posts the registration event, so the dispatcher is
 * filled once for the whole class. Before every test a fresh config file is loaded from a
 * temporary directory. Each test therefore starts from the file defaults rather than from what an
 * earlier test set.
 */
package com.example.createtickcontroller.client;

import static com.example.createtickcontroller.config.TickControllerClientConfig.allValues;
import static com.example.createtickcontroller.config.TickControllerClientConfig.fileBoolean;
import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.client.drawmerge.DrawMergeVerify;
import com.example.createtickcontroller.config.ExactOptimizations;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.example.createtickcontroller.config.TickControllerClientConfigTest;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.file.Path;
import java.util.stream.Collectors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientCommandsTest {
    /**
     * Shared by all tests; it is filled once by the static block below and never cleared.
     */
    static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    static {
        IEventBus bus = BusBuilder.builder().build();
        bus.register(ClientCommands.class);
        bus.post(new RegisterClientCommandsEvent(DISPATCHER));
    }

    @BeforeEach
    void freshFile(@TempDir Path dir) throws Exception {
        TickControllerClientConfigTest.load(dir, "configVersion = 1722\n");
    }

    /**
     * Runs one command as a permission level 0 source and requires it to return 1, using the
     * command text as the failure message. It joins every message the source received with
     * newlines. A parse failure escapes as CommandSyntaxException, which the assertThrows checks
     * rely on.
     */
    static String run(String command) throws CommandSyntaxException {
        CommandSourceStack source = new CommandSourceStack(null, null, null, 0, "joueur", Component.literal("joueur"));
        assertEquals(1, DISPATCHER.execute(command, source), command);
        return source.getMessages().stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    @Test
    void statusPresetsAndTickBands() throws Exception {
        assertTrue(run("ctcclient").contains("Profil: normal"));
        // The second distance, 32, is lower than the first, and the reply shows the middle band as
        // 48-48 instead of rejecting the command.
        assertTrue(run("ctcclient set 48 32 4").contains("< 48 blocs: pleine vitesse | 48-48 blocs: 1 tick sur 2 | au-dela: 1 tick sur 4"));
        String extreme = run("ctcclient extreme");
        assertTrue(extreme.startsWith("Preset 'extreme' applique."));
        assertTrue(extreme.contains("< 4 blocs: pleine vitesse | 4-16 blocs: 1 tick sur 4 | au-dela: 1 tick sur 16"));
        String off = run("ctcclient off");
        assertTrue(off.contains("Etat: DESACTIVE") && !off.contains("pleine vitesse"));
        assertTrue(run("ctcclient on").contains("Etat: ACTIVE"));
        assertTrue(run("ctcclient quality potato").contains("Profil: potato"));
        assertTrue(run("ctcclient render 16").contains("Rendu des BE Create: 16 blocs"));
        // Both a render distance of 65 and the quality name custom are expected to be rejected
        // with a syntax error.
        assertThrows(CommandSyntaxException.class, () -> run("ctcclient render 65"));
        assertThrows(CommandSyntaxException.class, () -> run("ctcclient quality custom"));
    }

    @Test
    void mastersAndSwitchGroups() throws Exception {
        assertTrue(run("ctcclient exact off").contains("Optimisations exactes: DESACTIVEES"));
        assertFalse(ExactOptimizations.exactEnabled);
        // A null return from setByKey means the write went through; drawMerge is switched off by
        // hand so that exact on has one key to report as left off.
        assertNull(TickControllerClientConfig.setByKey("drawMerge", "false"));
        // n counts the exact keys present in the file; after exact on, n - 1 of them are expected
        // on, and drawMerge is named as staying off.
        int n = TickControllerClientConfig.exactKeysPresent();
        String on = run("ctcclient exact on");
        assertTrue(on.contains("ACTIVES (" + (n - 1) + "/" + n + " cles") && on.contains("main (restent coupees): drawMerge"), on);
        assertTrue(run("ctcclient desactiver").contains("DESACTIVE (depannage)"));
        assertTrue(ExactOptimizations.clientDisabled);
        run("ctcclient reactiver");
        assertFalse(ExactOptimizations.clientDisabled);

        // irisbatch off is expected to clear all three Iris batching switches at once.
        run("ctcclient irisbatch off");
        assertFalse(fileBoolean("irisBatchSameTypeFastPath") || fileBoolean("irisBatchFastQuadSort") || fileBoolean("irisBatchStateTransitions"));
        // ftbmap off zeroes the image budget and turns off grid batching; ftbmap on then sets tile
        // inits per frame to 8.
        run("ctcclient ftbmap off");
        assertEquals(0, allValues().get("ftbMap.ftbMapImageBudgetMb").get());
        assertFalse(fileBoolean("ftbMapGridBatching"));
        run("ctcclient ftbmap on");
        assertEquals(8, allValues().get("ftbMap.ftbMapTileInitsPerFrame").get());
        run("ctcclient batch count on");
        assertTrue(fileBoolean("drawMergeStats"));
        run("ctcclient batch verify 3");
        assertEquals(3, DrawMergeVerify.requested);
        run("ctcclient replay on");
        assertTrue(fileBoolean("beReplay.enabled"));
        assertEquals("Cache de rendu vide, exclusions apprises oubliees.", run("ctcclient replay reset"));
        // lows is expected to print exactly five lines.
        assertEquals(5, run("ctcclient lows").split("\n").length);
        // becull reset reports zero seen block entities, followed by a line about
        // xaeroRadarInvisibleFastPath.
        assertTrue(run("ctcclient becull reset").matches("beCull: 0 block entities seen.*\nxaeroRadarInvisibleFastPath: .*"));
    }

    @Test
    void renderScaleBranch() throws Exception {
        assertTrue(run("ctcclient renderscale 75").startsWith("renderScale 75%"));
        assertTrue(run("ctcclient renderscale filter bilinear").contains("filter bilinear"));
        run("ctcclient renderscale sharpness 40");
        assertEquals(40, allValues().get("upscale.renderScaleSharpness").get());
        // The target set here must still be in the file after auto on, which is checked two lines
        // below.
        run("ctcclient renderscale auto target 120");
        assertTrue(run("ctcclient renderscale auto on").contains("auto ON"));
        assertEquals(120, allValues().get("upscale.renderScaleAutoTarget").get());
        // 40 is rejected as a render scale while 75 was accepted above.
        assertThrows(CommandSyntaxException.class, () -> run("ctcclient renderscale 40"));
    }
}
