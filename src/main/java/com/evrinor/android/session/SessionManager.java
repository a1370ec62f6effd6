/*
 * Stores and clears the login session in shared preferences and runs the logout and cleanup tasks.
 * createLoginSession writes the logged-in flag, cluster number, hguid and user agent as plain
 * values, and the token, tree-browsing URL, user id, email and password through the encrypted
 * helpers. getAuthorization rebuilds an Authorization only when all four of its stored parts are
 * present. logoutUser starts a background task that deletes the user's download folder and
 * thumbnail cache and sends the logout request, then on the main thread clears preferences and
 * restarts at StartAuthActivity.
 */
package com.evrinor.android.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.evrinor.android.activity.StartAuthActivity;
import com.evrinor.android.api.BzLegacyAPI;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.model.B2PersistableAccountAuthorization;
import com.evrinor.android.model.V5Authorization;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.android.utils.LogUtils;
import com.evrinor.android.utils.PreferencesUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The SharedPreferences for the user session (generated on login).
 *
 */
public class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();

    private static final String PREFERENCE_SESSION_IS_LOGGED_IN = "prefSessionIsLoggedIn";
    private static final String PREFERENCE_SESSION_EMAIL = "prefSessionEmail";
    private static final String PREFERENCE_SESSION_PASSWORD = "prefSessionPassword";
    private static final String PREFERENCE_SESSION_AUTHORIZATION_TOKEN = "prefSessionAuthorizationToken";
    private static final String PREFERENCE_SESSION_AUTHORIZATION_REDIRECT_URL = "prefSessionAuthorizationRedirectUrl";
    private static final String PREFERENCE_SESSION_AUTHORIZATION_USER_ID = "prefSessionAuthorizationUserId";
    private static final String PREFERENCE_SESSION_AUTHORIZATION_CLUSTER_NUM = "prefSessionAuthorizationClusterNum";
    private static final String PREFERENCE_SESSION_HGUID = "prefSessionHguid";
    public static final String PREFERENCE_SESSION_USER_AGENT = "prefSessionAuthorizationUserAgent";

    /**
     * The editor is applied before the encrypted writes below. isLoggedIn can therefore return
     * true while getAuthorization still returns null, until the token, URL and user id are stored.
     */
    public static void createLoginSession(Context c, Authorization authorization, String identity, String password, String hguid, B2PersistableAccountAuthorization b2AccountAuthorization) {
        SharedPreferences.Editor editor = PreferencesUtil.getSharedPreferences(c).edit();
        editor.putBoolean(PREFERENCE_SESSION_IS_LOGGED_IN, true);
        // authorization must not be null. Its cluster number goes into plain preferences because
        // getAuthorizationClusterNum and getAuthorization read it from there.
        editor.putString(PREFERENCE_SESSION_AUTHORIZATION_CLUSTER_NUM, authorization.getClusterNum());
        editor.putString(PREFERENCE_SESSION_HGUID, hguid);
        editor.apply();
        PreferencesUtil.setEncryptedStringPref(PREFERENCE_SESSION_AUTHORIZATION_TOKEN, authorization.getAuthToken(), c);
        PreferencesUtil.setEncryptedStringPref(PREFERENCE_SESSION_AUTHORIZATION_REDIRECT_URL, authorization.getTreeBrowsingUrl(), c);
        PreferencesUtil.setEncryptedStringPref(PREFERENCE_SESSION_AUTHORIZATION_USER_ID, authorization.getUserId(), c);
        PreferencesUtil.setEncryptedStringPref(PREFERENCE_SESSION_EMAIL, identity, c);
        PreferencesUtil.setEncryptedStringPref(PREFERENCE_SESSION_PASSWORD, password, c);
        // The user agent is computed once, at login, and later only read by getUserAgent. After an
        // app update the old string stays until the next login.
        PreferencesUtil.setStringValue(c, PREFERENCE_SESSION_USER_AGENT, makeUserAgent(c));
        // A null B2 authorization leaves any previously stored B2 values untouched.
        if (null != b2AccountAuthorization) {
            b2AccountAuthorization.toSharedPrefs(c);
        }
    }

    // similar to "createLogInSession" but only replaces credentials,
    // since there is a need to update the authorization periodically.
    public static void replaceB2AccountAuthorization(Context c,
                                                     B2PersistableAccountAuthorization b2AccountAuthorization) {
        // b2AccountAuthorization must not be null. The other session keys are left as they are.
        b2AccountAuthorization.toSharedPrefs(c);
    }

    public static void clearLoginSession(Context c) {
        // Removals are batched in this editor and applied at the end. B2 values are cleared
        // separately through B2PersistableAccountAuthorization.clear, and the static V5 fields are
        // reset in memory.
        SharedPreferences.Editor editor = PreferencesUtil.getSharedPreferences(c).edit();
        editor.remove(PREFERENCE_SESSION_IS_LOGGED_IN);
        editor.remove(PREFERENCE_SESSION_EMAIL);
        editor.remove(PREFERENCE_SESSION_PASSWORD);
        editor.remove(PREFERENCE_SESSION_AUTHORIZATION_TOKEN);
        editor.remove(PREFERENCE_SESSION_AUTHORIZATION_REDIRECT_URL);
        editor.remove(PREFERENCE_SESSION_AUTHORIZATION_USER_ID);
        editor.remove(PREFERENCE_SESSION_AUTHORIZATION_CLUSTER_NUM);
        editor.remove(PREFERENCE_SESSION_HGUID);
        editor.remove(PREFERENCE_SESSION_USER_AGENT);
        V5Authorization.setAuthToken(null);
        V5Authorization.setAccountID(null);
        V5Authorization.setApiURL(null);
        B2PersistableAccountAuthorization.clear(c);
        // apply updates the in-memory values at once and writes to disk later, so isLoggedIn
        // returns false immediately after this call.
        editor.apply();
    }

    public static String getUserEmailAddress(Context c) {
        // Retrieve the email address from preferences
        return PreferencesUtil.getEncryptedStringPref(PREFERENCE_SESSION_EMAIL, c);
    }

    public static String getUserPassword(Context c) {
        // Retrieve the password from preferences
        return PreferencesUtil.getEncryptedStringPref(PREFERENCE_SESSION_PASSWORD, c);
    }

    public static String getHguid(Context c) {
        return PreferencesUtil.getSharedPreferences(c)
                .getString(PREFERENCE_SESSION_HGUID, null);
    }

    public static String getAuthorizationClusterNum(Context c) {
        return PreferencesUtil.getSharedPreferences(c)
                .getString(PREFERENCE_SESSION_AUTHORIZATION_CLUSTER_NUM, null);
    }

    public static Authorization getAuthorization(Context c) {
        SharedPreferences sharedPrefs = PreferencesUtil.getSharedPreferences(c);
        // Token, URL and user id come from encrypted storage and the cluster number from plain
        // preferences. If any of the four is null, the result is null, for example after
        // clearLoginSession removes the cluster number.
        String tokenStr = PreferencesUtil.getEncryptedStringPref(PREFERENCE_SESSION_AUTHORIZATION_TOKEN, c);
        String treeBrowsingUrl = PreferencesUtil.getEncryptedStringPref(PREFERENCE_SESSION_AUTHORIZATION_REDIRECT_URL, c);
        String userId = PreferencesUtil.getEncryptedStringPref(PREFERENCE_SESSION_AUTHORIZATION_USER_ID, c);
        String clusterNum = sharedPrefs.getString(PREFERENCE_SESSION_AUTHORIZATION_CLUSTER_NUM, null);
        return tokenStr != null && treeBrowsingUrl != null && userId != null && clusterNum != null
                ? new Authorization(tokenStr, treeBrowsingUrl, userId, clusterNum, "") : null;
    }

    public static B2PersistableAccountAuthorization getB2AccountAuthorization(Context c) {
        return B2PersistableAccountAuthorization.fromSharedPrefs(c);
    }

    public static String getUserAgent(Context c) {
        return PreferencesUtil.getStringValue(c, PREFERENCE_SESSION_USER_AGENT);
    }

    public static boolean isLoggedIn(Context c) {
        // Defaults to false when the flag was never written or was removed by clearLoginSession.
        return PreferencesUtil.getSharedPreferences(c).getBoolean(PREFERENCE_SESSION_IS_LOGGED_IN, false);
    }

    // Log out this user
    public static void logoutUser(Activity activity) {
        // Returns at once. The cleanup, the request and the navigation to StartAuthActivity happen
        // later on the task's threads.
        new UserLogoutTask(activity).execute((Void) null);
    }

    // clear off user data
    public static void clearUserSharedPrefs(Context context) {
        // Removes the session first, then the saved login details, device trust, fingerprint,
        // cellular-download and theme preferences.
        clearLoginSession(context);
        PreferencesUtil.clearUserEmail(context);
        PreferencesUtil.clearUserPassword(context);
        PreferencesUtil.clearClientToken(context);
        PreferencesUtil.setTrustThisDevice(context, false);
        PreferencesUtil.setUseFingerprint(context, false);
        PreferencesUtil.clearAlwaysAllowCellDownloads(context);
        PreferencesUtil.clearSaveLoginInformation(context);
        PreferencesUtil.clearTheme();
    }

    // clear off user data but keep the email and the fingerprint setting
    public static void clearUserSharedPrefsFailed(Context context) {
        clearLoginSession(context);
        PreferencesUtil.clearUserPassword(context);
        PreferencesUtil.clearClientToken(context);
        PreferencesUtil.setTrustThisDevice(context, false);
        PreferencesUtil.clearAlwaysAllowCellDownloads(context);
        PreferencesUtil.clearSaveLoginInformation(context);
        PreferencesUtil.clearTheme();
    }

    // Clean up the user's Backblaze download folder.
    public static void clearBackblazeFolder(Activity activity) {
        // Only failures in starting the task are caught here; errors in the background work are
        // caught inside the task.
        try {
            new UserCleanUpTask(activity).execute((Void) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Deletes only the backblaze directory specifically named for the user.
    private static class UserCleanUpTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Held weakly so a pending task does not keep a finished activity in memory. Each step
         * re-reads it and gives up if it has been collected.
         */
        private final WeakReference<Activity> mActivity;

        UserCleanUpTask(Activity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Activity activity = mActivity.get();
                if (activity != null) {
                    // Without a stored authorization the user id for the folder is unknown, so
                    // nothing is deleted, thumbnails included.
                    Authorization authorization = SessionManager.getAuthorization(activity);
                    if (authorization != null) {
                        File outputDirectory = FileUtil.getBackblazeDownloadFolder(authorization.getUserId());
                        if (outputDirectory != null) {
                            FileUtil.deleteDirectoryRecursively(outputDirectory);
                        }
                        // The thumbnail cache is deleted even when no download folder was
                        // returned.
                        BackblazeApplication.get().getThumbnailCache().delete();
                        return true;
                    } else {
                        Log.e(TAG, "UserLogoutTask had no Authorization. No cleanup performed.");
                        return false;
                    }
                } else {
                    Log.e(TAG, "UserLogoutTask owner activity has been garbage collected");
                    return false;
                }
            } catch (Exception e) {
                // Any failure is printed and reported as false.
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Below Android Q, or on an exception, returns false. On Q, returns true only when the plain
     * listing finds more files than the scoped one, for example 5 against 3, and false for 3
     * against 3. Above Q it returns true whenever both listings succeed.
     */
    private static boolean checkFiles(File folder, Activity activity) {
        FileUtil.FileListing fl = new FileUtil.FileListing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                List<File> listScoped =
                        fl.getFileListingScoped(folder,
                                activity.getApplicationContext());
                List<File> list = fl.getFileListing(folder);
                return list.size() > listScoped.size() || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Deletes the temporary directory (Backblaze)
    // named by the current user and sends a logout
    // request to the Backblaze server
    private static class UserLogoutTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<Activity> mActivity;

        UserLogoutTask(Activity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread. The download folder and thumbnail cache are deleted
            // before the logout request is sent.
            Activity activity = mActivity.get();
            Boolean success = false;

            if (activity != null) {
                Authorization authorization = getAuthorization(activity);
                if (authorization != null) {
                    File outputDirectory = FileUtil.getBackblazeDownloadFolder(authorization.getUserId());
                    if (outputDirectory != null) {
                        FileUtil.deleteDirectoryRecursively(outputDirectory);
                    }
                    BackblazeApplication.get().getThumbnailCache().delete();
                    // Times only the logout request and records it under the LOGOUT endpoint.
                    long logoutStartTime = System.currentTimeMillis();
                    // The cluster number is read again from preferences rather than taken from the
                    // authorization loaded above.
                    BzLegacyAPI.logoutRequest(getAuthorizationClusterNum(activity), (BackblazeApplication) activity.getApplication());
                    long logoutEndTime = System.currentTimeMillis();
                    LogUtils.getInstance().logAPI(LogUtils.Endpoint.LOGOUT, logoutStartTime, logoutEndTime);
                    success = true;
                } else {
                    Log.e(TAG, "UserLogoutTask had no Authorization. No cleanup performed.");
                }
            } else {
                Log.e(TAG, "UserLogoutTask owner activity has been garbage collected");
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread whatever doInBackground returned. Preferences are cleared
            // and the user is sent to sign-in even when cleanup or the request did not happen;
            // nothing happens if the activity was collected.
            Activity activity = mActivity.get();
            if (activity != null) {
                clearUserSharedPrefs(activity);

                // Send the user to the main activity page
                Intent intent = new Intent(activity, StartAuthActivity.class);
                // CLEAR_TOP and NEW_TASK, together with finishAffinity below, remove the signed-in
                // screens so Back cannot return to them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finishAffinity();

            } else {
                Log.e(TAG, "UserLogoutTask owner activity has been garbage collected");
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds the fixed product prefix followed by versionName and versionCode, then Android and
     * Build.VERSION.RELEASE. For example, 2.3.1, 45 and release 13 give "/2.3.1(45) Android/13"
     * after the prefix. If the package lookup fails, appVersion becomes "?" and appVersionNum
     * stays -1, which also prints as "?".
     */
    public static String makeUserAgent(Context context) {
        String appVersion;
        int appVersionNum = -1;
        String androidVersion = Build.VERSION.RELEASE;

        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            appVersionNum = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException nnf) {
            appVersion = "?";
        }
        return "Backblaze/" + appVersion + "(" + (appVersionNum > -1 ? Integer.toString(appVersionNum) : "?")
                + ") " + "Android/" + androidVersion;
    }
}
