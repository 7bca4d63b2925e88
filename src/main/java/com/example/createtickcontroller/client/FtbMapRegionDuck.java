package com.example.createtickcontroller.client;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Accessors and operations added to FTB map regions; values whose types
 * belong to the map mod are passed as {@code Object}.
 */
public interface FtbMapRegionDuck {
    int createTickController$regionX();

    int createTickController$regionZ();

    String createTickController$zipName();

    /**
     * Typed as Object because the dimension type belongs to the map mod; callers cast.
     */
    Object createTickController$dimension();

    /** The monitor guarding the region. */
    Object createTickController$globalLock();

    boolean createTickController$textureMissing();

    boolean createTickController$imagePresent();

    int createTickController$textureId();

    boolean createTickController$chunksEmpty();

    boolean createTickController$dataLoaded();

    boolean createTickController$rendering();

    boolean createTickController$everDirty();

    boolean createTickController$dataEvictedByCtc();

    long createTickController$lastUse();

    /**
     * Records the frame and squared camera distance at which the region was
     * last drawn.
     */
    void createTickController$stampDraw(long now, double distanceSq);

    /**
     * Both values are those last passed to stampDraw.
     */
    long createTickController$drawFrame();

    double createTickController$drawDistSq();

    /** Whether this region's image is counted in the image budget. */
    boolean createTickController$imageTracked();

    /**
     * Setter for the flag returned by imageTracked.
     */
    void createTickController$setImageTracked(boolean tracked);

    NativeImage createTickController$image();

    void createTickController$setPixelDirect(int x, int y, int color);

    void createTickController$afterRender();

    Object createTickController$dataBlocking();

    void createTickController$releaseImageNow();

    boolean createTickController$evictData();

    /**
     * Keys and chunks are map-mod types passed untyped; callers cast the result.
     */
    Object createTickController$getMapChunkLocked(Object key);

    /**
     * Same untyped key and chunk convention as getMapChunkLocked.
     */
    Object createTickController$getOrPutChunk(Object key, Object put);

    /**
     * Reads what filterSet records for the same tex, pname and value.
     */
    boolean createTickController$filterKnown(int tex, int pname, int value);

    void createTickController$filterSet(int tex, int pname, int value);
}
