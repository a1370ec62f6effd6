/*
 * Posts and updates system notifications for each stage of a download: queued, preparing, in
 * progress with a bar, and finished or failed. Each stage is keyed by a notification id that the
 * caller supplies. Posting a later stage with the same id therefore replaces the earlier one
 * instead of adding another. All builders use one shared channel id, which
 * setupNotificationChannel registers before each post on Android 8.0 and later. Progress works in
 * two steps: a builder comes from setupDownloadProgress, and the caller keeps passing it to
 * updateNotificationProgress with new percentages.
 */
package com.evrinor.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evrinor.android.R;
import com.evrinor.android.api.BzAPI;

/**
 * Utility class for showing notifications when downloading files.
 */

public class DownloadNotificationUtils {

    private static final String TAG = DownloadNotificationUtils.class.getSimpleName();

    /**
     * Shows a notification that download request is queued.
     *
     * @param notificationId id uniquely associated with each download request
     * @param context        the activity/service/application context etc
     * @param downloadItem   file/folder being downloaded
     */
    public static void notifyRequestQueued(int notificationId, Context context, BzAPI.DisplayableItem downloadItem) {
        // Nothing is posted when the notification service cannot be obtained and the manager is
        // null.
        Log.i(TAG, "showIntialNotification()");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // This runs before every post. Creating a channel whose id already exists does not add
            // a duplicate channel.
            setupNotificationChannel(manager);
            // The channel id is given both to the builder and again through setChannelId. Both
            // must match the id registered in setupNotificationChannel, because Android 8.0 and
            // later does not show a notification whose channel does not exist.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "backblaze_notification_channel");
            notificationBuilder
                    .setSmallIcon(R.drawable.stat_sys_download)
                    .setChannelId("backblaze_notification_channel")
                    .setContentTitle(context.getString(R.string.download_notification_title))
                    .setContentText(String.format(context.getString(R.string.download_queue_text),
                            downloadItem.getDisplayName()));

            manager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Channels exist only from API 26 (O); below that this does nothing and the builders' channel
     * id is ignored. Low importance means the notification makes no sound. Vibration is off,
     * lights are on in red, and the app icon may show a badge. On API 26 and later the manager is
     * used directly, so it must be non-null.
     */
    private static void setupNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Backblaze notifications";
            String description = "provides download status";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("backblaze_notification_channel", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Updates and display the download notification.
     *
     * @param fileName             name of the file
     * @param progress             percentage of download progress
     * @param notificationId       id uniquely associated with each download request
     * @param notificationManager  system service type
     * @param notificationBuilder  builder of the notification being updated
     * @param context the context
     * @return the notification
     */
    public static Notification updateNotificationProgress(String fileName, int progress, int notificationId, NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder, Context context) {
        setupNotificationChannel(notificationManager);
        // The bar is determinate with a maximum of 100, so progress is read as a percentage; 37
        // fills the bar to 37%. The bar is set on the builder even when the manager is null, in
        // which case nothing is posted and null is returned.
        notificationBuilder.setProgress(100, progress, false);

        if (notificationManager != null) {
            notificationBuilder.setChannelId("backblaze_notification_channel");
            // This overwrites any text already on the builder, such as the preparing text, with
            // the progress text for fileName.
            notificationBuilder.setContentText(
                    String.format(context.getString(R.string.download_progress_text), fileName));
            // The notification that was just posted is returned, so the caller holds the same
            // object the manager shows.
            Notification notification = notificationBuilder.build();
            notificationManager.notify(notificationId, notification);
            return notification;
        }

        return null;
    }

    /**
     * Shows a notification that download is being prepared.
     *
     * @param notificationId     id uniquely associated with each download request
     * @param downloadingFile     file being downloaded
     * @param context the context
     */
    public static void showPreparingNotification(int notificationId,
                                                 BzAPI.DisplayableItem downloadingFile,
                                                 Context context) {
        // Follows the same steps as notifyRequestQueued but uses the preparing text. It also does
        // nothing when the manager is null.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            setupNotificationChannel(notificationManager);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "backblaze_notification_channel");
            notificationBuilder
                    .setSmallIcon(R.drawable.stat_sys_download)
                    .setChannelId("backblaze_notification_channel")
                    .setContentTitle(context.getString(R.string.download_notification_title))
                    .setContentText(String.format(context.getString(R.string.download_prepare_text), downloadingFile.getDisplayName()));

            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Displays an initial download notification with progress.
     */
    public static Notification showInitialProgress(int notificationId,
                                                   String fileName,
                                                   Context context) {
        // Builds a preparing-state builder and starts the bar at 1 of 100 through
        // updateNotificationProgress, which replaces the preparing text with the progress text
        // before posting. This builder is not returned, so later updates need their own builder,
        // such as one from setupDownloadProgress.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        setupNotificationChannel(notificationManager);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "backblaze_notification_channel");
        notificationBuilder
                .setSmallIcon(R.drawable.stat_sys_download)
                .setChannelId("backblaze_notification_channel")
                .setContentTitle(context.getString(R.string.download_notification_title))
                .setContentText(String.format(context.getString(R.string.download_prepare_text), fileName));
        return updateNotificationProgress(fileName, 1, notificationId, notificationManager, notificationBuilder, context);
    }

    /**
     * Delegates to the name-based overload using the item's display name.
     */
    public static Notification showInitialProgress(int notificationId,
                                                   BzAPI.DisplayableItem downloadingFile,
                                                   Context context) {
        return showInitialProgress(notificationId, downloadingFile.getDisplayName(), context);
    }

    /**
     * Only builds the builder: it neither posts it nor sets up the channel. Posting happens when
     * the caller passes the builder to updateNotificationProgress, which sets up the channel
     * first.
     */
    public static NotificationCompat.Builder setupDownloadProgress(BzAPI.DisplayableItem downloadingFile, Context context) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "backblaze_notification_channel");
        notificationBuilder
                .setSmallIcon(R.drawable.stat_sys_download)
                .setChannelId("backblaze_notification_channel")
                .setContentTitle(context.getString(R.string.download_notification_title))
                .setContentText(String.format(context.getString(R.string.download_prepare_text), downloadingFile.getDisplayName()));

        return notificationBuilder;
    }

    /**
     * Creates and displays the final / others download request information notifications.
     *
     * @param notificationId             the id
     * @param downloadingFileName        file being downloaded
     * @param downloadSuccess            has the download succeeded yet
     * @param context the context
     */
    public static void showFinalDownloadNotification(int notificationId, String downloadingFileName,
                                                     boolean downloadSuccess, Context context) {
        // Starts from the same preparing builder as the other stages, then overwrites the title,
        // text and icon according to the outcome below.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        setupNotificationChannel(notificationManager);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "backblaze_notification_channel");
        notificationBuilder
                .setSmallIcon(R.drawable.stat_sys_download)
                .setChannelId("backblaze_notification_channel")
                .setContentTitle(context.getString(R.string.download_notification_title))
                .setContentText(String.format(context.getString(R.string.download_prepare_text), downloadingFileName));

        // On success the file name goes into the text under a success title. On failure it goes
        // into the title instead, and the text string is formatted with no arguments.
        if (downloadSuccess) {
            notificationBuilder.setContentTitle(context.getString(R.string.download_success_notification_title));
            notificationBuilder.setContentText(
                    String.format(context.getString(R.string.download_success_notification_text), downloadingFileName));
            notificationBuilder.setSmallIcon(R.drawable.stat_sys_download_done_static);

        } else {
            notificationBuilder.setContentTitle(String.format(context.getString(R.string.download_fail_notification_title), downloadingFileName));
            notificationBuilder.setContentText(String.format(context.getString(R.string.download_fail_notification_text)));
            notificationBuilder.setSmallIcon(R.drawable.ic_alert_white);
        }

        // Removes the progress bar from notification
        notificationBuilder.setProgress(0, 0, false);

        try {
            Log.i(TAG, "pending intent notification id: " + notificationId);
            // The activity class is looked up by name at run time. If it cannot be found, the
            // catch below logs the error and the notification is still posted, just without a tap
            // action.
            Intent notificationIntent = new Intent(context, Class.forName("com.evrinor.android.activity.DownloadActivity"));
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
            // brings an existing DownloadActivity forward by finishing the activities above it.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Add a unique Url to satisfy Pending intent's equals method
            notificationIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
            // Using notificationId as the request code ties each download to its own
            // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of a matching existing one
            // rather than keeping the old ones.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(context, notificationId, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);
        } catch (ClassNotFoundException e) {
            String message = "";
            if (e.getMessage() != null) {
                message = e.getMessage();
            }
            Log.e(TAG, message);
        }
        final Notification notification = notificationBuilder.build();
        // Auto-cancel is added to the built notification's flags, so tapping the notification also
        // dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (notificationManager != null) {
            // Because the same id is used, this final notification replaces the progress
            // notification for this download.
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Delegates to the name-based overload using the item's display name.
     */
    public static void showFinalDownloadNotification(int notificationId, BzAPI.DisplayableItem downloadingFile,
                                                     boolean downloadSuccess, Context context) {
        showFinalDownloadNotification(notificationId, downloadingFile.getDisplayName(), downloadSuccess, context);
    }

}
