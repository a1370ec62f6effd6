/*
 * Immutable holder of one account's authorization. Every field is final and set once in the
 * constructor, and the class exposes only getters. equals and hashCode cover all seven fields, so
 * two authorizations that differ only in token are not equal.
 */
package com.evrinor.b2.client.structures;

import java.util.Objects;

/**
 * What a storage client needs to talk to the service: the account, the token sent as the
 * Authorization header, the API and download addresses, and the part sizes for large files.
 */
public class B2AccountAuthorization {
    private final String accountId;
    private final String authorizationToken;
    private final String apiUrl;
    private final String downloadUrl;
    private final long recommendedPartSize;
    private final long absoluteMinimumPartSize;
    private final B2Allowed allowed;

    /**
     * No argument is checked: nulls and any part sizes are stored exactly as given.
     */
    public B2AccountAuthorization(String accountId,
                                  String authorizationToken,
                                  String apiUrl,
                                  String downloadUrl,
                                  long recommendedPartSize,
                                  long absoluteMinimumPartSize,
                                  B2Allowed allowed) {
        this.accountId = accountId;
        this.authorizationToken = authorizationToken;
        this.apiUrl = apiUrl;
        this.downloadUrl = downloadUrl;
        this.recommendedPartSize = recommendedPartSize;
        this.absoluteMinimumPartSize = absoluteMinimumPartSize;
        this.allowed = allowed;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getRecommendedPartSize() {
        return recommendedPartSize;
    }

    public long getAbsoluteMinimumPartSize() {
        return absoluteMinimumPartSize;
    }

    public B2Allowed getAllowed() {
        return allowed;
    }

    /**
     * Equal when of the same class with equal fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        B2AccountAuthorization other = (B2AccountAuthorization) obj;
        // The two longs are compared first with ==, then each object field with Objects.equals,
        // which treats two nulls as equal. allowed relies on B2Allowed's own equals.
        return recommendedPartSize == other.recommendedPartSize
                && absoluteMinimumPartSize == other.absoluteMinimumPartSize
                && Objects.equals(accountId, other.accountId)
                && Objects.equals(authorizationToken, other.authorizationToken)
                && Objects.equals(apiUrl, other.apiUrl)
                && Objects.equals(downloadUrl, other.downloadUrl)
                && Objects.equals(allowed, other.allowed);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal objects get equal hashes.
        // The longs are boxed for Objects.hash.
        return Objects.hash(accountId, authorizationToken, apiUrl, downloadUrl,
                recommendedPartSize, absoluteMinimumPartSize, allowed);
    }
}
