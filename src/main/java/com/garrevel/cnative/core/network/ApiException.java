package com.garrevel.cnative.core.network;

/** Carries the HTTP status and API error code of a failed request. */
public final class ApiException extends Exception {
    public final int httpCode;
    public final String errorCode;

    public ApiException(int httpCode, String errorCode, String message) {
        super(message);
        this.httpCode = httpCode;
        // A null error code becomes an empty string, so callers can compare codes with equals
        // without checking for null.
        this.errorCode = errorCode == null ? "" : errorCode;
    }
}
