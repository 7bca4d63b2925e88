// Stand-in for Minecraft's Util: shared executors and helpers.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;

public class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker");
        t.setDaemon(true);
        return t;
    });
    private static final ExecutorService BACKGROUND = ForkJoinPool.commonPool();

    public static ExecutorService ioPool() { return IO_POOL; }
}
