package com.evrinor.android;

import android.app.Activity;

import com.evrinor.android.activity.StartAuthActivity;
import com.evrinor.android.api.B2CreateSession;
import com.evrinor.android.api.B2PresentCredentials;
import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.model.B2PersistableAccountAuthorization;
import com.evrinor.android.model.V5Authorization;
import com.evrinor.android.session.SessionManager;
import com.evrinor.standin.StandInServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in service for tests, and a signed-in session made by the app's own calls.
 */
public final class StandInSession {
    /** Seeded: two computers (PAT-DESKTOP has the private key below) and two buckets. */
    public static final String EMAIL = "pat@example.com";
    public static final String PASSWORD = "pat-pass";
    public static final String PRIVATE_KEY = "correct horse battery staple";

    private StandInSession() {
    }

    /** Starts the stand-in once per JVM and points the app's service addresses at it. */
    public static StandInServer start() {
        return StandInServer.startForApp();
    }

    /**
     * create_session and present_credentials through BzRetrofit, then StartAuthActivity.finishLogin,
     * which stores the session and makes the storage client; returns once that client exists.
     */
    public static B2PresentCredentials.Response signIn(Activity activity, String email, String password)
            throws IOException {
        start();
        Map<String, Object> create = new HashMap<>();
        create.put("identity", new B2CreateSession.Request.Identity(email, "accountEmail"));
        create.put("clientInfo", new B2CreateSession.Request.ClientInfo("android", "myphone", null));
        V5Authorization.setApiURL(BuildConfig.SSO_URL);
        B2CreateSession.Response session = BzRetrofit.getInstance().getB2ApiV1().b2CreateSession(create).execute().body();
        V5Authorization.setAuthToken(session.authToken);
        V5Authorization.setApiURL(session.apiUrl);

        B2PresentCredentials.Request.Credentials credentials = new B2PresentCredentials.Request.Credentials("android");
        credentials.credentialsType = "password";
        credentials.password = password;
        Map<String, Object> present = new HashMap<>();
        present.put("authToken", session.authToken);
        present.put("credentials", credentials);
        present.put("infoRequested", new String[]{"accountProfile", "legacyTreeRestore", "b2Profile", "marketing"});
        B2PresentCredentials.Response response = BzRetrofit.getInstance().getB2ApiV1()
                .b2PresentCredentials(session.authToken, present).execute().body();
        V5Authorization.setAuthToken(response.authToken);
        V5Authorization.setAccountID(response.info.accountProfile.accountId);
        StartAuthActivity.finishLogin(response, email, password, StartAuthActivity.getHguid(activity, email), activity);

        // Once the storage client exists, its token (the session's) replaces the stored auth code.
        long end = System.currentTimeMillis() + 10000;  // the host's SystemClock stands still
        while (!response.authToken.equals(storedAuthCode(activity))) {
            if (System.currentTimeMillis() > end) {
                throw new IOException("no storage client 10 s after sign-in");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return response;
    }

    private static String storedAuthCode(Activity activity) {
        B2PersistableAccountAuthorization authorization = SessionManager.getB2AccountAuthorization(activity);
        return (authorization != null) ? authorization.getAuthCode() : null;
    }
}
