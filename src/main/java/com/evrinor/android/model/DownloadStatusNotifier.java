package com.evrinor.android.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrinor.android.api.BzError;

/**
 * Broadcasts download state events locally.
 */

public final class DownloadStatusNotifier {

    private static final String TAG = DownloadStatusNotifier.class.getSimpleName();

    public static final String DOWNLOAD_STATUS_CHANGE_NOTIFICATION =
            "com.evrinor.android.service.download.status.change";

    public static final String KEY_STATE = "state";
    public static final String KEY_FILE = "file";
    public static final String KEY_DISPLAYABLE = "displayable";
    public static final String KEY_BZERROR = "bzerror";
    public static final String KEY_ERROR_CODE = "errcode";
    public static final String KEY_SD_PATH = "sdpath";
    public static final String KEY_FILE_SIZE = "filesize";
    public static final String KEY_BYTES_READ = "bytesread";

    /**
     * Method to broadcast download progress to whom that is interested.
     * 
     * @param context
     *            The application context.
     * @param sdCardPath
     *            String that indicating the sd card path associated with this downloading.
     * @param bytesRead
     *            Read bytes so far.
     * @param fileSize
     *            Size of the file to be downloaded.
     */
    public static void broadcastProgress(final Context context, final String sdCardPath,
            final long bytesRead, final long fileSize) {

        // create the intent.
        final Intent intent = new Intent(DOWNLOAD_STATUS_CHANGE_NOTIFICATION);

        // put in the SD card path where the download is happening.
        intent.putExtra(KEY_SD_PATH, sdCardPath);

        // put in how many bytes were read thus far.
        intent.putExtra(KEY_BYTES_READ, bytesRead);

        // put in the size of entire file, in the same units as bytesRead.
        intent.putExtra(KEY_FILE_SIZE, fileSize);

        // broadcast it!
        broadcastChange(context, DownloadState.PROGRESS, null, intent);
    }

    /**
     * Method to broadcast download failure .
     * 
     * @param context
     *            The application context.
     * @param displayableFile
     *            Downloaded file at which the failure occurred.
     * @param bzError
     *            Description of the error.
     */
    public static void broadcastFailure(final Context context,
            final DisplayableFile displayableFile, final BzError bzError) {

        // fall back to a generic 400 error when none was given.
        final BzError bzErrorLocal = (bzError == null) ? new BzError(400, "bad_request") : bzError;

        // create the intent.
        final Intent intent = new Intent(DOWNLOAD_STATUS_CHANGE_NOTIFICATION);

        // put in the failure
        intent.putExtra(KEY_DISPLAYABLE, displayableFile);

        // put in the error associated with the failure.
        intent.putExtra(KEY_BZERROR, bzErrorLocal);

        // broadcast it!
        broadcastChange(context, DownloadState.FAILED, null, intent);
    }

    /**
     * Method to broadcast download states changes to whom that is interested.
     * 
     * @param context
     *            The application context.
     * @param downloadState
     *            Represent the state of download.
     * @param downloadedFile
     *            Currently downloaded file.
     */
    public static void broadcastChange(final Context context,
            final DownloadState downloadState,
            final BzDownloadable downloadedFile) {
        // The public variant starts from a fresh intent, so it carries only the state and, when
        // given, the file.
        broadcastChange(context, downloadState, downloadedFile, new Intent(
                DOWNLOAD_STATUS_CHANGE_NOTIFICATION));
    }

    /**
     * Method to broadcast download states changes to whom that is interested.
     * 
     * @param context
     *            The application context.
     * @param downloadState
     *            Represent the state of download.
     * @param downloadedFile
     *            Currently downloaded file.
     * @param intent
     *            Intent to use for broadcast.
     */
    private static void broadcastChange(final Context context,
            final DownloadState downloadState,
            final BzDownloadable downloadedFile,
            final Intent intent) {

        // Adding download state.
        intent.putExtra(KEY_STATE, (Parcelable) downloadState);

        // Progress and failure broadcasts pass null here, so their intents never carry KEY_FILE.
        // Receivers identify a progress event by KEY_SD_PATH and a failure by KEY_DISPLAYABLE.
        if (downloadedFile != null) {
            // Adding downloaded file.
            intent.putExtra(KEY_FILE, downloadedFile);
        }

        // Every broadcast, including each progress step, is logged at info level with all of its
        // extras.
        Log.i(TAG, "broadcasting " + toString(intent));

        final LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        // A local broadcast reaches only receivers registered within this app.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Convenience method to display a broadcast intent as a user-friendly string.
     */
    private static String toString(final Intent intent) {
        // Builds "ACTION->action key:value key:value ", using each extra's toString and writing
        // "null" for null values.
        final String fmt = "%s:%s ";
        String out = "ACTION->" + intent.getAction() + " ";

        final Bundle info = intent.getExtras();

        // Only reachable through broadcastChange, which has already added KEY_STATE, so this guard
        // covers an empty intent.
        if (info == null) {
            return out;
        }

        for (final String key : info.keySet()) {
            final Object value = info.get(key);
            out += String.format(fmt, key, ((value == null) ? "null" : value.toString()));
        }

        return out;
    }
}
