/*
 * Generated getter for CompositeState's private states field; it returns the list held by the
 * field, typed as Guava's ImmutableList, which callers can read as a plain List.
 */
package com.example.createtickcontroller.mixin.client;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessor reading vanilla's private {@code CompositeState.states} list (see
 *  {@link CompositeRenderTypeShardsMixin}). */
@Mixin(RenderType.CompositeState.class)
public interface CompositeStateStatesAccessor {
	@Accessor("states")
	ImmutableList<RenderStateShard> createTickController$states();
}
