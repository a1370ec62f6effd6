/*
 * Room queries over the uploads table. The list queries return LiveData limited to one uploadUser
 * and, for the sorted variants, one bucket, ordered by uploadDate, so observers receive a fresh
 * list whenever the table changes. The write methods match rows by the id column rather than by
 * the filename key.
 */
package com.evrinor.android.b2upload;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface B2UploadFileDao {


    @Query("SELECT * FROM uploads WHERE fileUri=:filename")
    public B2UploadFile getOneUploadFile(long filename);

    @Query("SELECT * FROM uploads where uploadUser =:account ORDER BY uploadDate DESC")
    public LiveData<List<B2UploadFile>> getAllFilesCounts(String account);

    @Query("SELECT * FROM uploads WHERE uploadUser =:account AND bucketName=:bucketName ORDER BY uploadDate DESC")
    public LiveData<List<B2UploadFile>> getSortedFilesCountsDESC(String account, String bucketName);

    @Query("SELECT * FROM uploads WHERE uploadUser =:account AND bucketName=:bucketName ORDER BY uploadDate ASC")
    public LiveData<List<B2UploadFile>> getSortedFilesCountsASC(String account, String bucketName);

    /**
     * IGNORE keeps an existing row with the same filename and silently drops the new one.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public void insert(B2UploadFile file);

    @Query("UPDATE uploads SET progress =:progress WHERE id =:id")
    void update(long id, int progress);

    @Query("UPDATE uploads SET progress =:progress, errorMessage =:errorMessage WHERE id =:id")
    void updateError(long id, int progress, String errorMessage);

    /**
     * Resets progress to 0 while swapping in the new length, size text and file URI.
     */
    @Query("UPDATE uploads SET filelength =:filelength, filesize =:filesize, fileUri =:newFileUri, progress = 0 WHERE id =:id")
    void updateFileLength(long id, long filelength, String filesize, String newFileUri, int progress);

    @Query("DELETE FROM uploads WHERE id = :id")
    void deleteAll(long id);
}
