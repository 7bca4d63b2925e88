package com.example.createtickcontroller.client.statue;

/**
 * The counterpart of StrawStatueHolder for the other deco entity kinds:
 * per-instance state shared between mixins.
 */
public interface DecoStateHolder {
    /**
     * Kept as plain Object, so the holder puts no type on the state.
     */
    Object createTickController$decoState();

    void createTickController$setDecoState(Object state);
}
