package com.evrinor.b2.client.exceptions;

/**
 * A failed storage call. For an error reply of the service, status is its HTTP status and code and
 * message come from its JSON body {status, code, message}; for a failure on this side (network,
 * local file, cancellation) status is 0.
 */
public class B2Exception extends Exception {
    private final int status;
    private final String code;

    public B2Exception(int status, String code, String message) {
        this(status, code, message, null);
    }

    public B2Exception(int status, String code, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
