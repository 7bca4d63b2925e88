package com.example.createtickcontroller.client;

/**
 * Duck interface holding the client-side {@link LightworksBeams.Cache} of a Lightworks beam block
 * entity.
 */
public interface LightworksBeamDuck {
	/**
	 * Returns the cache stored through ctc$lwSetBeamCache.
	 */
	LightworksBeams.Cache ctc$lwBeamCache();

	void ctc$lwSetBeamCache(LightworksBeams.Cache cache);
}
