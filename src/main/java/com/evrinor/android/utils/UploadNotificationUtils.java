/*
 * Builds and posts the status-bar notifications for an upload job, all on one low-importance
 * channel. Each is keyed by the job id, so a new notification for a job replaces the previous one.
 * The methods cover a queued or preparing notice, an ongoing progress bar updated through a
 * caller-held builder, and a final success, cancelled or failure notice. Every path that posts
 * first makes sure the channel exists; on Android 8.0 and later, a notification on an unregistered
 * channel is not shown.
 */
package com.evrinor.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evrinor.android.R;
import com.evrinor.android.api.BzAPI;

public class UploadNotificationUtils {

    private static final String TAG = UploadNotificationUtils.class.getSimpleName();
    private static final String CHANNEL_NAME = "Backblaze notifications";

    /**
     * Channels exist only from API 26 (O). On older versions this does nothing, and the channel id
     * given to builders is ignored. Creating a channel again with an existing id does not override
     * settings the user has changed, so this is called before every post.
     */
    private static void setupNotificationChannel(NotificationManager notificationManager) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "backblaze_notification_channel", CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);

            // Set the description
            notificationChannel.setDescription(CHANNEL_NAME);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Posts a one-off notice that the named item is waiting; displayName fills the placeholder in
     * download_queue_text. Nothing is posted if the system returns no NotificationManager.
     */
    public static void notifyRequestQueued(int jobId, Context context, String displayName) {
        Log.i(TAG, "showIntialNotification()");

        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            setupNotificationChannel(notificationManager);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context, "backblaze_notification_channel");

            builder.setSmallIcon(R.drawable.stat_sys_upload)
                    .setChannelId("backblaze_notification_channel")
                    .setContentTitle(context.getString(R.string.upload_notification_title))
                    .setContentText(String.format(context.getString(
                            R.string.download_queue_text), displayName));

            // Using jobId as the notification id lets later calls for the same job replace this
            // notice instead of adding another.
            notificationManager.notify(jobId, builder.build());
        }
    }

    /**
     * Draws a determinate bar of progress out of 100 on the caller's builder and posts it under
     * jobId as ongoing, so the user cannot swipe it away. The builder keeps its earlier title and
     * icon; only the text, progress and ongoing flag change. Returns the posted Notification, or
     * null when notificationManager is null.
     */
    public static Notification updateNotificationProgress(String path,
                                                          int progress, int jobId,
                                                          NotificationManager notificationManager,
                                                          NotificationCompat.Builder builder,
                                                          Context context) {

        setupNotificationChannel(notificationManager);

        // Passing false for indeterminate shows a filled bar; for example, progress 45 fills 45%
        // of it.
        builder.setProgress(100, progress, false);

        if (notificationManager != null) {
            builder.setChannelId("backblaze_notification_channel");

            Notification notification = builder
                    .setContentText(String.format(context.getString(R.string.upload_progress_text), path))
                    .setOngoing(true)
                    .build();

            notificationManager.notify(jobId, notification);

            return notification;
        }

        return null;
    }

    /**
     * Has the same shape as notifyRequestQueued, but uses the file_upload title and
     * download_prepare_text, filled from the item's display name.
     */
    public static void showPreparingNotification(int jobId,
                                                 BzAPI.DisplayableItem item,
                                                 Context context) {

        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            setupNotificationChannel(notificationManager);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                    "backblaze_notification_channel");
            builder.setSmallIcon(R.drawable.stat_sys_upload)
                    .setChannelId("backblaze_notification_channel")
                    .setContentTitle(context.getString(R.string.file_upload))
                    .setContentText(String.format(context.getString(
                            R.string.download_prepare_text), item.getDisplayName()));

            notificationManager.notify(jobId, builder.build());
        }
    }

    /**
     * Makes a fresh builder and posts it at once at progress 1 of 100 through
     * updateNotificationProgress. That call replaces the preparing text set here with
     * upload_progress_text. Returns that method's result, which is null when there is no
     * NotificationManager.
     */
    public static Notification showInitialProgress(int jobId,
                                                   String filepath,
                                                   Context context) {

        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        setupNotificationChannel(notificationManager);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "backblaze_notification_channel");
        builder.setSmallIcon(R.drawable.stat_sys_upload)
                .setChannelId("backblaze_notification_channel")
                .setContentTitle(context.getString(R.string.file_upload))
                .setContentText(String.format(context.getString(
                        R.string.download_prepare_text), filepath));

        return updateNotificationProgress(filepath, 1, jobId,
                notificationManager, builder, context);
    }

    /**
     * Returns a builder that has not been posted, with the same icon, channel and title as the
     * progress notice, suited to being passed to updateNotificationProgress on each step.
     */
    public static NotificationCompat.Builder setupUploadProgress(String filepath, Context context) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "backblaze_notification_channel");
        builder.setSmallIcon(R.drawable.stat_sys_upload)
                .setChannelId("backblaze_notification_channel")
                .setContentTitle(context.getString(R.string.file_upload))
                .setContentText(String.format(context.getString(
                        R.string.download_prepare_text), filepath));

        return builder;
    }

    /**
     * Replaces the job's notification with a final one built on a new builder, so the ongoing flag
     * from the progress notice does not carry over. isComplete wins over isCancelled when both are
     * true, and message is shown only in the failure branch.
     */
    public static void showFinalUploadNotification(int jobId,
                                                   String remoteFilename,
                                                   boolean isComplete,
                                                   Context context,
                                                   String message,
                                                   boolean isCancelled) {

        System.out.println("BBB - showFinalUploadNotification");
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        setupNotificationChannel(notificationManager);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "backblaze_notification_channel");
        builder.setChannelId("backblaze_notification_channel");
        if (isComplete) {
            System.out.println("BBB - showFinalUploadNotification. uploadSucceeded = " + isComplete);
            // Timeouts are in milliseconds: success dismisses itself after 600000 ms (10 minutes),
            // cancellation after 3000000 ms (50 minutes), and failure after 1000000 ms (about 16.7
            // minutes).
            builder.setTimeoutAfter(600000);
            builder.setContentTitle(context.getString(R.string.upload_success_notification_title));
            builder.setContentText(String.format(context.getString(
                    R.string.upload_success_notification_text), remoteFilename));
            builder.setSmallIcon(R.drawable.stat_sys_upload_anim_stat);
        } else if (isCancelled) {
            System.out.println("BBB - showFinalUploadNotification. uploadCancelled = " + isCancelled);
            builder.setTimeoutAfter(3000000);
            builder.setContentTitle(String.format(context.getString(
                    R.string.upload_fail_notification_title), remoteFilename));
            builder.setContentText("Upload Cancelled");
            builder.setSmallIcon(R.drawable.ic_alert_white);
        } else {
            System.out.println("BBB - showFinalUploadNotification, else . uploadCancelled = " + isCancelled + ", uploadSucceeded = " + isComplete);
            builder.setContentTitle(String.format(context.getString(R.string.upload_fail_notification_title), remoteFilename));
            builder.setContentText(message);
            builder.setTimeoutAfter(1000000);
            builder.setSmallIcon(R.drawable.ic_alert);
        }

        // Removes progress bar from completed notification.
        builder.setProgress(0, 0, false);
        Notification notification = builder.build();
        if (notificationManager != null)
            notificationManager.notify(jobId, notification);
    }

}
