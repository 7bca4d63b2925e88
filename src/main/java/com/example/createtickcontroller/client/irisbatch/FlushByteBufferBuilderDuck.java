package com.example.createtickcontroller.client.irisbatch;

/**
 * Duck exposing a per-flush result count.
 */
public interface FlushByteBufferBuilderDuck {
	/**
	 * Read-only here: the duck declares no way to set or reset this count.
	 */
	int createTickController$flushResultCount();
}
