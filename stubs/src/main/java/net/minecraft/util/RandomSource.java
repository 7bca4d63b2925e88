// Stand-in for Minecraft's RandomSource: a random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Seeds from nanoTime alone; Minecraft mixes in a changing uniquifier so close calls differ.
     */
    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt() { return r.nextInt(); }

            @Override
            public int nextInt(int bound) { return r.nextInt(bound); }

            @Override
            public long nextLong() { return r.nextLong(); }

            @Override
            public float nextFloat() { return r.nextFloat(); }

            @Override
            public double nextDouble() { return r.nextDouble(); }

            @Override
            public void setSeed(long seed) { r.setSeed(seed); }
        };
    }

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    void setSeed(long seed);
}
