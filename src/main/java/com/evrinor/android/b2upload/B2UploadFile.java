/*
 * Room row for the uploads table, one per upload, recording its target bucket, source URI, size,
 * progress and any error. Rows are keyed by filename, so the DAO ignores a second insert with the
 * same filename. DAO updates and deletes instead address rows through the separate id column. On
 * an instance only progress can be changed; every other change goes through a DAO query.
 */
package com.evrinor.android.b2upload;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "uploads")
public class B2UploadFile {
    /**
     * The primary key is the filename, not id, so two uploads with the same name cannot both be
     * stored.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "filename")
    private String mFilename;

    @ColumnInfo(name="filesize")
    private String mFilesize;

    /**
     * A nullable Integer, unlike the long columns, so a row may carry no progress value at all.
     */
    @ColumnInfo(name = "progress")
    private Integer mProgress;

    /**
     * Numeric length, while filesize holds a string form; updateFileLength rewrites both in the
     * same statement.
     */
    @ColumnInfo(name = "filelength")
    private long mFilelength;

    @ColumnInfo(name = "bucketId")
    private String mBucketId;

    @ColumnInfo(name = "bucketName")
    private String mBucketName;

    @ColumnInfo(name = "fileUri")
    private String mFileUri;

    @ColumnInfo(name = "path")
    private String mPath;

    @ColumnInfo(name = "uploadUser")
    private String mUploadUser;

    @ColumnInfo(name = "errorMessage")
    private String mErrorMessage;

    @ColumnInfo(name = "id")
    private long mId;

    @ColumnInfo(name = "uploadDate")
    private long mUploadDate;


    public B2UploadFile(
            @NonNull String filename, String filesize, long filelength, Integer progress, long id,
            String bucketId, String bucketName, String fileUri, String path,
            String uploadUser, String errorMessage, long uploadDate)
    {
        this.mFilename = filename;
        this.mFilesize = filesize;
        this.mProgress = progress;
        this.mFilelength = filelength;
        this.mBucketId = bucketId;
        this.mBucketName = bucketName;
        this.mFileUri = fileUri;
        this.mPath = path;
        this.mUploadUser = uploadUser;
        this.mId = id;
        this.mUploadDate = uploadDate;
        this.mErrorMessage = errorMessage;
    }

    public long getUploadDate(){return this.mUploadDate;}

    public long getId(){return this.mId;}

    public void setProgress(Integer progress){this.mProgress = progress;}

    public String getUploadUser(){return this.mUploadUser;}

    public String getErrorMessage(){return this.mErrorMessage;}

    public String getFilename(){return this.mFilename;}

    public Integer getProgress(){return this.mProgress;}

    public String getFilesize(){return this.mFilesize;}

    public long getFilelength(){return this.mFilelength;}

    public String getBucketId(){return this.mBucketId;}

    public String getBucketName(){return this.mBucketName;}

    public String getPath(){return this.mPath;}

    public String getFileUri(){return this.mFileUri;}
}
