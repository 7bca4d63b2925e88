/*
 * Keeps per-structure self-check state: a lock-free permit for when the next comparison may run,
 * and tallies of the reported results. Callers ask due before doing their comparison, then pass
 * the resulting lines to report. due uses only an atomic compare-and-set on nextCheck. report is
 * synchronized, tallies the lines under that lock, and itself triggers the periodic summary and
 * counter reset.
 */
package com.example.createtickcontroller.client.flw;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

/**
 * Rate-limited self-check of the GPU-rendered structures.
 *
 * <p>
 * At most once per second per structure, callers compare the GPU's transform state against what the CPU currently computes and report the differences; mismatches are logged with the affected element,
 * and a summary is logged once a minute.
 */
public final class GpuSelfCheck {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Minimum interval between checks of one structure. */
    private static final long CHECK_NANOS = 1_000_000_000L;
    /** One summary line per minute. */
    private static final long SUMMARY_NANOS = 60_000_000_000L;
    /** Per-line logging is capped so a drifting structure reports, not floods. */
    private static final int MAX_LINES_PER_SUMMARY = 40;

    /**
     * One of four fixed checkers, each with its own timers and counters; its string is used only
     * as the log label.
     */
    public static final GpuSelfCheck CHAINS = new GpuSelfCheck("Chain conveyor GPU chains");

    /** Standalone-gauge skips and their panel rebuilds. */
    public static final GpuSelfCheck PANEL_SKIP = new GpuSelfCheck("Factory gauge whole-renderer skip");

    /** Bits'n'Bobs cogwheel chains. */
    public static final GpuSelfCheck COG_CHAINS = new GpuSelfCheck("Bits'n'Bobs cogwheel chain GPU chains");

    /** Lightworks lamp renderers replayed through the GPU pipeline. */
    public static final GpuSelfCheck LW_BODIES = new GpuSelfCheck("Lightworks lamp body replay");

    /**
     * Prefixed to every log line so the output of different checkers can be told apart.
     */
    private final String what;
    /**
     * Starts at 0, so the first due() call passes.
     */
    private final AtomicLong nextCheck = new AtomicLong();
    /**
     * The first summary falls one minute after the checker is created.
     */
    private final AtomicLong nextSummary = new AtomicLong(System.nanoTime() + SUMMARY_NANOS);
    /**
     * Reset by each summary; these counters are read and written only inside the synchronized
     * report, never in due.
     */
    private long checked;
    private long mismatching;
    private long mismatchLines;
    private long lightLines;
    private int linesLogged;

    private GpuSelfCheck(String what) {
        this.what = what;
    }

    /**
     * True at most once per {@link #CHECK_NANOS} per checker — callers gate the (not free) readback on this.
     */
    public boolean due() {
        // nanoTime is monotonic, so changes to the wall clock cannot make checks fire early or
        // stall.
        long now = System.nanoTime();
        // Example: if next is T, a call at T+0.2s moves next to T+1.2s and returns true; a call at
        // T+0.7s sees now < next and returns false without writing.
        long next = nextCheck.get();
        // When several threads see the same due time, only the one whose compareAndSet wins gets
        // true.
        return now >= next && nextCheck.compareAndSet(next, now + CHECK_NANOS);
    }

    /**
     * Report one check's result; logs it when it carries structural mismatches (light-only results are counted but not logged).
     */
    public synchronized void report(BlockPos pos, List<String> lines) {
        // Every report counts as one checked block, even one with an empty list.
        checked++;
        boolean mismatch = false;
        for (String line : lines) {
            // Lines starting with "light:" are counted but never logged and never mark a mismatch.
            if (line.startsWith("light:")) {
                lightLines++; // counted for the summary below
            } else {
                mismatch = true;
                mismatchLines++;
                // Post-increment against 40 allows at most 40 warn lines per summary period.
                // linesLogged keeps counting past the cap until the reset.
                if (linesLogged++ < MAX_LINES_PER_SUMMARY)
                    LOGGER.warn("[CTC] {} self-check {}: {}", what, pos.toShortString(), line);
            }
        }
        // A block counts once as mismatching, however many mismatch lines it produced; a list
        // holding only light lines leaves it unmarked.
        if (mismatch)
            mismatching++;

        long now = System.nanoTime();
        // Example: with nextSummary at T, the first report at or after T logs and moves it to that
        // report's time plus one minute, so a quiet spell pushes the schedule later rather than
        // catching up.
        long next = nextSummary.get();
        // Summaries are only checked inside report. With no reports, no summary is logged, and the
        // next report after the minute logs it.
        if (now >= next && nextSummary.compareAndSet(next, now + SUMMARY_NANOS)) {
            LOGGER.info("[CTC] {} self-check (debug): {} blocks checked in the last minute, {} with a mismatch ({} lines), {} light values pending an update",
                    what, checked, mismatching, mismatchLines, lightLines);
            // All counters restart, so each summary covers only the period since the last one.
            lightLines = mismatchLines = mismatching = checked = 0;
            // Clearing linesLogged reopens the forty-line allowance for the next period.
            linesLogged = 0;
        }
    }
}
