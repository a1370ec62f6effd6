/*
 * Immutable holder for the values from a sign-in response: auth token, tree-browsing URL, user id,
 * cluster number and challenge kind. fromJson builds one from a JSONObject. It requires the first
 * four keys and defaults the challenge kind to an empty string when its key is absent.
 */
package com.evrinor.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Authorization {
    private final String mAuthToken;
    private final String mTreeBrowsingUrl;
    private final String mUserId;
    private final String mClusterNum;
    private final String mChallengeKind;

    private static final String BZ_MSG_REDIRECT_URL = "redirect_url";
    private static final String BZ_CLUSTER_NUM = "clusternum";
    private static final String BZ_CHALLENGE_KIND = "challenge_kind";

    public static Authorization fromJson(JSONObject json) throws JSONException {
        final String challengeKind;
        // challenge_kind is the only optional key; any other missing key makes getString throw
        // JSONException, so a partial response never yields an instance.
        if (json.has(BZ_CHALLENGE_KIND)) {
            challengeKind = json.getString(BZ_CHALLENGE_KIND);
        } else {
            challengeKind = "";
        }
        // The tree-browsing URL is read from the redirect_url key, not from a key of its own name.
        return new Authorization(
                json.getString("api_auth_token"),
                json.getString(BZ_MSG_REDIRECT_URL),
                json.getString("user_id"),
                json.getString(BZ_CLUSTER_NUM),
                challengeKind);
    }

    public Authorization(
            String authToken,
            String treeBrowsingUrl,
            String userId,
            String clusterNum,
            String challengeKind)
    {
        this.mAuthToken = authToken;
        this.mTreeBrowsingUrl = treeBrowsingUrl;
        this.mUserId = userId;
        this.mClusterNum = clusterNum;
        this.mChallengeKind = challengeKind;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public String getTreeBrowsingUrl() {
        return mTreeBrowsingUrl;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getClusterNum() {
        return mClusterNum;
    }

    public String getChallengeKind() {
        return mChallengeKind;
    }
}
