package com.example.createtickcontroller.client.statue;

/** Per-statue state stored on the statue itself. */
public interface StrawStatueHolder {
    /**
     * Holds null or any object until StatueState.of() stores a StatueState.
     */
    Object createTickController$statueState();

    void createTickController$setStatueState(Object state);
}
