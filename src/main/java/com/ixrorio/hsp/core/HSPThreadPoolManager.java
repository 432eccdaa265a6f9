package com.ixrorio.hsp.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs HSP's background work (network calls and the like) off the caller's thread.
 */
public class HSPThreadPoolManager {
    /**
     * Daemon threads do not keep the JVM alive; a cached pool grows as needed and drops threads
     * idle for 60 seconds.
     */
    private static final ExecutorService mPool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "HSPThreadPool");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(Runnable command) {
        mPool.execute(command);
    }
}
