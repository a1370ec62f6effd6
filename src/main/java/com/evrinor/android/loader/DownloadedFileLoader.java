/*
 * Lists the files already downloaded for the signed-in user, pairing each file with a thumbnail or
 * icon in a FileItem. loadInBackground reads the session authorization and checks that external
 * storage is readable. It then rebuilds mFileItems by scanning the B2 root and then the B1 root.
 * onStartLoading delivers the cached list and forces a reload when content changed or the list is
 * null or empty. If storage is unreadable, the exception is stored on the base loader and null is
 * returned instead of a list.
 */
package com.evrinor.android.loader;

import android.content.Context;
import android.graphics.Bitmap;

import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.ExceptionUtil;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.android.utils.ThumbnailUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DownloadedFileLoader extends BzAsyncTaskLoader<List<DownloadedFileLoader.FileItem>> {
    private static final String TAG = "DownloadedFileLoader";

    private List<FileItem> mFileItems;

    public DownloadedFileLoader(Context context) {
        super(context);
        mFileItems = new ArrayList<>();
    }

    @Override
    protected void onStartLoading() {
        // The cached list is handed back at once, even when it is empty; a null list (after reset
        // or a failure) skips delivery.
        if (mFileItems != null) {
            deliverResult(mFileItems);
        }
        // An empty list counts as not loaded, so a user with no downloads triggers a fresh scan
        // each time loading starts.
        if (takeContentChanged() || mFileItems == null || mFileItems.size() < 1) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Dropping the list makes the next onStartLoading skip delivery and force a load.
        mFileItems = null;
    }

    /**
     * Scans the B2 root first, then the B1 root, for this user; items from both are appended to
     * a new list in that order.
     */
    private void getDownloadedFiles(Authorization authorization) {
        mFileItems = new ArrayList<>();
        getDownloadedFiles(FileUtil.getB2RootDownloadDestinationFolder(authorization.getUserId()));
        getDownloadedFiles(FileUtil.getB1RootDownloadDestinationFolder(authorization.getUserId()));
    }

    private void getDownloadedFiles(File downloadRoot) {
        try {
            for (File file : new FileUtil.FileListing().getFileListing(downloadRoot)) {
                Bitmap preview = ThumbnailUtils.getIconOrPreview(
                        BackblazeApplication.get().getThumbnailCache(),
                        file
                );
                FileItem item = new FileItem(file, preview);
                mFileItems.add(item);
            }
        } catch (FileNotFoundException e) {
            // A missing root only logs the exception and keeps the items gathered so far, so one
            // absent root does not stop the other root from being scanned.
            e.printStackTrace();
        }
    }

    @Override
    public List<FileItem> loadInBackground() {
        Authorization authorization = SessionManager.getAuthorization(getContext());
        try {
            // With no authorization nothing is scanned and the list already held is returned
            // unchanged; for a new loader that is an empty list.
            if (authorization != null) {
                if (FileUtil.isExternalStorageReadable()) {
                    getDownloadedFiles(authorization);
                } else {
                    ExceptionUtil.reportException(TAG, "DownloadedFileLoader: external storage is not readable.");
                    throw new BzAPIException(BzAPIException.ExceptionType.EXTERNAL_STORAGE_NOT_READABLE);
                }
            }
        } catch (BzAPIException e) {
            setException(e);
            // A null result signals failure, with the cause readable through getException.
            mFileItems = null;
        }
        return mFileItems;
    }

    public static class FileItem {
        public final File file;
        public final Bitmap thumbnail;

        public FileItem(File file, Bitmap thumbnail) {
            this.file = file;
            this.thumbnail = thumbnail;
        }
    }
}
