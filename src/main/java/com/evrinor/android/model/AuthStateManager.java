/*
 * Keeps one AuthStateManager per application context. It loads the AuthState lazily from its JSON
 * in shared preferences on the first getCurrent, and each replace writes the state back before
 * caching it. Reads and writes of the cached state are synchronized on the instance.
 */
package com.evrinor.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * Holds the AppAuth state of the single sign-on flow, kept in its own shared preferences file so
 * it outlives the activity that started the browser.
 */
public class AuthStateManager {
    private static final String TAG = AuthStateManager.class.getSimpleName();
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static AuthStateManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private AuthState mCurrent;

    private AuthStateManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context yields a new instance, whose cache starts empty and is
        // reloaded from that context's preferences.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new AuthStateManager(app);
        }
        return sInstance;
    }

    public synchronized AuthState getCurrent() {
        if (mCurrent == null) {
            String json = mPrefs.getString(KEY_STATE, null);
            // An empty AuthState is the fallback both when no JSON is stored and when the JSON is
            // unreadable, and it is cached, so the preferences are read at most once per instance
            // until replace.
            mCurrent = new AuthState();
            if (json != null) {
                try {
                    mCurrent = AuthState.jsonDeserialize(json);
                } catch (JSONException e) {
                    Log.w(TAG, "Discarding unreadable auth state", e);
                }
            }
        }
        return mCurrent;
    }

    public synchronized AuthState replace(AuthState state) {
        // apply() writes in the background; the cached state is set at once, so the next
        // getCurrent sees it even before the write lands.
        mPrefs.edit().putString(KEY_STATE, state.jsonSerializeString()).apply();
        mCurrent = state;
        return state;
    }
}
