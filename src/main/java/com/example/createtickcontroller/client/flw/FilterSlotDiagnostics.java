package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.slf4j.Logger;

/**
 * Diagnostics of the GPU filter slot path. With {@code flywheelGpuDebug} enabled, a report is
 * logged at most once per minute:
 *
 * <ul>
 *   <li>live filter visuals by mode, and their items by status;
 *   <li>CPU filter render calls by filter visual state;
 *   <li>refused / no-filter calls per block entity type (top 15);
 *   <li>items that stayed on the CPU (top 15).
 * </ul>
 *
 * <p>Unsupported items are logged once per item id, up to {@value #MAX_ONE_TIME} ids.
 */
public final class FilterSlotDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int MAX_ONE_TIME = 12;
    /**
     * 60 seconds in nanoseconds.
     */
    private static final long REPORT_NANOS = 60_000_000_000L;
    private static final int TOP = 15;

    // live filter visuals, read by the report
    static final Set<FilterSlotVisual> LIVE = ConcurrentHashMap.newKeySet();
    private static final Set<String> ONE_TIME = ConcurrentHashMap.newKeySet();
    /**
     * The first report comes no earlier than one minute after this class loads.
     */
    private static final AtomicLong NEXT_REPORT = new AtomicLong(System.nanoTime() + REPORT_NANOS);

    /**
     * Indexes 0 to 4 are filter visual states, 5 is a wholly skipped call; the order must match
     * CALL_NAMES.
     */
    private static final LongAdder[] CALLS = new LongAdder[] {
            new LongAdder(), new LongAdder(), new LongAdder(),
            new LongAdder(), new LongAdder(), new LongAdder()
    };
    private static final String[] CALL_NAMES = {
            "no visual", "visual pending", "visual attached",
            "refused (custom visual or unreadable behaviours)", "no filter behaviour (skipped)",
            "whole call skipped"
    };

    private static final Map<String, LongAdder> REFUSED_BY_TYPE = new ConcurrentHashMap<>();
    private static final LongAdder ITEM_CPU = new LongAdder();
    private static final LongAdder ITEM_SKIPPED = new LongAdder();

    private FilterSlotDiagnostics() {
    }

    /** Counts one CPU filter render call by its filter visual state, or as wholly skipped. */
    public static void noteCall(BlockEntity be, int filterVisualState, boolean wholeSkipped) {
        if (wholeSkipped) {
            CALLS[5].increment();
            return;
        }
        // States outside 0 to 4 are not counted.
        if (filterVisualState >= 0 && filterVisualState < 5) {
            CALLS[filterVisualState].increment();
        }
        // Only refused (3) and no-filter (4) calls are counted per type, keyed as the reason, a
        // bar and the type id.
        if (filterVisualState == 3 || filterVisualState == 4) {
            String type;
            try {
                // A null key shows as "null"; a lookup that throws falls back to the class's
                // simple name.
                type = String.valueOf(BlockEntityType.getKey(be.getType()));
            } catch (RuntimeException e) {
                type = be.getClass().getSimpleName();
            }
            String reason = filterVisualState == 4 ? "no filter behaviour" : "refused";
            REFUSED_BY_TYPE.computeIfAbsent(reason + '|' + type, k -> new LongAdder()).increment();
        }
    }

    public static void noteItem(boolean skipped) {
        (skipped ? ITEM_SKIPPED : ITEM_CPU).increment();
    }

    /** Logs an item that stays on the CPU, once per item id and for at most {@value #MAX_ONE_TIME} ids. */
    static void noteUnsupported(ItemStack stack, String reason) {
        // Cheap exit before the id lookup once the cap is reached.
        if (ONE_TIME.size() >= MAX_ONE_TIME) return;
        String id = itemId(stack);
        // add is false for an id already logged, so each id is logged once; the suffix marks the
        // entry that filled the cap.
        if (ONE_TIME.size() < MAX_ONE_TIME && ONE_TIME.add(id)) {
            LOGGER.info("[CTC] GPU filter slots: {} stays on the CPU ({}){}", id,
                    reason == null ? "unsupported" : reason,
                    ONE_TIME.size() == MAX_ONE_TIME ? " - further items only with flywheelGpuDebug" : "");
        }
    }

    static String itemId(ItemStack stack) {
        try {
            return String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        } catch (RuntimeException e) {
            return String.valueOf(stack.getItem());
        }
    }

    static void maybeReport() {
        // While debug is off nothing is reset, so the first report after enabling covers all
        // counts since the last report or class load.
        if (!TickControllerClientConfig.flywheelGpuDebug) return;
        long now = System.nanoTime();
        long next = NEXT_REPORT.get();
        // Only the caller whose compareAndSet wins reports, and the next time counts from now.
        // Example: due at T, reported at T+5 s, next due at T+65 s.
        if (now < next || !NEXT_REPORT.compareAndSet(next, now + REPORT_NANOS)) return;

        Map<String, Integer> modes = new HashMap<>();
        Map<String, Integer> statuses = new HashMap<>();
        Map<String, Integer> items = new HashMap<>();
        int visuals = 0;
        for (FilterSlotVisual visual : LIVE) {
            visuals++;
            modes.merge(visual.diagMode, 1, Integer::sum);
            for (String entry : visual.diagItems) {
                // entries are "status" or "status|details"
                int bar = entry.indexOf('|');
                String status = bar < 0 ? entry : entry.substring(0, bar);
                statuses.merge(status, 1, Integer::sum);
                // Non-GPU entries are grouped by the whole entry, details included, so one status
                // can fill several top places.
                if (!status.equals("gpu")) {
                    items.merge(entry, 1, Integer::sum);
                }
            }
        }
        StringBuilder calls = new StringBuilder();
        for (int i = 0; i < CALLS.length; i++) {
            // sumThenReset makes each report show only calls since the previous one.
            calls.append(i == 0 ? "" : ", ").append(CALL_NAMES[i]).append(' ').append(CALLS[i].sumThenReset());
        }
        LOGGER.info("[CTC] GPU filter slots (debug): {} block entities by mode {}; items by status {}; per-slot hook {}",
                visuals, modes, statuses, FilterSlotVisual.PARTIAL_HOOK.isLive() ? "live" : "NOT live");
        LOGGER.info("[CTC]   last minute, CPU renderOnBlockEntity calls: {}; item draws on the CPU {}, skipped (GPU) {}",
                calls, ITEM_CPU.sumThenReset(), ITEM_SKIPPED.sumThenReset());

        // refused / no-filter calls per type since the last report, most frequent first
        List<Map.Entry<String, Long>> refused = new ArrayList<>();
        for (Map.Entry<String, LongAdder> e : REFUSED_BY_TYPE.entrySet()) {
            // Types with no calls since the last report are left out; their keys stay in the map.
            long n = e.getValue().sumThenReset();
            if (n > 0) refused.add(Map.entry(e.getKey(), n));
        }
        // Most frequent first; only the first TOP are logged.
        refused.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        for (int i = 0; i < Math.min(TOP, refused.size()); i++) {
            LOGGER.info("[CTC]   refused / no-filter calls #{}: {} x{}", i + 1,
                    refused.get(i).getKey(), refused.get(i).getValue());
        }

        List<Map.Entry<String, Integer>> top = new ArrayList<>(items.entrySet());
        top.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        for (int i = 0; i < Math.min(TOP, top.size()); i++) {
            LOGGER.info("[CTC]   CPU item #{}: {} x{}", i + 1, top.get(i).getKey(), top.get(i).getValue());
        }
    }
}
