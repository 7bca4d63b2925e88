package com.example.createtickcontroller.client.flw;

/**
 * Per-behaviour GPU flag on a FilteringBehaviour. Set by FilterSlotVisual for each behaviour
 * whose drawn filter slots are all on the GPU, so multi-FilteringBehaviour block entities can
 * be split between CPU and GPU.
 */
public interface FlwGpuFilterBehaviour {

	/**
	 * False when any drawn slot of the behaviour is on the CPU or it has no drawn slot.
	 */
	boolean createTickController$gpuFilter();

	void createTickController$setGpuFilter(boolean v);
}
