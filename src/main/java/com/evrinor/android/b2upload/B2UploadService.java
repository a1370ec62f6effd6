package com.evrinor.android.b2upload;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.evrinor.b2.client.structures.B2FileVersion;
import com.evrinor.b2.client.structures.B2StartLargeFileRequest;
import com.evrinor.b2.client.structures.B2UploadFileRequest;
import com.evrinor.b2.client.structures.B2UploadListener;
import com.evrinor.b2.client.structures.B2UploadProgress;
import com.evrinor.b2.client.structures.B2UploadState;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * IntentService handles one intent at a time on a single worker thread, so the instance fields
 * (queueId, client, executor, workLog, lastProgress) describe only the upload in progress. The
 * cancellation receiver reads and changes them from another thread.
 */
public class B2UploadService extends IntentService {

    public static final String USER_AGENT = "BzBackupBrowser";
    private static final String TAG = B2UploadService.class.getSimpleName();
    /** An identifier of the action that should be performed. */
    private static final String ACTION_UPLOAD = "UPLOAD";
    /** A {@link String} Extra containing the identifier of the bucket to use for the upload. */
    public static final String EXTRA_BUCKET_ID = "BUCKET_ID";
    /** A {@link String} Extra containing a human readable name of {@link #EXTRA_BUCKET_ID}. */
    public static final String EXTRA_BUCKET_NAME = "BUCKET_NAME";
    /** A {@link String} Extra containing the remote path or "folder" that is prepended to the uploaded
     * file name.  If {@code null} or empty, the file name alone is used. */
    public static final String EXTRA_REMOTE_FILE_PATH = "REMOTE_FILE_PATH";

    public static final String FILE_URI = "fileUri";
    public static final String FILE_NAME = "filename";
    public static final String EXTRA_QUEUE_ID = "QUEUE_ID";
    String localFileName;
    FirebaseFirestore db;
    Map<String, Object> workLog;
    private String fileSize;
    // get queueId extra from intent, it will help us to know when cancellation is called
    // and we also need it to update our database when its done
    private long queueId;
    // size of the temp file, used for logging the upload result
    private long fileLength;
    // it will help us to receive cancellation requests for the current upload
    private final BroadcastReceiver mUploadStatusChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread. The network calls below therefore
            // run on the upload executor instead.
            BackblazeApplication.getUploadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String stateString = intent.getStringExtra("state");
                    long cancelledQid = intent.getLongExtra(EXTRA_QUEUE_ID,0);

                    // Acts only when a queue id is set for this instance, a large file is running
                    // and the global cancel flag is set for it. The broadcast id must also equal
                    // the running id, so a missing extra (default 0) never matches.
                    if (stateString.equals("Cancel")&&queueId>0&&b2FileVersion!=null&&BackblazeApplication.isValueCancelled(cancelledQid+"")&& (cancelledQid == queueId)) {
                        // mark the upload as cancelled, cancel the large file and stop the executor
                        try {
                            // Status values share one column: -2 cancelled, -1 failed (with an
                            // error text), 1 started. Anything else is the progress percent.
                            new B2UploadFileRepository(getApplication()).update(queueId, -2);
                            // b2FileVersion is the large file started in
                            // handleUploadLargeExecutor. Its fileId is what the service removes.
                            client.cancelLargeFile(b2FileVersion.getFileId());
                            LogUtils.getInstance().logUploadCancelled(localFileName);
                            executor.shutdownNow();
                            client.close();
                            // Clearing the field makes the finally block in
                            // handleUploadLargeExecutor skip a second shutdown.
                            executor = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    };
    private boolean isItLargeUpload = false;
    private B2FileVersion b2FileVersion = null;
    private ExecutorService executor = null;
    B2StorageClient client = null;
    /**
     * The last percent reported. Error paths log it as the point the upload reached.
     */
    long lastProgress=0;

    public B2UploadService() {
        super("B2UploadService");

    }

    /**
     * The receiver stays registered for the service's whole life, so cancel broadcasts arrive
     * while onHandleIntent is busy on the worker thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //Register Broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mUploadStatusChangeReceiver,
                new IntentFilter("UploadChanges"));
    }

    @Override
    public void onDestroy() {

        // Un-Register Broadcast receiver if it is active
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUploadStatusChangeReceiver);
        super.onDestroy();
        System.gc();
    }

    /**
     * The file must already be in the "Temp" external files folder under the name queueId +
     * filename. Otherwise onHandleIntent returns without uploading.
     */
    public static void startUpload(final Context context, long queueId, final String bucketId,
                                   final String bucketName, final String localFileUri,
                                   final String remoteFilePath,final String filename) {

        final Intent intent = new Intent(context, B2UploadService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_BUCKET_ID, bucketId);
        intent.putExtra(EXTRA_BUCKET_NAME, bucketName);
        intent.putExtra(EXTRA_REMOTE_FILE_PATH, remoteFilePath);
        intent.putExtra(EXTRA_QUEUE_ID, queueId);
        intent.putExtra(FILE_URI, localFileUri);
        intent.putExtra(FILE_NAME,filename);
        context.startService(intent);

    }

    /*-- initailaize database and service based on intent extra --*/

    @Override
    protected void onHandleIntent(final Intent intent) {
        db=FirebaseFirestore.getInstance();
        if (intent != null && ACTION_UPLOAD.equals(intent.getAction())) {

            queueId = intent.getLongExtra(EXTRA_QUEUE_ID, 0);
            final String bucketId = intent.getStringExtra(EXTRA_BUCKET_ID);
            final String bucketName = intent.getStringExtra(EXTRA_BUCKET_NAME);
            final String localFileUri = intent.getStringExtra(FILE_URI);
            final String remoteFilePath = intent.getStringExtra(EXTRA_REMOTE_FILE_PATH);
            localFileName=intent.getStringExtra(FILE_NAME);
            workLog = new HashMap<>();

            // The temp file name is the queueId followed directly by the file name, with no
            // separator. For example, queue 42 and "a.jpg" give "42a.jpg". Every deleteTempFiles
            // call builds the same string, so the two must stay in step.
            String currentTempFileName = getBaseContext().getExternalFilesDir("Temp") + "/" + queueId + localFileName;

            // Must run after workLog is created, because it writes resource figures into it. Its own
            // failures are only printed.
            checkResources();

            File file = new File(currentTempFileName);
            // A missing temp file or an id already marked cancelled ends the intent silently. No
            // status or notification is written.
            if (!file.exists() || BackblazeApplication.isValueCancelled(queueId+"")) {
                return;
            }
            fileLength = file.length();

            fileSize = StringUtil.formatFileSize(getBaseContext(), fileLength);
            workLog.put("FILE_SIZE",fileSize);
            workLog.put("START_TIME",System.currentTimeMillis());
            if (file.exists()) {
                System.out.println("CCC "+localFileName+" - Yes fileLength = " + fileLength);

                // 5 * 1024 * 1024 = 5,242,880 bytes. Smaller files go through uploadSmallFile. A
                // file of exactly that size or larger goes through the large-file path.
                if (fileLength < 5 * 1024 * 1024) {
                    handleUpload(queueId, bucketId, bucketName, localFileName, file.getPath(), remoteFilePath,fileSize,fileLength);
                } else {
                    handleUploadLargeExecutor(queueId, bucketId, bucketName, localFileName, file.getPath(), remoteFilePath,fileSize,fileLength);
                }

            }
        }
    }

    // Delete file from the "Temp" folder once it uploaded completely
    private void deleteTempFiles(String filename) {
        // Matches the exact name built from queueId and file name. Other temp files are left in
        // place.
        File tempFolder = getBaseContext().getExternalFilesDir("Temp");
        if (tempFolder.isDirectory()) {
            File[] files = tempFolder.listFiles();
            if (files != null) {
                for (File eachFile : files) {
                    if (eachFile.getName().equals(filename)) {
                        eachFile.delete();
                    }
                }
            }
        }
    }

    private void checkResources() {
        try {
            long freeMegs = FileUtil.getAvailableDownloadBytes()/1024/1024;
            long heapSize = Runtime.getRuntime().totalMemory();
            ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // 0x100000 is 1,048,576. The long division drops any fraction before the value becomes
            // a double.
            double availableMegs = memoryInfo.availMem / 0x100000L;
            // For example, 2 GiB available of 8 GiB total gives 25.0, stored as 25.
            double percentAvail = memoryInfo.availMem / (double) memoryInfo.totalMem * 100.0;
            workLog.put("STORAGE_AVAILABLE(GB)",""+freeMegs);
            workLog.put("AVAILABLE_MEMORY(MB)",""+availableMegs);
            workLog.put("AVAILABLE_MEMORY(%)",""+(int) percentAvail);
            workLog.put("HEAP_SIZE",heapSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    // B2 Client Used in following Method

    /**
     * Runs a large file upload in a different thread use executor
     */
    private @NonNull
    Boolean handleUploadLargeExecutor(final long queueId, final String bucketId,
                                      final String bucketName, final String localFileName,
                                      final String localFileUri, final String remoteFilePath,String filesize,final long filelength) {

        final long startTime=System.currentTimeMillis();
        isItLargeUpload=true;

        workLog.put("HANDLE_PROGRAM","handleUploadLargeExecutor");

        final int notificationId = BackblazeApplication.getNotificationIDGenerator().getNextID();
        final Notification notification = UploadNotificationUtils.
                showInitialProgress(notificationId, localFileName, getBaseContext());
        if (notification != null) {
            // Promotes the service to the foreground for the upload. When no notification is
            // returned, the upload runs without it.
            startForeground(notificationId, notification);
        }

        B2PersistableAccountAuthorization b2PersistableAccountAuthorization = SessionManager.getB2AccountAuthorization(getBaseContext());
        try {
            client = BackblazeApplication.getB2StorageClient(b2PersistableAccountAuthorization);
            workLog.put("B2_CLIENT","Successfully created client");
            // get a B2ContentSource for the soon-to-be-uploaded file.
            final B2FileContentSource source = B2FileContentSource.builder(new File(localFileUri)).build();
            workLog.put("B2_SOURCE","Successfully created source");
            //Create notification manager, builder and other helpful variables
            String fileName = localFileName;

            // The remote path is joined with no separator, so it must end in "/" to act as a
            // folder. For example, "photos/" + "a.jpg" gives "photos/a.jpg".
            if (remoteFilePath != null && !remoteFilePath.isEmpty() && remoteFilePath != "") {
                fileName = remoteFilePath + localFileName;
            }

            workLog.put("FILE_NAME",fileName);

            final String remoteFileName = fileName;

            NotificationCompat.Builder notificationBuilder = UploadNotificationUtils.setupUploadProgress(fileName, getBaseContext());

            final NotificationManager notificationManager = (NotificationManager) getBaseContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Start the large file, then store its parts from the local content on the executor.
            // The fileId of the started large file is kept so that a cancellation can cancel it.
            final String LAST_MODIFIED_INFO_KEY = "src_last_modified_millis";
            // Holds the moment the large file is started, in milliseconds. It is stored as the
            // file's "src_last_modified_millis" info.
            final long lastModifiedMillis = System.currentTimeMillis();

            final Map<String, String> fileInfo = new TreeMap<String, String>();

            fileInfo.put(LAST_MODIFIED_INFO_KEY, Long.toString(lastModifiedMillis));

            B2StartLargeFileRequest request = B2StartLargeFileRequest
                    .builder(bucketId, fileName, "b2/x-auto", fileInfo)
                    .build();

            // Stored in the field before any part is sent, so a cancel broadcast can cancel this
            // large file.
            b2FileVersion = client.startLargeFile(request);

            // One thread sends the parts one at a time.
            executor = Executors.newFixedThreadPool(1);
            // Marks the upload as started before the first progress callback.
            new B2UploadFileRepository(getApplication()).update(queueId, 1);

            client.storeLargeFileFromLocalContent(b2FileVersion, source, new B2UploadListener() {
                @Override
                public void progress(B2UploadProgress progress) {
                    // we need to check frequently if we got cancellation call, to stop uploading jobs
                    // for this reason we're checking if value isCancelledOrNot globally before updating
                    // in table using repository class.

                    if (!BackblazeApplication.isValueCancelled(queueId+"")) {
                        // Integer division, so each part's share is rounded down. With 3 parts it
                        // is 33, and with 7 parts it is 14, so in-progress values top out at 99 or
                        // 98. With more than 100 parts it is 0, and only the final 100 is ever
                        // reported.
                        int progressIncrement = 100 / progress.getPartCount();
                        long partsPercentComplete = 0;
                        if (progress.getState() == B2UploadState.SUCCEEDED) {
                            partsPercentComplete = 100;
                        } else {
                            long progressLength = progress.getLength();
                            long progressBytesSoFar = progress.getBytesSoFar();
                            partsPercentComplete = (progressBytesSoFar * 100) / progressLength;
                        }
                        // Capped so that 100 is written only by the completion branch below. A
                        // SUCCEEDED event becomes 99 here, which is why that branch tests for 99.
                        if (partsPercentComplete > 99) {
                            partsPercentComplete = 99;
                        }

                        // the upload is complete only when the last part has succeeded
                        if (progress.getPartCount() == (progress.getPartIndex() + 1) && partsPercentComplete == 99 &&
                                progress.getState() == B2UploadState.SUCCEEDED) {
                            // we got our 100 percent value at this place
                            lastProgress =  100;
                            new B2UploadFileRepository(getApplication()).update(queueId, (int) lastProgress);
                            UploadNotificationUtils.updateNotificationProgress(localFileName,
                                    (int) lastProgress,
                                    notificationId, notificationManager, notificationBuilder, getBaseContext());
                            long endTime = System.currentTimeMillis();
                            long timeTaken = endTime-startTime;

                            workLog.put("TIME_TAKEN",convertMillis(timeTaken));
                            workLog.put("PROGRESS_VALUE",lastProgress);
                            workLog.put("STATUS","Completed Successfully");
                            sendFirebaseLog();
                            deleteTempFiles(queueId + localFileName);
                            UploadNotificationUtils.showFinalUploadNotification(notificationId,
                                    localFileName, true, getBaseContext(), "",false);
                            LogUtils.getInstance().logUploadComplete(localFileName,filelength,startTime,endTime);
                        } else {
                            // overall progress: completed parts plus the share of the current part
                            double newValue =
                                    (progress.getPartIndex() * progressIncrement) + ((progressIncrement * progress.getBytesSoFar()) / progress.getLength());
                            lastProgress = (int) newValue;
                            new B2UploadFileRepository(getApplication()).update(queueId, (int) lastProgress);
                            UploadNotificationUtils.updateNotificationProgress(localFileName,
                                    (int) lastProgress,
                                    notificationId, notificationManager, notificationBuilder, getBaseContext());
                        }
                    } else {
                        // the upload was cancelled: mark it in the table and show the cancelled notification
                        new B2UploadFileRepository(getApplication()).update(queueId, -2);
                        UploadNotificationUtils.showFinalUploadNotification(notificationId,
                                localFileName, false, getBaseContext(), "", true);
                    }
                }
            }, executor);

            DownloadStatusNotifier.broadcastProgress(getBaseContext(), remoteFileName, 0, 0);

            return true;
        } catch (final B2Exception e) {
            String error = e.getLocalizedMessage();
            // Stopping the executor during a cancel can surface here as a failure. The cancel flag
            // decides whether it is recorded as -2 or as -1 with the message.
            if (BackblazeApplication.isValueCancelled(queueId + "")) {
                new B2UploadFileRepository(getApplication()).update(queueId, -2);
            } else {
                new B2UploadFileRepository(getApplication()).updateError(queueId, -1, error);
            }
            deleteTempFiles(queueId + localFileName);
            workLog.put("ERROR_MESSAGE",error);
            long endTime = System.currentTimeMillis();
            long timeTaken = endTime-startTime;
            workLog.put("TIME_TAKEN",convertMillis(timeTaken));
            workLog.put("STATUS","FAILED");
            workLog.put("PROGRESS_VALUE",lastProgress);
            sendFirebaseLog();
            UploadNotificationUtils.showFinalUploadNotification(notificationId,
                    localFileName, false, getBaseContext(), error, false);
            LogUtils.getInstance().logUploadError(localFileName,error,filelength,startTime,endTime);
            return false;
        } finally {

            // release the client and the executor
            try {
                // Runs after a cancel has already closed the client, so close may be called twice.
                // The fields end null for the next intent.
                b2FileVersion = null;
                if (client != null) {
                    client.close();
                }
                if (executor != null) {
                    executor.shutdownNow();
                }
                executor = null;
                client = null;
            } catch (final Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a file upload in a different thread.
     */
    private @NonNull
    Boolean handleUpload(final long queueId, final String bucketId,
                         final String bucketName, final String localFileName,
                         final String localFileUri, final String remoteFilePath,String fileSize,final long fileLength) {
        final long startTime=System.currentTimeMillis();
        final B2UploadFileRepository repository = new B2UploadFileRepository(getApplication());

        workLog.put("HANDLE_PROGRAM","handleUpload");

        final int notificationId = BackblazeApplication.getNotificationIDGenerator().getNextID();
        final Notification notification = UploadNotificationUtils
                .showInitialProgress(notificationId, localFileName, getBaseContext());
        if (notification != null) {
            startForeground(notificationId, notification);
        }

        B2PersistableAccountAuthorization b2PersistableAccountAuthorization = SessionManager.getB2AccountAuthorization(getBaseContext());
        try {

            client = BackblazeApplication.getB2StorageClient(b2PersistableAccountAuthorization);
            workLog.put("B2_CLIENT","Successfully created client");
            // get a B2ContentSource for the soon-to-be-uploaded file.
            final B2FileContentSource source = B2FileContentSource.builder(new File(localFileUri)).build();

            workLog.put("B2_SOURCE","Successfully created source");
            //Create notification manager, builder and other helpful variables
            String fileName = localFileName;

            if (remoteFilePath != null && !remoteFilePath.isEmpty() && remoteFilePath != "") {
                fileName = remoteFilePath + localFileName;
            }


            final String remoteFileName = fileName;
            workLog.put("FILE_NAME",remoteFileName);

            final NotificationCompat.Builder notificationBuilder = UploadNotificationUtils
                    .setupUploadProgress(fileName, getBaseContext());

            final NotificationManager notificationManager = (NotificationManager) getBaseContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // create a B2UploadFileRequest for the file to upload from the destination bucket ID,
            // the name to store the file in, the file content type and the local file,
            // with a listener that handles progress updates.
            B2UploadFileRequest.Builder reqBuilder
                                        = B2UploadFileRequest.builder(bucketId,
                                                                        fileName,
                                                                        "b2/x-auto",
                                                                        source);


            final B2UploadFileRequest request =
                    reqBuilder.setListener(new B2UploadListener() {
                        @Override
                        public void progress(final B2UploadProgress progress) {

                            // SUCCEEDED counts as 100; other events use bytes so far over total
                            // length, both longs. For example, 50 of 200 bytes gives 25.
                            long progressPercent = progress.getState() == B2UploadState.SUCCEEDED ? 100 : (progress.getBytesSoFar() * 100) / progress.getLength();
                            if (progressPercent > 99) {
                                progressPercent = 99;
                            }

                            // Shifted up by one, so stored values run from 1 to 100. A SUCCEEDED
                            // event (capped to 99) becomes 100.
                            lastProgress =  progressPercent+1;


                            // Only a SUCCEEDED event finishes the upload. It writes 100, deletes
                            // the temp file and sends the log.
                            if (progressPercent == 99 && progress.getState() == B2UploadState.SUCCEEDED) {

                                repository.update(queueId, (int) lastProgress );
                                UploadNotificationUtils.updateNotificationProgress(localFileName, (int) lastProgress,
                                        notificationId, notificationManager, notificationBuilder, getBaseContext());
                                DownloadStatusNotifier.broadcastProgress(getBaseContext(), remoteFileName, 0,
                                        0);
                                long endTime = System.currentTimeMillis();
                                long timeTaken = endTime-startTime;
                                workLog.put("TIME_TAKEN",convertMillis(timeTaken));
                                workLog.put("PROGRESS_VALUE",lastProgress);
                                deleteTempFiles(queueId + localFileName);
                                workLog.put("STATUS","Completed Successfully");
                                sendFirebaseLog();
                                LogUtils.getInstance().logUploadComplete(localFileName,fileLength,startTime,endTime);
                                UploadNotificationUtils.showFinalUploadNotification(notificationId,
                                        localFileName, true, getBaseContext(), "",false);

                            } else {

                                repository.update(queueId, (int) lastProgress);

                                UploadNotificationUtils.updateNotificationProgress(localFileName, (int) lastProgress,
                                        notificationId, notificationManager, notificationBuilder, getBaseContext());
                            }


                        }
                    }).build();

            // The listener runs during this call. By the time it returns, the completion branch
            // has already run.
            client.uploadSmallFile(request);

            return true;
        } catch (final Exception e) {

            final String error = e.getLocalizedMessage();

            // Every exception here, a cancellation included, is recorded as -1 with its message.
            new B2UploadFileRepository(getApplication()).updateError(queueId, -1, error);

            workLog.put("ERROR_MESSAGE",error);

            long endTime = System.currentTimeMillis();

            long timeTaken = endTime-startTime;

            workLog.put("TIME_TAKEN",convertMillis(timeTaken));

            workLog.put("STATUS","FAILED");

            workLog.put("PROGRESS_VALUE",lastProgress);

            sendFirebaseLog();
            ExceptionUtil.reportException(TAG, e);

            UploadNotificationUtils.showFinalUploadNotification(notificationId,
                    localFileName, false, getBaseContext(), error, false);

            LogUtils.getInstance().logUploadError(localFileName,error,fileLength,startTime,endTime);
            e.printStackTrace();
            return false;
        } finally {
            // release the client
            try {
                client.close();
                client = null;
            } catch (final Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Hours are not wrapped, and minutes and seconds are the remainders. For example, 3,725,000 ms
     * gives "01:02:05". 100 hours or more prints three or more hour digits.
     */
    private static String convertMillis(long milliseconds) {

        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.
                                toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.
                                toMinutes(milliseconds))
        );

    }

    /**
     * Adds workLog as a new document in the "UploadWork" collection. The listeners take no action,
     * so the outcome of the write has no effect on the upload status.
     */
    private void sendFirebaseLog() {

        db.collection("UploadWork").add(workLog)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

            }
        });

    }

}
