// Stand-in for Create's Contraption: a moving structure (stalled or not).
package com.simibubi.create.content.contraptions;

public abstract class Contraption {
    public boolean stalled;
}
