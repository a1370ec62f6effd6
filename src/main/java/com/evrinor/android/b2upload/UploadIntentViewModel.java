/*
 * Queues files the user picks for upload to a storage bucket, and restarts uploads that have
 * stalled. processReturnedFiles starts an AsyncTask that handles each URI in turn: it inserts a
 * queue row through B2UploadFileRepository, copies the content into the app's external "Temp"
 * folder with copyFileToTemp, and then either records the length and starts B2UploadService or
 * marks the row as failed. retryUploads and checkIfRunning compare the first unfinished row's id
 * and progress with values saved in preferences. When these have not changed between checks, every
 * unfinished row is restarted. The static fields retryTimer, retryControl, running and
 * cancelledSet are shared by every instance of the view model.
 */
package com.evrinor.android.b2upload;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.WorkInfo;

import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.android.utils.PreferencesUtil;
import com.evrinor.android.utils.StringUtil;
import com.evrinor.b2.client.B2StorageClient;
import com.evrinor.b2.client.structures.B2FileVersion;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class UploadIntentViewModel extends AndroidViewModel {

    private B2UploadFileRepository mB2UploadFileRepository;
    /**
     * Read directly with getValue in checkIfRunning. If no list has loaded yet, that call yields
     * null, and the exception from files.size() is caught there, so the check does nothing.
     */
    private LiveData<List<B2UploadFile>> mAllUploadFiles;

    private LiveData<List<WorkInfo>> mSavedWorkInfo;

    FirebaseFirestore db;

    private static String TAG_OUTPUT;
    public static final String WORKJOB_STRING = "WWWORKKKJOBS24RpRR";
    public static final String EXTRA_BUCKET_ID = "BUCKET_ID";
    public static final String EXTRA_BUCKET_NAME = "BUCKET_NAME";
    public static final String EXTRA_USER_EMAIL = "USER_EMAIL";
    public static final String EXTRA_REMOTE_FILE_PATH = "REMOTE_FILE_PATH";
    public static final String EXTRA_QUEUE_ID = "QUEUE_ID";
    public static final String FILE_URI = "fileUri";
    public static final String FILE_NAME = "filename";
    private final String lowStorageWarning = " low internal storage space";
    /**
     * Static, so every instance shares one set, and getCancelledSet hands out this same set rather
     * than a copy.
     */
    private static Set<UUID> cancelledSet = new HashSet<>();
    public boolean showAll = false;
    private boolean useWorkMgr = true;
    /**
     * 1024 × 1024 × 512 = 536,870,912 bytes. The product stays below the int maximum, so it is
     * exact before being widened to long.
     */
    final long lowSpaceThreshold = 1024 * 1024 * 512;
    /**
     * Set in the constructor and set again at the start of each doInBackground on the background
     * thread. getAllSortedFiles filters by whatever value it holds when called.
     */
    String userEmail;

    public Set<UUID> getCancelledSet(){
        return cancelledSet;
    }
    public UploadIntentViewModel(@NonNull Application application) {
        super(application);

        userEmail = SessionManager.getUserEmailAddress(application);


        mB2UploadFileRepository = new B2UploadFileRepository(application);

        mAllUploadFiles = mB2UploadFileRepository.getAllUploadFiles();

        db = FirebaseFirestore.getInstance();

        // Each time this view model is created, removes the finished and failed rows older than a
        // day. Queued, running and cancelled rows stay.
        new B2UploadFileRepository(getApplication()).deleteAll();

    }

    public LiveData<List<B2UploadFile>> getAllUploadFiles() { return mAllUploadFiles; }

    /**
     * The sort key and direction are passed through unchanged, and userEmail limits the rows to
     * the current account.
     */
    public LiveData<List<B2UploadFile>> getAllSortedFiles(String sortBy, boolean isAsc){
        return mB2UploadFileRepository.getAllSortedFiles(sortBy, userEmail, isAsc);

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    @Override
    protected void onCleared () {
        super.onCleared();
    }

    /**
     * Formats today's date in the default time zone as a four-digit year, a month and a day,
     * joined by hyphens.
     */
    private String getDate(){

        String datePattern = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);
        return simpleDateFormat.format(new Date());
    }

    /**
     * Writes progress -2 to the row. This lies outside the 0..99 range that checkIfRunning and
     * reloadUpload treat as unfinished, so a cancelled row is never restarted by them. The local
     * broadcast then tells listeners on "UploadChanges" which QUEUE_ID was cancelled.
     */
    public void cancelJob(long id) {

        B2UploadFileRepository repository = new B2UploadFileRepository(BackblazeApplication.get());
        repository.update(id, -2);

        Intent intent = new Intent("UploadChanges");
        intent.putExtra("state", "Cancel");
        intent.putExtra("QUEUE_ID", id);
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
    }

    /**
     * useWorkMgr starts true, so calls go on to processReturnedFilesWkMgr. Nothing runs when it is
     * false.
     */
    public void processReturnedFiles(ArrayList<Uri> files, String bucketId, String bucketName, String currentpath){
        if (useWorkMgr){

            processReturnedFilesWkMgr(files, bucketId, bucketName, currentpath);
        }
    }

    public void processReturnedFilesWkMgr(ArrayList<Uri> files, String bucketId, String bucketName, String currentpath) {

        // Each call builds a new task. AsyncTask.execute uses the serial executor, so batches from
        // separate calls are processed one after another.
        new MyAsyncTasks(bucketId, bucketName, files, currentpath).execute();
    }

    /**
     * A non-static inner class, so the background work reads and writes the enclosing view model's
     * userEmail and uses its Application.
     */
    public class MyAsyncTasks extends AsyncTask<String, String, String> {
        String bucketId;
        String bucketName;
        ArrayList<Uri> uris;
        String path;
        /**
         * Filled in doInBackground and read in onPostExecute on the main thread after the
         * background work has finished.
         */
        ArrayList<String> warnings=new ArrayList<>();
        public MyAsyncTasks(String bucketId, String bucketName, ArrayList<Uri> files, String currentpath) {
            this.bucketId = bucketId;
            this.bucketName = bucketName;
            uris = files;
            path = currentpath;
        }
        int loopId;
        @Override
        protected String doInBackground(String... strings) {

            // Refreshed here so that rows are tagged with the account signed in when the batch
            // runs, not the one from construction.
            userEmail = SessionManager.getUserEmailAddress(getApplication());

            // Free space is checked only once, before the loop. A low reading adds a warning but
            // does not stop any file from being queued.
            if (getAvailableDiskSpace() < lowSpaceThreshold) {
                warnings.add("Warning : " + lowStorageWarning);
            }

            long filelength;
            for (int j=0; j<uris.size();j++) {

                // queueId is both the row id and the temp file prefix. For example, 123456789 and
                // "a.jpg" give the temp name "123456789a.jpg", which is the same name
                // copyFileToTemp builds from tempPrefix plus the queried display name.
                long queueId = System.nanoTime();
                String tempPrefix = ""+ queueId;
                String fileName = queryName(getApplication().getContentResolver(), uris.get(j));

                B2UploadFile uploadFile;

                uploadFile = new B2UploadFile(fileName,"0 Byte", 0L, 0, queueId,
                        bucketId, bucketName, uris.get(j).toString(), path, userEmail, "", System.currentTimeMillis());

                B2UploadFileRepository repository = new B2UploadFileRepository(getApplication());
                // The row is inserted before the copy starts. Each of the three branches below
                // then updates that same queueId.
                repository.insert(uploadFile);
                filelength = copyFileToTemp(uris.get(j).toString(), fileName, tempPrefix);

                // Positive means a full copy, so the size text is stored and the upload service
                // starts. -1 means space ran low, so the partial temp file is deleted and the row
                // gets length -1 with the storage message. 0 records "Unknown Error". Both failure
                // branches pass -1 as the last argument.
                if (filelength > 0) {
                    String len = StringUtil.formatFileSize(getApplication(), filelength);
                    new B2UploadFileRepository(getApplication()).updateFileLength(queueId, filelength, len, "", 0);

                    B2UploadService.startUpload(getApplication().getBaseContext(), queueId,
                            bucketId, bucketName, uris.get(j).toString(), path, fileName);

                }else if (filelength == -1) {

                    filelength = 0;
                    String len = filelength + " Byte";
                    deleteTempFiles(tempPrefix +fileName);
                    new B2UploadFileRepository(getApplication()).updateFileLength(queueId,-1 ,len, " " + lowStorageWarning, -1);

                } else {

                    filelength = 0;
                    String len = filelength + " Byte";
                    deleteTempFiles(tempPrefix +fileName);
                    new B2UploadFileRepository(getApplication()).updateFileLength(queueId,filelength,len, " Unknown Error", -1);

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Any warning replaces the success toast. The success text counts every URI passed in,
            // whatever each copy returned.
            if (warnings.size() > 0){
                String toastText = "";
                for(int i=0;i<warnings.size();i++)
                    toastText = toastText + " " + warnings.get(i);
                Toast.makeText(getApplication(), toastText, Toast.LENGTH_SHORT).show();
            }else {
                String toastText = uris.size() + " files successfully queued";
                Toast.makeText(getApplication(), toastText, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Multiplies block size by available blocks on the data partition. For example, 4096 × 131,072
     * = 536,870,912, which equals lowSpaceThreshold, so it is not below it and no warning is
     * raised.
     */
    public static long getAvailableDiskSpace(){
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = fs.getBlockSizeLong();
        long availableBlocks = fs.getAvailableBlocksLong();
        return blockSize * availableBlocks;
    }

    /**
     * Splits the milliseconds into hours, leftover minutes and leftover seconds. For example,
     * 3,723,000 ms gives 1 h, 62 − 60 = 2 min and 3723 − 3720 = 3 s, which prints "01:02:03".
     * Hours are not wrapped at 24.
     */
    private static String convertMillis(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Reads the stream to its end and sums the byte count of each read, so the stream is consumed.
     * Reads may return fewer bytes than bufferSize, and only the -1 end marker stops the loop.
     */
    public static long lengths(InputStream stream, int bufferSize) throws IOException {
        byte[] buf = new byte[bufferSize];
        long result = 0;

        for (long len = stream.read(buf); len != -1L; len = stream.read(buf)) {
            result += len;
        }
        return result;
    }

    // To fetch file name by given URI
    private String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        // Get column index of the display name
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    /**
     * Builds the input data to pass into a worker.
     *
     * @param queueID  Queue Id
     * @param userEmail  User email
     * @param bucketID  Bucket Id
     * @param bucketName  Bucket Name
     * @return Data, empty if bucketID or remotePath is null
     */

    private Data createUploadParam(String queueID, String userEmail, String bucketID, String bucketName, String remotePath, Map<String, Object> map,Uri fileUri, String fileName){

        // The builder stays empty unless both bucketID and remotePath are non-null. The map is
        // added last, so any of its keys that match the fixed keys overwrite those values.
        Data.Builder data = new Data.Builder();

        if (bucketID != null && remotePath != null) {

            data.putString(EXTRA_BUCKET_ID, bucketID);
            data.putString(EXTRA_BUCKET_NAME, bucketName);
            data.putString(EXTRA_USER_EMAIL, userEmail);
            data.putString(EXTRA_REMOTE_FILE_PATH, remotePath);
            data.putString(EXTRA_QUEUE_ID, queueID);
            data.putString(FILE_URI, fileUri.toString());
            data.putString(FILE_NAME, fileName);
            data.putAll(map);
        }

        return data.build();
    }


    /**
     * Adds the map as a new document with a generated id in the "UploadWork" collection. Both
     * listeners have empty bodies, so the outcome is ignored.
     */
    private void sendFirebaseLog(Map<String, Object> log) {

        db.collection("UploadWork")
                .add(log)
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

    private void listTempFiles(File folder){
        // walks the directory tree recursively without acting on the files
        if (folder.isDirectory()) {
            File[] list = folder.listFiles();
            if (list != null) {
                for ( File f : list ) {
                    if (f.isDirectory()) {
                        listTempFiles( f );
                    }
                }
            }
        }
    }
    /**
     * Returns the copied length when positive, -1 when free space fell below lowSpaceThreshold
     * during the copy, and 0 when the file is empty, lands outside Temp, or anything throws. The
     * caller in doInBackground depends on exactly these three cases.
     */
    private long copyFileToTemp(String fileString, String fileName, String tempPrefix) {
        long result = 0;
        Uri fileUri = Uri.parse(fileString);
        int BUFFER = 1024;
        byte[] buffer = new byte[BUFFER];
        long readCount = 0;

        // The app-specific external "Temp" directory is where every temp copy is kept, and
        // deleteTempFiles looks in the same directory.
        File folder = getApplication().getExternalFilesDir("Temp");

        try {
            InputStream inputStream = getApplication().getContentResolver().openInputStream(fileUri);
            // The display name comes from the content provider and can contain path parts. That is
            // why the canonical path is checked next before anything is written.
            String tempName = tempPrefix + queryName(getApplication().getContentResolver(), fileUri);

            String tempPath = folder + "/" + tempName;

            // A name such as "../x" resolves outside Temp. In that case the stream is closed and 0
            // is returned without writing anything.
            if (!isInsideFolder(folder, new File(tempPath))) {
                if (inputStream != null)
                    inputStream.close();
                return result;
            }

            // If a file with this exact name already exists, its current length is returned and no
            // copy is made. Because names start with the nanoTime prefix, a match means this
            // queueId was copied before.
            List<File> currentFileList = new FileUtil.FileListing().getFileListing(folder);
            for (File temp: currentFileList) {
                if (temp.getName().equals(tempName)) {

                    return new File(tempPath).length();
                }
            }

            // Opening the FileOutputStream creates the file, which is what makes retFile.exists()
            // true below.
            OutputStream outputStream = new FileOutputStream(new File(tempPath));

            File retFile = new File(tempPath);

            listTempFiles(folder);
            boolean isLowOnSpace = false;
            if (retFile.exists()) {

                int noOfBytes = 0;
                while ((noOfBytes = inputStream.read(buffer)) > 0) {

                    // counts reads; free space is checked every 100000 reads
                    readCount += 1;
                    // readCount counts reads, not bytes. With a 1024-byte buffer, free space is
                    // checked at most every 100000 × 1024 = 102,400,000 bytes, and only after that
                    // many reads have happened.
                    if ((readCount % 100000 == 0) ) {
                        if (getAvailableDiskSpace() < lowSpaceThreshold) {
                            isLowOnSpace = true;
                            break;
                        }
                    }

                    // The space check runs before this write, so when it breaks out, the chunk
                    // just read is never written.
                    outputStream.write(buffer, 0, noOfBytes);


                }
                // The low-space break exits only the loop, so both streams are still closed on
                // that path.
                outputStream.close();
                inputStream.close();
            }
            // -1 takes priority over whatever partial length was written. The caller then deletes
            // the partial file by name.
            if (isLowOnSpace)
                result = -1;
            else
                result = retFile.length();

        } catch (Exception e) {
            // result has not been set yet when an exception arrives, so the caller gets 0 and
            // records "Unknown Error".
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Adding the separator stops a sibling such
     * as ".../Temp2/x" from matching the prefix ".../Temp".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Shared by every instance. Once retryControl is positive, retryUploads returns immediately,
     * and only a stuck-upload restart in checkIfRunning sets it back to 0.
     */
    static Timer retryTimer;
    static int retryControl = 0;
    static boolean running = false;
    /**
     * Only the first row with progress 0..99 is examined, because both branches break. If its id
     * and progress equal the saved pair, all unfinished rows are restarted; otherwise the pair is
     * saved. For example, saving id 42 at 30% and finding it still at 30% a minute later triggers
     * reloadUpload.
     */
    public void checkIfRunning() {
        // Each call adds one. retryUploads sets 1, its own check makes 2 and the timed check makes
        // 3, unless a restart resets it to 0 in between.
        retryControl ++;
        long lastFileId = PreferencesUtil.getCurrentUploadFile(BackblazeApplication.get().getApplicationContext());//sharedpreferences
        int lastFileProgress = PreferencesUtil.getCurrentUploadFileProgress(  BackblazeApplication.get().getApplicationContext());//sharedpreferences
        List<B2UploadFile> files = mAllUploadFiles.getValue();

        try {
            for (int i = 0; i < files.size(); i++){
                if (files.get(i).getProgress() >= 0 && files.get(i).getProgress() < 100) {
                    //file in queue but not complete
                        //check if file is same as lastFileId and the progress is the same
                    if (lastFileId == files.get(i).getId() && lastFileProgress == files.get(i).getProgress()){
                        //it is stuck, reload upload.
                        clearUnfinishedFiles(files.get(i));
                        reloadUpload(files);
                        retryControl = 0;
                        break;
                    }
                    else{
                        // Saving the current pair means the next check can only detect a stall if
                        // neither the file nor its progress has changed since now.
                        PreferencesUtil.setCurrentUploadFile(  BackblazeApplication.get().getApplicationContext(), files.get(i).getId() ) ;
                        PreferencesUtil.setCurrentUploadFileProgress( BackblazeApplication.get().getApplicationContext(), files.get(i).getProgress()) ;
                        break;
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The first check saves the current pair, and the delayed check compares against it. A stall
     * is therefore detected only when progress has not moved for about a minute.
     */
    public void retryUploads() {
        if (retryControl > 0)
            return;
        retryControl = 1;

        Toast.makeText(getApplication(), "Upload will begin in a minute...", Toast.LENGTH_SHORT).show();

        File folder = getApplication().getExternalFilesDir("Temp"); //tempFolder
        listTempFiles(folder);

        checkIfRunning();
        retryTimer = new Timer();  //Check again once after a minute
        // The anonymous TimerTask needs an effectively final local, so it cancels the Timer it was
        // scheduled on even if retryTimer is reassigned later.
        final Timer timer = retryTimer;

        TimerTask recheckTask = new TimerTask() {
            @Override
            public void run() {
                    checkIfRunning();
                    timer.cancel();
            }
        };
        // 5 × 12 × 1000 = 60,000 ms. This is a single delayed check on the Timer's own thread, not
        // a repeating one; the Timer's thread ends after it.
        retryTimer.schedule(recheckTask, 5 * 12 * 1000);


    }

    private void clearUnfinishedFiles(B2UploadFile currFile) {
        // the runnable is created but never run
        Runnable syncUnfinished = new Runnable() {
            @Override
            public void run() {
                B2StorageClient client = BackblazeApplication.getB2StorageClient(SessionManager.getB2AccountAuthorization(
                        BackblazeApplication.get()));
                // Get files that haven't completed
                try {
                    List<B2FileVersion> unfinished = client.unfinishedLargeFiles(currFile.getBucketId());
                    {

                        for (B2FileVersion unfinishedB2File : unfinished) {
                            {
                                client.deleteFileVersion(unfinishedB2File);
                                client.close();
                                client = null;
                                if (retryTimer != null)
                                    retryTimer.cancel();
                            }
                        }
                    }

                } catch (Exception e) {
                    client.close();
                    e.printStackTrace();
                }

            }
        } ;

    }

    /**
     * Every row with progress 0..99 is reset to 0 and handed back to B2UploadService with its
     * stored bucket, URI, path and filename. Rows that are at 100 or negative, including failed
     * (-1) and cancelled (-2) rows, are left alone.
     */
    private void reloadUpload(List<B2UploadFile> files) {
        for (int i = 0; i < files.size(); i++){
            B2UploadFile currFile = files.get(i);
            if (currFile.getProgress() >= 0 && currFile.getProgress() < 100) {
                    B2UploadFileRepository repository = new B2UploadFileRepository(BackblazeApplication.get());
                    repository.update(currFile.getId(), 0);

                B2UploadService.startUpload(BackblazeApplication.get().getApplicationContext(), currFile.getId(),
                        currFile.getBucketId(), currFile.getBucketName(), currFile.getFileUri(), currFile.getPath(), currFile.getFilename());

            }
        }
    }

    /**
     * Looks only at the top level of Temp and deletes files whose name matches exactly, for
     * example "123456789a.jpg". It returns quietly when Temp is not a directory, and the result of
     * delete is not checked.
     */
    private void deleteTempFiles(String fileName) {

        File folder = getApplication().getExternalFilesDir("Temp");

        if (!folder.isDirectory()) {
            return;
        }

        File[] list = folder.listFiles();

        if (list !=null) {
            for (File f : list) {

                if (f.getName().equals(fileName)) {
                    f.delete();
                }
            }
        }

    }

}
