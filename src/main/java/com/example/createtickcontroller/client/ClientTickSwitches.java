package com.example.createtickcontroller.client;

/**
 * Runtime switches for the client tick optimizations. Read on hot paths, so plain static fields.
 */
public final class ClientTickSwitches {

    /** Async sound start. */
    public static volatile boolean asyncSoundStart = true;
    /** Cap on sounds pending an async start. */
    public static volatile int asyncSoundMaxPending = 64;
    /** Cached scan of parked tickers, see ClientTickerParking. Off = the plain re-resolving scan. */
    public static volatile boolean parkedTickerCache = true;
    /** Ambient sound caches, see AmbientSoundsCaches. */
    public static volatile boolean ambientSoundsCaches = true;
    /** Biome cache for animateTick. */
    public static volatile boolean animateTickBiomeCache = true;

    /**
     * The fields are volatile, so a write from another thread reaches hot-path readers without
     * locking. The class holds only static state.
     */
    private ClientTickSwitches() {}
}
