package com.example.createtickcontroller.client;

import net.minecraft.client.Camera;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Self-check of the block entity render cull. Once every {@link #PERIOD_TICKS} game ticks per
 * section (chosen by a hash of the section and tick), the cull result is compared with
 * {@code BeRenderCull.generalCull}. Any mismatch turns the section filter and hint resync off for
 * the rest of the session and is logged.
 */
public final class BeCullCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    /**
     * A value of zero or less keeps tickArmed false. That short-circuits before floorMod, so a
     * zero period never reaches it.
     */
    public static final int PERIOD_TICKS = Integer.getInteger("ctc.beCullVerifyTicks", 64);

    /** Whether the current section walk is checked. */
    public static boolean verifying;
    private static boolean tickArmed;
    /**
     * Set once on the first mismatch. reset() does not clear it, so the switches stay off for the
     * session.
     */
    public static volatile boolean disabled;

    public static long statFast;
    public static long statHinted;
    public static long statGeneral;
    public static long statNoVerdict;
    public static long statCursor;
    public static long statCamera;
    public static long statResynced;
    public static long statSectionsFiltered;
    public static long statDropped;
    public static long statChecked;
    public static long statMismatch;

    private static long lastTick = Long.MIN_VALUE;
    private static boolean logged;
    private static int verdictsSeen;

    private BeCullCheck() {}

    /** Section walk entry: re-arms once per game tick and decides whether this section is checked. */
    static void onVerdict(final Level level, final int originX, final int originY, final int originZ) {
        final long t = level.getGameTime();
        // The switches are read once per game tick, not once per section.
        if (t != lastTick) {
            lastTick = t;
            tickArmed = PERIOD_TICKS > 0 && !disabled && (
                    (FpsMiscSwitches.beSectionFilter && FpsMiscSwitches.JVM_BE_SECTION_FILTER)
                    || (FpsMiscSwitches.beHintResync && FpsMiscSwitches.JVM_BE_HINT_RESYNC));
        }
        // For a fixed section, (c + t) mod P is 0 on exactly one tick in every P. With P=64,
        // section (1,0,0) has c=31 and is checked when t ≡ 33 mod 64, so sections spread over
        // different ticks.
        verifying = tickArmed && !disabled
                && Math.floorMod((originX >> 4) * 31L + (originZ >> 4) * 17L + (originY >> 4) + t, PERIOD_TICKS) == 0;
        // After logging, the short-circuit stops verdictsSeen from growing any further.
        if (!logged && ++verdictsSeen >= 200_000) {
            logged = true;
            LOGGER.info("[CTC] {}", describe());
        }
    }

    /** Compares a cull result, and the filter's verdict for the slot, with the general cull. */
    static void check(final BlockEntity blockEntity, final Object dispatcher, final Camera camera,
                      final boolean cull, final int hint, final BeSlots slots, final int index) {
        statChecked++;
        final boolean ref = BeRenderCull.generalCull(blockEntity, dispatcher, camera);
        final String why;
        if (ref != cull) {
            why = "path (normal " + cull + ", general " + ref + ")";
        } else if (hint != 0 && BeSectionCull.verdictMode != 0 && slots != null
                && index < slots.flags.length && slots.refs[index] == blockEntity
                && BeSlots.dropped(slots.flags[index], BeSectionCull.verdictMode) && !ref) {
            why = "filter (mode " + BeSectionCull.verdictMode + " drops a kept block entity)";
        } else {
            return;
        }
        statMismatch++;
        if (!disabled) {
            // Only the first mismatch disables the switches and logs. Later ones are just counted.
            disabled = true;
            verifying = false;
            LOGGER.warn("[CTC] block entity render cull self-check mismatch ({}) for {} at {}: "
                    + "beSectionFilter and beHintResync turned off for this session. Please report.",
                    why, blockEntity.getClass().getName(), blockEntity.getBlockPos());
        }
    }

    /** Whether the current hint slot's verdict drops this block entity. */
    static boolean wouldDrop(final BlockEntity blockEntity) {
        final int mode = BeSectionCull.verdictMode;
        final BeSlots slots = BeSectionCull.hintSlots;
        final int i = BeSectionCull.hintIndex;
        // These are the same slot conditions as in check: an in-range index, a slot that still
        // refers to this block entity, and a dropping verdict.
        return mode != 0 && slots != null && i < slots.flags.length
                && slots.refs[i] == blockEntity && BeSlots.dropped(slots.flags[i], mode);
    }

    /** A Sodium block entity array was modified in place. */
    static void arrayChanged() {
        statMismatch++;
        if (!disabled) {
            disabled = true;
            verifying = false;
            LOGGER.warn("[CTC] block entity render cull self-check: a Sodium block entity array was "
                    + "modified in place; beSectionFilter and beHintResync turned off for this session. "
                    + "Please report.");
        }
    }

    public static String describe() {
        // The total is the sum of the three path counters only.
        long total = statFast + statHinted + statGeneral;
        return "beCull: " + total + " block entities seen (fast " + statFast + ", hinted " + statHinted
                + ", general " + statGeneral + " [no verdict " + statNoVerdict + ", cursor " + statCursor
                + ", camera " + statCamera + "]), resynced " + statResynced + "; filter: "
                + statSectionsFiltered + " section walks, " + statDropped + " block entities not walked; "
                + "switches: verdicts=" + FpsMiscSwitches.beSectionVerdicts
                + " slots=" + FpsMiscSwitches.beSlotCache
                + " filter=" + (FpsMiscSwitches.beSectionFilter && FpsMiscSwitches.JVM_BE_SECTION_FILTER)
                + " resync=" + (FpsMiscSwitches.beHintResync && FpsMiscSwitches.JVM_BE_HINT_RESYNC)
                + "; self-check: " + statChecked + " checked, " + statMismatch + " mismatches"
                + (disabled ? " (1.7.18 switches OFF after a mismatch)" : "");
    }

    public static void reset() {
        // Leaves disabled and logged alone, so an earlier mismatch stays in effect.
        statGeneral = statHinted = statFast = statResynced = statCamera = statCursor = statNoVerdict = 0L;
        statDropped = statSectionsFiltered = statMismatch = statChecked = 0L;
    }
}
