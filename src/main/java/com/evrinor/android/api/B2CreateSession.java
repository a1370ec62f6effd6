/*
 * Data holders for the create-session exchange. A Request pairs client details (type, device name,
 * client token) with an identity (email and identity type). A Response reports whether the session
 * is authenticated, returns tokens and an API URL, or describes a Challenge.
 */
package com.evrinor.android.api;

public class B2CreateSession {
    public static class AuthorizeURLs {
        public String android;
    }

    static class ClientValue {
        String provider;
        String scope;
        String clientId;
        String redirectUri;
        String metadataUrl;
    }

    public static class ClientValues {
        ClientValue android;
    }

    public static class Challenge {
        /**
         * Constant challengeType values; the field itself is a free string, so other values can
         * still arrive.
         */
        public final static String OAUTH = "oauth";

        public final static String PASSWORD = "password";

        public String challengeType;
        public AuthorizeURLs authorizeUrls;
        /**
         * Package-private, so code outside com.evrinor.android.api cannot read these client
         * values.
         */
        ClientValues clientValues;
    }

    public static class Response {
        public boolean isAuthenticated;
        public Challenge challenge;
        /**
         * Typed as Object, so the info block is left unparsed and callers must inspect it
         * themselves.
         */
        public Object info;
        public String authToken;
        public String apiUrl;
        public String clientToken;
        public String credentialProblem;
    }

    public static class Request {
        ClientInfo clientInfo;

        Identity identity;

        public static class Identity {
            String email;

            String identityType;

            public Identity(String email, String identityType) {
                this.email = email;
                this.identityType = identityType;
            }
        }

        public static class ClientInfo {
            String clientToken;
            String clientType;
            String deviceName;

            /**
             * Argument order differs from field order: the token comes last here, so swapped
             * strings compile without error.
             */
            public ClientInfo(String clientType, String deviceName, String clientToken) {
                this.clientType = clientType;
                this.deviceName = deviceName;
                this.clientToken = clientToken;
            }
        }
    }
}
