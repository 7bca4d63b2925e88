/*
 * Defines the server-side options of the tick controller as a ModConfigSpec and copies each option
 * into a plain public static field that the rest of the program reads on its hot paths. The static
 * initializer runs in textual order. It builds every option into nested TOML sections with one
 * shared builder and freezes the result into SPEC. Until the first load event, the copied fields
 * hold defaults equal to the spec's own defaults. onLoad runs on the mod bus when this spec loads
 * or reloads: it refreshes those fields, clears or switches the compat caches whose contents
 * depend on them, reinitialises SophisticatedStorageCompat and pushes the blacklist into
 * TickControllerManager. saveBlacklistToConfig goes the other way, writing a list back into the
 * spec and asking for the server config to be saved.
 */
package com.example.createtickcontroller.config;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.compat.BezierRuntimeCache;
import com.example.createtickcontroller.compat.CoasterCartSyncDedupe;
import com.example.createtickcontroller.compat.CoasterScanCache;
import com.example.createtickcontroller.compat.LoconauticsBlockEntityCache;
import com.example.createtickcontroller.compat.SophisticatedStorageCompat;
import com.example.createtickcontroller.util.GlobPatternCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Registering on the MOD bus is what delivers ModConfigEvent to onLoad, since config events are
 * fired on the mod's own bus. On the game bus no load event would arrive, and every cached field
 * below would keep its default value.
 */
@EventBusSubscriber(modid = "createtickcontroller", bus = EventBusSubscriber.Bus.MOD)
public class TickControllerConfig {

    /**
     * Used only inside the static initializer. Each push opens a TOML section and each pop closes
     * it, so an option's full key is its section path plus its own name, e.g.
     * emergency.msptThreshold or backoff.funnelMaxTicks. A push without a matching pop would nest
     * every later option one level deeper.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // Emergency MSPT settings
    private static final ModConfigSpec.BooleanValue EMERGENCY_ENABLED;
    /**
     * These spec handles are private and assigned once in the static initializer. In this class
     * they are read only through get() in onLoad, plus get()/set() on BLACKLIST. Code elsewhere
     * reads the public cached fields instead, so it never touches the config system while ticking.
     */
    private static final ModConfigSpec.DoubleValue EMERGENCY_MSPT_THRESHOLD;
    private static final ModConfigSpec.DoubleValue EMERGENCY_RECOVERY_MSPT;
    private static final ModConfigSpec.IntValue EMERGENCY_INCREMENT;
    private static final ModConfigSpec.IntValue EMERGENCY_DECREMENT;
    private static final ModConfigSpec.IntValue EMERGENCY_UPDATE_INTERVAL;
    private static final ModConfigSpec.IntValue EMERGENCY_MAX_DIVISOR;

    /**
     * The only option without a cached field: loadBlacklistFromConfig hands its value to
     * TickControllerManager, saveBlacklistToConfig writes it back, and other classes reach the
     * handle itself through getBlacklistConfig.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> BLACKLIST;

    // Web dashboard
    private static final ModConfigSpec.BooleanValue WEB_ENABLED;
    /**
     * Bounded to 1024-65535 by its spec, so the port copied into webPort is never 0 and never
     * below 1024.
     */
    private static final ModConfigSpec.IntValue WEB_PORT;
    /**
     * Plain string options with no validator beyond the type check of define(). Whatever text the
     * file holds is copied verbatim into webBindAddress, webToken and webPublicUrl.
     */
    private static final ModConfigSpec.ConfigValue<String> WEB_BIND_ADDRESS;
    private static final ModConfigSpec.ConfigValue<String> WEB_TOKEN;
    private static final ModConfigSpec.ConfigValue<String> WEB_PUBLIC_URL;
    /**
     * Range 1-100. With 1 every tick is measured; with the default of 10, on average one tick in
     * ten is measured.
     */
    private static final ModConfigSpec.IntValue PROFILER_SAMPLE_EVERY;

    // Logistics view (/logistics page, WEB section)
    private static final ModConfigSpec.BooleanValue LOGISTICS_VIEW_ENABLED;
    /**
     * Range 0-65535, where 0 is the only value that does not open a second listener.
     */
    private static final ModConfigSpec.IntValue LOGISTICS_VIEW_PORT;
    /**
     * Range 50-1000 microseconds. The default of 250 is 0.25 ms, half a percent of the 50 ms that
     * one tick takes at 20 TPS.
     */
    private static final ModConfigSpec.IntValue LOGISTICS_VIEW_BUDGET_US;
    private static final ModConfigSpec.BooleanValue LOGISTICS_VIEW_TOUCH_PROFILER;
    private static final ModConfigSpec.BooleanValue LOGISTICS_VIEW_DOWNLOAD_VANILLA;
    private static final ModConfigSpec.ConfigValue<String> LOGISTICS_VIEW_VANILLA_PATH;
    private static final ModConfigSpec.BooleanValue LOGISTICS_VIEW_TRUST_PROXY;
    /**
     * List of literal addresses, copied on load into an immutable list held by
     * logisticsViewProxyAddresses.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> LOGISTICS_VIEW_PROXY_ADDRESSES;
    /**
     * Both rates have a floor of 10 per second, so the burst, stated as twice the rate, is never
     * below 20 requests.
     */
    private static final ModConfigSpec.IntValue LOGISTICS_GLOBAL_API_RATE;
    private static final ModConfigSpec.IntValue LOGISTICS_GLOBAL_ASSET_RATE;

    // Compatibility
    private static final ModConfigSpec.BooleanValue COMPAT_SOPHISTICATED_STORAGE;
    /**
     * The backoff switch and its cap are stored separately; the cap is read even while the switch
     * is off, so turning the switch back on reuses the last loaded cap.
     */
    private static final ModConfigSpec.BooleanValue HOPPER_UPGRADE_BACKOFF;
    private static final ModConfigSpec.IntValue HOPPER_UPGRADE_BACKOFF_MAX_TICKS;
    private static final ModConfigSpec.BooleanValue ORNITHOPTER_BOOST_FIX;
    /**
     * Defined under the compat section, as are the coaster, plot, ragdoll and thruster options
     * below, although these fields are declared in other groups.
     */
    private static final ModConfigSpec.BooleanValue DIESEL_OIL_CACHE;

    // Commands / permissions
    private static final ModConfigSpec.BooleanValue ALLOW_LAGMAP;

    // Fluid compensation options
    private static final ModConfigSpec.BooleanValue FLUID_COMPENSATION;
    /**
     * Range 1-16. With a cap of 4 and a divisor of 8, a compensated transfer is multiplied by 4
     * rather than 8, so throughput stays at half its unthrottled rate.
     */
    private static final ModConfigSpec.IntValue FLUID_COMPENSATION_CAP;

    // Kinetic update optimizations
    private static final ModConfigSpec.BooleanValue COALESCE_KINETIC_UPDATES;

    // Logistics block backoff
    private static final ModConfigSpec.BooleanValue FUNNEL_BACKOFF;
    /**
     * Each backoff block has a switch and a cap in ticks. All caps here share the range 8-600,
     * i.e. 0.4 s to 30 s at 20 TPS.
     */
    private static final ModConfigSpec.IntValue FUNNEL_BACKOFF_MAX_TICKS;
    private static final ModConfigSpec.BooleanValue BELT_BACKOFF;
    private static final ModConfigSpec.IntValue BELT_BACKOFF_MAX_TICKS;
    private static final ModConfigSpec.BooleanValue VANILLA_HOPPER_BACKOFF;
    private static final ModConfigSpec.IntValue VANILLA_HOPPER_BACKOFF_MAX_TICKS;
    private static final ModConfigSpec.BooleanValue CHUTE_BACKOFF;
    private static final ModConfigSpec.IntValue CHUTE_BACKOFF_MAX_TICKS;
    /**
     * Defined inside the backoff section, as are the chute, factory panel and packager options
     * that follow; their keys therefore start with backoff.
     */
    private static final ModConfigSpec.BooleanValue BLOCK_EMPTY_ITEM_ENTITIES;
    /**
     * The coaster scan options come as a switch, a wall-clock lifetime in ticks, and a separate
     * switch for validating entries by plot version.
     */
    private static final ModConfigSpec.BooleanValue COASTER_SCAN_CACHE;
    private static final ModConfigSpec.IntValue COASTER_SCAN_CACHE_TICKS;
    private static final ModConfigSpec.BooleanValue COASTER_SCAN_PLOT_VERSION;
    private static final ModConfigSpec.BooleanValue COASTER_CART_SYNC_DEDUPE;
    private static final ModConfigSpec.BooleanValue LOCONAUTICS_BLOCK_ENTITY_CACHE;
    /**
     * Both plot-cache numbers apply to the plot-version caches (coaster scans and the block entity
     * list cache) and feed the same onLoad pass that clears those caches.
     */
    private static final ModConfigSpec.IntValue PLOT_CACHE_SAFETY_TICKS;
    private static final ModConfigSpec.IntValue PLOT_CACHE_CHECK_EVERY;
    private static final ModConfigSpec.BooleanValue SABLE_BORDER_FAST_PATH;
    private static final ModConfigSpec.BooleanValue DUPE_FIX_FAST_STACK_WALK;
    private static final ModConfigSpec.BooleanValue COASTER_SYNC_COALESCE;
    private static final ModConfigSpec.BooleanValue BEZIER_RUNTIME_CACHE;
    /**
     * Sweep interval and switch; an orphan needs two consecutive sweeps before removal.
     */
    private static final ModConfigSpec.BooleanValue RAGDOLL_ORPHAN_SWEEP;
    private static final ModConfigSpec.IntValue RAGDOLL_ORPHAN_SWEEP_SECONDS;
    private static final ModConfigSpec.BooleanValue RAGDOLL_VOID_RESCUE;
    private static final ModConfigSpec.BooleanValue PROPULSION_THRUSTER_FIXES;
    /**
     * Dimension ids as strings, for example "minecraft:the_end", copied on load into a Set for
     * membership tests.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> RAGDOLL_VOID_RESCUE_EXCLUDED;
    private static final ModConfigSpec.BooleanValue SABLE_SAVE_GUARD;

    // Factory gauges
    private static final ModConfigSpec.BooleanValue FACTORY_PANEL_BACKOFF;
    /**
     * Cap of the panel backoff, range 8-600 ticks, independent of the request alignment below.
     */
    private static final ModConfigSpec.IntValue FACTORY_PANEL_BACKOFF_MAX_TICKS;
    /**
     * Range 1-40, where 1 leaves request timing untouched.
     */
    private static final ModConfigSpec.IntValue FACTORY_PANEL_REQUEST_ALIGN;

    // Packager / logistics scan cost
    private static final ModConfigSpec.BooleanValue PACKAGER_SCAN_TICK_CACHE;
    /**
     * Stack-copy switch that networkSummaryReuse and packagerScanCacheVanilla depend on according
     * to their descriptions; onLoad copies each switch independently, and nothing in this class
     * forces one on when another is.
     */
    private static final ModConfigSpec.BooleanValue INVENTORY_SUMMARY_STACK_COPY;

    // Reuse of Create scans on large logistics networks
    private static final ModConfigSpec.IntValue PACKAGER_SCAN_CACHE_MAX_TICKS;

    /**
     * Reuse switch for network stock summaries; defined in the backoff section like the other
     * packager options.
     */
    private static final ModConfigSpec.BooleanValue NETWORK_SUMMARY_REUSE;

    // Keep a factory gauge waiting when a Stock Link is out of reach.
    private static final ModConfigSpec.BooleanValue FACTORY_GAUGE_FROZEN_LINK_WAIT;
    // Vanilla inventories (chests, barrels) keep their computed view while valid.
    private static final ModConfigSpec.BooleanValue PACKAGER_SCAN_CACHE_VANILLA;
    /**
     * Range 0-1200 game ticks, where 0 limits reuse to the same tick.
     */
    private static final ModConfigSpec.IntValue PACKAGER_SCAN_CACHE_VANILLA_MAX_TICKS;
    // Server performance options
    private static final ModConfigSpec.BooleanValue DUPE_FIX_DEFER_CAN_SURVIVE;
    /**
     * Both tick-gate switches (local counters and fast path) are copied independently on load;
     * neither depends on the other in this class.
     */
    private static final ModConfigSpec.BooleanValue BE_TICK_GATE_LOCAL_COUNTERS;
    /**
     * When turned off on a reload, onLoad also empties GlobPatternCache so no compiled pattern
     * survives.
     */
    private static final ModConfigSpec.BooleanValue PACKAGE_ADDRESS_PATTERN_CACHE;
    /**
     * Chain conveyor tag reuse, stock check coalescing, lazy routing timeouts and the frogport
     * skip share the serverPerf section.
     */
    private static final ModConfigSpec.BooleanValue CHAIN_CONVEYOR_ITEM_TAG_CACHE;
    /**
     * Defaults to true like every other serverPerf switch.
     */
    private static final ModConfigSpec.BooleanValue PACKAGER_STOCK_CHECK_COALESCE;

    /**
     * Lazy timeout switch for chain conveyor routing tables.
     */
    private static final ModConfigSpec.BooleanValue CHAIN_ROUTING_LAZY_TIMEOUTS;

    /**
     * Vault-full skip for frogports; applies within one push only.
     */
    private static final ModConfigSpec.BooleanValue FROGPORT_VAULT_FULL_SKIP;
    /**
     * Fast-path switch for the block entity tick gate.
     */
    private static final ModConfigSpec.BooleanValue BE_TICK_GATE_FAST_PATH;

    /**
     * Built once at the end of the static initializer; onLoad compares the event's spec against
     * this instance by identity.
     */
    public static final ModConfigSpec SPEC;

    // === Emergency MSPT cached values ===

    public static boolean emergencyEnabled = true;
    /**
     * Cached fields start with the same values as the defaults given to the spec, so code that
     * runs before the first load event behaves as with an untouched file. The spec ranges of
     * threshold (20-500) and recovery (10-500) overlap, so the spec alone does not keep recovery
     * below threshold.
     */
    public static double emergencyMsptThreshold = 55.0;
    public static double emergencyRecoveryMspt = 45.0;
    /**
     * Rising in steps of 2 toward a maxDivisor of 100 takes on the order of 50 checks, about 500
     * ticks at the default updateInterval of 10.
     */
    public static int emergencyIncrement = 2;
    public static int emergencyDecrement = 1;
    /**
     * Counted in ticks, so at 10 ticks and a server slowed to 10 TPS a check happens about once
     * per second of wall time instead of twice.
     */
    public static int emergencyUpdateInterval = 10;
    /**
     * Cap from range 1-200; with 1 the emergency divisor can never rise above 1.
     */
    public static int emergencyMaxDivisor = 100;

    // === Web dashboard cached values ===

    public static boolean webEnabled = false;
    /**
     * Default port of the dashboard, within the spec's range of 1024-65535.
     */
    public static int webPort = 8785;
    /**
     * Loopback by default, so only processes on the same machine reach the dashboard until the
     * file changes it.
     */
    public static String webBindAddress = "127.0.0.1";
    public static String webToken = "";
    public static String webPublicUrl = "";
    /**
     * Mirrors profilerSampleEvery, default 10.
     */
    public static int profilerSampleEvery = 10;

    // === Logistics view cached values ===

    public static boolean logisticsViewEnabled = false;
    /**
     * 0 keeps the public page on the dashboard port; any positive value selects a separate
     * listener.
     */
    public static int logisticsViewPort = 0;
    /**
     * Mirror of the per-tick extraction budget in microseconds.
     */
    public static int logisticsViewBudgetUs = 250;
    public static boolean logisticsViewTouchProfiler = true;
    public static boolean logisticsViewDownloadVanillaAssets = false;
    public static String logisticsViewVanillaAssetsPath = "";
    public static boolean logisticsViewTrustProxy = false;
    /**
     * Default covers both the IPv4 and the IPv6 loopback address. onLoad replaces the whole list
     * object rather than editing it, so a reader holding the old reference keeps a consistent
     * list.
     */
    public static List<String> logisticsViewProxyAddresses = List.of("127.0.0.1", "::1");
    /**
     * The only volatile fields here. A value written by onLoad becomes visible to a reader on
     * another thread at its next read, without further locking. The other fields carry no such
     * guarantee.
     */
    public static volatile int logisticsGlobalApiRate = 200;
    public static volatile int logisticsGlobalAssetRate = 600;

    // === Compatibility cached values ===

    public static boolean compatSophisticatedStorage = true;
    public static boolean hopperUpgradeBackoff = true;
    /**
     * 600 ticks is 30 s at 20 TPS. The spec allows 20-1200, i.e. 1 s to 60 s.
     */
    public static int hopperUpgradeBackoffMaxTicks = 600;
    /**
     * Mirrors the ornithopter boost switch, on by default.
     */
    public static boolean ornithopterBoostFix = true;
    /**
     * Mirrors the per-chunk oil cache switch, on by default.
     */
    public static boolean dieselOilCache = true;
    // === Permissions ===

    public static boolean allowLagmap = true;

    // === Fluid compensation cached values ===

    public static boolean fluidCompensation = true;
    /**
     * Default cap of 4 applied to transferSpeed x divisor. With divisor 2 the factor is 2, and
     * from divisor 4 upward it stays 4.
     */
    public static int fluidCompensationCap = 4;

    // === Kinetic updates ===

    public static boolean coalesceKineticUpdates = true;

    // === Logistics backoff cached values ===

    public static boolean funnelBackoff = true;
    /**
     * With doubling and a cap of 40, a blocked funnel waits 2, 4, 8, 16, 32, then 40 ticks between
     * attempts, staying at 40 until a success resets it.
     */
    public static int funnelBackoffMaxTicks = 40;
    public static boolean beltBackoff = true;
    /**
     * Same cap arithmetic as funnels: at most 40 ticks, 2 s at 20 TPS, before a jammed belt
     * rescans.
     */
    public static int beltBackoffMaxTicks = 40;
    public static boolean vanillaHopperBackoff = true;
    /**
     * Cap of 20 gives waits of 2, 4, 8, 16, 20, so a blocked hopper reacts at most 1 s late at 20
     * TPS.
     */
    public static int vanillaHopperBackoffMaxTicks = 20;

    // === Factory gauge cached values ===

    public static boolean factoryPanelBackoff = true;
    /**
     * Idle panels back off up to 40 ticks between polls.
     */
    public static int factoryPanelBackoffMaxTicks = 40;
    /**
     * With 10, a request whose timer runs out on game tick 1003 leaves on tick 1010. With 1 every
     * tick qualifies and requests leave as soon as they are due.
     */
    public static int factoryPanelRequestAlign = 10;

    // === Packager / logistics scan cached values ===

    public static boolean packagerScanTickCache = true;
    /**
     * Turning this off also removes the basis that the summary reuse and the vanilla scan cache
     * rely on.
     */
    public static boolean inventorySummaryStackCopy = true;
    /**
     * 20 ticks is 1 s at 20 TPS; 0 keeps a view only within the same tick. Range 0-200.
     */
    public static int packagerScanCacheMaxTicks = 20;
    /**
     * Mirror of the network summary reuse switch.
     */
    public static boolean networkSummaryReuse = true;
    /**
     * Mirror of the frozen-link wait switch.
     */
    public static boolean factoryGaugeFrozenLinkWait = true;
    public static boolean packagerScanCacheVanilla = true;
    /**
     * 100 ticks is 5 s at 20 TPS; the spec allows up to 1200 ticks, one minute.
     */
    public static int packagerScanCacheVanillaMaxTicks = 100;

    // === Server performance cached values ===

    public static boolean dupeFixDeferCanSurvive = true;

    /**
     * Mirror of the per-thread counter switch.
     */
    public static boolean beTickGateLocalCounters = true;
    /**
     * Mirror of the glob pattern cache switch; see onLoad for the clear on disable.
     */
    public static boolean packageAddressPatternCache = true;
    public static boolean chainConveyorItemTagCache = true;
    /**
     * Mirror of the stock check coalescing switch.
     */
    public static boolean packagerStockCheckCoalesce = true;

    /**
     * Mirror of the lazy routing timeout switch.
     */
    public static boolean chainRoutingLazyTimeouts = true;
    public static boolean frogportVaultFullSkip = true;
    /**
     * Mirror of the tick gate fast path switch.
     */
    public static boolean beTickGateFastPath = true;

    public static boolean chuteBackoff = true;
    /**
     * Cap of 20 gives chute waits of 2, 4, 8, 16, 20 ticks.
     */
    public static int chuteBackoffMaxTicks = 20;
    /**
     * Mirror of the empty item entity filter switch.
     */
    public static boolean blockEmptyItemEntities = true;
    public static boolean coasterScanCache = true;
    /**
     * 20 ticks of lifetime; spec range 2-1200.
     */
    public static int coasterScanCacheTicks = 20;
    public static boolean coasterScanPlotVersion = true;
    public static boolean coasterCartSyncDedupe = true;
    public static boolean loconauticsBlockEntityCache = true;
    /**
     * Counted in game ticks, not wall time. At 20 TPS the default 100 is 5 s; at 2 TPS the same
     * 100 ticks last about 50 s.
     */
    public static int plotCacheSafetyTicks = 100;
    /**
     * 0 turns the check mode off. With 1000, one cache hit or skipped sync in a thousand also runs
     * the uncached path for comparison.
     */
    public static int plotCacheCheckEvery = 0;
    /**
     * Mirror of the border fast path switch.
     */
    public static boolean sableBorderFastPath = true;
    /**
     * Mirror of the lazy stack walk switch.
     */
    public static boolean dupeFixFastStackWalk = true;
    /**
     * Mirror of the coaster sync coalescing switch.
     */
    public static boolean coasterSyncCoalesce = true;
    public static boolean ragdollOrphanSweep = true;
    /**
     * With 60, a limb that becomes orphaned right after a sweep is first seen at the next sweep
     * and removed at the one after, about 120 s later.
     */
    public static int ragdollOrphanSweepSeconds = 60;
    /**
     * Mirror of the void rescue switch.
     */
    public static boolean ragdollVoidRescue = true;
    /**
     * Mirror of the thruster fixes switch.
     */
    public static boolean propulsionThrusterFixes = true;
    /**
     * Mirror of the save guard switch.
     */
    public static boolean sableSaveGuard = true;
    /**
     * Empty by default, matching the spec's List.of() default, which means no dimension is
     * excluded.
     */
    public static Set<String> ragdollVoidRescueExcludedDimensions = Set.of();


    static {
        // Emergency MSPT Protection
        BUILDER.comment(
                "Emergency MSPT Protection",
                "Acts as a safety net when MSPT gets too high.",
                "Gradually increases divisor when struggling, decreases when recovering.",
                "Effective divisor = max(manual global divisor, emergency divisor)"
        ).push("emergency");

        // define() with a boolean default returns a BooleanValue whose get() returns the current
        // file value, or the default until the file is read.
        EMERGENCY_ENABLED = BUILDER
                .comment("Enable emergency MSPT protection")
                .define("enabled", true);

        // defineInRange attaches a range validator. A file value outside 20-500 fails validation
        // and is corrected by the config system, so get() in onLoad returns a number within the
        // bounds.
        EMERGENCY_MSPT_THRESHOLD = BUILDER
                .comment(
                        "MSPT threshold to trigger emergency mode (milliseconds per tick)",
                        "50ms = 20 TPS, 55ms ~ 18 TPS, 100ms = 10 TPS"
                )
                .defineInRange("msptThreshold", 55.0, 20.0, 500.0);

        // Its own range of 10-500 is checked independently of msptThreshold; the two values are
        // never compared here.
        EMERGENCY_RECOVERY_MSPT = BUILDER
                .comment(
                        "MSPT threshold to start recovery (decrease divisor)",
                        "Should be lower than msptThreshold to avoid oscillation"
                )
                .defineInRange("recoveryMspt", 45.0, 10.0, 500.0);

        // Range 1-50, so every adjustment step raises the divisor by at least 1.
        EMERGENCY_INCREMENT = BUILDER
                .comment("How much to increase divisor each step when MSPT is too high")
                .defineInRange("increment", 2, 1, 50);

        // Range 1-50. With increment 2 and decrement 1, undoing one rise takes two recovery steps.
        EMERGENCY_DECREMENT = BUILDER
                .comment("How much to decrease divisor each step during recovery")
                .defineInRange("decrement", 1, 1, 50);

        // Range 1-100 ticks between checks.
        EMERGENCY_UPDATE_INTERVAL = BUILDER
                .comment("How often to check MSPT and adjust (in ticks)")
                .defineInRange("updateInterval", 10, 1, 100);

        // Upper bound 200 for the emergency divisor, default 100.
        EMERGENCY_MAX_DIVISOR = BUILDER
                .comment("Maximum divisor the emergency system can reach")
                .defineInRange("maxDivisor", 100, 1, 200);

        // Closes the emergency section so the next push opens blacklist at top level.
        BUILDER.pop();

        // Blacklist Configuration
        BUILDER.comment(
                "Blacklist Configuration",
                "Block entities in this list will NEVER be throttled by the global divisor.",
                "They can still have type-specific divisors set manually.",
                "Use the simple class name (e.g., 'MillstoneBlockEntity')"
        ).push("blacklist");

        // Twelve simple class names, chosen by the spec comment's rule of matching block entities
        // by simple class name. List.of makes the default immutable.
        List<String> defaultBlacklist = List.of(
                // Create logistics and train BEs
                "PackagerBlockEntity",
                "StockTickerBlockEntity",
                "PackagerLinkBlockEntity",
                "RedstoneRequesterBlockEntity",
                "StationBlockEntity",
                "SignalBlockEntity",
                "TrackBlockEntity",
                "SequencedGearshiftBlockEntity",
                // Redstone timing BEs
                "PulseRepeaterBlockEntity",
                "PulseExtenderBlockEntity",
                "PulseTimerBlockEntity",
                // Observer
                "SmartObserverBlockEntity"
        );

        // defineListAllowEmpty accepts an empty list, which exempts no type from the global
        // divisor. The supplier () -> "" gives the value for a newly added element, and the
        // predicate admits only Strings, so a non-string entry fails validation. Full key:
        // blacklist.types.
        BLACKLIST = BUILDER
                .comment(
                        "List of block entity types to exclude from global tick throttling.",
                        "These will always tick at full speed unless a type-specific divisor is set."
                )
                .defineListAllowEmpty(
                        "types",
                        defaultBlacklist,
                        () -> "",
                        obj -> obj instanceof String
                );

        // Closes the blacklist section.
        BUILDER.pop();

        // Admin Web Dashboard
        BUILDER.comment(
                "Admin Web Dashboard",
                "Embedded HTTP server providing a lag heatmap of all block entities,",
                "per-type/per-block profiling and remote control of tick divisors.",
                "SECURITY: keep bindAddress on 127.0.0.1 and access it via SSH tunnel or",
                "reverse proxy. If you bind to 0.0.0.0, ALWAYS set a token."
        ).push("web");

        // Key web.enabled; its value is copied to webEnabled on each load.
        WEB_ENABLED = BUILDER
                .comment("Start the web dashboard when the server starts (can also be started with /tickcontrol web start)")
                .define("enabled", false);

        // Key web.port, range 1024-65535.
        WEB_PORT = BUILDER
                .comment("HTTP port for the dashboard")
                .defineInRange("port", 8785, 1024, 65535);

        // Key web.bindAddress; stored as free text and copied verbatim.
        WEB_BIND_ADDRESS = BUILDER
                .comment("Bind address. 127.0.0.1 = local only (recommended), 0.0.0.0 = all interfaces")
                .define("bindAddress", "127.0.0.1");

        // Key web.token; copied verbatim into webToken on each load.
        WEB_TOKEN = BUILDER
                .comment(
                        "Permanent admin token. When set, it grants full admin access to the",
                        "dashboard. Time-limited access keys are generated in game with",
                        "/lagmap (players, read-only) and /tickcontrol panel (admins)."
                )
                .define("token", "");

        // Key web.publicUrl; copied verbatim into webPublicUrl.
        WEB_PUBLIC_URL = BUILDER
                .comment(
                        "Public base URL used in the clickable links given to players,",
                        "e.g. 'http://play.server.example:8785'. Leave empty to derive it",
                        "from bindAddress/the server IP (fine for LAN or local use)."
                )
                .define("publicUrl", "");

        // Key web.profilerSampleEvery, range 1-100.
        PROFILER_SAMPLE_EVERY = BUILDER
                .comment(
                        "Block entity profiler (only runs while the dashboard or /report is open):",
                        "measure on average one server tick out of N (randomised gaps, so",
                        "block entities ticking every 2nd/4th tick are not aliased). ms/tick",
                        "values are averaged over the measured ticks, so they stay per tick;",
                        "a larger N is cheaper but noisier from one 5 s window to the next.",
                        "The JVM property -Dctc.profiler.sampleEvery=N overrides this."
                )
                .defineInRange("profilerSampleEvery", 10, 1, 100);

        // Still inside the web section opened above, so this and every logistics option up to the
        // next pop are stored as web.logisticsView, web.logisticsPort and so on.
        LOGISTICS_VIEW_ENABLED = BUILDER
                .comment(
                        "OPT-IN (default false). Public, read-only page /logistics: every Create",
                        "logistics network (packagers, links, factory gauges, stock tickers...)",
                        "as a diagram with real textures, the cost of each block and its",
                        "blocking points. NO key needed: every visitor sees every network,",
                        "INCLUDING base coordinates, owner names, package addresses and the",
                        "stock of every linked inventory. Only enable it if your players agree",
                        "to that. Needs web.enabled. Server work only runs while a page is",
                        "open, within logisticsBudgetUs per tick."
                )
                .define("logisticsView", false);

        // Range 0-65535, unlike web.port, because 0 is the value meaning a shared port.
        LOGISTICS_VIEW_PORT = BUILDER
                .comment(
                        "Port of the public logistics page. 0 = share the dashboard port.",
                        "When > 0 the page and /api/pub/* get their own listener on that port",
                        "(same bindAddress as the dashboard, own small thread pool), and the",
                        "dashboard port does not serve them. Read when the web server starts.",
                        "Recommended for a public page: a separate port does not share an origin",
                        "(nor the admin token kept in the browser) with the dashboard.",
                        "For a public exposure behind a reverse proxy (nginx limit_conn,",
                        "client_header_timeout / send_timeout), proxy ONLY /logistics and",
                        "/api/pub/, never the dashboard /, and set logisticsTrustProxy.",
                        "Implicit admin: a direct local (loopback) client is admin on the",
                        "dashboard without a key, but never when the request carries a proxy",
                        "header (X-Forwarded-For, Forwarded, X-Real-IP, X-Forwarded-Host) or",
                        "while logisticsTrustProxy is true: a key or the token is then required."
                )
                .defineInRange("logisticsPort", 0, 0, 65535);

        // Range 50-1000 microseconds per tick.
        LOGISTICS_VIEW_BUDGET_US = BUILDER
                .comment("Main-thread time budget of the logistics view extraction, in microseconds per tick")
                .defineInRange("logisticsBudgetUs", 250, 50, 1000);

        // Key web.logisticsTouchProfiler, on by default.
        LOGISTICS_VIEW_TOUCH_PROFILER = BUILDER
                .comment(
                        "Keep the block entity profiler and the logistics probe running while a",
                        "logistics page is open. They give the per-block cost, find ports and",
                        "gauges, and feed the gauge rules (failing / looping gauges, busy",
                        "packagers, summary rebuilds). Costs a few tens of microseconds per",
                        "tick while a page is open. On a very public server, set it to false",
                        "if you do not need those: the view keeps working without them."
                )
                .define("logisticsTouchProfiler", true);

        // Still defined and copied on load into logisticsViewDownloadVanillaAssets, although its
        // own description marks it as ignored.
        LOGISTICS_VIEW_DOWNLOAD_VANILLA = BUILDER
                .comment(
                        "OBSOLETE since 1.7.4, ignored: CreateTickController no longer downloads",
                        "anything. Vanilla textures and French item names already cached in",
                        "config/createtickcontroller/assets/<version>/ by an older version are",
                        "still used. Otherwise set logisticsVanillaAssetsPath below. Mod",
                        "textures always come from the installed mod jars; without vanilla",
                        "textures, vanilla items show a placeholder icon."
                )
                .define("logisticsDownloadVanillaAssets", false);

        // Free-text path, copied verbatim; the default is an empty string.
        LOGISTICS_VIEW_VANILLA_PATH = BUILDER
                .comment(
                        "Optional: path to a Minecraft client jar, resource pack zip or folder",
                        "to read vanilla textures and item names from (empty = unused)."
                )
                .define("logisticsVanillaAssetsPath", "");

        // Key web.logisticsTrustProxy, off by default.
        LOGISTICS_VIEW_TRUST_PROXY = BUILDER
                .comment(
                        "Behind your own reverse proxy: use the X-Forwarded-For header for rate",
                        "limiting, only from the addresses in logisticsProxyAddresses. While",
                        "true, the dashboard never grants implicit loopback admin."
                )
                .define("logisticsTrustProxy", false);

        // Same list shape as the blacklist. An empty list is allowed and leaves no peer whose
        // forwarding header is honoured.
        LOGISTICS_VIEW_PROXY_ADDRESSES = BUILDER
                .comment(
                        "TCP peers (your reverse proxies, literal IP addresses) whose",
                        "X-Forwarded-For header is honoured when logisticsTrustProxy is true.",
                        "Requests from any other peer are keyed by their own address."
                )
                .defineListAllowEmpty(
                        "logisticsProxyAddresses",
                        List.of("127.0.0.1", "::1"),
                        () -> "",
                        o -> o instanceof String
                );

        // Range 10-100000 requests per second for all clients together.
        LOGISTICS_GLOBAL_API_RATE = BUILDER
                .comment(
                        "Server-wide limit of the public logistics API (/api/pub/ documents), in",
                        "requests per second for ALL clients together (burst = 2 x this), on top",
                        "of the per-client limits. Over it, requests get a bodyless 429 with",
                        "Retry-After before any other work. Protects the server tick when many",
                        "clients (distinct IPs) poll at once. For a public exposure, prefer a",
                        "separate logisticsPort behind a reverse proxy that limits connections."
                )
                .defineInRange("logisticsGlobalApiRate", 200, 10, 100000);

        // Same range as the API rate, 10-100000, with a default three times higher (600 vs 200).
        LOGISTICS_GLOBAL_ASSET_RATE = BUILDER
                .comment(
                        "Server-wide limit of the public logistics page's static files, textures",
                        "and icons, in requests per second for all clients together (burst =",
                        "2 x this), on top of the per-client limits."
                )
                .defineInRange("logisticsGlobalAssetRate", 600, 10, 100000);

        // This pop closes the web section, which also held every logistics option above.
        BUILDER.pop(); // web/logistics

        // Compatibility with other mods
        BUILDER.comment("Compatibility with other mods")
                .push("compat");

        // Opens compat options; key compat.sophisticatedStorage.
        COMPAT_SOPHISTICATED_STORAGE = BUILDER
                .comment(
                        "Throttle Sophisticated Storage block entities (controller, link, I/O,",
                        "input, output, and upgraded containers) with the global/per-type divisors.",
                        "Only takes effect when Sophisticated Storage is installed."
                )
                .define("sophisticatedStorage", true);

        // Key compat.hopperUpgradeBackoff.
        HOPPER_UPGRADE_BACKOFF = BUILDER
                .comment(
                        "Exponential backoff for Sophisticated Storage hopper upgrades: an",
                        "upgrade whose attempt moved nothing doubles its cooldown (capped",
                        "below), and resets to normal speed on the first success or when a",
                        "neighboring block changes. Working hoppers keep their exact speed;",
                        "blocked ones stop grinding full-inventory scans every cycle."
                )
                .define("hopperUpgradeBackoff", true);

        // Range 20-1200 ticks, i.e. 1 s to 60 s at 20 TPS.
        HOPPER_UPGRADE_BACKOFF_MAX_TICKS = BUILDER
                .comment("Maximum backed-off cooldown, in ticks (600 = retry at most every 30s)")
                .defineInRange("hopperUpgradeBackoffMaxTicks", 600, 20, 1200);

        // The cache's lifetime comes from coasterScanCacheTicks, and onLoad clears
        // CoasterScanCache on every reload, whatever this switch holds.
        COASTER_SCAN_CACHE = BUILDER
                .comment(
                        "Cache SimulatedCoasters' bearing/rivet plot scans. The mod",
                        "re-scans every block of a sub-level's plot chunks on EVERY",
                        "physics tick from its cart/rivet enforcement paths (~10% of",
                        "the server thread on the 2026-08-23 production profile) even",
                        "though plot contents rarely change. Results are cached per",
                        "(plot, block type) for coasterScanCacheTicks; the mod's own",
                        "invalidation events (cart spawn, membership changes) clear",
                        "the cache instantly. Only takes effect when SimulatedCoasters",
                        "is installed."
                )
                .define("coasterScanCache", true);

        // Range 2-1200 ticks; at 20 TPS the default 20 is one second of wall time.
        COASTER_SCAN_CACHE_TICKS = BUILDER
                .comment("Scan cache lifetime, in ticks (20 = a new bearing/rivet block is noticed within 1s)")
                .defineInRange("coasterScanCacheTicks", 20, 2, 1200);

        // When this applies, entry age is bounded by plotCacheSafetyTicks in game ticks instead of
        // by coasterScanCacheTicks.
        COASTER_SCAN_PLOT_VERSION = BUILDER
                .comment(
                        "1.7.3: on the server, a cached SimulatedCoasters plot scan stays valid while",
                        "nothing in the plot changed (block, block entity or chunk change: a per-plot",
                        "version kept up to date by hooks in Sable, Minecraft and Create), for at most",
                        "plotCacheSafetyTicks GAME ticks. The wall-clock lifetime above expired every",
                        "~2 game ticks when the server ran at 2-3 TPS, so the scans grew as TPS fell",
                        "(15% of the physics tick on the 2026-11-18 clone profile, 121 sub-levels).",
                        "Same results. Only with SimulatedCoasters 0.1.5 and Sable 2.0.5 or 2.0.6; otherwise, on",
                        "clients, or when false, coasterScanCacheTicks (wall clock) applies as before."
                )
                .define("coasterScanPlotVersion", true);

        // Its sync window includes coasterScanCacheTicks, so raising that lifetime also lengthens
        // how long the sync keeps being sent.
        COASTER_CART_SYNC_DEDUPE = BUILDER
                .comment(
                        "1.7.3: SimulatedCoasters sends, for every sub-level that is not a cart and on",
                        "every physics substep, an empty cart link sync to every player of the",
                        "dimension (3% of the physics tick on the clone profile). It is now only sent",
                        "while it can matter to a client: for 40 game ticks and 2 s (+ coasterScanCacheTicks,",
                        "the life of CTC's client scan cache) after the sub-level",
                        "stopped being a cart, after any change of its plot, after it first appears, and",
                        "after any player joins, changes dimension or respawns. Clients end in the same",
                        "state (their copy of the plot is re-scanned after its last change). Only with",
                        "SimulatedCoasters 0.1.5 and Sable 2.0.5 or 2.0.6."
                )
                .define("coasterCartSyncDedupe", true);

        // Entries are validated by the same plot version as coasterScanPlotVersion and share
        // plotCacheSafetyTicks as their upper age.
        LOCONAUTICS_BLOCK_ENTITY_CACHE = BUILDER
                .comment(
                        "1.7.3: Loconautics re-validates its per-sub-level block entity list on every",
                        "physics substep by counting the block entities of every plot chunk and checking",
                        "every one of them for removal (4.5% of the physics tick on the clone profile).",
                        "The list it returned is now reused while the plot version (see",
                        "coasterScanPlotVersion) has not moved: Loconautics would return that same list.",
                        "Only with Loconautics 0.1.3BETA and Sable 2.0.5 or 2.0.6."
                )
                .define("loconauticsBlockEntityCache", true);

        // Range 1-72000 game ticks, one hour at 20 TPS.
        PLOT_CACHE_SAFETY_TICKS = BUILDER
                .comment(
                        "Longest life, in game ticks, of an entry of the 1.7.3 plot-version caches (scans, Loconautics list),",
                        "even when the plot did not change."
                )
                .defineInRange("plotCacheSafetyTicks", 100, 1, 72000);

        // Range 0-1000000; 0 disables the comparison runs entirely.
        PLOT_CACHE_CHECK_EVERY = BUILDER
                .comment(
                        "Check mode for validation (0 = off): one cache hit / skipped sync in N also runs",
                        "the mod's original code, compares, logs any difference with the word ECART and",
                        "returns the original result. Costs CPU; leave 0 in production."
                )
                .defineInRange("plotCacheCheckEvery", 0, 0, 1000000);

        // Key compat.sableBorderFastPath, on by default.
        SABLE_BORDER_FAST_PATH = BUILDER
                .comment(
                        "Neutralize Sable's WorldBorder handlers while the plot region",
                        "sits entirely INSIDE the vanilla border (checked every tick,",
                        "512-block margin; instantly restored if the border shrinks).",
                        "The handlers exist to treat plots BEYOND the border as",
                        "in-bounds; when plots are inside, they are pure overhead on",
                        "the hottest paths of the game (per BE tick, chunk tick, spawn",
                        "attempt, entity move - ~5.8% of the server thread on the",
                        "2026-08-23 production profile). Only takes effect when Sable",
                        "is installed."
                )
                .define("sableBorderFastPath", true);

        // Key compat.dupeFixFastStackWalk; the serverPerf option dupeFixDeferCanSurvive describes
        // itself as needing this one.
        DUPE_FIX_FAST_STACK_WALK = BUILDER
                .comment(
                        "create_dupe_fix decides 'is a ship being (dis)assembled?' by",
                        "capturing the full stack trace (Thread.getStackTrace) on every",
                        "canSurvive / popResource call of the server - 3.2% of the",
                        "server thread on the 2026-08-28 production profile. Same",
                        "check, done with a lazy StackWalker that stops at the first",
                        "matching frame. Only takes effect when create_dupe_fix is",
                        "installed."
                )
                .define("dupeFixFastStackWalk", true);

        // Key compat.coasterSyncCoalesce, on by default.
        COASTER_SYNC_COALESCE = BUILDER
                .comment(
                        "SimulatedCoasters broadcasts its ENTIRE coaster graph to every",
                        "player on every Sable sub-level removal, and each client then",
                        "re-aligns the whole graph. A ragdoll exit removes 6 sub-levels",
                        "in one tick = 6 full syncs (9.6% of the render thread on the",
                        "2026-08-30 client profile). Ragdoll sub-levels (which can never",
                        "hold a coaster anchor) skip that observer; other removals use",
                        "the mod's own per-tick coalescing instead of an immediate",
                        "broadcast. Only takes effect when SimulatedCoasters is installed."
                )
                .define("coasterSyncCoalesce", true);

        // Not copied into a field of this class: onLoad writes it straight into
        // BezierRuntimeCache.enabled.
        BEZIER_RUNTIME_CACHE = BUILDER
                .comment(
                        "Share Create's track curve runtime (handle length, curve length,",
                        "segment table, bounds) between BezierConnection instances that",
                        "describe the same curve. Create only caches it per instance;",
                        "SimulatedCoasters re-creates every connection of its graph on",
                        "each sync and rebuilds all of them. Keyed on the curve's",
                        "endpoints, axes, material and coaster handle lengths, so an",
                        "unchanged edge reuses its runtime. Server side of the same",
                        "option in the client config."
                )
                .define("bezierRuntimeCache", true);

        // Key compat.ragdollOrphanSweep, on by default.
        RAGDOLL_ORPHAN_SWEEP = BUILDER
                .comment(
                        "Remove Sable Ragdolls limbs the ragdoll mod no longer tracks.",
                        "Limbs are Sable sub-levels saved with the world, but the mod only",
                        "tracks them in memory and never saves player ragdolls: after a",
                        "restart or crash while someone was ragdolled the limbs stay",
                        "forever (no death/logout/expiry ever reaches them). A ragdoll",
                        "sub-level that is neither a player nor a mob part on two",
                        "consecutive sweeps is removed. Only takes effect when Sable and",
                        "sable_player_ragdoll are installed."
                )
                .define("ragdollOrphanSweep", true);

        // Range 10-3600 seconds; with two sweeps needed, an orphan survives between one and two
        // intervals after it is first seen.
        RAGDOLL_ORPHAN_SWEEP_SECONDS = BUILDER
                .comment("Seconds between orphan sweeps; an orphan is removed after two sweeps.")
                .defineInRange("ragdollOrphanSweepSeconds", 60, 10, 3600);

        // Key compat.ragdollVoidRescue; the excluded dimensions below narrow where it applies.
        RAGDOLL_VOID_RESCUE = BUILDER
                .comment(
                        "Rescue players whose ragdoll tunnels through the ground and",
                        "falls into the void (small fast physics bodies can miss the",
                        "collision on a hard launch; nothing in the mod ends that",
                        "session). Checked every 5 ticks: once a ragdoll body drops",
                        "below minBuildHeight - 8, the ragdoll is ended and the player",
                        "teleported back to the body's last safe position (mob ragdolls",
                        "are despawned back to their mob). Only takes effect when Sable",
                        "and sable_player_ragdoll are installed."
                )
                .define("ragdollVoidRescue", true);

        // Key compat.propulsionThrusterFixes, on by default.
        PROPULSION_THRUSTER_FIXES = BUILDER
                .comment(
                        "Create Propulsion 2.0 (Simulated) thrusters, server side. Thrust,",
                        "fuel, physics impulses, entity damage and redstone/computer control",
                        "are unchanged. (1) An idle thruster, or a member block of a",
                        "multiblock thruster, skips the plume trail computation (Sable",
                        "lookups and projections, ship velocity read, plume resolution) that",
                        "only ends in 'no particle'; its trail history is reset the way the",
                        "mod does after a move. (2) A multiblock member that is not starting",
                        "or fading skips its startup bookkeeping (a controller lookup that",
                        "changes nothing). (3) The plume render mode lives in the mod's",
                        "CLIENT config, never loaded on a dedicated server: asking it would",
                        "throw and catch an exception; the answer (no shader plumes) is",
                        "returned directly. Thruster, RCS thruster and hydropump types are",
                        "also kept out of CTC tick divisors (entity damage on a 5-tick",
                        "game-time cadence, wireless redstone of the RCS nozzles, hydropump",
                        "throughput). Only takes effect with Create Propulsion 2.0. Switches",
                        "live."
                )
                .define("propulsionThrusterFixes", true);

        // Empty default, so the rescue applies in every dimension until ids are added.
        RAGDOLL_VOID_RESCUE_EXCLUDED = BUILDER
                .comment(
                        "Dimensions where the ragdoll void rescue is DISABLED (players",
                        "and mobs ragdolled into the void there die normally). In the",
                        "End, falling into the void is regular gameplay - add",
                        "\"minecraft:the_end\" here if a ragdolled player knocked off an",
                        "island should die like anyone else. Empty = protect everywhere."
                )
                .defineListAllowEmpty(
                        "ragdollVoidRescueExcludedDimensions",
                        List.of(),
                        () -> "",
                        o -> o instanceof String
                );

        // Key compat.sableSaveGuard, on by default.
        SABLE_SAVE_GUARD = BUILDER
                .comment(
                        "Purge sub-levels already flagged removed before Sable saves a",
                        "level. Sable 2.0.5 serializes every listed sub-level, flagged",
                        "ones included, and its physics pipeline then throws \"Body has",
                        "been removed\" - a server crash on autosave whenever a sub-level",
                        "was emptied/removed during that same tick (a ragdoll exit removes",
                        "6 single-block sub-levels at once). Calls the container's own",
                        "processSubLevelRemovals() right before the save, the same call",
                        "it makes every tick. Only takes effect when Sable is installed."
                )
                .define("sableSaveGuard", true);

        // Key compat.ornithopterBoostFix; a delay of 400 ms is 8 ticks at 20 TPS.
        ORNITHOPTER_BOOST_FIX = BUILDER
                .comment(
                        "Fix Create Ornithopter Glider boosts freezing the server: the mod",
                        "delays its boost with Thread.sleep(400) ON the server thread (8-tick",
                        "freeze per boost). Replaces it with the same 400ms delay via a tick",
                        "scheduler - identical gameplay, zero blocking."
                )
                .define("ornithopterBoostFix", true);

        // Key compat.dieselOilCache, on by default.
        DIESEL_OIL_CACHE = BUILDER
                .comment(
                        "Cache Create Diesel Generators' base oil amount per chunk: the",
                        "pumpjack recomputes it (with per-block biome lookups) on every",
                        "contraption tick although seed and biomes never change. Extraction",
                        "amounts are unaffected (they use the mod's own mutable storage)."
                )
                .define("dieselOilCache", true);

        // Closes compat.
        BUILDER.pop(); // compat

        // Permissions
        BUILDER.comment(
                "Permission nodes registered through the NeoForge PermissionAPI,",
                "usable in LuckPerms or any compatible permission mod:",
                "  'createtickcontroller.lagmap' -> /lagmap (player read-only visualizer link).",
                "                                   Default: everyone.",
                "  'createtickcontroller.admin'  -> /tickcontrol, /tc and /tickcontrol panel",
                "                                   (full admin panel). Default: OP (permission level 2).",
                "Console and command blocks always fall back to vanilla permission levels."
        ).push("permissions");

        // A false value overrides the permission node, so /lagmap is refused even to holders of
        // createtickcontroller.lagmap.
        ALLOW_LAGMAP = BUILDER
                .comment("Master switch for the /lagmap player command (overrides the permission node when false)")
                .define("allowLagmap", true);

        // Closes permissions, which holds this single option.
        BUILDER.pop(); // permissions

        // Fluid compensation
        BUILDER.comment(
                "Fluid throughput compensation",
                "Throttled pumps/pipes make Create's fluid networks tick less often,",
                "which would divide their throughput. With compensation enabled, each",
                "network tick transfers proportionally more (transferSpeed x divisor,",
                "capped below) - same mB/s with fewer, bigger transfers, so throttled",
                "fluid logistics never slow down.",
                "Automatically disabled when Create: LazyTick is installed (it scales",
                "fluid transfers itself)."
        ).push("fluids");

        // Key fluids.compensation.
        FLUID_COMPENSATION = BUILDER
                .comment("Enable fluid transfer compensation")
                .define("compensation", true);

        // Range 1-16; with 1, compensation can never raise a transfer above its normal size.
        FLUID_COMPENSATION_CAP = BUILDER
                .comment(
                        "Maximum multiplier applied to transferSpeed. Protects tanks from",
                        "other mods that cap how much they accept per fill operation."
                )
                .defineInRange("compensationCap", 4, 1, 16);

        // Closes fluids.
        BUILDER.pop(); // fluids

        // Kinetics
        BUILDER.comment(
                "Kinetic network optimizations",
                "Create recalculates a network's stress/capacity (a full sweep of all",
                "members, plus a sync wave when the value changed) on EVERY member",
                "add/remove/speed change - placing one block on a huge network can",
                "trigger dozens of full sweeps in a single tick. Coalescing defers",
                "them to exactly one recalculation per network per tick; worst case,",
                "overstress is applied one tick late."
        ).push("kinetics");

        // Key kinetics.coalesceUpdates, the only option of its section.
        COALESCE_KINETIC_UPDATES = BUILDER
                .comment("Coalesce kinetic stress/capacity updates to once per network per tick")
                .define("coalesceUpdates", true);

        // Closes kinetics.
        BUILDER.pop(); // kinetics

        // Logistics backoff
        BUILDER.comment(
                "Exponential backoff for logistics blocks that retry every tick",
                "although nothing around them changed (full chest at the end of a",
                "belt, jammed belt in front of a funnel, blocked vanilla hopper...).",
                "Each failed attempt doubles the wait (2, 4, 8... ticks, capped",
                "below); the first success or relevant change resets to full speed.",
                "Working blocks are never slowed down - only ones stuck in a retry",
                "loop. Caps bound the worst-case reaction time once unblocked."
        ).push("backoff");

        // Opens the backoff options; key backoff.funnels.
        FUNNEL_BACKOFF = BUILDER
                .comment(
                        "Create funnels (extracting / pushing to belt): a funnel whose",
                        "attempt moved nothing backs off using its own extraction cooldown."
                )
                .define("funnels", true);

        // Range 8-600 ticks; the 8-tick floor keeps even the smallest cap above the first doubling
        // steps of 2 and 4.
        FUNNEL_BACKOFF_MAX_TICKS = BUILDER
                .comment("Maximum funnel backoff, in ticks (40 = retry at least every 2s)")
                .defineInRange("funnelMaxTicks", 40, 8, 600);

        // Key backoff.belts.
        BELT_BACKOFF = BUILDER
                .comment(
                        "Create belts: a belt whose items are all jammed (blocked by a full",
                        "container or the item in front) skips its per-item transport scan.",
                        "Item insertion, machine processing (press/deployer/fans) and speed",
                        "changes wake the belt immediately; a freed container is noticed",
                        "within the cap. Entities riding the belt are never affected.",
                        "Inactive when Create Lazy Tick handles belts (its belt tick replaces",
                        "Create's before this option can run); the text report says so."
                )
                .define("belts", true);

        // Range 8-600 ticks, default 40.
        BELT_BACKOFF_MAX_TICKS = BUILDER
                .comment("Maximum belt backoff, in ticks (40 = rescan at least every 2s)")
                .defineInRange("beltMaxTicks", 40, 8, 600);

        // Key backoff.vanillaHoppers.
        VANILLA_HOPPER_BACKOFF = BUILDER
                .comment(
                        "Vanilla hoppers retry a full transfer scan EVERY tick when blocked",
                        "(full destination, empty source). This backs failing hoppers off;",
                        "hopper-to-hopper transfers still wake the receiver instantly.",
                        "Keep the cap low: hoppers cannot detect container changes, so a",
                        "backed-off hopper reacts up to the cap late (redstone-sensitive",
                        "hopper contraptions may prefer this OFF)."
                )
                .define("vanillaHoppers", true);

        // Default 20 ticks, half of the funnel and belt default.
        VANILLA_HOPPER_BACKOFF_MAX_TICKS = BUILDER
                .comment("Maximum vanilla hopper backoff, in ticks (20 = retry at least every 1s)")
                .defineInRange("vanillaHopperMaxTicks", 20, 8, 600);

        // Despite the separate group of fields, the factory panel options are defined in the
        // backoff section, e.g. backoff.factoryPanels.
        FACTORY_PANEL_BACKOFF = BUILDER
                .comment(
                        "Create factory gauge panels: every panel polls the logistics",
                        "network (stock summary, promises, link state) EVERY tick, even",
                        "while satisfied, promise-covered, redstone-stopped or waiting on",
                        "unloaded chunks. Idle panels back off; redstone edges and player",
                        "edits wake them instantly, stock changes are seen within the cap.",
                        "Panels counting down to a request are never slowed."
                )
                .define("factoryPanels", true);

        // Range 8-600 ticks, default 40.
        FACTORY_PANEL_BACKOFF_MAX_TICKS = BUILDER
                .comment("Maximum factory panel backoff, in ticks (40 = repoll at least every 2s)")
                .defineInRange("factoryPanelMaxTicks", 40, 8, 600);

        // Range 1-40. With N a request waits at most N-1 ticks: 9 ticks with the default of 10.
        FACTORY_PANEL_REQUEST_ALIGN = BUILDER
                .comment(
                        "Create factory gauges send their requests only on game ticks that",
                        "are a multiple of this value (1 = off, Create's own timing). Before",
                        "each request a gauge needs an 'accurate' stock summary of its",
                        "network, cached for 1 tick only: gauges whose timers ran out on",
                        "different ticks each rebuilt the whole network summary (2.2 ms on",
                        "a 47-inventory network, ~6 times per second on the 2026-11-11",
                        "production report). Aligned gauges share one rebuild; Create",
                        "deducts what each request packs from that shared summary, so",
                        "later gauges of the same tick see the reduced stock. The request",
                        "cadence (factoryGaugeTimer) is kept; a request can leave up to",
                        "N-1 ticks later. Switches live."
                )
                .defineInRange("factoryPanelRequestAlign", 10, 1, 40);

        // Also in the backoff section: key backoff.packagerScanTickCache.
        PACKAGER_SCAN_TICK_CACHE = BUILDER
                .comment(
                        "Create packagers: Create caches a packager's view of its target",
                        "inventory only for its item vaults; a Sophisticated Storage",
                        "storage or controller is re-read slot by slot on every read,",
                        "several times per tick during a request (3483 slots = 0.8 ms per",
                        "read on the 2026-11-11 production report). For Sophisticated",
                        "targets only, the result is reused while that inventory's own",
                        "change counter (every insert, extract or slot change bumps it; for",
                        "a controller: its members and its topology) and the pack / unpack",
                        "epoch of the packagers facing it are unchanged, for at most",
                        "packagerScanCacheMaxTicks ticks, and no neighbour-change stock",
                        "check happened. When that inventory cannot be identified purely,",
                        "same game tick and no Sophisticated change anywhere (1.4.45).",
                        "Switches live."
                )
                .define("packagerScanTickCache", true);

        // Key backoff.inventorySummaryStackCopy.
        INVENTORY_SUMMARY_STACK_COPY = BUILDER
                .comment(
                        "Fix for a Create quirk: a stock summary entry kept a reference to",
                        "the live stack of a chest/barrel slot; once a packager extracted",
                        "it, the entry became air and the item counted 0 for every later",
                        "factory gauge of the same tick (failed request, full timer wait).",
                        "Entries now keep a one-item copy. Switches live."
                )
                .define("inventorySummaryStackCopy", true);

        // Range 0-200. With 20 a view may be reused for up to 20 game ticks while the change
        // counters stay the same.
        PACKAGER_SCAN_CACHE_MAX_TICKS = BUILDER
                .comment(
                        "1.5.6, with packagerScanTickCache: how many game ticks a packager may",
                        "keep its view of ONE Sophisticated storage or controller while that",
                        "inventory's own change counter (and, for a controller, its members'",
                        "counters and its topology) is unchanged. 0 = same tick only (still",
                        "per inventory, no longer the server-wide counter). The view is",
                        "re-read at least this often even if nothing was seen to change, as a",
                        "bound on code that edits a slot's stack without telling the",
                        "inventory. Switches live."
                )
                .defineInRange("packagerScanCacheMaxTicks", 20, 0, 200);

        // Key backoff.networkSummaryReuse.
        NETWORK_SUMMARY_REUSE = BUILDER
                .comment(
                        "1.5.6: Create rebuilds a network's stock summary by merging every",
                        "link's summary (1.7-2.25 ms on 31-225 inventory networks). When the",
                        "links give the same contents in the same order as the last build,",
                        "a copy of the last result is returned instead of merging again",
                        "(same counts, same order, same contributing links); when only counts",
                        "changed, the copy is corrected by the differences. Needs",
                        "inventorySummaryStackCopy. Switches live."
                )
                .define("networkSummaryReuse", true);

        // Key backoff.factoryGaugeFrozenLinkWait.
        FACTORY_GAUGE_FROZEN_LINK_WAIT = BUILDER
                .comment(
                        "1.7.5, fix for a Create bug: a Stock Link whose chunk stays in memory",
                        "without ticking (another player near the gauges, gauges force-loaded",
                        "but not the storage, chunk just outside the ticking range) drops out",
                        "of the network's stock view after 20 s, but Create still counts it as",
                        "loaded: every factory gauge of the network then sees that storage as",
                        "empty and orders again every factoryGaugeTimer ticks. With this on,",
                        "such a link counts as unloaded, so the gauges wait (as they already do",
                        "when a chunk is unloaded) and resume with a fresh stock view once the",
                        "link ticks again. Loads no chunk. /report lists the links out of",
                        "reach (Logistique Create). Note: a Stock Link must keep ticking at",
                        "least every ~36 lazy ticks to stay in Create's stock view; never give",
                        "PackagerLinkBlockEntity a tick divisor (it is blacklisted by default)",
                        "and keep Tessellate's maxTickDivisor under 37. Switches live."
                )
                .define("factoryGaugeFrozenLinkWait", true);

        // Key backoff.packagerScanCacheVanilla.
        PACKAGER_SCAN_CACHE_VANILLA = BUILDER
                .comment(
                        "1.6.1: a packager keeps its view of a chest, barrel, double chest,",
                        "Storage Output or any other inventory that is not an item vault",
                        "while a fingerprint of that inventory shows the same content: before",
                        "reusing, every slot is read again (item, count, component data) and",
                        "compared with what the last full read saw; a single difference",
                        "means a full read, as in Create. The fingerprint is much cheaper",
                        "than rebuilding the stock summary. Needs inventorySummaryStackCopy,",
                        "Create 6.0.10, and Tessellate in staged mode (off while",
                        "asyncRegionLoops = true). Switches live."
                )
                .define("packagerScanCacheVanilla", true);

        // Range 0-1200; at 20 TPS the default 100 forces a full read at least every 5 s.
        PACKAGER_SCAN_CACHE_VANILLA_MAX_TICKS = BUILDER
                .comment(
                        "1.6.1, with packagerScanCacheVanilla: a fingerprint-verified view is",
                        "read in full again at least this often (game ticks), even when the",
                        "fingerprint matches. The fingerprint is exact unless some code",
                        "writes component data in place behind Minecraft's back: a mutable",
                        "component value edited in place (CustomData.getUnsafe()), or a",
                        "write through a shared patch map (DataComponentPatch.entrySet(), a",
                        "DataComponentPatch.Builder reused after build()). Vanilla does",
                        "neither; this bound only covers mods that do. 0 = same tick only.",
                        "Switches live."
                )
                .defineInRange("packagerScanCacheVanillaMaxTicks", 100, 0, 1200);

        // Key backoff.chutes.
        CHUTE_BACKOFF = BUILDER
                .comment(
                        "Create chutes: an empty chute whose pull from the inventory",
                        "above extracted nothing backs off (2, 4, 8... ticks, capped).",
                        "Create's version tracker already skips UNCHANGED inventories,",
                        "but a busy storage (vault fed by a logistics network) changes",
                        "every tick and forced a full extraction scan each time (2.1%",
                        "of the server thread on the 2026-08-23 production profile).",
                        "Any item handed to the chute wakes it instantly."
                )
                .define("chutes", true);

        // Range 8-600 ticks, default 20.
        CHUTE_BACKOFF_MAX_TICKS = BUILDER
                .comment("Maximum chute backoff, in ticks (20 = retry at least every 1s)")
                .defineInRange("chuteMaxTicks", 20, 8, 600);

        // Key backoff.blockEmptyItemEntities; it closes the backoff section.
        BLOCK_EMPTY_ITEM_ENTITIES = BUILDER
                .comment(
                        "Stop 'Fetching packet for removed entity ItemEntity[Air]' floods.",
                        "An item entity that is already removed when the entity tracker",
                        "first sees it (spawned with an empty stack, or discarded by an",
                        "EntityJoinLevelEvent listener such as an item pickup/merging",
                        "mod) makes the server log that warning for every player in",
                        "range. A farm dropping dozens of stacks per tick turns this into",
                        "a log flood that stalls the server thread and fills the disk.",
                        "Such entities are simply never added to the world, and the",
                        "responsible code is reported with a stack trace at most once",
                        "per 30s so the culprit can be identified."
                )
                .define("blockEmptyItemEntities", true);

        // Closes backoff, which held every option since the funnels, factory panels and packager
        // options included.
        BUILDER.pop(); // backoff

        // Server performance
        BUILDER.comment(
                "1.6.0 server performance. Each option keeps Create's (and create_dupe_fix's)",
                "results exactly; see CHANGELOG 1.6.0 for the argument. All switch live.",
                "Counters: section \"Optimisations serveur 1.6.0\" of the text report."
        ).push("serverPerf");

        // Opens serverPerf, so this key is serverPerf.dupeFixDeferCanSurvive.
        DUPE_FIX_DEFER_CAN_SURVIVE = BUILDER
                .comment(
                        "create_dupe_fix: its 'ship being (dis)assembled?' stack walk at the head of",
                        "every canSurvive (2.0 ms per tick on the region workers on the 2026-11-12",
                        "profile, mostly redstone dust next to pulse timers) only runs when canSurvive",
                        "would answer false; when the block can stay, the walk could not change the",
                        "answer (the check only ever turns false into true). Needs",
                        "compat.dupeFixFastStackWalk. Only takes effect when create_dupe_fix is installed."
                )
                .define("dupeFixDeferCanSurvive", true);

        // Key serverPerf.beTickGateLocalCounters.
        BE_TICK_GATE_LOCAL_COUNTERS = BUILDER
                .comment(
                        "Block entity tick gate: count calls and skips in per-thread counters instead",
                        "of per-type fields written by every region worker for every tick (cache line",
                        "contention, ~0.45 ms per tick summed). Off = 1.5.x per-type counters."
                )
                .define("beTickGateLocalCounters", true);

        // Key serverPerf.packageAddressPatternCache.
        PACKAGE_ADDRESS_PATTERN_CACHE = BUILDER
                .comment(
                        "Create package addresses: PackageItem.matchAddress converts and compiles both",
                        "glob patterns on every call (chain conveyors, frogports, funnels, trains).",
                        "Compiled patterns are kept by glob string (bounded, about 256-512 globs);",
                        "same expression, same order, same result."
                )
                .define("packageAddressPatternCache", true);

        // Key serverPerf.chainConveyorItemTagCache.
        CHAIN_CONVEYOR_ITEM_TAG_CACHE = BUILDER
                .comment(
                        "Create chain conveyors: every update packet re-encodes the item of every",
                        "package on the conveyor (1.1 ms per tick on the main thread). A package's",
                        "encoded item is reused while its ItemStack is provably unchanged (same",
                        "object, count and component map); packets are not delayed or dropped."
                )
                .define("chainConveyorItemTagCache", true);

        // Key serverPerf.packagerStockCheckCoalesce.
        PACKAGER_STOCK_CHECK_COALESCE = BUILDER
                .comment(
                        "Create packagers facing an item vault: every slot change of the vault makes",
                        "the packager rescan the whole vault (2.4 ms per tick on a frogport -> vault ->",
                        "packager build). While no promise queue next to the packager (restocker gauge,",
                        "stock link with queued promises) has anything waiting, so that Create's arrival",
                        "bookkeeping has nothing to do, those rescans are deferred to one per tick; any",
                        "read of the packager's stock, a save, or a queue filling up sees exactly",
                        "Create's view.",
                        "ON by default since 1.6.0 final (bench: items, deliveries and promises identical",
                        "with and without it, vault edge cases and ship assembly included). Rare residual",
                        "cases (a promise queued inside a vault change, a vault change bypassing its",
                        "wrapper) could make one arrival computation use an older baseline: watch the",
                        "report's « cas détectés » (must stay 0) and switch this off if a gauge orders",
                        "oddly. Always inactive when Tessellate runs asyncRegionLoops = true."
                )
                .define("packagerStockCheckCoalesce", true);

        // Key serverPerf.chainRoutingLazyTimeouts.
        CHAIN_ROUTING_LAZY_TIMEOUTS = BUILDER
                .comment(
                        "1.6.2. Create chain conveyors: every wheel decrements the timeout of every entry",
                        "of its routing table every tick, then scans the table again for expired entries",
                        "(two passes over ~100 entries on every wheel, idle or stopped ones included;",
                        "about 0.25-0.35 ms per tick with 489 wheels). The decrements are counted per",
                        "table and applied in one pass right before anything reads or rewrites a timeout",
                        "(an insert, a neighbour's advertisement) and on the very tick an entry would",
                        "expire, so every timeout read and every expiry happens exactly as in Create."
                )
                .define("chainRoutingLazyTimeouts", true);

        // Key serverPerf.frogportVaultFullSkip.
        FROGPORT_VAULT_FULL_SKIP = BUILDER
                .comment(
                        "1.6.2. Create frogports above a FULL item vault: every 11 ticks the frogport tries",
                        "to push each of its (up to 18) packages into the vault, and each try scans every",
                        "vault slot. A package (stack size 1) only fits in an empty slot, and a failed try",
                        "changes nothing, so once one package failed in a push, the other packages of",
                        "that same push fail too: they are not tried again. Only for a vault directly",
                        "below the frogport whose inventory is Create's plain vault inventory; nothing",
                        "is remembered from one push to the next."
                )
                .define("frogportVaultFullSkip", true);

        // Key serverPerf.beTickGateFastPath.
        BE_TICK_GATE_FAST_PATH = BUILDER
                .comment(
                        "1.6.2. Block entity tick gate: while no throttling can apply (global and",
                        "emergency divisors 1, no per-type divisor), CTC's per-block-entity gate returns",
                        "'tick' at once instead of looking up the type, the blacklist and the divisors",
                        "for ~30,000 block entities per tick (the answer is always 'tick' in that state).",
                        "The C2 counters then only count the decisions actually made (see the report)."
                )
                .define("beTickGateFastPath", true);

        // Last pop; every push in this initializer now has its pop, which build() needs to produce
        // a flat set of sections.
        BUILDER.pop(); // serverPerf

        // Freezes the spec. From here on the handles above are bound to it, and SPEC is the
        // instance onLoad matches events against.
        SPEC = BUILDER.build();
    }

    /**
     * Returns the live handle rather than a copy, so a caller's set() changes the same value that
     * loadBlacklistFromConfig reads.
     */
    public static ModConfigSpec.ConfigValue<List<? extends String>> getBlacklistConfig() {
        return BLACKLIST;
    }

    /**
     * Receives every ModConfigEvent on this mod's bus, loading and reloading as well as unloading,
     * for any config the mod registers.
     */
    @SubscribeEvent
    static void onLoad(ModConfigEvent event) {
        // Skipping Unloading leaves the cached fields at their last loaded values while the config
        // is unloaded.
        if (event instanceof ModConfigEvent.Unloading) return;
        // Compared by identity: events for any other config of this mod carry a different spec and
        // are ignored, so their values never overwrite these fields.
        if (event.getConfig().getSpec() != SPEC) return;

        // Load emergency values
        emergencyEnabled = EMERGENCY_ENABLED.get();
        // Fields are refreshed one by one with no lock. A hot path reading during a reload can
        // briefly see a mix of old and new values.
        emergencyMsptThreshold = EMERGENCY_MSPT_THRESHOLD.get();
        emergencyRecoveryMspt = EMERGENCY_RECOVERY_MSPT.get();
        emergencyIncrement = EMERGENCY_INCREMENT.get();
        emergencyDecrement = EMERGENCY_DECREMENT.get();
        emergencyUpdateInterval = EMERGENCY_UPDATE_INTERVAL.get();
        emergencyMaxDivisor = EMERGENCY_MAX_DIVISOR.get();

        // Load web dashboard values
        webEnabled = WEB_ENABLED.get();
        // Copied on every reload, but whether a running web server picks up a new port or address
        // depends on the code that reads webPort.
        webPort = WEB_PORT.get();
        webBindAddress = WEB_BIND_ADDRESS.get();
        webToken = WEB_TOKEN.get();
        webPublicUrl = WEB_PUBLIC_URL.get();
        profilerSampleEvery = PROFILER_SAMPLE_EVERY.get();

        // Load logistics view values
        logisticsViewEnabled = LOGISTICS_VIEW_ENABLED.get();
        // Same for the logistics port: the field changes on reload, and the listener is set up by
        // the code that reads it.
        logisticsViewPort = LOGISTICS_VIEW_PORT.get();
        logisticsViewBudgetUs = LOGISTICS_VIEW_BUDGET_US.get();
        logisticsViewTouchProfiler = LOGISTICS_VIEW_TOUCH_PROFILER.get();
        logisticsViewDownloadVanillaAssets = LOGISTICS_VIEW_DOWNLOAD_VANILLA.get();
        logisticsViewVanillaAssetsPath = LOGISTICS_VIEW_VANILLA_PATH.get();
        logisticsViewTrustProxy = LOGISTICS_VIEW_TRUST_PROXY.get();
        // List.copyOf gives an immutable snapshot, so a later set() on the handle does not change
        // a list someone is already iterating. It throws on a null element; the spec's String-only
        // validator keeps nulls out of the list.
        logisticsViewProxyAddresses = List.copyOf(LOGISTICS_VIEW_PROXY_ADDRESSES.get());
        // Written to volatile fields, so other threads see the new rates at their next read.
        logisticsGlobalApiRate = LOGISTICS_GLOBAL_API_RATE.get();
        logisticsGlobalAssetRate = LOGISTICS_GLOBAL_ASSET_RATE.get();

        // Load permissions
        allowLagmap = ALLOW_LAGMAP.get();

        // Load fluid compensation
        fluidCompensation = FLUID_COMPENSATION.get();
        // Cap loaded alongside its switch; both are read together by the compensation code.
        fluidCompensationCap = FLUID_COMPENSATION_CAP.get();

        // Load kinetic optimization
        coalesceKineticUpdates = COALESCE_KINETIC_UPDATES.get();

        // Load logistics backoff
        funnelBackoff = FUNNEL_BACKOFF.get();
        // Each backoff cap is copied together with its switch, so a reload that changes only a cap
        // takes effect through the field alone.
        funnelBackoffMaxTicks = FUNNEL_BACKOFF_MAX_TICKS.get();
        beltBackoff = BELT_BACKOFF.get();
        beltBackoffMaxTicks = BELT_BACKOFF_MAX_TICKS.get();
        vanillaHopperBackoff = VANILLA_HOPPER_BACKOFF.get();
        vanillaHopperBackoffMaxTicks = VANILLA_HOPPER_BACKOFF_MAX_TICKS.get();

        // Load factory gauge backoff
        factoryPanelBackoff = FACTORY_PANEL_BACKOFF.get();
        factoryPanelBackoffMaxTicks = FACTORY_PANEL_BACKOFF_MAX_TICKS.get();
        // Changing the alignment on a reload only moves future request ticks; nothing here
        // reschedules a request that is already due.
        factoryPanelRequestAlign = FACTORY_PANEL_REQUEST_ALIGN.get();

        // Load packager scan optimization
        packagerScanTickCache = PACKAGER_SCAN_TICK_CACHE.get();
        inventorySummaryStackCopy = INVENTORY_SUMMARY_STACK_COPY.get();
        packagerScanCacheMaxTicks = PACKAGER_SCAN_CACHE_MAX_TICKS.get();
        networkSummaryReuse = NETWORK_SUMMARY_REUSE.get();
        factoryGaugeFrozenLinkWait = FACTORY_GAUGE_FROZEN_LINK_WAIT.get();
        packagerScanCacheVanilla = PACKAGER_SCAN_CACHE_VANILLA.get();
        // 0 or more game ticks, taken as is from the spec.
        packagerScanCacheVanillaMaxTicks = PACKAGER_SCAN_CACHE_VANILLA_MAX_TICKS.get();

        chuteBackoff = CHUTE_BACKOFF.get();
        chuteBackoffMaxTicks = CHUTE_BACKOFF_MAX_TICKS.get();
        // Mirror of the empty item entity filter.
        blockEmptyItemEntities = BLOCK_EMPTY_ITEM_ENTITIES.get();

        // Load compatibility options
        compatSophisticatedStorage = COMPAT_SOPHISTICATED_STORAGE.get();
        hopperUpgradeBackoff = HOPPER_UPGRADE_BACKOFF.get();
        hopperUpgradeBackoffMaxTicks = HOPPER_UPGRADE_BACKOFF_MAX_TICKS.get();
        ornithopterBoostFix = ORNITHOPTER_BOOST_FIX.get();
        dieselOilCache = DIESEL_OIL_CACHE.get();
        coasterScanCache = COASTER_SCAN_CACHE.get();
        // The scan lifetime, the plot-version switch, the safety age and the check interval are
        // all copied before the clears below.
        coasterScanCacheTicks = COASTER_SCAN_CACHE_TICKS.get();
        coasterScanPlotVersion = COASTER_SCAN_PLOT_VERSION.get();
        coasterCartSyncDedupe = COASTER_CART_SYNC_DEDUPE.get();
        loconauticsBlockEntityCache = LOCONAUTICS_BLOCK_ENTITY_CACHE.get();
        plotCacheSafetyTicks = PLOT_CACHE_SAFETY_TICKS.get();
        // Last value that the three plot-related caches depend on; it must be assigned before they
        // are cleared.
        plotCacheCheckEvery = PLOT_CACHE_CHECK_EVERY.get();
        // Cleared on every load and reload of this spec, whatever the switches hold, so no entry
        // stored under an old lifetime, age or check setting outlives the change.
        CoasterScanCache.clear();
        // Same reasoning for the cached block entity lists, which share plotCacheSafetyTicks.
        LoconauticsBlockEntityCache.clear();
        // The sync dedupe state is also dropped, so every sub-level restarts from its initial
        // state after a reload.
        CoasterCartSyncDedupe.clear();
        sableBorderFastPath = SABLE_BORDER_FAST_PATH.get();
        dupeFixFastStackWalk = DUPE_FIX_FAST_STACK_WALK.get();
        dupeFixDeferCanSurvive = DUPE_FIX_DEFER_CAN_SURVIVE.get();
        beTickGateLocalCounters = BE_TICK_GATE_LOCAL_COUNTERS.get();
        packageAddressPatternCache = PACKAGE_ADDRESS_PATTERN_CACHE.get();
        // Emptied only when the cache is switched off. While it stays on, cached patterns stay
        // valid across reloads because each one depends only on its glob string.
        if (!packageAddressPatternCache) {
            GlobPatternCache.clear();
        }
        chainConveyorItemTagCache = CHAIN_CONVEYOR_ITEM_TAG_CACHE.get();
        packagerStockCheckCoalesce = PACKAGER_STOCK_CHECK_COALESCE.get();
        chainRoutingLazyTimeouts = CHAIN_ROUTING_LAZY_TIMEOUTS.get();
        frogportVaultFullSkip = FROGPORT_VAULT_FULL_SKIP.get();
        // Mirror of the tick gate fast path switch.
        beTickGateFastPath = BE_TICK_GATE_FAST_PATH.get();
        coasterSyncCoalesce = COASTER_SYNC_COALESCE.get();
        ragdollOrphanSweep = RAGDOLL_ORPHAN_SWEEP.get();
        ragdollOrphanSweepSeconds = RAGDOLL_ORPHAN_SWEEP_SECONDS.get();
        ragdollVoidRescue = RAGDOLL_VOID_RESCUE.get();
        propulsionThrusterFixes = PROPULSION_THRUSTER_FIXES.get();
        // Set.copyOf keeps one copy of duplicate ids and loses the list's order:
        // ["minecraft:the_end", "minecraft:the_end"] becomes a one-element set, which is all a
        // membership test needs.
        ragdollVoidRescueExcludedDimensions = Set.copyOf(RAGDOLL_VOID_RESCUE_EXCLUDED.get());
        sableSaveGuard = SABLE_SAVE_GUARD.get();
        // This switch lives on BezierRuntimeCache itself, so code that checks it never reads this
        // class.
        BezierRuntimeCache.enabled = BEZIER_RUNTIME_CACHE.get();
        // Shared runtimes are dropped only when the cache is turned off. Turning it on again
        // starts from an empty cache.
        if (!BezierRuntimeCache.enabled) {
            BezierRuntimeCache.clear();
        }

        // Initialize Sophisticated Storage compatibility
        SophisticatedStorageCompat.init();

        // Load blacklist from config
        loadBlacklistFromConfig();
    }

    /**
     * Loads block entity type blacklist from config into the manager
     */
    public static void loadBlacklistFromConfig() {
        // Reads the current value straight from the handle, so calling it after a set() pushes the
        // new list. onLoad calls it last, after SophisticatedStorageCompat.init, on every load and
        // reload of this spec.
        TickControllerManager.setBlacklistFromConfig(BLACKLIST.get());
    }

    /**
     * Saves block entity type blacklist to config
     */
    public static void saveBlacklistToConfig(List<String> blacklist) {
        // Stores a fresh ArrayList copy, so later edits to the caller's list do not change the
        // value held by the spec. An empty list is accepted, as the spec allows empty.
        BLACKLIST.set(new ArrayList<>(blacklist));
        // Runs after set(), so the save writes the new list and not the previous one.
        CreateTickController.saveServerConfig();
    }
}
