package com.evrinor.b2.client.exceptions;

/**
 * The service refused a request with HTTP 400, e.g. code "bad_request" and message
 * "Invalid bucketId: ..." for an unknown bucket.
 */
public class B2BadRequestException extends B2Exception {
    public B2BadRequestException(String code, String message) {
        super(400, code, message);
    }
}
