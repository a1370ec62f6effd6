/*
 * Uploads one staged file from the app's external "Temp" directory to a B2 bucket as a WorkManager
 * job. Files under 5 MiB go up in a single request; anything larger goes through a multi-part
 * large-file upload. doWork reads the input Data and gathers device, memory, storage and network
 * figures into the shared workLog map, then hands off to one of the two upload methods. Each
 * method shows a foreground notification, posts progress through setProgressAsync, and records
 * status in workLog before passing it to sendFirebaseLog. Completion flags set inside the upload
 * listeners decide whether the returned Data says "SUCCESS", and only then is the staged file
 * deleted; onStopped cancels a large upload that is still running.
 */
package com.evrinor.android.b2upload;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evrinor.android.model.B2PersistableAccountAuthorization;
import com.evrinor.android.model.DownloadStatusNotifier;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.ExceptionUtil;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.android.utils.LogUtils;
import com.evrinor.android.utils.StringUtil;
import com.evrinor.android.utils.UploadNotificationUtils;
import com.evrinor.b2.client.B2StorageClient;
import com.evrinor.b2.client.contentSources.B2FileContentSource;
import com.evrinor.b2.client.exceptions.B2Exception;
import com.evrinor.b2.client.structures.B2AccountAuthorization;
import com.evrinor.b2.client.structures.B2FileVersion;
import com.evrinor.b2.client.structures.B2StartLargeFileRequest;
import com.evrinor.b2.client.structures.B2UploadFileRequest;
import com.evrinor.b2.client.structures.B2UploadListener;
import com.evrinor.b2.client.structures.B2UploadProgress;
import com.evrinor.b2.client.structures.B2UploadState;
import com.evrinor.b2.util.B2ExecutorUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UploadWorker extends Worker {
    /**
     * Key/value record of one run, filled from the input Data and environment figures, then
     * written as one document per sendFirebaseLog call.
     */
    Map<String, Object> workLog;

    private static final String TAG = "UploadWorker";
    /**
     * Built once in the constructor from the session's stored authorization. Each upload path
     * closes it in its finally block, so one worker instance uses it for exactly one upload.
     */
    private final B2StorageClient client;

    private String localFileName = null;

    /**
     * Keys of the input Data read in doWork; code that enqueues this worker must use the same
     * strings.
     */
    public static final String EXTRA_QUEUE_ID = "QUEUE_ID";
    public static final String EXTRA_BUCKET_ID = "BUCKET_ID";
    public static final String EXTRA_USER_EMAIL = "USER_EMAIL";
    public static final String EXTRA_REMOTE_FILE_PATH = "REMOTE_FILE_PATH";
    public static final String EXTRA_BUCKET_NAME = "BUCKET_NAME";
    public static final String FILE_URI = "fileUri";
    public static final String FILE_NAME = "filename";
    /**
     * Last percentage posted to progress observers and the notification, copied into workLog as
     * PROGRESS_VALUE.
     */
    private long lastProgress = 0;

    /**
     * Set true only at the start of the large-file path; onStopped acts only when it is true.
     */
    private boolean isItLargeUpload = false;

    private NotificationManager notificationManager;

    /**
     * Set by the small-upload listener when it sees the SUCCEEDED state; handleUpload reads it
     * after the blocking upload call returns to choose SUCCESS or FAILED.
     */
    private boolean smallFileCompleted = false;
    /**
     * Set by onStopped when this work id is in the view model's cancelled set, so the large path's
     * B2Exception handler reports CANCELLED rather than FAILED.
     */
    private boolean isItCancelled = false;

    UploadViewModel uploadViewModel;

    Context context;
    public static final String WORKJOB_STRING = "WWWORKKKJOBS24RpRR";
    private WorkManager mWorkManager;
    FirebaseFirestore db;
    private boolean largeFileCompleted = false;
    /**
     * Result of startLargeFile; its file id is what onStopped cancels on the server. Null until
     * that call returns.
     */
    private B2FileVersion b2FileVersion = null;


    /**
     * Single-thread pool handed to the large upload; it is shut down in that method's finally
     * block and in onStopped.
     */
    private ExecutorService executor = null;

    /**
     * Set in doWork from the staged file before either upload runs. fileSize is copied into every
     * output Data as "filesizee" and stays null if doWork fails earlier.
     */
    private long fileLength;
    private String fileSize;


    /**
     * The account authorization is read when the worker is constructed, not when the work starts.
     */
    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        final B2PersistableAccountAuthorization accountAuth =
                SessionManager.getB2AccountAuthorization(context);
        client = BackblazeApplication.getB2StorageClient(accountAuth);
    }


    /**
     * Builds the staged file path from queue id and file name, checks that the file exists and the
     * work is not cancelled, and picks the upload path by size. It returns success with the
     * upload's Data only when that Data's "ERROR" entry is "SUCCESS". Any exception escaping the
     * upload step ends in a generic FAILED result.
     */
    @NonNull
    @Override
    public Result doWork() {
        String queueId = getInputData().getString(EXTRA_QUEUE_ID);
        String bucketId = getInputData().getString(EXTRA_BUCKET_ID);
        String bucketName = getInputData().getString(EXTRA_BUCKET_NAME);
        String remoteFilePath = getInputData().getString(EXTRA_REMOTE_FILE_PATH);
        String filePath = getInputData().getString(FILE_URI);
        localFileName = getInputData().getString(FILE_NAME);


        // context and mWorkManager must be set here, before checkCPUinfo and the WorkInfo lookups
        // below use them.
        BackblazeApplication.get(); mWorkManager = BackblazeApplication.getWorkMgr();

        context = getApplicationContext();
        notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        db = FirebaseFirestore.getInstance();
        workLog = new HashMap<>();


        // Every input key is copied into workLog so the Firestore record shows what the job was
        // asked to do.
        Data data = getInputData();
        Map<String, Object> originalMap = data.getKeyValueMap();
        workLog.putAll(data.getKeyValueMap());
        workLog.putAll(originalMap);
        // A fresh id per run, used for the foreground info and every notification this run posts.
        int notificationId = BackblazeApplication.getNotificationIDGenerator().getNextID();

        checkCPUinfo();

        // Environment figures for the log only. Any exception, such as having no active network
        // and so no capabilities, is printed and the upload still goes ahead.
        try {
            //CPU info
            ActivityManager actManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = actManager.getMemoryClass();
            int largeMemoryClass = actManager.getLargeMemoryClass();


            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            int downSpeed = nc.getLinkDownstreamBandwidthKbps();
            int upSpeed = nc.getLinkUpstreamBandwidthKbps();


            String downSpeedStr = downSpeed + "kbps";
            String upSpeedStr = upSpeed + "kbps";


            workLog.put("DOWNLOAD_SPEED", downSpeedStr);
            workLog.put("UPLOAD_SPEED", upSpeedStr);
            workLog.put("QUEUE_ID", queueId);
            workLog.put("DEVICE", getDeviceName());
            workLog.put("VERSION", Build.VERSION.SDK_INT);

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            File tempDir = context.getExternalFilesDir("Temp");
            // Blocks on the WorkInfo future; if the lookup throws, control jumps to the generic
            // failure result at the end.
            ListenableFuture<WorkInfo> workInfoFuture = mWorkManager.getWorkInfoById(getId());
            int runAttemptCount = workInfoFuture.get().getRunAttemptCount();

            // The staged file name is queueId followed directly by the local name, with no
            // separator, e.g. "q1" and "a.jpg" give "Temp/q1a.jpg". The deletion after a success
            // rebuilds the same name, so both must stay in step.
            String tempFilePath = tempDir + "/" + queueId + localFileName;
            File file = new File(tempFilePath);

            listTempFiles(tempDir);

            // Cancellation is detected by comparing the state's text with "CANCELLED". If reading
            // the state fails, the work is treated as not cancelled.
            boolean isCancelled = false;
            try {
                isCancelled = mWorkManager.getWorkInfoById(getId()).get().getState().toString().equals("CANCELLED");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing staged file or cancelled work returns success only if a completion flag is
            // already set. Otherwise it returns failure with no output Data.
            if (!file.exists() || isCancelled) {
                if (isItLargeUpload && largeFileCompleted) {
                    return Result.success(null);
                } else if (smallFileCompleted) {
                    return Result.success(null);
                }
                else {
                    return Result.failure();
                }
            }
            fileLength = file.length();
            fileSize = StringUtil.formatFileSize(context, fileLength);
            workLog.put("FILE_SIZE", fileSize);


            Data dataOutput;
            workLog.put("START_TIME", System.currentTimeMillis());
            // The threshold is 5,242,880 bytes. For example, a 5,242,879-byte file goes up in one
            // request, while exactly 5,242,880 bytes takes the large-file path.
            if (fileLength < 5 * 1024 * 1024) {
                //UPLOAD NORMAL//
                dataOutput = handleUpload(queueId, bucketId, bucketName, localFileName, file.getPath(), remoteFilePath, notificationId, fileLength);
            } else {
                //UPLOAD LARGE//
                dataOutput = handleUploadLargeExecutor(queueId, bucketId, bucketName, localFileName, file.getPath(), remoteFilePath, notificationId, fileLength);
            }
            // "ERROR" carries the status. Only "SUCCESS" deletes the staged file and returns
            // success; "FAILED" or "CANCELLED" returns failure with the same Data, so observers
            // still get the name and size.
            if (dataOutput.getString("ERROR").equals("SUCCESS")) {
                String fileName = queueId + localFileName;
                deleteTempFiles(tempDir, fileName);
                listTempFiles(tempDir);
                return Result.success(dataOutput);
            }

            return Result.failure(dataOutput);


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when an exception escaped the block above. This result has no "errMsg"
        // entry.
        Data failureData = new Data.Builder()
                .putString("ERROR", "FAILED")
                .putString("filenamee", localFileName)
                .putString("filesizee", fileSize)
                .build();

        return Result.failure(failureData);

    }

    /**
     * Deletes entries directly inside dir whose name matches fileName exactly; subdirectories are
     * not searched. Nothing happens if dir is not a directory or cannot be listed, and the delete
     * result is not checked.
     */
    private void deleteTempFiles(File dir, String fileName) {
        File[] files;
        if (dir.isDirectory()) {
            files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if(file.getName().equals(fileName)) file.delete();
                }
            }
        }
    }

    /**
     * Walks dir and recurses into each subdirectory; a branch ends when it is not a directory or
     * its listing is null.
     */
    private void listTempFiles(File dir) {
        File[] files;
        if (dir.isDirectory()) {
            files = dir.listFiles();
            if (files != null) {
                for (File file : files) {

                    if (file.isDirectory()) {
                        listTempFiles(file);
                    }
                }
            }
        }
    }

    //get file name from local file uri
    private String queryName(ContentResolver resolver, Uri uri) {
        // Reads the DISPLAY_NAME column from the first row of the query result, then closes the
        // cursor.
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    /**
     * Must run after context and workLog are set in doWork, because it reads the first and writes
     * the second. Any exception is printed and the figures are simply left out.
     */
    private void checkCPUinfo() {

        try {
            long bytesAvailable = FileUtil.getAvailableDownloadBytes();
            // Whole megabytes by integer division; for example, 2,147,483,648 available bytes
            // gives "2048".
            long megAvailable = bytesAvailable / (1024 * 1024);
            String storageAvailable = "" + megAvailable;

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);

            long nativeHeapSize = Runtime.getRuntime().totalMemory();

            // The integer division happens before the widening to double. For example, an availMem
            // of 3,000,000,000 gives 2861, logged as "2861.0".
            double availableMegs = memoryInfo.availMem / 1048576L; //in mb

            // Truncated to a whole percent; for example, 1.5e9 available of 6e9 total gives "25".
            String memoryPercent = "" + (int) ((memoryInfo.availMem / (double) memoryInfo.totalMem) * 100.0); //in percentage

            workLog.put("STORAGE_AVAILABLE(GB)", storageAvailable);
            workLog.put("AVAILABLE_MEMORY(MB)", availableMegs + "");
            workLog.put("AVAILABLE_MEMORY(%)", memoryPercent);
            workLog.put("HEAP_SIZE", nativeHeapSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does something only once a large upload has started. Both branches cancel the unfinished
     * large file on the server and stop the executor. Any exception, including one from a
     * b2FileVersion still null because stop came before startLargeFile returned, is printed.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        if(isItLargeUpload) {
            Set<UUID> cancelledSet = UploadViewModel.getCancelledSet();
            try {
                // The cancelled branch also sets isItCancelled, so the B2Exception raised in the
                // running upload is reported as a user cancel.
                if (cancelledSet.contains(getId())) {
                    isItCancelled = true;
                    client.cancelLargeFile(b2FileVersion.getFileId());
                    if (executor != null) {
                        executor.shutdownNow();
                    }
                } else {
                    client.cancelLargeFile(b2FileVersion.getFileId());
                    executor.shutdownNow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a B2 large file, then stores the local file in parts on a one-thread executor. The
     * listener posts progress and, on the last part's success, sets largeFileCompleted, posts 100
     * and logs completion. The returned Data says SUCCESS only if that flag is set when the store
     * call returns, and a B2Exception becomes CANCELLED or FAILED output.
     */
    private Data handleUploadLargeExecutor(String queueId,
                                           String bucketId,
                                           String bucketName,
                                           String localFileName,
                                           String filePath,
                                           String remoteFilePath,
                                           int notificationId,
                                           long fileLength )
    {

        String fileName = localFileName;

        long startTime = System.currentTimeMillis();

        // Set before any call that can throw, so a stop at any point after this reaches
        // onStopped's cancel logic.
        isItLargeUpload = true;
        workLog.put("HANDLE_PROGRAM", "handleUploadLargeExecutor");

        //create notification
        Notification notification = UploadNotificationUtils.showInitialProgress(notificationId, localFileName, context);

        // The worker runs in the foreground only when a notification could be built.
        if (notification != null) {
            setForegroundAsync(new ForegroundInfo(notificationId, notification));
        }

        final B2AccountAuthorization accountAuth =
                SessionManager.getB2AccountAuthorization(context);

        try {
            B2FileContentSource source = B2FileContentSource.builder(new File(filePath))
                    .build();
            workLog.put("B2_SOURCE", "Successfully created source");

            // The remote path is joined with the name without adding a separator; for example,
            // "photos/" and "a.jpg" give "photos/a.jpg".
            if (remoteFilePath != null && !remoteFilePath.isEmpty()) {
                fileName = remoteFilePath + localFileName;
            }

            workLog.put("FILE_NAME", fileName);

            //notification for upload

                NotificationCompat.Builder builder = UploadNotificationUtils.setupUploadProgress( fileName, context);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


                    long now = System.currentTimeMillis();
                    // src_last_modified_millis is set to the current time when the upload starts.
                    Map<String,String> fileInfo=  new TreeMap<>();
                    fileInfo.put("src_last_modified_millis", Long.toString(now));

                B2StartLargeFileRequest request = B2StartLargeFileRequest.builder(bucketId, fileName, "b2/x-auto", fileInfo)
                        .build();

           // Stored in the field so onStopped can cancel this large file by its id.
           b2FileVersion = client.startLargeFile(request);

             executor = Executors.newFixedThreadPool(1);

            final String remoteFileName = fileName;

            // The store call's return value is not used; success is read from largeFileCompleted,
            // which the listener sets.
            client.storeLargeFileFromLocalContent(b2FileVersion, source, new B2UploadListener() {
                        @Override
                        public void progress(B2UploadProgress progress) {

                              // Integer share per part. For example, 3 parts give 33 each; 7 parts
                              // give 14.
                              int  percent = 100 / progress.getPartCount();
                               long myProgress = progress.getState() == B2UploadState.SUCCEEDED ?
                                       100 : progress.getBytesSoFar() * 100 / progress.getLength();

                            // Capped at 99 so that 100 is posted only by the completion branch
                            // below.
                            myProgress = myProgress > 99 ? 99 : myProgress;
                                // Completion is reported when the last part, with index partCount
                                // - 1, reports SUCCEEDED. That state always makes myProgress 100,
                                // capped to 99, so the 99 test holds then.
                                if(progress.getPartCount() == progress.getPartIndex() + 1 && (myProgress == 99)
                                        && progress.getState() == B2UploadState.SUCCEEDED) {

                                        largeFileCompleted = true;
                                        lastProgress = 100;
                                        setProgressAsync(new Data.Builder().putInt("progress", (int) lastProgress).build());
                                        UploadNotificationUtils.updateNotificationProgress(localFileName, (int) lastProgress, notificationId, mNotificationManager, builder, context);

                                        UploadNotificationUtils.showFinalUploadNotification(notificationId, localFileName, true, context, "", false);
                                        DownloadStatusNotifier.broadcastProgress(context, remoteFileName, 0L, 0L);
                                         workLog.put("TIME_TAKEN",convertMillis(System.currentTimeMillis() - startTime));
                                         workLog.put("PROGRESS_VALUE",lastProgress);
                                         workLog.put("STATUS", "Completed Successfully");
                                         sendFirebaseLog();

                                }else {
                                    // Finished parts count as full shares, plus the current part's
                                    // share scaled by bytesSoFar over length. For example, 3 parts
                                    // at index 1 with 50 of 100 bytes gives 33 + 33*50/100 = 33 +
                                    // 16 = 49.
                                    double calc = ((double)(progress.getPartIndex()*percent) + (double)(((percent*progress.getBytesSoFar())/progress.getLength())));
                                    lastProgress = (int)calc;
                                    setProgressAsync(new Data.Builder().putInt("progress", (int) lastProgress).build());
                                    UploadNotificationUtils.updateNotificationProgress(localFileName, (int) lastProgress, notificationId, mNotificationManager, builder, context);
                                }

                                 }
                    }, executor);


            // Decided only by the flag the listener set while the store call ran.
            if(largeFileCompleted)
                return new Data.Builder()
                        .putString("ERROR", "SUCCESS")
                        .putString("filenamee", localFileName)
                        .putString("filesizee", fileSize)
                        .build();

            else
                return new Data.Builder()
                        .putString("ERROR", "FAILED")
                        .putString("filenamee", localFileName)
                        .putString("filesizee", fileSize)
                        .build();

        } catch (B2Exception e) {

            // A user cancel shows "Upload Cancelled" and logs the error locally, without writing
            // workLog to Firestore.
            if(isItCancelled) {
                UploadNotificationUtils.showFinalUploadNotification(notificationId, localFileName, false, context, "Upload Cancelled", false);
                LogUtils.getInstance().logUploadError(localFileName, "Upload Cancelled", fileLength, startTime, System.currentTimeMillis());
                return new Data.Builder()
                        .putString("ERROR", "CANCELLED")
                        .putString("filenamee", localFileName)
                        .putString("filesizee", fileSize)
                        .build();
            }

            // Any other B2Exception is recorded in workLog, sent to Firestore, reported, shown and
            // logged, and its message is returned as "errMsg".
            String errMsg = e.getLocalizedMessage();
            workLog.put("ERROR_MESSAGE",errMsg);
            workLog.put("TIME_TAKEN",convertMillis(System.currentTimeMillis() - startTime));
            workLog.put("STATUS", "FAILED");
            workLog.put("PROGRESS_VALUE",lastProgress);

               sendFirebaseLog();

            ExceptionUtil.reportException(TAG, e);
            UploadNotificationUtils.showFinalUploadNotification(notificationId, localFileName, false, context, errMsg, false);
            LogUtils.getInstance().logUploadError(localFileName, errMsg, fileLength, startTime, System.currentTimeMillis());

            Data output = new Data.Builder()
                    .putString("ERROR", "FAILED")
                    .putString("filenamee", localFileName)
                    .putString("errMsg", errMsg)
                    .putString("filesizee", fileSize)
                    .build();

            e.printStackTrace();

            return output;


        } finally {
            // Runs on every exit path. Exceptions, including those from an executor never created
            // because the failure came before the pool existed, are printed.
            try {
                client.close();
                B2ExecutorUtils.shutdownAndAwaitTermination(executor, 10, 10);
            }catch (Exception e) { e.printStackTrace(); }
        }

    }

    /**
     * Sends the whole file in one request whose listener posts progress and sets
     * smallFileCompleted on success. It returns SUCCESS or FAILED Data by that flag, and turns any
     * exception into FAILED Data with "errMsg". Because it declares throws Exception, anything its
     * own catch does not handle propagates to doWork.
     */
    private Data handleUpload(String queueId,
                              String bucketId,
                              String bucketName,
                              String localFileName,
                              String filePath,
                              String remoteFilePath,
                              int notificationId,
                              long fileLength ) throws Exception
    {

        String fileName = localFileName;

        //firebase
        long startTime = System.currentTimeMillis();
        workLog.put("HANDLE_PROGRAM", "handleUpload");

        //create notification
        Notification notification = UploadNotificationUtils.showInitialProgress(notificationId, localFileName, context);

        if (notification != null) {
            setForegroundAsync(new ForegroundInfo(notificationId, notification));
        }

        final B2AccountAuthorization accountAuth =
                SessionManager.getB2AccountAuthorization(context);


        try {
            workLog.put("B2_CLIENT", "Successfully created client");

            // Posts 0 first, so observers see a value before any bytes are sent.
            setProgressAsync(new Data.Builder().putInt("progress", 0).build());

            B2FileContentSource source = B2FileContentSource.builder(new File(filePath))
                    .build();
            workLog.put("B2_SOURCE", "Successfully created source");

            if (remoteFilePath != null && !remoteFilePath.isEmpty()) {
                fileName = remoteFilePath + localFileName;
            }

            workLog.put("FILE_NAME", fileName);

            //notification for upload
            NotificationCompat.Builder builder = UploadNotificationUtils.setupUploadProgress( fileName, context);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            B2UploadFileRequest request = B2UploadFileRequest.builder(bucketId, fileName,
                            "b2/x-auto", source)
                    .setListener(new B2UploadListener() {
                        @Override
                        public void progress(B2UploadProgress progress) {
                            // Progress is posted only while the worker has not been stopped, so a
                            // stopped worker also never sets smallFileCompleted.
                            if (!isStopped()) {
                                // only update the progress if the worker has not been stopped
                                long percent = progress.getState() == B2UploadState.SUCCEEDED ?
                                        100 : progress.getBytesSoFar() * 100 / progress.getLength();
                                percent = percent > 99 ? 99 : percent;
                                // Shifts the range up by one. For example, 0 bytes gives 1, 50 of
                                // 100 bytes gives 51, and SUCCEEDED gives 100, capped to 99, plus
                                // 1 = 100.
                                lastProgress = percent + 1 ;
                                // The SUCCEEDED state always yields 99 after the cap, so this
                                // check marks exactly the success callback.
                                if((percent == 99) && progress.getState() == B2UploadState.SUCCEEDED ) {
                                    smallFileCompleted = true;
                                }

                                setProgressAsync(new Data.Builder().putInt("progress", (int) lastProgress).build());

                                UploadNotificationUtils.updateNotificationProgress(localFileName, (int) lastProgress, notificationId, mNotificationManager, builder, context);

                            }
                        }
                    })
                    .build();

            // Blocks until the request ends; smallFileCompleted is read only after it returns.
            client.uploadSmallFile(request);


            if(smallFileCompleted) {

                UploadNotificationUtils.showFinalUploadNotification(notificationId, localFileName, true, context, "", false);
                DownloadStatusNotifier.broadcastProgress(context, fileName, 0L, 0L);

                workLog.put("TIME_TAKEN",convertMillis(System.currentTimeMillis() - startTime));
                workLog.put("PROGRESS_VALUE",lastProgress);
                workLog.put("STATUS", "Completed Successfully");
                sendFirebaseLog();

                return new Data.Builder()
                        .putString("ERROR", "SUCCESS")
                        .putString("filenamee", localFileName)
                        .putString("filesizee", fileSize)
                        .build();
            }else{
                return new Data.Builder()
                        .putString("ERROR", "FAILED")
                        .putString("filenamee", localFileName)
                        .putString("filesizee", fileSize)
                        .build();
            }



        } catch (Exception e) {

            // Any exception is recorded in workLog and sent to Firestore before the notification
            // and the local log are updated.
            String errMsg = e.getLocalizedMessage();

            workLog.put("ERROR_MESSAGE",errMsg);
            workLog.put("TIME_TAKEN",convertMillis(System.currentTimeMillis() - startTime));
            workLog.put("STATUS", "FAILED");
            workLog.put("PROGRESS_VALUE",lastProgress);
            sendFirebaseLog();

            ExceptionUtil.reportException(TAG, e);
            // errMessage(null) always returns "Unknown Error", so the notification shows that text
            // while errMsg goes into the output and logs.
            UploadNotificationUtils.showFinalUploadNotification(notificationId, localFileName, false, context, errMessage(null), false);
            LogUtils.getInstance().logUploadError(localFileName, errMsg, fileLength, startTime, System.currentTimeMillis());

            Data output = new Data.Builder()
                    .putString("ERROR", "FAILED")
                    .putString("filenamee", localFileName)
                    .putString("errMsg", errMsg)
                    .putString("filesizee", fileSize)
                    .build();

            e.printStackTrace();
            return output;


        }finally {
            // Closing the shared client here means this worker instance cannot upload again with
            // it.
            try{
                client.close();
            }catch (Exception e){ e.printStackTrace();}
        }

    }

    /**
     * Maps the code "901" to "Network Error"; null or any other value gives "Unknown Error".
     */
    private String errMessage(String err) {
        if ("901".equals(err)) return "Network Error";
        else return "Unknown Error";
    }

    /**
     * Adds workLog as a new document with a generated id in the "UploadWork" collection, so each
     * call adds another document. The write is asynchronous; the worker does not wait for it, and
     * both listeners do nothing.
     */
    private void sendFirebaseLog() {
        db.collection("UploadWork")
                .add(workLog)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });
    }
    /**
     * Formats as hours:minutes:seconds with hours not wrapped at 24; for example, 3,725,000 ms
     * gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so "01:02:05".
     */
    private static String convertMillis(long millis){
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),  TimeUnit.MILLISECONDS.toMinutes(millis) -TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),  TimeUnit.MILLISECONDS.toSeconds(millis) -TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)) );
    }

    /**
     * Avoids repeating the maker when the model already starts with it, ignoring case. For
     * example, "maker" and "X1" give "Maker X1", while "maker" and "maker X1" also give "Maker
     * X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Only the first character is upper-cased and the rest is kept as is; null or empty input
     * gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

}
