/*
 * Keeps the account ID, auth token and API URL in static fields, so there is a single process-wide
 * copy. Each setter overwrites that copy for every reader, and each getter returns null until its
 * setter has run.
 */
package com.evrinor.android.model;

public class V5Authorization {

    private static String  accountID;
    private static String v5authToken;
    private static String apiURL;

    public static void setAccountID(String accountID) {
        V5Authorization.accountID = accountID;
    }

    public static String getAccountID() {
        return accountID;
    }

    public static String getAuthToken() {
        return v5authToken;
    }

    public static void setAuthToken(String authToken) {
        V5Authorization.v5authToken = authToken;
    }

    public static String getApiURL() {
        return apiURL;
    }

    public static void setApiURL(String apiURL) {
        V5Authorization.apiURL = apiURL;
    }

}
