/*
 * Declares one no-argument callback and a static slot nested in a class that cannot be
 * instantiated.
 */
package com.example.createtickcontroller.client.irisbatch;

public interface IrisHolderDuck {
    void createTickController$wasUsed();

    final class Last {
        // the last holder seen
        public static IrisHolderDuck holder;

        private Last() {}
    }
}
