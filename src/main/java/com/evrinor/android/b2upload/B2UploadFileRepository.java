/*
 * Wraps B2UploadFileDao for callers. Reads return the DAO's LiveData or row directly, while each
 * write is handed to B2UploadRoomDatabase.databaseWriteExecutor and returns before it runs. The
 * constructor fixes the user's email once, so the unsorted list follows that user.
 */
package com.evrinor.android.b2upload;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.evrinor.android.session.SessionManager;

import java.util.List;

public class B2UploadFileRepository {

    private B2UploadFileDao mB2UploadFileDao;

    private LiveData<List<B2UploadFile>> mAllUploadFiles;

    private String userEmail;

    public B2UploadFileRepository(Application application) {
        B2UploadRoomDatabase db = B2UploadRoomDatabase.getDatabase(application);
        mB2UploadFileDao = db.uploadDao();
        // Read once here. If the session email changes later, mAllUploadFiles still filters by the
        // old value, and a null email gives an empty list.
        userEmail = SessionManager.getUserEmailAddress(application);
        mAllUploadFiles = mB2UploadFileDao.getAllFilesCounts(userEmail);
    }

    // Room executes all queries on a separate thread.
    // Observed LiveData will notify the observer when the data has changed.
    public LiveData<List<B2UploadFile>> getAllUploadFiles() {
        return mAllUploadFiles;
    }

    // Room executes all queries on a separate thread.
    // Observed LiveData will notify the observer when the data has changed.
    public LiveData<List<B2UploadFile>> getAllSortedFiles(String sortBy, String user, boolean isAsc ) {
        // user is passed through rather than taken from userEmail, so the caller chooses whose
        // rows to list.
        if(isAsc) {
            return mB2UploadFileDao.getSortedFilesCountsASC(sortBy, user);
        } else {
            return mB2UploadFileDao.getSortedFilesCountsDESC(sortBy, user);
        }
    }

    public B2UploadFile getOneUploadFile(long fileId) {
        // Runs the query on the calling thread, unlike the write methods.
        return mB2UploadFileDao.getOneUploadFile(fileId);
    }

    public void insert(B2UploadFile file) {
        B2UploadRoomDatabase.databaseWriteExecutor.execute(() -> mB2UploadFileDao.insert(file));
    }

    public void update(long id, int progress) {
        B2UploadRoomDatabase.databaseWriteExecutor.execute(() -> mB2UploadFileDao.update(id, progress));
    }

    public void updateFileLength(long id, long fileLength, String filesize, String message, int progress) {
        B2UploadRoomDatabase.databaseWriteExecutor.execute(() -> mB2UploadFileDao.updateFileLength(id, fileLength, filesize, message, progress));
    }

    public void updateError(long id, int progress, String message) {
        B2UploadRoomDatabase.databaseWriteExecutor.execute(() -> mB2UploadFileDao.updateError(id, progress, message));
    }

    public void deleteAll() {
        B2UploadRoomDatabase.databaseWriteExecutor.execute(() -> {
            // The time is taken when the task runs on the executor, not when deleteAll is called.
            long nowTimeMillis = System.currentTimeMillis();
            mB2UploadFileDao.deleteAll(nowTimeMillis);
        });
    }

    public void reProcessFilesAgain() {
        B2UploadRoomDatabase.databaseWriteExecutor.execute(() -> B2UploadRoomDatabase.executePullFilesRequest());
    }

}
