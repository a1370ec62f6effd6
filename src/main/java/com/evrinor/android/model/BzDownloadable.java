package com.evrinor.android.model;

import android.os.Parcelable;

/**
 * Methods implemented by items that can be downloaded.
 */

public interface BzDownloadable extends Parcelable {

    /**
     * Getting file name.
     * 
     * @return File name.
     */
    String getName();

    /**
     * Getting file id.
     * 
     * @return File id.
     */
    String getID();

    /**
     * Getting file path.
     * 
     * @return File path.
     */
    String getPath();

    /**
     * Getting file type.
     * 
     * @return File type.
     */
    String getFileType();

    /**
     * Getting file size.
     * 
     * @return File size.
     */
    long getSize();

    /**
     * Getting bucket name.
     * 
     * @return Bucket name.
     */
    String getBucketName();

}
