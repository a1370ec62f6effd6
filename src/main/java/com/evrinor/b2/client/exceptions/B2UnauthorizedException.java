package com.evrinor.b2.client.exceptions;

/**
 * The service answered HTTP 401: the authorization token is missing, wrong or expired.
 */
public class B2UnauthorizedException extends B2Exception {
    public B2UnauthorizedException(String code, String message) {
        super(401, code, message);
    }
}
