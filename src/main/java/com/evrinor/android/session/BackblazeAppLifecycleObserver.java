/*
 * When the whole process goes to the background, queues a logout request for the stored session's
 * cluster on the shared thread pool. No request is made if the download monitor still tracks any
 * download.
 */
package com.evrinor.android.session;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.model.Authorization;

import java.io.IOException;

import retrofit2.Call;

/**
 * Observes the process lifecycle. ON_STOP here means the app as a whole has gone to the
 * background (no activity started), not one activity.
 */
public class BackblazeAppLifecycleObserver implements LifecycleObserver {
    private static final String TAG = BackblazeAppLifecycleObserver.class.getSimpleName();

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAllActivitiesStopped() {
        Authorization auth = SessionManager.getAuthorization(BackblazeApplication.get());
        // Nothing is queued without a stored authorization that has a cluster number, because the
        // logout endpoint is chosen by that number.
        if (auth != null && auth.getClusterNum() != null) {
            BackblazeApplication.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    // Checked on the worker thread when the task runs, not when ON_STOP fires, so
                    // a download that starts in between still prevents the logout.
                    if (BackblazeApplication.getDownloadMonitor().downloadPending()) {
                        return;
                    }
                    Call<Void> logoutCall = BzRetrofit.getInstance()
                            .getClusterAuthorityAPI(auth.getClusterNum())
                            .logout();
                    // The call runs synchronously on the pool thread. A network failure is
                    // swallowed and nothing is retried.
                    try {
                        logoutCall.execute();
                    } catch (IOException e) {
                        // not sent
                    }
                }
            });
        }
    }
}
