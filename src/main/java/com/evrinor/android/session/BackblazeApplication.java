/*
 * Application subclass that sets up process-wide libraries at start and holds static shared
 * objects that other classes reach through static getters. These are a thread pool, an upload
 * executor, the download monitor, a notification id generator, a thumbnail cache and the set of
 * cancelled upload queue ids. onCreate stores the instance returned by get(), loads remote-config
 * defaults, starts a fetch and registers the process lifecycle observer. isV6Enabled reads
 * whatever value is active when it is called.
 */
package com.evrinor.android.session;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.an.biometric.BiometricUtils;
import com.evrinor.android.R;
import com.evrinor.android.api.AndroidB2StorageClient;
import com.evrinor.android.model.B2PersistableAccountAuthorization;
import com.evrinor.android.utils.ThemeHelper;
import com.evrinor.android.utils.ThumbnailUtils;
import com.evrinor.b2.client.B2StorageClient;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jakewharton.threetenabp.AndroidThreeTen;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackblazeApplication extends MultiDexApplication {
    private static final String TAG = BackblazeApplication.class.getSimpleName();

    private static BackblazeApplication sBackblazeApplication;

    private static WorkManager mWorkManager;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Upload queue ids marked as cancelled. This class only adds entries. getCancelledSet hands
     * out the live set, not a copy.
     */
    private static Set<String> cancelledSet = new HashSet<>();

    public static Set<String> getCancelledSet() {
        return cancelledSet;
    }

    /**
     * Exact string match on the queue id as it was added.
     */
    public static boolean isValueCancelled(String queueId) {
        // A null id returns false unless null itself was added, since HashSet allows one null
        // element.
        if(cancelledSet.contains(queueId)) {
            return true;
        }
        return false;
    }

    public static void addToCancelledSet(String queueId) {
        cancelledSet.add(queueId);
    }

    /**
     * Caches thumbnail files in the filesystem.
     */
    private static ThumbnailUtils.ThumbnailCache thumbnailCache = null;
    /**
     * The cache lives in a .thumbs directory under the app's private files directory. The result
     * of mkdir is ignored, so an existing directory is simply reused. Being static, one cache and
     * directory are shared by every caller for the life of the process.
     */
    public ThumbnailUtils.ThumbnailCache getThumbnailCache() {
        if (thumbnailCache == null) {
            File cacheDir = new File(getFilesDir(), ".thumbs");
            cacheDir.mkdir();
            thumbnailCache = new ThumbnailUtils.ThumbnailDiskCache(cacheDir);
        }
        return thumbnailCache;
    }

    /**
     * For NotificationManager, generate unique IDs.
     */
    private static NotificationIDGenerator notificationIDGenerator = null;
    /**
     * Reuses the stored generator or creates one, so once created, every notification id comes
     * from a single counter.
     */
    public static NotificationIDGenerator getNotificationIDGenerator() {
        notificationIDGenerator = (notificationIDGenerator != null) ?
                notificationIDGenerator : new NotificationIDGenerator();
        return notificationIDGenerator;
    }

    /**
     * For updating downloading/downloaded file state.
     */
    private static DownloadMonitor downloadMonitor = null;
    /**
     * Every caller gets the same DownloadMonitor. The lifecycle observer consults it before
     * sending a logout, so state recorded here affects that request.
     */
    public static DownloadMonitor getDownloadMonitor() {
        downloadMonitor = (downloadMonitor != null) ?
                downloadMonitor : new DownloadMonitor();
        return downloadMonitor;
    }

    private static ExecutorService threadPool = null;
    /**
     * Created on first use with three threads and not shut down here. All submitted tasks,
     * including the background logout request, share these three workers.
     */
    public static ExecutorService getThreadPool() {
        if (threadPool == null) {
            threadPool = Executors.newFixedThreadPool(3);
        }
        return threadPool;
    }

    private static ExecutorService uploadExecutor = null;
    /**
     * Each call builds a new single-thread executor and shuts the previous one down, which ends
     * its thread once its tasks are done. Tasks submitted through separate calls therefore do not
     * queue behind one another.
     */
    public static ExecutorService getUploadExecutor() {
        // shutdown lets tasks already queued on the old executor finish but rejects new ones. A
        // caller still holding the old executor can therefore no longer submit to it.
        if (uploadExecutor != null) {
            uploadExecutor.shutdown();
        }
        uploadExecutor = Executors.newFixedThreadPool(1);
        return uploadExecutor;
    }

    /**
     * Make the singleton B2StorageClient for the given authorization.
     */
    public static B2StorageClient makeB2StorageClient(
            Context context,
            B2PersistableAccountAuthorization b2AccountAuthorization) {
        // Keeps no state here; the client is held by AndroidB2StorageClient.
        return AndroidB2StorageClient.makeSingleton(context, b2AccountAuthorization);
    }

    /**
     * Return the singleton instance of the B2StorageClient.
     *
     * @return B2StorageClient singleton instance of B2StorageClient
     */
    public static B2StorageClient getB2StorageClient(
            B2PersistableAccountAuthorization b2AccountAuthorization) {
        return AndroidB2StorageClient.getB2StorageClient(b2AccountAuthorization);
    }

    public static BackblazeApplication get() {
        return sBackblazeApplication;
    }

    public static WorkManager getWorkMgr() {
        return mWorkManager;
    }

    @Override
    public void onCreate() {
        // WorkManager is initialized here with a one-thread executor, so work it runs goes one
        // task at a time.
        super.onCreate();

        // init AndroidThreeTen library once
        AndroidThreeTen.init(this);

        // init Work manager instance
        WorkManager.initialize(this,
                new Configuration.Builder()
                        .setExecutor(Executors.newFixedThreadPool(1)).build());

        Log.i(TAG, "onCreate() " + getClass().getSimpleName());
        // check v6 experience enabled
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Default settings are applied, so the minimum fetch interval read back in
        // fetchIsV6Enabled is the library's default.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // The XML resource supplies v6_enabled until a fetched value is activated.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        // Assigned only here, so get() returns null for any code that runs before onCreate reaches
        // this point, including the library setup above.
        sBackblazeApplication = this;

        // fetch V6 setting
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // The fetch's completion callback runs on this fresh single-thread executor rather than
        // the main thread.
        fetchIsV6Enabled(executorService);

        // ProcessLifecycleOwner provides a lifecycle for the whole application
        ProcessLifecycleOwner.get().getLifecycle()
                .addObserver(new BackblazeAppLifecycleObserver());

        ThemeHelper.setThemeFromPreference();
    }

    /**
     * The checks short-circuit, so hardware support is queried only when the permission is granted
     * and the SDK level is supported.
     */
    public boolean canOfferFingerprintAuth() {
        return BiometricUtils.isPermissionGranted(this)
                && BiometricUtils.isSdkVersionSupported()
                && BiometricUtils.isHardwareSupported(this);
    }

    public boolean isV6Enabled() {
        // Returns the currently active value, which is the XML default until a successful fetch is
        // activated. It does not wait for a fetch in progress.
        return mFirebaseRemoteConfig.getBoolean("v6_enabled");
    }

    public void fetchIsV6Enabled(ExecutorService executorService) {
        // The configured minimum fetch interval is passed as the cache expiration, so a fetch
        // within that window may be answered from cached values.
        long cacheIntervalSeconds = mFirebaseRemoteConfig.getInfo().getConfigSettings()
                .getMinimumFetchIntervalInSeconds();
        mFirebaseRemoteConfig
                .fetch(cacheIntervalSeconds)
                .addOnCompleteListener(executorService, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Fetched values take effect only after activate. A failed fetch leaves
                        // the previously active or default values in place.
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activate();
                        }
                    }
                });
    }
}
