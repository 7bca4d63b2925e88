/*
 * Collects debug comparisons between the gauge path visual and the CPU renderer's rules. Callers
 * ask due() first, which grants at most one check a second, then pass the resulting lines to
 * report(). report() counts blocks, mismatches and coplanar ties and logs a capped number of
 * mismatch lines. On the first report after each minute it also logs one summary and resets every
 * counter.
 */
package com.example.createtickcontroller.client.flw;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

/**
 * Debug self-check of the gauge path visual: collects the per-block
 * comparison results, logs the first mismatching lines and a rate-limited
 * summary once a minute. Lines starting with {@code tie:} are coplanar
 * overlaps drawn differently inside one block and are only counted.
 */
public final class GpuFactoryPathSelfCheck {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One second, the spacing due() enforces between granted checks.
     */
    private static final long CHECK_NANOS = 1_000_000_000L;
    /**
     * One minute, the spacing between summary lines.
     */
    private static final long SUMMARY_NANOS = 60_000_000_000L;
    private static final int MAX_LINES_PER_SUMMARY = 40;

    /**
     * Starts at 0, which is the deadline of the first check.
     */
    private static final AtomicLong NEXT_CHECK = new AtomicLong();
    /**
     * The first summary is due one minute after class initialisation.
     */
    private static final AtomicLong NEXT_SUMMARY = new AtomicLong(System.nanoTime() + SUMMARY_NANOS);
    /**
     * Counted per summary window, and written only inside the synchronized report().
     */
    private static long checked, mismatching, mismatchLines, ties;
    private static int linesLogged;

    private GpuFactoryPathSelfCheck() {
    }

    /**
     * Allows at most one check per second across threads. The compare-and-set lets only one of
     * several callers that see the same passed deadline return true.
     */
    static boolean due() {
        long now = System.nanoTime();
        long next = NEXT_CHECK.get();
        return now >= next && NEXT_CHECK.compareAndSet(next, now + CHECK_NANOS);
    }

    /**
     * Synchronized because the counters below are plain statics shared by all callers.
     */
    static synchronized void report(BlockPos pos, List<String> lines) {
        // A block with no lines still counts as checked.
        checked++;
        boolean mismatch = false;
        for (String line : lines) {
            if (line.startsWith("tie:")) {
                ties++;
                continue;
            }
            mismatch = true;
            mismatchLines++;
            // Keeps counting past the limit, so only the first 40 mismatch lines of each summary
            // window are logged.
            if (linesLogged++ < MAX_LINES_PER_SUMMARY) {
                LOGGER.warn("[CTC] Gauge GPU self-check {}: {}", pos.toShortString(), line);
            }
        }
        if (mismatch) {
            mismatching++;
        }
        long now = System.nanoTime();
        long next = NEXT_SUMMARY.get();
        // Summaries are only emitted from a report call, so a window with no reports logs nothing.
        // All counters and the line budget restart after each summary.
        if (now >= next && NEXT_SUMMARY.compareAndSet(next, now + SUMMARY_NANOS)) {
            LOGGER.info("[CTC] Gauge GPU self-check (debug): {} gauge blocks checked in the last minute, {} with a mismatch ({} lines), {} coplanar overlaps drawn differently inside one block (draw-order dependent on the CPU too)",
                checked, mismatching, mismatchLines, ties);
            // A chained assignment sets all four counters to zero in one statement.
            checked = mismatching = mismatchLines = ties = 0;
            linesLogged = 0;
        }
    }
}
