package com.evrinor.b2.client.exceptions;

/**
 * Carries a B2Exception out of code that cannot throw checked exceptions, such as the iterator
 * returned by B2StorageClient.fileVersions. getCause() is the B2Exception.
 */
public class B2RuntimeException extends RuntimeException {
    public B2RuntimeException(B2Exception cause) {
        super(cause.getMessage(), cause);
    }
}
