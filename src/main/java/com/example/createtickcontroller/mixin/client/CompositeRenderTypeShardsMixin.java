/*
 * Adds two things to each composite render type. One is a view of its shard list, read from the
 * private CompositeState through the accessor mixin. The other is a per-instance Classified slot
 * that outside code sets and reads back.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.CompositeShardsDuck;

import java.util.List;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Exposes a composite render type's shard list (read through
 * {@link CompositeStateStatesAccessor}) and a settable {@link CompositeShardsDuck.Classified}
 * slot on the composite itself.
 */
@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public abstract class CompositeRenderTypeShardsMixin implements CompositeShardsDuck {

	@Shadow @Final private RenderType.CompositeState state;

	/**
	 * Null until setClassified is called; a later set replaces the earlier value, with no
	 * synchronisation.
	 */
	@Unique
	private CompositeShardsDuck.Classified createTickController$classified;

	@Override
	public List<RenderStateShard> createTickController$states() {
		// The cast through Object is needed because CompositeState only implements the accessor
		// once mixins are applied.
		return ((CompositeStateStatesAccessor) (Object) state).createTickController$states();
	}

	@Override
	public CompositeShardsDuck.Classified createTickController$classified() {
		return createTickController$classified;
	}

	@Override
	public void createTickController$setClassified(CompositeShardsDuck.Classified c) {
		this.createTickController$classified = c;
	}
}
