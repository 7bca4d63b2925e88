package com.example.createtickcontroller.client.statue;

import fuzs.strawstatues.world.entity.decoration.StrawStatue;

import java.util.Objects;

/** Whether a Strawman rig's pose is unchanged since the previous tick. */
final class StrawStatics {
    private StrawStatics() {
    }

    /**
     * The cast throws for anything that is not a StrawStatue. Rotations are compared with equals,
     * scale with ==.
     */
    static boolean isStatic(Object statue) {
        StrawStatue s = (StrawStatue) statue;
        // Scale and rotations equal to their previous-tick values.
        return s.entityScaleO == s.getEntityScale() && Objects.equals(s.entityRotationsO, s.getEntityRotations());
    }
}
