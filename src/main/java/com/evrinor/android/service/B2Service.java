/*
 * Queues file downloads and runs them one at a time. startDownload runs on the caller's thread: it
 * checks storage, marks the file as downloading, broadcasts STARTED and queues an intent.
 * onHandleIntent then fetches the file by id with the session's token, writes it through
 * writeResponseBodyToDisk, and ends with exactly one of a COMPLETED, a DELETED or a failure
 * broadcast. A cancel arrives as a local CANCELLED broadcast on the main thread and reaches the
 * worker through the volatile mDownloadFileId, mDownloadCall and mCancelled fields, or through the
 * static cancelledIds set. The finally block resets this per-download state so the next queued
 * intent starts clean.
 */
package com.evrinor.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.api.BzError;
import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.model.BzDownloadable;
import com.evrinor.android.model.DisplayableFile;
import com.evrinor.android.model.DownloadState;
import com.evrinor.android.model.DownloadStatusNotifier;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.DownloadNotificationUtils;
import com.evrinor.android.utils.ExceptionUtil;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.android.utils.LogUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * IntentService that streams one bucket file (or file version) per intent, by its file id, to
 * FileUtil.getB2DownloadDestinationFile, updating a progress notification and sending local
 * broadcasts. Intents are handled one at a time on a single worker thread.
 */
public class B2Service extends IntentService {

    private static final String TAG = B2Service.class.getSimpleName();

    /**
     * Extra keys shared by startDownload, which fills the intent, and onHandleIntent, which reads
     * it back.
     */
    private static final String FILE_INTENT_KEY = "FILE";
    private static final String USER_ID_INTENT_KEY = "USER_ID";
    private static final String NOTIFICATION_ID_KEY = "NOTIFICATION_ID";

    /**
     * Ids of queued downloads cancelled before the worker reached them.
     */
    private static final Set<String> cancelledIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * The call and file id of the download in flight, kept so the cancel receiver can abort it.
     */
    private volatile Call<ResponseBody> mDownloadCall = null;
    /**
     * Id of the file onHandleIntent is working on, or null between intents; the receiver compares
     * each cancelled file against it.
     */
    private volatile String mDownloadFileId = null;
    /**
     * Set by the receiver or from cancelledIds. It is checked before the request, after the call
     * is built and when the write ends, and it is reset at the end of each intent.
     */
    private volatile boolean mCancelled = false;

    public B2Service() {
        super("B2Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered for the whole life of the service, so a cancel reaches both the running
        // download and any queued ones; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mDownloadStatusChangeReceiver, new IntentFilter(DownloadStatusNotifier.DOWNLOAD_STATUS_CHANGE_NOTIFICATION));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mDownloadStatusChangeReceiver);

        super.onDestroy();
    }

    private final BroadcastReceiver mDownloadStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            DownloadState status = intent.getParcelableExtra(DownloadStatusNotifier.KEY_STATE);
            BzDownloadable file = intent.getParcelableExtra(DownloadStatusNotifier.KEY_FILE);
            // Only CANCELLED for one of this service's files is acted on: the running one is
            // aborted, a queued one is skipped when its turn comes.
            if (DownloadState.CANCELLED.equals(status) && file != null && file.getID() != null) {
                if (file.getID().equals(mDownloadFileId)) {
                    mCancelled = true;
                    // Copied to a local because the worker may clear mDownloadCall in its finally
                    // block at any moment.
                    final Call<ResponseBody> call = mDownloadCall;
                    if (call != null) {
                        // The cancel runs on the pool, off the receiver's thread. mCancelled is
                        // set first, so a call the worker has not built yet is cancelled by the
                        // worker right after it creates it.
                        BackblazeApplication.getThreadPool().execute(call::cancel);
                    }
                } else if (file instanceof DisplayableFile && BackblazeApplication.getDownloadMonitor().isDownloading(file)) {
                    cancelledIds.add(file.getID());
                }
            }
        }
    };

    /**
     * Runs on the caller's thread and may show dialogs, so the context must be able to host an
     * AlertDialog.
     */
    public static void startDownload(@NonNull Context context, @NonNull DisplayableFile file, String userId) {
        // A repeated request for a file already marked as downloading is ignored.
        if (BackblazeApplication.getDownloadMonitor().isDownloading(file)) {
            return;
        }

        // Each refusal shows a dialog and returns before any state changes, so nothing is marked
        // or broadcast.
        if (!FileUtil.isExternalStorageWritable()) {
            new BzAPIException(BzAPIException.ExceptionType.EXTERNAL_STORAGE_NOT_WRITEABLE)
                    .getAlertDialog(context).show();
            return;
        }

        if (!FileUtil.localStorageCanAccommodateFile(file.getSize())) {
            BzAPIException.BzAPIExceptionNotEnoughSpaceToDownloadFile(FileUtil.getAvailableDownloadBytes(), file.getSize())
                    .getAlertDialog(context)
                    .show();
            return;
        }

        // Marked as downloading before the intent is queued, so the row shows its cancel button.
        BackblazeApplication.getDownloadMonitor().downloadStarting(file);
        // Drops any stale cancel mark for the same id, which would otherwise make the worker skip
        // this new request.
        cancelledIds.remove(file.getID());
        DownloadStatusNotifier.broadcastChange(context, DownloadState.STARTED, file);

        // Each request gets its own notification id, carried in the intent so the worker updates
        // the same queued notification.
        int notificationID = BackblazeApplication.getNotificationIDGenerator().getNextID();
        DownloadNotificationUtils.notifyRequestQueued(notificationID, context, file);
        final Intent intent = new Intent(context, B2Service.class);
        intent.putExtra(FILE_INTENT_KEY, file);
        intent.putExtra(USER_ID_INTENT_KEY, userId);
        intent.putExtra(NOTIFICATION_ID_KEY, notificationID);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        DisplayableFile file = intent.getParcelableExtra(FILE_INTENT_KEY);
        String userId = intent.getStringExtra(USER_ID_INTENT_KEY);
        int notificationId = intent.getIntExtra(NOTIFICATION_ID_KEY, -1);

        // Set before cancelledIds is checked, so a cancel arriving from here on targets this
        // download through mDownloadFileId rather than the queued set.
        mDownloadFileId = file.getID();
        // remove returns true only when the file was cancelled while queued, and it consumes that
        // mark.
        if (cancelledIds.remove(file.getID())) {
            mCancelled = true;
        }
        boolean success = false;
        BzError error = null;

        try {
            if (!mCancelled) {
                DownloadNotificationUtils.showPreparingNotification(notificationId, file, this);
                // startForeground is called only when a notification came back; the service then
                // stays in the foreground until stopForeground in the finally block.
                Notification notification = DownloadNotificationUtils.showInitialProgress(notificationId, file, this);
                if (notification != null) {
                    startForeground(notificationId, notification);
                }

                File destination = FileUtil.getB2DownloadDestinationFile(file, userId);
                // The storage token the app holds (the one its storage client was made with).
                String token = SessionManager.getB2AccountAuthorization(this).getAuthorizationToken();
                mDownloadCall = BzRetrofit.getInstance().getB2ApiV1().b2DownloadFileById(token, file.getID());
                // Covers a cancel that arrived after the id was set but before mDownloadCall was
                // assigned, when the receiver found no call to cancel.
                if (mCancelled) {
                    mDownloadCall.cancel();
                }
                // execute blocks this worker thread; a cancel from the receiver makes it throw,
                // which lands in the catch below with mCancelled already set.
                Response<ResponseBody> response = mDownloadCall.execute();
                if (response.isSuccessful() && response.body() != null) {
                    success = writeResponseBodyToDisk(response.body(), destination, file, notificationId);
                } else {
                    // A non-2xx reply or an empty body is read into a BzError for the failure
                    // broadcast.
                    error = readError(response);
                }
            }
        } catch (Exception e) {
            // Every exception, including the one a cancel causes, is logged and reported; success
            // stays false, and mCancelled then decides which broadcast is sent.
            LogUtils.getInstance().logException(TAG, e);
            ExceptionUtil.reportException(TAG, e);
        } finally {
            // Cleared before the broadcasts, so a cancel received from now on no longer matches
            // this finished download.
            mDownloadCall = null;
            mDownloadFileId = null;
            BackblazeApplication.getDownloadMonitor().downloadFinished(file);
            DownloadNotificationUtils.showFinalDownloadNotification(notificationId, file, success, this);

            if (success) {
                DownloadStatusNotifier.broadcastChange(this, DownloadState.COMPLETED, file);
            } else if (mCancelled) {
                // Nothing (or only a removed partial file) is left: the lists redraw the row.
                DownloadStatusNotifier.broadcastChange(this, DownloadState.DELETED, file);
            } else {
                DownloadStatusNotifier.broadcastFailure(this, file, error);
            }
            // Reset last so the next queued intent starts uncancelled; stopForeground(false)
            // leaves the final notification on screen.
            mCancelled = false;
            stopForeground(false);
        }
    }

    private static BzError readError(Response<ResponseBody> response) {
        BzError error = null;
        try {
            if (response.errorBody() != null) {
                error = new Gson().fromJson(response.errorBody().charStream(), BzError.class);
            }
        } catch (Exception e) {
            LogUtils.getInstance().logException(TAG, e);
        }
        // A status of 0 means the JSON had no status or could not be parsed, so the HTTP code and
        // message are used instead; for example, a 404 with an HTML body gives BzError(404, the
        // reply's message).
        return (error != null && error.status != 0) ? error : new BzError(response.code(), response.message());
    }

    /**
     * Writes the body to the destination; a partial file (failure or cancel) is removed, so it is
     * never taken for a downloaded one.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, File destination, DisplayableFile file, int notificationId) {
        boolean success = false;
        byte[] buffer = new byte[4096];
        // A negative contentLength means the server sent no length, so the size listed for the
        // file is used.
        long fileSize = (body.contentLength() >= 0) ? body.contentLength() : file.getSize();
        long fileSizeDownloaded = 0;
        // Starting at 0 makes the first chunk trigger an update at once.
        long lastUpdateMs = 0;
        NotificationCompat.Builder builder = DownloadNotificationUtils.setupDownloadProgress(file, this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try (InputStream inputStream = body.byteStream(); OutputStream outputStream = new FileOutputStream(destination)) {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                fileSizeDownloaded += read;

                long currentBroadcastMs = System.currentTimeMillis();
                // Notification and broadcast updates are throttled to one per
                // BROADCAST_INTERVAL_MS; for example, 3,000,000 of 4,000,000 bytes gives
                // round(0.75 * 100) = 75 percent.
                if (currentBroadcastMs - lastUpdateMs > DownloadService.BROADCAST_INTERVAL_MS) {
                    DownloadNotificationUtils.updateNotificationProgress(file.getDisplayName(),
                            (int) Math.round((double) fileSizeDownloaded / (double) fileSize * 100), notificationId,
                            notificationManager, builder, this);
                    DownloadStatusNotifier.broadcastProgress(this, destination.getPath(), fileSizeDownloaded, fileSize);
                    lastUpdateMs = currentBroadcastMs;
                }
            }
            // A body shorter than fileSize counts as a failure just like a cancel, and the file is
            // then deleted below.
            success = !mCancelled && fileSizeDownloaded == fileSize;
        } catch (Exception e) {
            LogUtils.getInstance().logException(TAG, e);
        }

        // Runs after try-with-resources has closed the output stream, so the file is no longer
        // open when it is deleted.
        if (!success && destination.exists()) {
            destination.delete();
        }
        return success;
    }
}
