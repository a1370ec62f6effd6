package com.evrinor.android.session;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.StandInSession;
import com.evrinor.android.activity.StartAuthActivity;
import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.model.DisplayableFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 23: the app going to the background logs out, unless a download runs. */
@RunWith(DeviceTestRunner.class)
public class BackgroundLogoutTest {

    @Test
    public void goingToTheBackgroundWithNoDownloadRunningLogsOut() throws Exception {
        StandInSession.signIn(Robolectric.buildActivity(StartAuthActivity.class).setup().get(),
                StandInSession.EMAIL, StandInSession.PASSWORD);
        // what reaches the network from the app's cluster-host calls
        List<String> reached = new CopyOnWriteArrayList<>();
        OkHttpClient original = ReflectionHelpers.getStaticField(BzRetrofit.class, "theOkHttpClient");
        ReflectionHelpers.setStaticField(BzRetrofit.class, "theOkHttpClient", original.newBuilder().addNetworkInterceptor(chain -> {
            okhttp3.Response response = chain.proceed(chain.request());
            reached.add(chain.request().method() + " " + chain.request().url().encodedPath() + " " + response.code());
            return response;
        }).build());
        ReflectionHelpers.setField(BzRetrofit.getInstance(), "bzRetrofitClusterAuthorityAPI", null);
        try {
            DisplayableFile running = new DisplayableFile("pat-documents", "readme.txt", "id", 1);
            BackblazeApplication.getDownloadMonitor().downloadStarting(running);
            move(Lifecycle.Event.ON_RESUME);
            move(Lifecycle.Event.ON_STOP);  // to the background, as after the last activity stopped
            assertTrue(reached.isEmpty());

            BackblazeApplication.getDownloadMonitor().downloadFinished(running);
            // paused but still seen (a system dialog over it): no logout
            move(Lifecycle.Event.ON_RESUME);
            move(Lifecycle.Event.ON_PAUSE);
            assertTrue(reached.isEmpty());
            move(Lifecycle.Event.ON_STOP);
            assertTrue(reached.size() > 0);
            assertEquals("GET /api/v2/logout 200", reached.get(0));
        } finally {
            ReflectionHelpers.setStaticField(BzRetrofit.class, "theOkHttpClient", original);
            ReflectionHelpers.setField(BzRetrofit.getInstance(), "bzRetrofitClusterAuthorityAPI", null);
        }
    }

    /** The process lifecycle moves, and what it started in the background is done. */
    private static void move(Lifecycle.Event event) throws InterruptedException {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackblazeApplication.getThreadPool();
        long end = System.currentTimeMillis() + 10000;
        while (pool.getCompletedTaskCount() < pool.getTaskCount() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }
}
