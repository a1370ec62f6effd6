/*
 * Turns content URIs chosen by the user into background uploads. An AsyncTask walks the list, and
 * for each URI it reads the display name, copies the content into the app's external Temp
 * directory, and enqueues a OneTimeWorkRequest for UploadWorker with bucket, path and file details
 * as input data. Every request carries a tag built from the user's email and the current date, and
 * the LiveData getter and queries filter on that tag. Cancelled work IDs go into a static set
 * before WorkManager is asked to cancel. Failures that escape enqueueJobNow are written as
 * documents to a Firestore collection.
 */
package com.evrinor.android.b2upload;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.StringUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RequiresApi(api = Build.VERSION_CODES.N)
public class UploadViewModel extends AndroidViewModel {

    static boolean running;
    public static final String EXTRA_BUCKET_ID = "BUCKET_ID";
    public static final String EXTRA_BUCKET_NAME = "BUCKET_NAME";
    public static final String EXTRA_USER_EMAIL = "USER_EMAIL";
    public static final String EXTRA_REMOTE_FILE_PATH = "REMOTE_FILE_PATH";
    public static final String EXTRA_QUEUE_ID = "QUEUE_ID";
    /**
     * Static, so IDs cancelled through any instance collect here; nothing in this class removes
     * them, and getCancelledSet hands out the set itself.
     */
    private static Set<UUID> cancelledSet = new HashSet<>();
    public static final String FILE_URI = "fileUri";
    public static final String FILE_NAME = "filename";
    public boolean showAll = false;
    private boolean useWorkMgr = true;
    /**
     * Static and overwritten by every constructor call, so all instances share the tag of the most
     * recently created one.
     */
    private static String TAG_OUTPUT;
    public static final String WORKJOB_STRING = "WWWORKKKJOBS24RpRR";

    private LiveData<List<WorkInfo>> mSavedWorkInfo;
    private WorkManager mWorkManager;
    String userEmail;
    FirebaseFirestore db;

    public static Set<UUID> getCancelledSet() {
        return cancelledSet;
    }

    public LiveData<List<WorkInfo>> getOutputWorkInfo() { return mSavedWorkInfo; }

    public UploadViewModel(Application application) {
        super(application);

        userEmail = SessionManager.getUserEmailAddress(application);
        // Built only after userEmail is set. Because the yyyy-MM-dd date is part of the tag, a
        // ViewModel created on a later day gets a new tag, and work enqueued earlier no longer
        // appears in the tag-filtered LiveData.
        TAG_OUTPUT = WORKJOB_STRING + userEmail + getDate();
        BackblazeApplication.get();
        mWorkManager = BackblazeApplication.getWorkMgr();
        // Bound to the tag as it stands now; a later change to TAG_OUTPUT does not affect this
        // LiveData.
        mSavedWorkInfo = mWorkManager.getWorkInfosByTagLiveData(TAG_OUTPUT);

        db = FirebaseFirestore.getInstance();
    }

    private String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * The states listed are all six WorkInfo states, so finished, failed and cancelled uploads
     * under the tag are returned along with pending ones.
     */
    public LiveData<List<WorkInfo>> showOnlyRunningEnqueued() {
        WorkQuery query = WorkQuery.Builder
                .fromTags(Arrays.asList(TAG_OUTPUT))
                .addStates(Arrays.asList(
                        WorkInfo.State.ENQUEUED,
                        WorkInfo.State.BLOCKED,
                        WorkInfo.State.RUNNING,
                        WorkInfo.State.SUCCEEDED,
                        WorkInfo.State.CANCELLED,
                        WorkInfo.State.FAILED
                ))
                .addUniqueWorkNames(Arrays.asList())
                .build();

        return mWorkManager.getWorkInfosLiveData(query);
    }


    /**
     * Returns only RUNNING work under the current tag; the empty unique-name list adds no name
     * filter.
     */
    public LiveData<List<WorkInfo>> showAllRunningStatus() {
        WorkQuery query = WorkQuery.Builder
                .fromTags(Arrays.asList(TAG_OUTPUT))
                .addStates(Arrays.asList(
                        WorkInfo.State.RUNNING
                ))
                .addUniqueWorkNames(Arrays.asList())
                .build();

        return mWorkManager.getWorkInfosLiveData(query);
    }


    /**
     * The ID is added to the static set before cancellation is requested, so it is already present
     * by the time the work stops.
     */
    public void cancelJob(UUID id) {
        cancelledSet.add(id);
        mWorkManager.cancelWorkById(id);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void processReturnedFiles(ArrayList<Uri> uris, String bucketId, String bucketName, String currentPath) {
        // useWorkMgr starts true and nothing in this class changes it; if it were false the call
        // would do nothing.
        if (useWorkMgr) {
            processReturnedFilesWkMgr(uris, bucketId, bucketName, currentPath);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void processReturnedFilesWkMgr(ArrayList<Uri> uris, String bucketId, String bucketName, String path) {
        //AsyncTask to enqueue jobs in background.
        new MyAsyncTasks(bucketId, bucketName, uris, path).execute();
    }

    /**
     * Runs the enqueue loop off the main thread because each file is fully copied to local storage
     * before its request is built.
     */
    public class MyAsyncTasks extends AsyncTask<String, String, String> {
        String bucketId, bucketName, path;
        ArrayList<Uri> uris;
        int loopId;

        public MyAsyncTasks(String bucketId, String bucketName, ArrayList<Uri> uris, String curPath) {
            this.bucketId = bucketId;
            this.bucketName = bucketName;
            this.uris = uris;
            path = curPath;
        }

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        protected String doInBackground(String... params) {
            // The index is passed on so each file gets its own start delay.
            for (int i = 0; i < uris.size(); i++) {
                enqueueUploadJob(i, bucketId, bucketName, uris.get(i), path);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before any file is copied or enqueued, so the count is the
            // number of URIs handed in.
            String message = uris.size() + " files successfully queued";
            Toast.makeText(UploadViewModel.this.getApplication(),message,Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Splits milliseconds into hours, minutes and seconds by subtracting the whole larger units;
     * e.g. 3,723,000 ms gives 1 h, 62 − 60 = 2 min and 3,723 − 3,720 = 3 s, printed as 01:02:03.
     * Hours do not wrap, so 90,000,000 ms prints 25:00:00.
     */
    private static String convertMillis(long milliseconds) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
        );
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    void enqueueJobNow (int i, String queueId, String bucketId, String bucketName, String path, Map<String, Object> map, Uri uri) {

        long fileSize;
        // queryName runs outside the try below, so a failed name lookup propagates to
        // enqueueUploadJob instead of being caught here.
        String filename = queryName(getApplication().getContentResolver(), uri);
        // E.g. the fourth file (i = 3) waits 30 seconds before it can run.
        int delaySeconds = i * 10; // stagger start times so jobs don't all launch at once

        try {
            // copyFileToTemp catches its own errors and returns 0, so a failed copy still reaches
            // the enqueue, with the tag var2=0.
            fileSize = copyFileToTemp(uri.toString(), filename, queueId);
            String formattedFileSize = StringUtil.formatFileSize(getApplication(), fileSize);

            // The name and both sizes travel as tags on the request; only the name is also put in
            // the input data.
            String nameTag = "var1=" + filename;
            String sizeTag = "var2=" + fileSize;
            String formattedSizeTag = "var3=" + formattedFileSize;
            OneTimeWorkRequest uploadWorkRequest =
                    new OneTimeWorkRequest.Builder(UploadWorker.class)
                            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                            .setInputData(createUploadParam(queueId + "",  userEmail, bucketId, bucketName, path, map, uri, filename))
                            .addTag(TAG_OUTPUT)
                            .addTag(nameTag)
                            .addTag(sizeTag)
                            .addTag(formattedSizeTag)
                            .build();
            uploadWorkRequest.getId();
            // The unique name comes from the display name only. Files with the same name chain
            // under APPEND_OR_REPLACE and run one after another. A failed or cancelled predecessor
            // is dropped, so the appended work starts a new chain instead of failing with it.
            String uniqueWorkName = nameTag;

            // Append to any unfinished work with the same file name.
            mWorkManager.enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.APPEND_OR_REPLACE, uploadWorkRequest);

        }
        catch (Exception e) {
            // Errors are printed and not rethrown, so the caller's catch and its Firestore log do
            // not see them.
            e.printStackTrace();
        }

    }


    /**
     * Counts bytes by reading the stream to its end, leaving it exhausted and open. bufferSize
     * must be positive, since a read into an empty array returns 0 and never -1.
     */
    public static long length(InputStream input, int bufferSize) throws IOException
    {
        byte[] buffer = new byte[bufferSize];
        long length = 0;
        long counter;
        while ((counter = input.read(buffer)) != -1){
            length += counter;
        }
        return length;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    void enqueueUploadJob(int i, String bucketId, String bucketName, Uri uri, String path) {

        // The nanoTime value is both the worker's queue ID and the prefix of the temp file name,
        // which keeps files that share a display name apart.
        String queueId = "" + System.nanoTime();
        // The map is merged into the worker's input data and, on failure, becomes the Firestore
        // log document.
        Map<String, Object> map = new HashMap<>();
        map.put(EXTRA_QUEUE_ID, queueId);
        try {
            enqueueJobNow(i, queueId, bucketId, bucketName, path, map, uri);
            map.put("ENQUEUE_STATUS", "File Successfully enqueued");

        } catch (Exception e){
            // Reached by exceptions thrown before enqueueJobNow's own try, such as a failed
            // display-name lookup.
            map.put("ENQUEUE_STATUS", "File Failed to enqueue file" + e.getLocalizedMessage());
            sendFirebaseLog(map);
            e.printStackTrace();
        }

    }

    /**
     * Reads DISPLAY_NAME from the first row. A null cursor, an empty result or a missing column
     * (index -1) makes this throw rather than return null.
     */
    private String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor = resolver.query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();

        return name;
    }

    private Data createUploadParam(String queueId, String email, String bucketId, String bucketName, String remoteFilePath, Map<String, Object> param, Uri uri, String filename) {

        Data.Builder uploadParam = new Data.Builder();
        // Without a bucket ID or remote path the worker gets empty input data rather than a
        // partial set.
        if ((bucketId == null) || (remoteFilePath == null)) {
            return uploadParam.build();
        }
        else {

            uploadParam.putString(EXTRA_BUCKET_ID, bucketId);
            uploadParam.putString(EXTRA_BUCKET_NAME, bucketName);
            uploadParam.putString(EXTRA_USER_EMAIL, email);
            uploadParam.putString(EXTRA_REMOTE_FILE_PATH, remoteFilePath);
            uploadParam.putString(EXTRA_QUEUE_ID, queueId);
            uploadParam.putString(FILE_URI, uri.toString());
            uploadParam.putString(FILE_NAME, filename);
            // Applied last, so map entries override same-named keys above; EXTRA_QUEUE_ID is
            // rewritten with the same queue ID.
            uploadParam.putAll(param);

        }
        return uploadParam.build();
    }

    /**
     * The write is asynchronous and both listeners are empty, so whether the log reaches the
     * UploadWork collection is not acted on.
     */
    private void sendFirebaseLog(Map<String, Object> paramMap) {
        // Add a new document with a generated ID
        db.collection("UploadWork")
                .add(paramMap)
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

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private long copyFileToTemp(String uriString, String filename, String queueId) {
        Uri uri = Uri.parse(uriString);

        // Null when external storage is unavailable; the exception that follows is caught below
        // and the method returns 0.
        File externalDir = getApplication().getExternalFilesDir("Temp");

            try {
                InputStream inputStream = getApplication().getContentResolver().openInputStream(uri);
                // The display name is looked up again here; the queue ID prefix keeps same-named
                // files from overwriting each other.
                String tempName = queueId + queryName(getApplication().getContentResolver(), uri);
                String tempPath = externalDir +  "/" + tempName;
                File tempFile = new File(tempPath);
                // Rejects names that resolve outside the Temp directory: with queue ID 123, a
                // display name of a/../../b makes Temp/123a/../../b canonicalize to a path outside
                // Temp, so the copy is refused.
                if (!tempFile.getCanonicalPath().startsWith(externalDir.getCanonicalPath() + File.separator)) {
                    inputStream.close();
                    throw new IOException("Invalid file name: " + tempName);
                }
                OutputStream output = new FileOutputStream(tempFile);
                // Constructing the FileOutputStream creates the file, so this check passes
                // whenever the constructor returned.
                if (tempFile.exists()){
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    // Copies in 1 KB chunks until read returns -1 or 0.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        output.write(buffer, 0, bytesRead);
                    }
                output.close();
                inputStream.close();
                }
                // The size of the file on disk is returned and becomes the var2 tag.
                return tempFile.length();
            } catch (Exception e) {
                e.printStackTrace();
            }
        return 0;
    }

}
