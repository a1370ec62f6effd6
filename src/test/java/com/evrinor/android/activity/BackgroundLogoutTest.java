package com.evrinor.android.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.model.DisplayableFile;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.ThreadPoolExecutor;

import static com.evrinor.android.activity.Screens.*;
import static org.junit.Assert.assertEquals;

/** Job 23: the app going to the background ends the session, unless a download is pending. */
@RunWith(DeviceTestRunner.class)
public class BackgroundLogoutTest {

    @Test
    public void goingToTheBackgroundWithNoDownloadPendingEndsTheSession() throws Exception {
        signedInComputersList();  // the hosts reply carries the session cookie
        Authorization signedIn = SessionManager.getAuthorization(app());
        DisplayableFile running = new DisplayableFile("pat-documents", "readme.txt", "id", 1);
        BackblazeApplication.getDownloadMonitor().downloadStarting(running);
        move(Lifecycle.Event.ON_RESUME);
        move(Lifecycle.Event.ON_STOP);  // to the background, as after the last activity stopped
        assertEquals(200, hostsAnswer(signedIn));

        BackblazeApplication.getDownloadMonitor().downloadFinished(running);
        // paused but still seen (a system dialog over it): the session stays
        move(Lifecycle.Event.ON_RESUME);
        move(Lifecycle.Event.ON_PAUSE);
        assertEquals(200, hostsAnswer(signedIn));
        move(Lifecycle.Event.ON_STOP);
        assertEquals(401, hostsAnswer(signedIn));
    }

    /** The process lifecycle moves, and what it started in the background is done. */
    private static void move(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackblazeApplication.getThreadPool();
        waitFor("background tasks", () -> pool.getCompletedTaskCount() >= pool.getTaskCount());
    }
}
