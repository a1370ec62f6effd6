/*
 * Groups the getLegacyToken request, which has no fields, with its response, whose five public
 * string fields callers read directly.
 */
package com.evrinor.android.api;

/**
 * Structures for getLegacyToken API call
 */
public class BzGetLegacyToken {
    public static class Request {
    }

    public static class Response {
        public String api_auth_token;
        public String user_id;
        public String ca_session_id;
        public String clusternum;
        public String redirect_url;
    }
}
