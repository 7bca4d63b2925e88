package com.example.createtickcontroller.client.irisbatch;

/**
 * Duck on the object holding a flush's draw list: last use time, a stamp identifying the
 * draw list currently held, and a stamp-checked clear.
 */
public interface FlushHolderDuck {
	/** Time of the holder's last use. */
	long createTickController$flushLastUse();

	/** Identifies the drawList currently occupying the holder field. */
	int createTickController$flushStamp();

	/** Tags the holder field with {@code stamp}. */
	void createTickController$flushSetStamp(int stamp);

	/**
	 * Deletes or clears the held drawList according to {@code stamp}; returns whether it did.
	 */
	boolean createTickController$flushDeleteOrClear(int stamp);

	/**
	 * Same accessor name and signature as on FlushByteBufferBuilderDuck, so one mixin method can satisfy both
	 * interfaces.
	 */
	int createTickController$flushResultCount();
}
