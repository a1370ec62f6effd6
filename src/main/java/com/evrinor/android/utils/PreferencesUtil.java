package com.evrinor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evrinor.android.model.B2DownloadPricing;
import com.evrinor.android.session.BackblazeApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Settings live in two stores: the default shared preferences (login flag, upload file and
 * progress) and the private file named by PREFERENCE_FILE_KEY (everything read through
 * getSharedPreferences). A key is only found in the store it was written to.
 */
public class PreferencesUtil {
    private static final String TAG = PreferencesUtil.class.getSimpleName();

    // File to store shared preferences.
    private static final String PREFERENCE_FILE_KEY =
            "com.evrinor.android.PREFERENCE_FILE_KEY";

    private static final String PREFERENCE_SAVE_LOGIN_INFO = "prefRememberLoginInfo";
    private static final String PREFERENCE_CURR_UPLOAD_FILE = "prefCurrUploadFile";
    private static final String PREFERENCE_CURR_UPLOAD_FILE_PROGRESS = "prefCurrUploadFileProgress";

    private static final String PREFERENCE_WARN_ABOUT_LARGE_FILES = "prefWarnAboutLargeFiles";
    private static final String PREFERENCE_USE_FINGERPRINT = "prefUseFingerprint";
    private static final String PREFERENCE_TRUST_DEVICE = "prefTrustDevice";
    private static final String PREFERENCE_CELL_DOWNLOADS_OK = "prefCellDownloadsOK";

    private static final String PREFERENCE_NEED_B2_DOWNLOAD_CHARGES_WARNING = "preferenceNeedB2DownloadChargesWarning";
    private static final String PREFERENCE_ALLOW_UPLOAD_INT = "preferenceAllowUploadInt";
    private static final String PREFERENCE_B2_DOWNLOAD_FREE_GB_PER_DAY = "preferenceB2DownloadFreeGBPerDay";
    private static final String PREFERENCE_B2_STORAGE_FREE_GB_PER_DAY = "preferenceB2StorageFreeGBPerDay";
    private static final String PREFERENCE_B2_DOWNLOAD_COST_GB_PER_MONTH = "preferenceB2DownloadCostGBPerMonth";
    private static final String PREFERENCE_B2_STORAGE_COST_GB_PER_MONTH = "preferenceB2StorageCostGBPerMonth";

    /**
     * Per-user key template. String.format with a null userId gives a literal "null" suffix, so
     * all null-id callers share one entry.
     */
    private static final String PREFERENCE_APPLICATION_INSTALL_ID = "prefApplicationInstallId_%s";
    /**
     * Per-user key template, filled by String.format with the user ID; the same rule on null IDs
     * applies.
     */
    private static final String PREFERENCE_USER_CLUSTER = "prefUserCluster_%s";
    private static final String PREFERENCE_USER_EMAIL = "prefUserEmail";
    private static final String PREFERENCE_USER_PASSWORD = "prefUserPassword";

    private static final String PREFERENCE_BACKBLAZE_APP_THEME = "preferenceBackblazeAppTheme";

    private static final String PREFERENCE_V5_CLIENT_TOKEN = "prefClientToken";

    /***
     * Returns the value of the preference that controls whether the login
     * information is saved.
     *
     * @param context the application context.
     */
    public static synchronized boolean getSaveLoginInformation(Context context) {
        // Reads the default shared preferences, not the PREFERENCE_FILE_KEY file used by the
        // generic getters below.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREFERENCE_SAVE_LOGIN_INFO, false);
    }

    public static long getCurrentUploadFile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(PREFERENCE_CURR_UPLOAD_FILE, 2);
    }

    public static int getCurrentUploadFileProgress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREFERENCE_CURR_UPLOAD_FILE_PROGRESS, 4);
    }

    public static void setCurrentUploadFile(Context context, long currentUploadFile ) {
        System.out.println( "CCC - setCurrentUploadFile "  );
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREFERENCE_CURR_UPLOAD_FILE, currentUploadFile);
        editor.commit();
    }

    public static void setCurrentUploadFileProgress(Context context, int currentProgress ) {
        System.out.println( "CCC - setCurrentUploadFileProgress "  );
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFERENCE_CURR_UPLOAD_FILE_PROGRESS, currentProgress);
        editor.commit();
    }

    /***
     * Sets or clears the preference that determines whether login information
     * is saved or not.
     *
     * @param context the application context.
     * @param value the value of the save login information preference.
     */
    public static synchronized void setSaveLoginInformation(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCE_SAVE_LOGIN_INFO, value);
        // apply() writes to disk asynchronously; readers in this process see the new value at
        // once.
        editor.apply();
    }

    /***
     * clears the preference that determines whether login information
     * is saved or not.
     *
     * @param context the application context.
     */
    public static void clearSaveLoginInformation(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREFERENCE_SAVE_LOGIN_INFO).apply();
    }

    /**
     * @return context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        // Every generic get, set and clear helper below goes through this file, so keys written
        // here are invisible to PreferenceManager.getDefaultSharedPreferences.
        return context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
    }

    /***
     * Returns the value for a given preference item.
     *
     * @param context the application context.
     * @param key the preference item tag.
     * @param defValue the default value for the preference.
     * @return the value of the given preference, or the given default value.
     */
    public static synchronized long getLongValue(
            Context context,
            String key,
            long defValue) {
        return getSharedPreferences(context).getLong(key, defValue);
    }

    public static synchronized void setLongValue(
            Context context,
            String key,
            long value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /***
     * Returns the value for a given preference item.
     *
     * @param context the application context.
     * @param key the preference item tag.
     * @return the value of the given preference, or null.
     */
    public static synchronized String getStringValue(
            Context context,
            String key) {

        // Returns null when the key is absent. The encrypted getters rely on this to tell "never
        // stored" apart from "stored".
        return getSharedPreferences(context).getString(key, null);
    }

    public static synchronized void setStringValue(
            Context context,
            String key,
            String value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /***
     * Returns the value for a given preference item.
     *
     * @param context the application context.
     * @param key the preference item tag.
     * @param defValue the default value for the preference.
     * @return the value of the given preference, or the given default value.
     */
    public static synchronized boolean getBooleanValue(
            Context context,
            String key,
            boolean defValue) {
        return getSharedPreferences(context).getBoolean(key, defValue);
    }

    public static synchronized float getFloatValue(
            Context context,
            String key,
            float defValue) {
        return getSharedPreferences(context).getFloat(key, defValue);
    }

    private static synchronized void setFloatValue(
            Context context,
            String key,
            final float value) {
        // commit() blocks until the write reaches disk, unlike the apply() used by the other
        // setters.
        getSharedPreferences(context).edit().putFloat(key, value).commit();
    }

    /***
     * Stores a key-value pair associated to a preference item.
     *
     * @param context the application context.
     * @param key the preference item tag.
     * @param value the new preference value.
     */
    public static synchronized void setBooleanValue(
            Context context,
            String key,
            boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static synchronized void clearValue(Context context, String key) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Removes all keys in one edit, so they disappear together. A zero-length keys array commits
     * an empty edit.
     */
    public static synchronized void clearValues(Context context, String ...keys){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        for (String key : keys){
            editor.remove(key);
        }
        // commit() is used here so a failed write can be detected and logged.
        if (!editor.commit()){
            Log.e(TAG, "Error removing shared preferences during logout");
        }
    }

    /**
     * Stores the encrypted bytes as Gson JSON of the map returned by EncryptionUtil.encryptBytes.
     * A null valueToStore throws inside the try, so nothing is stored and only the toast and log
     * happen.
     */
    public static synchronized void setEncryptedStringPref(String key, String valueToStore, Context context){
        try {
            HashMap<String, byte[]> enc = EncryptionUtil.encryptBytes(valueToStore.getBytes(StandardCharsets.UTF_8));
            String jsonEnc = new Gson().toJson(enc);

            setStringValue(context, key, jsonEnc);
        } catch (Throwable t) {
            final String errorMsg = key + " encryption error: " +
                    (t.getMessage() != null ? t.getMessage() : "unknown error");
            // Making the toast needs a thread with a Looper, so this failure path assumes the
            // caller can show UI.
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            Log.e(TAG, errorMsg);
        }
    }

    /**
     * Try to decrypt the string and return null if the decryption fails.
     */
    public static synchronized String getEncryptedStringPref(String key, Context context) {
        try {
            String jsonEnc = getStringValue(context, key);
            if (jsonEnc != null) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type HashMap<String, byte[]>,
                // so Gson rebuilds byte arrays rather than lists of numbers.
                Type t = new TypeToken<HashMap<String, byte[]>>() {}.getType();

                HashMap<String, byte[]> enc = gson.fromJson(jsonEnc, t);
                if (enc != null) {
                    byte[] decBytes = EncryptionUtil.decrypt(enc);
                    if (decBytes != null) {
                        return new String(decBytes, StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Throwable t) {
            final String errorMsg = key + " decryption error: " +
                    (t.getMessage() != null ? t.getMessage() : "unknown error");
            Toast.makeText(BackblazeApplication.get().getApplicationContext(),
                    errorMsg, Toast.LENGTH_LONG).show();
            Log.e(TAG, errorMsg);
        }
        return null;
    }

    /**
     * Try to decrypt the string and throw if there is any problem.
     */
    private static synchronized String getEncryptedStringPrefOrThrow(String key, Context context) throws Throwable {
        String jsonEnc = getStringValue(context, key);
        if (jsonEnc != null) {
            Gson gson = new Gson();
            Type t = new TypeToken<HashMap<String, byte[]>>() {}.getType();

            HashMap<String, byte[]> enc = gson.fromJson(jsonEnc, t);
            if (enc != null) {
                byte[] decBytes = EncryptionUtil.decrypt(enc);
                if (decBytes != null) {
                    return new String(decBytes, StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /***
     * Returns the value of the user name from the shared preferences.
     *
     * @param context the application context.
     * @return the value of the application shared preferences.
     */
    public static synchronized String getUserEmail(Context context) {
        // A value that fails to parse or decrypt is taken to be plain text saved unencrypted. It
        // is returned as is and written back encrypted, so the next read takes the normal path.
        try {
            return getEncryptedStringPrefOrThrow(PREFERENCE_USER_EMAIL, context);
        } catch (Throwable t) {
            // Fall back to a value stored unencrypted.
            String username = getStringValue(context, PREFERENCE_USER_EMAIL);
            if (username != null) {
                // Now we want to encrypt it.
                setUserEmail(context, username);
            }
            return username;
        }
    }

    /***
     * Sets the value of the given arguments for the given preference item.
     *
     * @param context the application context.
     * @param userEmail the value of the user name.
     */
    public static synchronized void setUserEmail(Context context, String userEmail) {
        setEncryptedStringPref(PREFERENCE_USER_EMAIL, userEmail, context);
    }

    /***
     * Clears any preference values associated to user name key.
     *
     * @param context the application context.
     */
    public static synchronized void clearUserEmail(Context context) {
        clearValue(context, PREFERENCE_USER_EMAIL);
    }

    /***
     * Returns the value of the user password from the shared preferences.
     *
     * @param context the application context.
     * @return the value of the application shared preferences.
     */
    public static synchronized String getUserPassword(Context context) {
        // Same plain-text fallback and re-encryption as getUserEmail.
        try {
            return getEncryptedStringPrefOrThrow(PREFERENCE_USER_PASSWORD, context);
        } catch (Throwable t) {
            // Fall back to a value stored unencrypted.
            String password = getStringValue(context, PREFERENCE_USER_PASSWORD);
            if (password != null) {
                // Now we want to encrypt it.
                setUserPassword(context, password);
            }
            return password;
        }
    }

    /***
     * Sets the value of the given arguments for the given preference item.
     *
     * @param context the application context.
     * @param userPassword the value of the user password.
     */
    public static synchronized void setUserPassword(Context context, String userPassword) {
        setEncryptedStringPref(PREFERENCE_USER_PASSWORD, userPassword, context);
    }

    /***
     * Clears any preference values associated to user password key.
     *
     * @param context the application context.
     */
    public static synchronized void clearUserPassword(Context context) {
        clearValue(context, PREFERENCE_USER_PASSWORD);
    }

    /***
     * Returns the value of the user cluster from the shared preferences.
     *
     * @param context the application context.
     * @param userId the User ID.
     * @return the value of the application shared preferences.
     */
    public static synchronized String getUserDefaultCluster(Context context, String userId) {
        // Same plain-text fallback and re-encryption as getUserEmail, under the per-user key.
        try {
            return getEncryptedStringPrefOrThrow(String.format(PREFERENCE_USER_CLUSTER, userId),
                    context);
        } catch (Throwable t) {
            // Fall back to a value stored unencrypted.
            String cluster = getStringValue(context, String.format(PREFERENCE_USER_CLUSTER, userId));

            if (cluster != null) {
                // Now we want to encrypt it.
                setEncryptedStringPref(String.format(PREFERENCE_USER_CLUSTER, userId), cluster, context);
            }

            return cluster;
        }
    }

    /***
     * Sets the value of the given arguments for the given preference item.
     *
     * @param context the application context.
     * @param userId The User ID.
     * @param userCluster The User's cluster.
     */
    public static synchronized void setUserDefaultCluster(Context context, String userId, String userCluster) {
        setEncryptedStringPref(String.format(PREFERENCE_USER_CLUSTER, userId), userCluster, context);
    }

    /***
     * Clears any preference values associated to user cluster key.
     *
     * @param context the application context.
     * @param userId The user ID.
     */
    public static synchronized void clearUserDefaultCluster(Context context, String userId) {
        clearValue(context, String.format(PREFERENCE_USER_CLUSTER, userId));
    }

    /***
     * Returns the value of the user hguid from the shared preferences.
     *
     * @param context the application context.
     * @param userId the User ID.
     * @return the value of the application shared preferences.
     */
    public static synchronized String getUserHguid(Context context, String userId) {
        // Same plain-text fallback and re-encryption as getUserEmail, under the per-user
        // install-ID key.
        try {
            return getEncryptedStringPrefOrThrow(String.format(PREFERENCE_APPLICATION_INSTALL_ID, userId),
                    context);
        } catch (Throwable t) {
            // Fall back to a value stored unencrypted.
            String hguid = getStringValue(context, String.format(PREFERENCE_APPLICATION_INSTALL_ID, userId));

            if (hguid != null) {
                // Now we want to encrypt it.
                setUserHguid(context, userId, hguid);
            }

            return hguid;
        }
    }

    /***
     * Sets the value of the given arguments for the given preference item.
     *
     * @param context the application context.
     * @param userId The User ID.
     * @param hguid The application install ID.
     */
    public static synchronized void setUserHguid(Context context, String userId, String hguid) {
        setEncryptedStringPref(String.format(PREFERENCE_APPLICATION_INSTALL_ID, userId), hguid, context);
    }

    /***
     * Clears any preference values associated to this user's hguid
     */
    public static synchronized void clearHguid(String userId) {
        // Uses the application context because no Context is passed in.
        String key = String.format(PREFERENCE_APPLICATION_INSTALL_ID, userId);
        clearValue(BackblazeApplication.get().getApplicationContext(), key);
    }

    /***
     * Returns if the user needs a warning for large file uploads.
     *
     * @param context the application context.
     * @return the value of the application shared preferences.
     */
    public static synchronized boolean getWarnAboutLargeFiles(Context context) {
        return getBooleanValue(context, PREFERENCE_WARN_ABOUT_LARGE_FILES, true);
    }

    /***
     * Sets the value of the preference that indicates if the user
     * wants a warning about large files.
     *
     * @param context the application context.
     * @param warn the user's preference
     */
    public static synchronized void setWarnAboutLargeFiles(Context context, boolean warn) {
       setBooleanValue(context, PREFERENCE_WARN_ABOUT_LARGE_FILES, warn);
    }

    /***
     * Returns if the user has agreed to biometric login
     *
     * @param context the application context.
     * @return the value of the application shared preferences.
     */
    public static synchronized boolean getUseFingerprint(Context context) {
        return getBooleanValue(context, PREFERENCE_USE_FINGERPRINT, false);
    }

    /***
     * Sets the value of the preference that indicates if the user
     * wishes to use biometric login
     *
     * @param context the application context.
     * @param useFingerprint the user's preference
     */
    public static synchronized void setUseFingerprint(Context context, boolean useFingerprint) {
       setBooleanValue(context, PREFERENCE_USE_FINGERPRINT, useFingerprint);
    }


    /***
     * Returns if the user has opted to trust this device
     *
     * @param context the application context.
     * @return the value of the application shared preferences.
     */
    public static synchronized boolean getTrustThisDevice(Context context) {
        return getBooleanValue(context, PREFERENCE_TRUST_DEVICE, false);
    }

    /***
     * Sets the value of the preference that indicates if the user
     * wishes to trust this.device
     *
     * @param context the application context.
     * @param trustDevice the user's preference
     */
    public static synchronized void setTrustThisDevice(Context context, boolean trustDevice) {
       setBooleanValue(context, PREFERENCE_TRUST_DEVICE, trustDevice);
    }

    /***
     * Sets the v5 client token in encrypted preferences.
     *
     * @param context the application context.
     * @param clientToken the v5 client token string.
     */
    public static synchronized void setClientToken(Context context, final String clientToken) {
        setEncryptedStringPref(PREFERENCE_V5_CLIENT_TOKEN, clientToken, context);
    }

    /***
     * Gets the v5 client token in encrypted preferences.
     *
     * @param context the application context.
     * @return clientToken the v5 client token string.
     */
    public static synchronized String getClientToken(Context context) {
        // Same plain-text fallback and re-encryption as getUserEmail.
        try {
            return getEncryptedStringPrefOrThrow(PREFERENCE_V5_CLIENT_TOKEN, context);
        } catch (Throwable t) {
            // Fall back to a value stored unencrypted.
            String token = getStringValue(context, PREFERENCE_V5_CLIENT_TOKEN);
            if (token != null) {
                // Now we want to encrypt it.
                setClientToken(context, token);
            }
            return token;
        }
    }

    /***
     * Clears the v5 client token out of encrypted preferences.
     *
     * @param context the application context.
     */
    public static void clearClientToken(Context context) {
        clearValue(context, PREFERENCE_V5_CLIENT_TOKEN);
    }

    /***
     * Set the login information preferences.
     * If the user wants to remember their login info, the email and password are saved.
     * Otherwise the saved email and password are cleared, together with the preference
     * that always allows downloads on cellular data.
     */
    public static void setRememberLoginPreferences(final boolean rememberLoginInfo,
                                            final String username, final String password) {
        Context context = BackblazeApplication.get().getApplicationContext();
        if (rememberLoginInfo) {
            // The login flag goes to the default preferences, while the email and password go to
            // the PREFERENCE_FILE_KEY file.
            setSaveLoginInformation( context, true);
            if (username != null) {
                setUserEmail( context, username);
            }
            if (password != null) {
                setUserPassword( context, password);
            }
        } else {
            setSaveLoginInformation( context, false);

            clearUserEmail( context);
            clearUserPassword( context);

            // Forgetting login info also drops the cellular-download consent, so it must be
            // granted again.
            clearAlwaysAllowCellDownloads( context);
        }
    }

    public static boolean getAlwaysAllowCellDownloads(Context context) {
        return getBooleanValue(context, PREFERENCE_CELL_DOWNLOADS_OK, false);
    }

    public static void setAlwaysAllowCellDownloads(Context context, boolean cellOK) {
        setBooleanValue(context, PREFERENCE_CELL_DOWNLOADS_OK, cellOK);
    }

    public static void clearAlwaysAllowCellDownloads(Context context) {
        clearValue(context, PREFERENCE_CELL_DOWNLOADS_OK);
    }

    public static boolean getNeedB2DownloadChargesWarning(Context context) {
        return getBooleanValue(context, PREFERENCE_NEED_B2_DOWNLOAD_CHARGES_WARNING, true);
    }

    public static void setPreferenceNeedB2DownloadChargesWarning(
            Context context, boolean value) {
        setBooleanValue(context, PREFERENCE_NEED_B2_DOWNLOAD_CHARGES_WARNING, value);
    }

    /**
     * Returns 0 until setNeedB2UploadChargesWarning has run, then 1. No method shown writes 0
     * back.
     */
    public static int getNeedB2UploadChargesWarning(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(PreferencesUtil.PREFERENCE_ALLOW_UPLOAD_INT, 0);
    }

    public static void setNeedB2UploadChargesWarning(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFERENCE_ALLOW_UPLOAD_INT, 1);
        editor.apply();
    }

    public static void setB2DownloadPricing(Context context, final B2DownloadPricing pricing) {
        // The two long values are written with apply() and the two floats with commit(), so the
        // floats are on disk before this returns.
        setLongValue(context, PREFERENCE_B2_DOWNLOAD_FREE_GB_PER_DAY, pricing.b2FreeDownloadGBPerDay);
        setLongValue(context, PREFERENCE_B2_STORAGE_FREE_GB_PER_DAY, pricing.b2FreeStorageGBPerMonth);
        setFloatValue(context, PREFERENCE_B2_DOWNLOAD_COST_GB_PER_MONTH, pricing.b2DownloadCostPerGB);
        setFloatValue(context, PREFERENCE_B2_STORAGE_COST_GB_PER_MONTH, pricing.b2StorageCostPerGBPerMonth);
    }

    public static B2DownloadPricing getB2DownloadPricing(Context context) {
        // -1 marks a value never stored. The cast keeps only the low 32 bits of the stored long.
        int freeDLGB = (int)getLongValue(context, PREFERENCE_B2_DOWNLOAD_FREE_GB_PER_DAY, -1);
        int freeStGB = (int)getLongValue(context, PREFERENCE_B2_STORAGE_FREE_GB_PER_DAY, -1);
        float dlCost = getFloatValue(context, PREFERENCE_B2_DOWNLOAD_COST_GB_PER_MONTH, -1f);
        float stCost = getFloatValue(context, PREFERENCE_B2_STORAGE_COST_GB_PER_MONTH, -1f);
        return new B2DownloadPricing(freeDLGB, freeStGB, dlCost, stCost);
    }

    /**
     * The theme is stored by enum name(). A missing value or any unrecognised name, such as one
     * left after renaming a constant, falls back to system.
     */
    public static ThemeHelper.Theme getTheme() {
        final String themeName = getStringValue(BackblazeApplication.get().getApplicationContext(),
                PREFERENCE_BACKBLAZE_APP_THEME);
        if (themeName == null) {
            return ThemeHelper.Theme.system;
        } else if (themeName.equals(ThemeHelper.Theme.dark.name())) {
            return ThemeHelper.Theme.dark;
        } else if (themeName.equals(ThemeHelper.Theme.light.name())) {
            return ThemeHelper.Theme.light;
        } else if (themeName.equals(ThemeHelper.Theme.system.name())) {
            return ThemeHelper.Theme.system;
        } else {
            return ThemeHelper.Theme.system;
        }
    }

    public static void setTheme(ThemeHelper.Theme theme) {
        Context context = BackblazeApplication.get().getApplicationContext();
        setStringValue(context, PREFERENCE_BACKBLAZE_APP_THEME, theme.name());
    }

    public static void clearTheme() {
        Context context = BackblazeApplication.get().getApplicationContext();
        clearValue(context, PREFERENCE_BACKBLAZE_APP_THEME);
    }
}
