package com.example.createtickcontroller.client;

/**
 * Duck interface holding a client-side body replay object for a Lightworks actor. The holder is
 * {@code Object}-typed.
 */
public interface LightworksBodyReplayHolder {
	/**
	 * Callers must cast the result; no concrete type is fixed here.
	 */
	Object createTickController$lwBodyReplay();

	void createTickController$setLwBodyReplay(Object replay);
}
