package com.example.createtickcontroller.client;

/** Shared scope flag for the crack overlay handling. */
public final class CrackOverlayState {

    private CrackOverlayState() {
    }

    /**
     * Plain static field with no synchronization; this class never sets or clears it.
     */
    public static boolean active;
}
