/*
 * Checks that each call to getUploadExecutor shuts down the executor it handed out before.
 */
package com.evrinor.android.session;

import org.junit.Test;

import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertTrue;

public class BackblazeApplicationTest {
    @Test
    public void takingANewUploadExecutorEndsThePreviousOnesThread() {
        ExecutorService previous = BackblazeApplication.getUploadExecutor();
        // The result is dropped; the call alone must shut the previous executor down.
        BackblazeApplication.getUploadExecutor();
        assertTrue(previous.isShutdown());
    }
}
