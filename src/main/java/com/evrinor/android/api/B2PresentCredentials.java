/*
 * Plain data classes for the present-credentials exchange. A Request carries the session
 * authToken, the Credentials being offered and the names of info sections wanted. A Response
 * reports authentication with tokens and an apiUrl, or carries a Challenge or CredentialProblem.
 * Response.Info groups optional sections (session, OAuth error, B2 storage settings, legacy
 * restore links, account profile, marketing figures), each tagged with its own infoType string.
 */
package com.evrinor.android.api;

import com.evrinor.b2.client.structures.B2Allowed;

public class B2PresentCredentials {
    public static class Request {
        public static class Credentials {
            public String credentialsType;

            public String code;

            public String codeVerifier;

            /**
             * Boxed Boolean instead of boolean so these flags can stay null, which a primitive
             * field cannot.
             */
            public Boolean resendCode;

            public Boolean enableTrustedClient;

            public String password;

            public String redirectUri;

            /**
             * Private, so outside code can build credentials only through the constructor that
             * sets configurationType.
             */
            private Credentials() {
            }

            public Credentials(String configurationType) {
                this.configurationType = configurationType;
            }

            public String configurationType;
        }

        public String[] infoRequested;

        public String authToken;

        public Credentials credentials;
    }

    public static class Challenge {
        public String challengeType;
    }

    public static class Response {
        public static class CredentialProblem {
            public String credentialProblemType;
            public String reason;
        }

        public static class Info {
            public static class Marketing {
                /**
                 * Quotas are whole longs while prices are floats, so cost values carry float
                 * rounding.
                 */
                public long b2FreeDownloadGBPerDay;
                public long b2FreeStorageGBPerMonth;
                public float b2DownloadCostPerGB;
                public float b2StorageCostPerGBPerMonth;
            }

            /**
             * B2 storage settings delivered at login: its own authorizationToken and downloadUrl,
             * part-size limits and the allowed capabilities.
             */
            public static class B2Profile {
                public String infoType;
                public String authorizationToken;
                public long absoluteMinimumPartSize;
                public String downloadUrl;
                public long minimumPartSize;
                public long recommendedPartSize;
                public String accountId;
                public B2Allowed allowed;
            }

            /**
             * Only some fields are public; package-private ones such as phone or displayName can
             * be read only from inside com.evrinor.android.api.
             */
            public static class AccountProfile {
                public String accountId;
                String authSetting;
                boolean canUserReferFriends;
                public String clusterNum;
                String displayName;
                public String email;
                String[] enabledServices;
                boolean emailReceipts;
                boolean emailVerified;
                public String accountStanding;
                String infoType;
                String memberOfGroupId;
                public boolean isInB2Suspend;
                String language;
                public boolean phoneVerified;
                String phone;
            }

            public static class Session {
                public static class Identity {
                    String identityType;
                    public String accountId;
                    String clusterNum;
                }

                public Identity identity;
                /**
                 * Expiry is kept as the raw string received, with no date parsing here.
                 */
                public String expires;
                public int asOf;
                public String infoType;
                public String sessionId;
            }

            public static class Oauth {
                public static class Error {
                    public String code;
                    public String message;
                    public int status;
                }

                public Error error;
                public String infoType;
            }

            public static class LegacyTreeRestore {
                public String infoType;
                public String treeBrowsingUrl;
                public String restoreUrl;
                public String restoreInfoUrl;
            }

            public Session session;
            public Oauth oauth;
            public B2Profile b2Profile;
            public LegacyTreeRestore legacyTreeRestore;
            public AccountProfile accountProfile;
            public Marketing marketing;
        }

        /**
         * Nothing in these classes ties the other fields to this flag, so callers must check each
         * one for null on their own.
         */
        public boolean isAuthenticated;

        public CredentialProblem credentialProblem;

        public String apiUrl;

        public String authToken;

        public Challenge challenge;

        public String clientToken;

        public Info info;
    }
}
