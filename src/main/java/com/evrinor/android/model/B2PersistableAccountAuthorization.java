/*
 * Extends the B2 account authorization with a user agent, an auth code and an enabled flag, and
 * saves it to or rebuilds it from shared preferences. toSharedPrefs writes each field under its
 * own key: the account id and authorization token go through the encrypted preference calls, the
 * rest are stored as plain values, and the allowed block is stored as Gson JSON. fromSharedPrefs
 * reads the same keys back and fills defaults for anything absent. clear removes every one of
 * them, so all three methods depend on one shared key set that must stay in step.
 */
package com.evrinor.android.model;

import android.content.Context;

import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.PreferencesUtil;
import com.evrinor.b2.client.structures.B2AccountAuthorization;
import com.evrinor.b2.client.structures.B2Allowed;
import com.google.gson.Gson;

public class B2PersistableAccountAuthorization extends B2AccountAuthorization {
    /**
     * Preference keys shared by toSharedPrefs, fromSharedPrefs and clear; changing a key's text
     * leaves data saved under the old key unreadable.
     */
    private static final String PREF_B2_ACCOUNT_ID = "PREF_B2_ACCOUNT_ID";
    private static final String PREF_B2_APP_KEY = "PREF_B2_APP_KEY";
    private static final String PREF_B2_API_URL = "PREF_B2_API_URL";
    private static final String PREF_B2_DOWNLOAD_URL = "PREF_B2_DOWNLOAD_URL";
    private static final String PREF_B2_RECOMMENDED_PART_SIZE = "PREF_B2_RECOMMENDED_PART_SIZE";
    private static final String PREF_B2_ABSOLUTE_MIN_PART_SIZE = "PREF_B2ABSOLUTE_MIN_PART_SIZE";
    private static final String PREF_B2_ANDROID_USER_AGENT = "PREF_USER_AGENT";
    private static final String PREF_B2_ALLOWED = "PREF_B2_ALLOWED";
    private static final String PREF_B2_AUTH_CODE = "PREF_B2_AUTH_CODE";
    private static final String PREF_B2_ENABLED = "PREF_B2_ENABLED";

    private final String userAgent;
    /**
     * authCode is the only mutable field, and its getter and setter synchronize on this instance.
     */
    private String authCode;

    private final boolean b2Enabled;

    public final boolean getB2Enabled() {
        return b2Enabled;
    }

    public final String getUserAgent() {
        return userAgent;
    }

    public final synchronized String getAuthCode() {
        return authCode;
    }

    public final synchronized void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public B2PersistableAccountAuthorization(
            String accountId,
            String authorizationToken,
            String apiUrl,
            String downloadUrl,
            long recommendedPartSize,
            long absoluteMinimumPartSize,
            B2Allowed allowed,
            String userAgent,
            String authCode,
            boolean b2Enabled) {
        super(
                accountId,
                authorizationToken,
                apiUrl,
                downloadUrl,
                recommendedPartSize,
                absoluteMinimumPartSize,
                allowed);

        this.userAgent = userAgent;
        this.authCode = authCode;
        this.b2Enabled = b2Enabled;
    }

    /**
     * Copies every base field out of an existing authorization and adds the three local fields, so
     * the result holds the same account, token, URLs, part sizes and allowed block.
     */
    public B2PersistableAccountAuthorization(B2AccountAuthorization b2AccountAuthorization, String userAgent,
            String authCode, boolean b2Enabled) {
        this(b2AccountAuthorization.getAccountId(),
                b2AccountAuthorization.getAuthorizationToken(),
                b2AccountAuthorization.getApiUrl(),
                b2AccountAuthorization.getDownloadUrl(),
                b2AccountAuthorization.getRecommendedPartSize(),
                b2AccountAuthorization.getAbsoluteMinimumPartSize(),
                b2AccountAuthorization.getAllowed(),
                userAgent, authCode, b2Enabled);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }
        // For null or a different runtime class the base class alone decides the result, so
        // equality then rests on base fields only.
        if (obj == null || getClass() != obj.getClass()) {
            return super.equals(obj);
        }

        B2PersistableAccountAuthorization other = (B2PersistableAccountAuthorization) obj;
        // authCode takes no part in equality, and userAgent must be non-null here or this line
        // throws NullPointerException.
        return super.equals(obj) && userAgent.equals(other.userAgent) && b2Enabled == other.b2Enabled;
    }


    public void toSharedPrefs(Context context){
        // The user agent written below is built from the context at save time, not taken from the
        // userAgent field; a null result stops the save before any key is written.
        String userAgent = SessionManager.makeUserAgent(context);
        if(userAgent == null){
            throw new IllegalStateException("null user agent");
        }

        PreferencesUtil.setEncryptedStringPref(PREF_B2_ACCOUNT_ID, getAccountId(), context);
        PreferencesUtil.setEncryptedStringPref(PREF_B2_APP_KEY, getAuthorizationToken(), context);

        PreferencesUtil.setStringValue(context, PREF_B2_API_URL, getApiUrl());
        PreferencesUtil.setStringValue(context, PREF_B2_DOWNLOAD_URL, getDownloadUrl());
        PreferencesUtil.setLongValue(context, PREF_B2_RECOMMENDED_PART_SIZE, getRecommendedPartSize());
        PreferencesUtil.setLongValue(context, PREF_B2_ABSOLUTE_MIN_PART_SIZE, getAbsoluteMinimumPartSize());
        PreferencesUtil.setStringValue(context, PREF_B2_ANDROID_USER_AGENT, userAgent);
        // Unlike the account id and token above, the auth code is stored as a plain string.
        PreferencesUtil.setStringValue(context, PREF_B2_AUTH_CODE, getAuthCode());
        PreferencesUtil.setBooleanValue(context, PREF_B2_ENABLED, getB2Enabled());
        B2Allowed allowed = getAllowed();
        // With no allowed block, nothing is written, and any JSON saved earlier under that key
        // stays in place.
        if(allowed != null){
            final String allowedJson = new Gson().toJson(allowed, B2Allowed.class);
            PreferencesUtil.setStringValue(context, PREF_B2_ALLOWED, allowedJson);
        }
    }

    public static B2PersistableAccountAuthorization fromSharedPrefs(Context context)  {
        // A stored user agent wins, and one is made from the context only when none is stored.
        String userAgent = PreferencesUtil.getStringValue(context, PREF_B2_ANDROID_USER_AGENT);
        if(userAgent == null){
            userAgent = SessionManager.makeUserAgent(context);
        }

        // When no JSON is stored, allowed stays null, which matches a save made without an allowed
        // block.
        final String allowedJson = PreferencesUtil.getStringValue(context, PREF_B2_ALLOWED);
        B2Allowed b2Allowed = null;
        if(allowedJson != null){
            b2Allowed = new Gson().fromJson(allowedJson,  B2Allowed.class);
        }

        // Missing keys come back as the PreferencesUtil defaults passed here: -1 for both part
        // sizes, false for enabled, and whatever the string getters return for absent text.
        return new B2PersistableAccountAuthorization(
                PreferencesUtil.getEncryptedStringPref(PREF_B2_ACCOUNT_ID, context),
                PreferencesUtil.getEncryptedStringPref(PREF_B2_APP_KEY, context),
                PreferencesUtil.getStringValue(context, PREF_B2_API_URL),
                PreferencesUtil.getStringValue(context, PREF_B2_DOWNLOAD_URL),
                PreferencesUtil.getLongValue(context, PREF_B2_RECOMMENDED_PART_SIZE, -1L),
                PreferencesUtil.getLongValue(context, PREF_B2_ABSOLUTE_MIN_PART_SIZE, -1L),
                b2Allowed,
                userAgent,
                PreferencesUtil.getStringValue(context, PREF_B2_AUTH_CODE),
                PreferencesUtil.getBooleanValue(context, PREF_B2_ENABLED, false));
    }

    /**
     * Removes all ten keys, including the user agent and the enabled flag, so a later
     * fromSharedPrefs falls back to its defaults.
     */
    public static void clear(Context context) {
        PreferencesUtil.clearValues(context,
                PREF_B2_ACCOUNT_ID,
                PREF_B2_APP_KEY,
                PREF_B2_API_URL,
                PREF_B2_DOWNLOAD_URL,
                PREF_B2_RECOMMENDED_PART_SIZE,
                PREF_B2_ABSOLUTE_MIN_PART_SIZE,
                PREF_B2_ALLOWED,
                PREF_B2_ANDROID_USER_AGENT,
                PREF_B2_AUTH_CODE,
                PREF_B2_ENABLED);
    }
}
