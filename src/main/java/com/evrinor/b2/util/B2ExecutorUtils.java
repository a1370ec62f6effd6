package com.evrinor.b2.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class B2ExecutorUtils {

    private B2ExecutorUtils() {
    }

    /**
     * Shuts the executor down, waits up to waitSeconds for its tasks to end, then interrupts them
     * and waits up to waitAfterInterruptSeconds more. A null executor is ignored. If this thread
     * is interrupted meanwhile, the tasks are interrupted and the interrupt is kept.
     */
    public static void shutdownAndAwaitTermination(ExecutorService executor,
                                                   int waitSeconds,
                                                   int waitAfterInterruptSeconds) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(waitSeconds, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                executor.awaitTermination(waitAfterInterruptSeconds, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
