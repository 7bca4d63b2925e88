package com.example.createtickcontroller.client.flw;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Keeps ctmetallurgy’s heap items on the CPU renderer of any belt or depot they ride on, for as long as ctmetallurgy is present.
 *
 * <p>{@code BeltWindrow.isHeap} is looked up reflectively and its answer is cached per {@link Item}. It is asked once per item on the main thread;
 * items it has not answered yet count as heap items. A change of ctmetallurgy's {@code beltWindrow} setting clears every answer. An API that is not
 * recognized at all keeps every item on the CPU.
 */
public final class CtmHeapItems {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String MOD_ID = "ctmetallurgy";
    /**
     * Read once, when the class loads.
     */
    private static final boolean LOADED = ModList.get().isLoaded(MOD_ID);

    // An item's answer: PENDING while the main thread has not asked yet
    private static final byte PENDING = 0;
    private static final byte HEAP = 1;
    private static final byte PLAIN = 2;

    private static final ConcurrentHashMap<Item, Byte> ANSWERS = new ConcurrentHashMap<>();

    // Resolved lazily on first use
    private static volatile MethodHandle isHeap;
    private static volatile MethodHandle windrowOn;
    private static volatile boolean resolved;
    private static volatile boolean broken;

    // The beltWindrow setting the cached answers were given under
    private static volatile boolean answersWindrow;

    private CtmHeapItems() {}

    /**
     * Whether this stack must not be drawn by Flywheel.
     */
    public static boolean cpuOnly(ItemStack stack) {
        if (!LOADED || stack == null || stack.isEmpty()) return false;
        if (!resolved) resolve();
        // Once resolving or asking has failed, every non-empty stack stays on the CPU.
        if (broken) return true;

        boolean windrow;
        try {
            // invokeExact needs the call type to match exactly, so the result must be cast to
            // boolean and not Boolean or Object.
            windrow = (boolean) windrowOn.invokeExact();
        } catch (Throwable t) {
            return true;
        }
        // The setting is read on every call; when it flips, all answers are dropped and asked
        // again under the new setting.
        if (windrow != answersWindrow) {
            answersWindrow = windrow;
            ANSWERS.clear();
        }

        Item item = stack.getItem();
        // ctmetallurgy's own items always stay on the CPU, without asking
        if (MOD_ID.equals(BuiltInRegistries.ITEM.getKey(item).getNamespace())) return true;

        Byte known = ANSWERS.get(item);
        if (known == null) {
            // Only the first caller for an item submits the question to the main thread
            if (ANSWERS.putIfAbsent(item, PENDING) == null) {
                // A single-item copy is asked about, so later changes to the riding stack cannot
                // reach the question.
                ItemStack copy = stack.copyWithCount(1);
                Minecraft.getInstance().execute(() -> learn(item, copy));
            }
            // Until the answer arrives, the item counts as a heap item.
            return true;
        }
        // PENDING and HEAP both keep the stack on the CPU.
        return known != PLAIN;
    }

    private static void learn(Item item, ItemStack stack) {
        // After a failure nothing more is asked; items still PENDING stay on the CPU.
        if (broken) return;
        try {
            boolean heap = (boolean) isHeap.invokeExact(stack);
            ANSWERS.put(item, heap ? HEAP : PLAIN);
        } catch (Throwable t) {
            fail(t);
        }
    }

    private static synchronized void resolve() {
        if (resolved) return;
        try {
            // publicLookup finds only public members, so a non-public isHeap or beltWindrow fails
            // and sets broken.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Class<?> windrow = Class.forName("fr.fuchs.ctmetallurgy.client.belt.BeltWindrow");
            Class<?> config = Class.forName("fr.fuchs.ctmetallurgy.registry.CTConfig");
            isHeap = lookup.findStatic(windrow, "isHeap", MethodType.methodType(boolean.class, ItemStack.class));
            windrowOn = lookup.findStatic(config, "beltWindrow", MethodType.methodType(boolean.class));
            LOGGER.info("[CTC] ctmetallurgy detected: belts / depots showing its heap items stay on the CPU renderer");
        } catch (Throwable t) {
            broken = true;
            LOGGER.warn("[CTC] ctmetallurgy heap item API not recognized - every belt / depot with an item stays on the CPU renderer", t);
        }
        // Set even after a failure, so resolving is tried only once; broken is written first, so a
        // reader that sees resolved also sees broken.
        resolved = true;
    }

    private static void fail(Throwable t) {
        if (broken) return;
        broken = true;
        LOGGER.warn("[CTC] ctmetallurgy heap item check failed - every belt / depot with an item stays on the CPU renderer", t);
    }

    /** Forgets every answer. */
    public static void reset() {
        // answersWindrow and broken are left as they are.
        ANSWERS.clear();
    }
}
