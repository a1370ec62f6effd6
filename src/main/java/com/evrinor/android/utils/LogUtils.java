/*
 * Records app analytics and crash details. Callers get one lazily created provider through
 * getInstance and call its typed methods for API timings, transfers, custom events and exceptions.
 * Each method builds an Android Bundle whose keys are enum constant names, then hands it to one
 * private logEvent, which sends it to Firebase Analytics under the EventType's name. Exceptions
 * and user identity also go to Crashlytics. Durations are computed as end minus start in
 * milliseconds, so both times should come from the same clock.
 */
package com.evrinor.android.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.evrinor.android.api.BzAPI;
import com.evrinor.android.model.BzDownloadable;
import com.evrinor.android.session.BackblazeApplication;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

public class LogUtils {
    /**
     * Used as the logcat tag for the start-after-end warning in logAPI.
     */
    public static final String TAG = LogUtils.class.getSimpleName();

    /**
     * Contract for analytics sinks; getInstance hands out FirebaseAnalyticsLogProvider as the
     * implementation.
     */
    public interface LogProvider {

        void initUser(String userId, String userIdentifier, Context context);

        void logAPI(Endpoint endpoint, long startTimeMs, long endTimeMs);
        void logDownloadComplete(BzAPI.File file, long startTimeMs, long endTimeMs);
        void logDownloadError(BzAPI.File file, long startTimeMs, long endTimeMs);
        void logDownloadCancelled(BzDownloadable file);
        void logUploadComplete(String filePath, long fileSize, long startTimeMs, long endTimeMs);
        void logUploadError(String filePath, String err, long fileSize, long startTimeMs, long endTimeMs);
        void logUploadCancelled(String filePath);
        void logEvent(EventType type, ParamKey param, long value);
        void logEvent(EventType type, ParamKey param, String value);

        void logException(String details, Throwable e);
        void logAPIError(Endpoint endpoint, String err);
        void logB1Result(String requestName, int retryCount, long requestTimeMs, String resultDescription);
    }

    /**
     * Each constant's name() becomes a bundle key string, so renaming a constant changes the
     * parameter name recorded in analytics.
     */
    public enum ParamKey {
        USER_ID,
        FILE_TYPE,
        FILE_SIZE,
        ELAPSED_TIME_MS,
        NETWORK,
        ERROR_MESSAGE,
        WHERE,
        WHY
    }

    /**
     * The constant's name() is sent as the Firebase event name, so renaming a constant also
     * renames the recorded event.
     */
    public enum EventType {
        SIGN_IN,
        SIGN_OUT,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_CANCELLED,
        DOWNLOAD_ERROR,
        UPLOAD_COMPLETE,
        UPLOAD_CANCELLED,
        UPLOAD_ERROR,
        LOAD_TREE,
        FILE_INFO,
        SEARCH,
        API_ERROR,
        B1API,
        EXCEPTION,
        COMPROMISED_PWD,
    }

    /**
     * logAPI maps each of these to an EventType; B2_BUCKETS and HOSTS have no case of their own
     * and keep the default API_ERROR.
     */
    public enum Endpoint {
        LOGIN,
        LOGOUT,
        HOSTS,
        LOAD_TREE,
        FILE_INFO,
        SEARCH,
        DOWNLOAD,
        B2_BUCKETS,
    }

    /**
     * Bundle keys used only by logB1Result, kept apart from ParamKey.
     */
    public enum B1APIResultKey {
        REQUEST_NAME,
        RETRY_NUMBER,
        DURATION_MS,
        RESULT_DESCRIPTION
    }

    private static FirebaseAnalyticsLogProvider mInstance;
    /**
     * Builds the provider on the first call from the application returned by
     * BackblazeApplication.get(), then returns that same instance on every later call.
     */
    public static LogProvider getInstance() {
        mInstance = mInstance == null ? new FirebaseAnalyticsLogProvider(BackblazeApplication.get()) : mInstance;
        return mInstance;
    }

    public static class FirebaseAnalyticsLogProvider implements LogProvider {
        FirebaseAnalytics mFirebaseAnalytics;

        /**
         * Private, so getInstance is the only way to obtain one; the stored Firebase handle serves
         * every event sent through logEvent.
         */
        private FirebaseAnalyticsLogProvider(Context context) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }

        @Override
        public void initUser(String userId, String userIdentifier, Context context) {
            FirebaseAnalytics.getInstance(context).setUserId(userId);
            Crashlytics.setUserEmail(userId);
            Crashlytics.setUserIdentifier(userIdentifier);
        }

        @Override
        public void logAPI(Endpoint endpoint, long startTimeMs, long endTimeMs) {
            // A start after end is only reported to logcat; the event is still sent, with a
            // negative elapsed time.
            if (startTimeMs > endTimeMs) {
                Log.e(TAG, "logAPI() error: start time after end time");
            }
            EventType eventType = EventType.API_ERROR;
            switch (endpoint) {
                case LOAD_TREE:
                    eventType = EventType.LOAD_TREE;
                    break;
                case FILE_INFO:
                    eventType = EventType.FILE_INFO;
                    break;
                case SEARCH:
                    eventType = EventType.SEARCH;
                    break;
                case DOWNLOAD:
                    eventType = EventType.DOWNLOAD_COMPLETE;
                    break;
                case LOGIN:
                    eventType = EventType.SIGN_IN;
                    break;
                case LOGOUT:
                    eventType = EventType.SIGN_OUT;
                    break;
                case B2_BUCKETS:
                    break;
                case HOSTS:
                    break;
            }
            // Example: SEARCH with start 1000 and end 1450 sends a SEARCH event carrying
            // ELAPSED_TIME_MS = 450.
            Bundle params = new Bundle();
            params.putLong(ParamKey.ELAPSED_TIME_MS.name(), endTimeMs - startTimeMs);
            logEvent(eventType, params);
        }

        @Override
        public void logEvent(EventType eventType, ParamKey param, long value) {
            // Single-parameter event; the ParamKey name is the only key in the bundle.
            Bundle params = new Bundle();
            params.putLong(param.name(), value);
            logEvent(eventType, params);
        }

        @Override
        public void logEvent(EventType eventType, ParamKey param, String value) {
            Bundle params = new Bundle();
            params.putString(param.name(), value);
            logEvent(eventType, params);
        }

        @Override
        public void logException(String details, Throwable e) {
            // A null message is replaced so the WHY text stays readable. Details "sync" with no
            // message gives "sync: unknown exception". The throwable itself also goes to
            // Crashlytics.
            String msg = (e.getMessage() != null) ? e.getMessage() : "unknown exception";
            logEvent(EventType.EXCEPTION, ParamKey.WHY, details + ": " + msg);
            Crashlytics.logException(e);
        }

        @Override
        public void logAPIError(Endpoint endpoint, String err) {
            // Sends err as the WHY parameter of an API_ERROR event.
            logEvent(EventType.API_ERROR, ParamKey.WHY, err);
        }

        @Override
        public void logB1Result(String requestName, int retryCount, long requestTimeMs, String resultDescription) {
            // retryCount is stored as an int, the duration as a long, and the name and description
            // as strings.
            Bundle params = new Bundle();
            params.putString(B1APIResultKey.REQUEST_NAME.name(), requestName);
            params.putInt(B1APIResultKey.RETRY_NUMBER.name(), retryCount);
            params.putLong(B1APIResultKey.DURATION_MS.name(), requestTimeMs);
            params.putString(B1APIResultKey.RESULT_DESCRIPTION.name(), resultDescription);
            logEvent(EventType.B1API, params);
        }

        @Override
        public void logDownloadComplete(BzAPI.File file, long startTimeMs, long endTimeMs) {
            // A null file sends nothing; otherwise the bundle holds FILE_TYPE and FILE_SIZE plus
            // the elapsed time.
            if (file != null) {
                Bundle params = prepareDownloadDetails(file);
                params.putLong(ParamKey.ELAPSED_TIME_MS.name(), endTimeMs - startTimeMs);
                logEvent(EventType.DOWNLOAD_COMPLETE, params);
            }
        }

        @Override
        public void logDownloadError(BzAPI.File file, long startTimeMs, long endTimeMs) {
            if (file != null) {
                Bundle params = prepareDownloadDetails(file);
                params.putLong(ParamKey.ELAPSED_TIME_MS.name(), endTimeMs - startTimeMs);
                logEvent(EventType.DOWNLOAD_ERROR, params);
            }
        }

        @Override
        public void logDownloadCancelled(BzDownloadable file) {
        }

        @Override
        public void logUploadComplete(String filePath, long fileSize, long startTimeMs, long endTimeMs) {
            // Null or empty paths send nothing; otherwise the bundle holds FILE_TYPE from the
            // path's extension, the elapsed time and FILE_SIZE.
            if (filePath != null && !filePath.isEmpty()) {
                Bundle params = prepareUploadDetails(filePath);
                params.putLong(ParamKey.ELAPSED_TIME_MS.name(), endTimeMs - startTimeMs);
                params.putLong(ParamKey.FILE_SIZE.name(), fileSize);
                logEvent(EventType.UPLOAD_COMPLETE, params);
            }
        }

        @Override
        public void logUploadError(String filePath, String err, long fileSize, long startTimeMs, long endTimeMs) {
            if (filePath != null && !filePath.isEmpty()) {
                Bundle params = prepareUploadDetails(filePath);
                params.putString(ParamKey.ERROR_MESSAGE.name(), err);
                params.putLong(ParamKey.FILE_SIZE.name(), fileSize);
                params.putLong(ParamKey.ELAPSED_TIME_MS.name(), endTimeMs - startTimeMs);
                logEvent(EventType.UPLOAD_ERROR, params);
            }
        }

        @Override
        public void logUploadCancelled(String filePath) {
            // Only null is rejected here, so an empty path still sends an UPLOAD_CANCELLED event
            // with FILE_TYPE alone.
            if (filePath != null) {
                Bundle params = prepareUploadDetails(filePath);
                logEvent(EventType.UPLOAD_CANCELLED, params);
            }
        }

        /**
         * Starts each upload bundle with FILE_TYPE, the extension that FileUtil.getFileExtension
         * takes from the path; callers then add their own keys.
         */
        private Bundle prepareUploadDetails(String filePath) {
            Bundle params = new Bundle();
            params.putString(ParamKey.FILE_TYPE.name(), FileUtil.getFileExtension(filePath));
            return params;
        }

        /**
         * Accepts any BzDownloadable, which the BzAPI.File arguments satisfy; FILE_TYPE comes from
         * the name's extension and FILE_SIZE from getSize.
         */
        private Bundle prepareDownloadDetails(BzDownloadable file) {
            Bundle params = new Bundle();
            params.putString(ParamKey.FILE_TYPE.name(), FileUtil.getFileExtension(file.getName()));
            params.putLong(ParamKey.FILE_SIZE.name(), file.getSize());
            return params;
        }

        /**
         * Every event from this provider reaches Firebase through this call, named by the
         * EventType constant.
         */
        private void logEvent(EventType eventType, Bundle params) {
            mFirebaseAnalytics.logEvent(eventType.name(), params);
        }
    }
}
