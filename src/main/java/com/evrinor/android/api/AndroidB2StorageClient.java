/*
 * Keeps one process-wide B2StorageClient in a static field, built on first use from a persisted
 * account authorization. getB2StorageClient hands back the cached client, or builds it with the
 * application context when none exists yet. makeSingleton creates the client through the default
 * factory, copies the client's current authorization token back into the authorization and saves
 * it through SessionManager. Any failure is logged and turned into a null result instead of an
 * exception.
 */
package com.evrinor.android.api;

import android.content.Context;
import android.util.Log;

import com.evrinor.android.model.B2PersistableAccountAuthorization;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.b2.client.B2StorageClient;
import com.evrinor.b2.client.B2StorageClientFactory;

public class AndroidB2StorageClient {
    private static final String TAG = AndroidB2StorageClient.class.getSimpleName();

    /**
     * Shared by all callers and replaced on each makeSingleton call; it is assigned before the
     * token write-back, so it already holds the new client if saving then throws.
     */
    private static B2StorageClient theB2StorageClient;

    /**
     * The authorization argument is used only when nothing is cached, so a later call with other
     * credentials still gets the existing client.
     */
    public static B2StorageClient getB2StorageClient(B2PersistableAccountAuthorization b2AccountAuthorization) {
        if (theB2StorageClient != null) {
            return theB2StorageClient;
        } else {
            // Builds the client first, then returns the cached field: null when building failed.
            makeSingleton(BackblazeApplication.get().getApplicationContext(), b2AccountAuthorization);
            return theB2StorageClient;
        }
    }

    public static B2StorageClient makeSingleton(Context context,
                                                B2PersistableAccountAuthorization b2AccountAuthorization) {
        try {
            // Make a B2StorageClient.
            B2StorageClientFactory factory = B2StorageClientFactory.createDefaultFactory();
            theB2StorageClient = factory.create(b2AccountAuthorization, b2AccountAuthorization.getUserAgent());

            // Notice if our credentials have changed.
            b2AccountAuthorization.setAuthCode(theB2StorageClient.getAccountAuthorization().getAuthorizationToken());
            // Saved after setAuthCode so the stored authorization carries the token the new client
            // actually holds.
            SessionManager.replaceB2AccountAuthorization(context, b2AccountAuthorization);

            return theB2StorageClient;

        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    private static B2StorageClient getB2StorageClient() {
        if (theB2StorageClient == null) throw new IllegalStateException("null B2StorageClient");
        return theB2StorageClient;
    }
}
