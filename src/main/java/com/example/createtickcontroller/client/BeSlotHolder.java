package com.example.createtickcontroller.client;

/**
 * Holds the {@link BeSlots} cache of a section, one slot for the global BE array ({@code true}) and one for the local one ({@code false}).
 */
public interface BeSlotHolder {

    /**
     * The cached slots for that array, or null when none is set.
     */
    BeSlots createTickController$beSlots(boolean global);

    void createTickController$setBeSlots(boolean global, BeSlots slots);
}
