package com.evrinor.b2.client;

import com.evrinor.b2.client.structures.B2AccountAuthorization;

/**
 * Makes storage clients.
 */
public class B2StorageClientFactory {

    public static B2StorageClientFactory createDefaultFactory() {
        return new B2StorageClientFactory();
    }

    /**
     * A client that sends the authorization's token to its API address, with the given user
     * agent. Nothing is checked or sent here; a missing address or token fails the first call.
     */
    public B2StorageClient create(B2AccountAuthorization accountAuthorization, String userAgent) {
        return new B2StorageClientImpl(accountAuthorization, userAgent);
    }
}
