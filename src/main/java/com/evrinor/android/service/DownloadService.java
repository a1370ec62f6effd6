/*
 * Downloads one backed-up file from a host to device storage. startDownload runs on the caller's
 * side: it skips files the download monitor already tracks, checks that storage is writable and
 * has room, and then shows an error, asks the user to confirm when space is low, or queues the
 * work. Queuing passes the host, the file and a notification id in an Intent, and onHandleIntent
 * handles these one at a time on the service's worker thread. There it prepares a restore, streams
 * the body to disk with throttled progress updates, and always ends with a COMPLETED or FAILED
 * broadcast. A receiver registered for the service's lifetime listens for CANCELLED broadcasts and
 * aborts the call in flight through the shared mDownloadCall and mDownloadFileId fields.
 */
package com.evrinor.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrinor.android.R;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.api.BzError;
import com.evrinor.android.api.BzLegacyAPI;
import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.model.BzDownloadable;
import com.evrinor.android.model.DownloadState;
import com.evrinor.android.model.DownloadStatusNotifier;
import com.evrinor.android.model.Host;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.DownloadNotificationUtils;
import com.evrinor.android.utils.ExceptionUtil;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.android.utils.LogUtils;
import com.evrinor.android.utils.StringUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class DownloadService extends IntentService {

    private static final String TAG = "DownloadService";

    public static final String CHANNEL_ID = "backblaze_notification_channel";

    /**
     * Shortest gap between progress updates in writeResponseBodyToDisk. The check there is a
     * strict greater-than, so updates must be more than 1000 ms apart.
     */
    public static final long BROADCAST_INTERVAL_MS = 1000;

    private static final int RESTORE_INFO_TIMEOUT_MILLISECONDS = 20*60*1000;

    // space that should remain free on the device after a download
    private static final long DOWNLOAD_FREE_SPACE_BUFFER = 200L * 1024 * 1024;

    private static final Set<String> mFilesDownloaded = Collections.synchronizedSet(new HashSet<>());

    private static final String urlDownloadString = "Download/";

    /**
     * Extra keys shared by downloadFile, which packs the Parcelable host, the file and the
     * notification id, and onHandleIntent, which reads them back. Both sides must use the same
     * constants.
     */
    public static final String HOST_INTENT_KEY = "HOST";
    private static final String FILE_INTENT_KEY = "FILE";
    public static final String PARENT_INTENT_KEY = "PARENT";
    public static final String FOLDER_INTENT_KEY = "FOLDER";

    private static volatile int mNotificationId = 1;
    private static final String NOTIFICATION_ID_KEY = "NOTIFICATION_ID";

    /**
     * The call currently executing in onHandleIntent and the id of its file, kept so the cancel
     * receiver can abort it. Cancelling makes the blocked execute() or stream read throw, which
     * ends the download as a failure.
     */
    private volatile Call<ResponseBody> mDownloadCall = null;
    /**
     * Set just before the call is created and cleared in onHandleIntent's finally block. The
     * receiver compares a cancelled file's id against it, so cancels for other files, or for a
     * file whose download has already ended, are ignored.
     */
    private volatile String mDownloadFileId = null;

    public DownloadService() {
        // IntentService uses this name for its single worker thread, so queued intents run one
        // after another.
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered here and unregistered in onDestroy, so cancels are only heard while the
        // service exists. LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mDownloadStatusChangeReceiver, new IntentFilter(DownloadStatusNotifier.DOWNLOAD_STATUS_CHANGE_NOTIFICATION));
    }

    @Override
    public void onDestroy() {
        // Unregister since the service is being destroyed.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mDownloadStatusChangeReceiver);

        super.onDestroy();
    }
    private final BroadcastReceiver mDownloadStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // onReceive runs on the main thread, so the cancel and the file deletion are handed to
            // the shared thread pool.
            BackblazeApplication.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    DownloadState status = intent.getParcelableExtra(DownloadStatusNotifier.KEY_STATE);
                    BzDownloadable file = intent.getParcelableExtra(DownloadStatusNotifier.KEY_FILE);
                    // Only CANCELLED is acted on, and only for the file whose call is in flight.
                    // The partial file is removed from the same destination that
                    // writeResponseBodyToDisk writes to.
                    if (status.equals(DownloadState.CANCELLED)) {
                        if (mDownloadCall != null && file != null && file.getID().equals(mDownloadFileId)) {
                            // Cancelling makes the worker thread's execute() or stream read throw.
                            // Nulling the field means a repeated CANCELLED for the same file fails
                            // the null check and does nothing.
                            mDownloadCall.cancel();
                            mDownloadCall = null;
                            try {
                                // The broadcast file is the running BzAPI.File.
                                File fileLocation = FileUtil.getB1DownloadDestinationFile(file.getPath(), ((BzAPI.File)file).getHost(), SessionManager.getAuthorization(context).getUserId());
                                if (fileLocation.exists()) {
                                    fileLocation.delete();
                                }
                            } catch (Exception e) {
                                LogUtils.getInstance().logException(TAG, e);
                                new BzAPIException(BzAPIException.ExceptionType.IO_ERROR).getAlertDialog(context).show();
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Requires the file to leave the free-space buffer intact. For example, with 1,073,741,824
     * bytes available, the limit is 1,073,741,824 − 209,715,200 = 864,026,624, so a 900 MiB
     * (943,718,400-byte) file returns false and triggers the warning.
     */
    private static boolean haveAdequateStorageAfterDownload(@NonNull BzAPI.File file) {
        return file.sizeLong < (FileUtil.getAvailableDownloadBytes() - DOWNLOAD_FREE_SPACE_BUFFER);
    }

    /**
     * The checks run in order: a file already being downloaded is ignored silently, unwritable
     * storage ends with an error dialog, and only then is space checked. The context builds
     * dialogs, so it must be one that can show them.
     */
    public static void startDownload(Host host, @NonNull BzAPI.File file, @NonNull Context context) {
        if (BackblazeApplication.getDownloadMonitor().isDownloading(file)) {
            return;
        }

        if (!FileUtil.isExternalStorageWritable()) {
            new BzAPIException(BzAPIException.ExceptionType.EXTERNAL_STORAGE_NOT_WRITEABLE)
                    .getAlertDialog(context).show();
            return;
        }

        // This is the hard limit, where the file cannot fit at all. The next branch covers a file
        // that fits but would eat into the free-space buffer.
        if (!FileUtil.localStorageCanAccommodateFile(file.sizeLong)) {
            BzAPIException.BzAPIExceptionNotEnoughSpaceToDownloadFile(FileUtil.getAvailableDownloadBytes(), file.sizeLong)
                    .getAlertDialog(context)
                    .show();
        } else if (!haveAdequateStorageAfterDownload(file)) {
            presentLowStorageWarningDialog(host, file, context);
        } else {
            downloadFile(host, file, context);
        }
    }

    /**
     * Used to present a warning message in the case that there is adequate storage
     * for the file, but not enough to fulfill the DOWNLOAD_FREE_SPACE_BUFFER
     */
    private static void presentLowStorageWarningDialog(Host host, @NonNull BzAPI.File backupFile, @NonNull Context context) {
        // Sizes are read fresh when the dialog is built, so the message reflects storage at that
        // moment rather than when startDownload began.
        long availableStorage = FileUtil.getAvailableDownloadBytes();
        long fileSize = backupFile.sizeLong;
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("Low Space")
                .setMessage(String.format("Your device has %s available, and the file you have selected is %s. Are you sure you want to download this file?",
                        StringUtil.formatFileSize(context, availableStorage),
                        StringUtil.formatFileSize(context, fileSize)))
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("Download",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadFile(host, backupFile, context);
                            }
                        })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
        // The message view exists only after show() has built the dialog's content, so the gravity
        // change has to follow show().
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    private static void downloadFile(Host host, @NonNull BzAPI.File file, Context context) {
        // The file is marked as downloading before the service runs, so a repeated request hits
        // startDownload's isDownloading check while this one waits in the queue.
        BackblazeApplication.getDownloadMonitor().downloadStarting(file);
        DownloadStatusNotifier.broadcastChange(context, DownloadState.STARTED, file);

        // The id travels in the Intent so the queued, preparing, progress and final notifications
        // all update the same entry.
        int notificationID = BackblazeApplication.getNotificationIDGenerator().getNextID();
        DownloadNotificationUtils.notifyRequestQueued(notificationID, context, file);
        final Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(HOST_INTENT_KEY, host);
        intent.putExtra(FILE_INTENT_KEY, file);
        intent.putExtra(NOTIFICATION_ID_KEY, notificationID);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Host host = intent.getParcelableExtra(HOST_INTENT_KEY);
        BzAPI.File file = intent.getParcelableExtra(FILE_INTENT_KEY);
        // Falls back to -1 if the extra is absent.
        int notificationId = intent.getIntExtra(NOTIFICATION_ID_KEY, -1);

        DownloadNotificationUtils.showPreparingNotification(notificationId, file, this);

        boolean success = false;

        try {
            long beginTime = System.currentTimeMillis();
            Authorization authorization = SessionManager.getAuthorization(this);
            // A missing session throws a BzAPIException, which the outer catch reports. The
            // finally block then broadcasts FAILED.
            if (authorization == null) {
                ExceptionUtil.reportException(TAG, "DownloadService: In onHandleIntent with authorization: null");
                throw new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR);
            }

            // The service goes foreground only when a notification was produced, which keeps it
            // running through a long transfer.
            Notification notification = DownloadNotificationUtils.showInitialProgress(notificationId, file, this);
            if (notification != null) {
                startForeground(notificationId, notification);
            }

            // The restore status picks the branch below. In the ready case, info.fileInfo.path
            // becomes the name the file is written under.
            BzLegacyAPI.DownloadPrep info = BzLegacyAPI.initiateRestoreRequest(authorization.getAuthToken(), authorization.getUserId(), file.fid, host.getHguid(), authorization.getClusterNum(), host.getDisplayName());

            if (info.status == BzLegacyAPI.DownloadPrep.Status.READY_TO_STREAM) {
                final BzAPI.DownloadFile.Request downloadFileRequest = new BzAPI.DownloadFile.Request.Builder()
                        .fileId(file.fid)
                        .hguid(host.getHguid())
                        .clusterNum(authorization.getClusterNum())
                        .build();

                BackblazeApplication.getDownloadMonitor().downloadStarting(file);

                try {
                    // The id is set before the call is stored so the receiver can match a cancel
                    // as soon as mDownloadCall is visible.
                    mDownloadFileId = file.getID();
                    mDownloadCall = BzRetrofit.getInstance().getB1TreeAPIWithoutCallAdapter()
                            .downloadFile(authorization.getAuthToken(), authorization.getUserId(), downloadFileRequest);
                    // Blocks the worker thread until headers arrive or the call is cancelled.
                    Response<ResponseBody> downloadFileResponse = mDownloadCall.execute();
                    if (downloadFileResponse != null && downloadFileResponse.isSuccessful()) {
                        ResponseBody body = downloadFileResponse.body();
                        // A successful response with no body leaves success false, so only the
                        // finally block reports the outcome, as FAILED.
                        if (body != null) {
                            NotificationCompat.Builder builder = DownloadNotificationUtils.setupDownloadProgress(file, this);
                            success = writeResponseBodyToDisk(body, info.fileInfo.path, host, authorization.getUserId(), notificationId, builder, getBaseContext());
                            if (success) {
                                LogUtils.getInstance().logDownloadComplete(file, beginTime, System.currentTimeMillis());
                            } else {
                                LogUtils.getInstance().logDownloadError(file, beginTime, System.currentTimeMillis());
                                DownloadStatusNotifier.broadcastChange(this, DownloadState.FAILED, file);
                                ExceptionUtil.reportException(TAG, "download failed");
                            }
                        }
                    } else {
                        // Any unsuccessful response that carries an error body is broadcast as
                        // AUTHENTICATION_FAILED, whatever its status code. FAILED still follows in
                        // finally because success is false.
                        if (downloadFileResponse.errorBody() != null) {
                            BzError apiErrorDetails = new Gson().fromJson(downloadFileResponse.errorBody().charStream(), BzError.class);
                            DownloadStatusNotifier.broadcastChange(this, DownloadState.AUTHENTICATION_FAILED, file);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions here, including the one a cancel causes, are logged and
                    // swallowed, so the finally block runs with success false.
                    LogUtils.getInstance().logDownloadError(file, beginTime, System.currentTimeMillis());
                    ExceptionUtil.reportException(TAG, e);
                }
            } else if (info.status == BzLegacyAPI.DownloadPrep.Status.TREE_CACHE_EVICTED) {
                // These statuses are broadcast with a null file, so listeners cannot tie them to a
                // download. The finally block then sends FAILED with the file.
                DownloadStatusNotifier.broadcastChange(this, DownloadState.TREE_CACHE_EVICTED, null);
            } else if (info.status == BzLegacyAPI.DownloadPrep.Status.HTTP_CONNECTION_TIMEOUT) {
                DownloadStatusNotifier.broadcastChange(this, DownloadState.HTTP_CONNECTION_TIMEOUT, null);
            } else {
                DownloadStatusNotifier.broadcastChange(this, DownloadState.AUTHENTICATION_FAILED, null);
            }
        } catch (BzAPIException bzApiException) {
            // Only BzAPIException is caught here. Any other unchecked exception from outside the
            // inner try still runs the finally block and then propagates.
            ExceptionUtil.reportException(TAG, bzApiException);
        } finally {
            // Clearing the id first stops a late cancel from matching a download that has already
            // ended.
            mDownloadFileId = null;
            BackblazeApplication.getDownloadMonitor().downloadFinished(file);
            DownloadNotificationUtils.showFinalDownloadNotification(notificationId, file, success, this);

            if (success) {
                DownloadStatusNotifier.broadcastChange(this, DownloadState.COMPLETED, file);
            } else {
                DownloadStatusNotifier.broadcastChange(this, DownloadState.FAILED, file);
            }

            // Passing false leaves the final notification showing after the service leaves the
            // foreground.
            stopForeground(false);
        }
    }

    /**
     * This method is responsible for actually doing the writing of file to disk.
     *
     * @param body the response body from the okhttp request
     * @return true if the writing of file to disk is successful, false otherwise
     */
    public boolean writeResponseBodyToDisk(ResponseBody body, String encodedFilename, Host host,
                                           String userId, int notificationId,
                                           NotificationCompat.Builder builder, Context context) {
        // Streams the body in 4 KiB chunks, flushing after each one, and reports progress at most
        // about once per BROADCAST_INTERVAL_MS. It returns true only if the stream reaches its end
        // and both streams close without error.
        boolean successfullyWrittenFile = false;

        byte[] fileReader = new byte[4096];

        long fileSize = body.contentLength();
        long fileSizeDownloaded = 0;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        long lastUpdateMs = 0;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // The destination is built from the restore path, the host and the user id. The second
            // name is only the label shown in the progress notification.
            File file = FileUtil.getB1DownloadDestinationFile(encodedFilename, host, userId);

            String filename = FileUtil.getB1DownloadDestinationFilename(encodedFilename, host);

            inputStream = body.byteStream();
            // FileOutputStream without append mode truncates any existing file at this path.
            outputStream = new FileOutputStream(file);

            while (true) {
                // Returns up to 4096 bytes, or -1 at end of stream. That -1 is the loop's only
                // normal exit.
                int read = inputStream.read(fileReader);

                if (read == -1) {
                    break;
                }

                outputStream.write(fileReader, 0, read);

                fileSizeDownloaded += read;
                outputStream.flush();

                long currentBroadcastMs = System.currentTimeMillis();
                // lastUpdateMs starts at 0, so the first chunk always triggers an update. As a
                // worked example, with 512 of 2048 bytes written, the percentage is round(512 /
                // 2048 × 100) = 25.
                if (currentBroadcastMs - lastUpdateMs > BROADCAST_INTERVAL_MS) {
                    DownloadNotificationUtils.updateNotificationProgress(filename, (int) Math.round((double) fileSizeDownloaded / (double) fileSize * 100), notificationId, notificationManager, builder, context);
                    // Send a broadcast progress update.
                    DownloadStatusNotifier.broadcastProgress(context, file.getPath(),
                            fileSizeDownloaded, fileSize);
                    lastUpdateMs = currentBroadcastMs;
                }
            }

            // Reached only after end of stream. A read or write exception, including one caused by
            // a cancel, jumps to the catch block with the flag still false.
            successfullyWrittenFile = true;
        } catch (Exception e) {
            successfullyWrittenFile = false;
            LogUtils.getInstance().logException(TAG, e);
        } finally {
            // Both streams are closed on every path. A failure while closing also turns the result
            // false, even after a complete read.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                successfullyWrittenFile = false;
                LogUtils.getInstance().logException(TAG, e);
            }
        }

        return successfullyWrittenFile;
    }

    private static final int BZ_LARGE_FILE_SIZE = 1024 * 1024 * 30;
}
