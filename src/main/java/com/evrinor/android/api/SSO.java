/*
 * Holds the SSO authorize URL in a static field and turns a create-session response into a
 * validated Provider. The public makeProvider walks the response down to its Android client
 * values. The private overload then rejects any empty field before building the Provider.
 */
package com.evrinor.android.api;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Data holder for SSO.
 */
public class SSO {
    private static String authorizeURL;

    public static String getAuthorizeURL() {
        return authorizeURL;
    }

    public static void setAuthorizeURL(String authorizeURL) {
        SSO.authorizeURL = authorizeURL;
    }

    /**
     * A missing link anywhere in response.challenge.clientValues.android throws
     * VALUE_WAS_NULL_ERROR before any client value is read.
     */
    public static Provider makeProvider(B2CreateSession.Response b2CreateSessionResponse) throws BzAPIException {

        if (b2CreateSessionResponse == null
                || b2CreateSessionResponse.challenge == null
                || b2CreateSessionResponse.challenge.clientValues == null
                || b2CreateSessionResponse.challenge.clientValues.android == null) {

            throw new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR);
        }

        final B2CreateSession.ClientValue clientValues = b2CreateSessionResponse.challenge.clientValues.android;
        return makeProvider(clientValues.provider, clientValues.clientId, clientValues.redirectUri, clientValues.scope, clientValues.metadataUrl);
    }

    /**
     * Empty strings fail the same way as nulls, so every Provider built here carries all five
     * values.
     */
    private static Provider makeProvider(String provider, String clientId, String redirectUri, String scope, String metadataUrl) throws BzAPIException {
        if (TextUtils.isEmpty(provider)
                || TextUtils.isEmpty(clientId)
                || TextUtils.isEmpty(redirectUri)
                || TextUtils.isEmpty(scope)
                || TextUtils.isEmpty(metadataUrl)) {
            throw new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR);
        }

        return new Provider(provider, clientId, redirectUri, scope, metadataUrl);
    }

    // parsed values from B2CreateSession for an SSO user
    public static class Provider {
        public final String name;
        public final String clientId;
        public final Uri redirectUri;
        public final String authorizationScope;
        public final Uri metadataUri;

        /**
         * The redirect and metadata strings are stored as parsed Uris, while the name, client id
         * and scope are kept as given.
         */
        private Provider(String provider, String clientId, String redirectUri, String scope, String metadataUrl) {
            this.name = provider;

            this.clientId = clientId;
            this.redirectUri = Uri.parse(redirectUri);
            this.authorizationScope = scope;
            this.metadataUri = Uri.parse(metadataUrl);
        }
    }

}
