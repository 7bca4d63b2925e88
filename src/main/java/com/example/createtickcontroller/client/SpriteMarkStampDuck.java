package com.example.createtickcontroller.client;

/** Duck interface carrying a per-sprite mark stamp. */
public interface SpriteMarkStampDuck {
    /**
     * The stamp is a long holding the frame value passed to the setter.
     */
    long createTickController$markStamp();
    void createTickController$setMarkStamp(long frame);
}
