/*
 * Tracks in-progress downloads in a synchronized map keyed by each item's ID, and answers whether
 * anything, a given item or a given local path is downloading. It also reports whether an item's
 * destination file already exists. An entry stays until downloadFinished or remove is called with
 * the same ID, and while any entry remains, downloadPending is true. Path checks rebuild each
 * item's destination through FileUtil, using the B1 builder for BzAPI.File and a B2 builder
 * otherwise.
 */
package com.evrinor.android.session;

import android.util.Log;

import com.evrinor.android.api.BzAPI;
import com.evrinor.android.model.BzDownloadable;
import com.evrinor.android.model.DisplayableFile;
import com.evrinor.android.model.DisplayableFileVersion;
import com.evrinor.android.model.Host;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.android.utils.LogUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadMonitor {
    private static final String TAG = DownloadMonitor.class.getSimpleName();

    /**
     * The downloads list contains all files currently downloading.
     */
    private final Map<String, BzDownloadable> mFilesDownloading =
            Collections.synchronizedMap(new HashMap<String, BzDownloadable>());

    /**
     * Checks whether there is any file downloading.
     *
     * @return true if there is a file downloading.
     */
    public boolean downloadPending() {
        // isEmpty on the synchronized wrapper takes the map's lock itself, so no extra block is
        // needed here.
        return !mFilesDownloading.isEmpty();
    }

    public boolean isDownloading(BzDownloadable downloadable) {
        // Looks up by ID only, so a different object with the same ID counts as downloading.
        return mFilesDownloading.get(downloadable.getID()) != null;
    }

    public boolean isDownloading(File downloadPath, String userId) {
        // Strip colons from the path
        String path = downloadPath.getPath().replace(":", "");
        String filePath;
        // Compares the given path with the destination each tracked download writes to. Any type
        // other than BzAPI.File or DisplayableFileVersion is cast to DisplayableFile. The map is
        // held while its values are walked, as other threads start and finish downloads.
        synchronized (mFilesDownloading) {
            for (BzDownloadable downloadable : mFilesDownloading.values()) {
                if (downloadable instanceof BzAPI.File) {
                    Host host = ((BzAPI.File)downloadable).getHost();
                    filePath = FileUtil.getB1DownloadDestinationFile(
                            downloadable.getPath(), host, userId).getPath();
                } else if (downloadable instanceof DisplayableFileVersion) {
                    filePath = FileUtil.getB2DownloadDestinationFile((DisplayableFileVersion) downloadable, userId).getPath();
                } else {
                    filePath = FileUtil.getB2DownloadDestinationFile((DisplayableFile) downloadable, userId).getPath();
                }

                // Plain string equality. Apart from stripping colons from the given path, nothing
                // is normalized, so two different spellings of the same file do not match.
                if (path.equals(filePath)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDownloaded(BzDownloadable downloadable, String userId) {
        // Colons are stripped from the item's own path before the B1 destination is built. The B2
        // builders receive the item itself and never see the stripped path.
        try {
            // Strip colons from the path
            String downloadPath = downloadable.getPath().replace(":", "");
            File downloadDestinationFile;
            if (downloadable instanceof BzAPI.File) {
                Host host = ((BzAPI.File)downloadable).getHost();
                downloadDestinationFile = FileUtil.getB1DownloadDestinationFile(
                        downloadPath, host, userId);
            } else if (downloadable instanceof DisplayableFileVersion) {
                downloadDestinationFile = FileUtil.getB2DownloadDestinationFile((DisplayableFileVersion)downloadable, userId);
            } else {
                downloadDestinationFile = FileUtil.getB2DownloadDestinationFile((DisplayableFile)downloadable, userId);
            }
            // Checks only that the file exists on disk; mFilesDownloading is not consulted.
            return downloadDestinationFile.exists();
        } catch (Exception e) {
            LogUtils.getInstance().logException(TAG, e);
        }
        return false;
    }

    public void remove(BzDownloadable downloadable) {
        mFilesDownloading.remove(downloadable.getID());
    }

    /**
     * Replaces any existing entry with the same ID; same effect as downloadStarting without the
     * log line.
     */
    public void put(BzDownloadable downloadable) {
        mFilesDownloading.put(downloadable.getID(), downloadable);
    }

    public void downloadFinished(BzDownloadable downloadable) {
        Log.i(TAG, "downloadFinished() " + downloadable.getName());
        // Removing an ID that is not present does nothing.
        mFilesDownloading.remove(downloadable.getID());
    }

    public void downloadStarting(BzDownloadable downloadable) {
        Log.i(TAG, "downloadStarting() " + downloadable.getName());
        mFilesDownloading.put(downloadable.getID(), downloadable);
    }
}
