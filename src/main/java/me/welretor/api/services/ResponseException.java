package me.welretor.api.services;

/**
 * A failed server call. The error code is the server's "errorCode", or 0 when there was none (a
 * transport failure or an answer without a code).
 */
public class ResponseException extends Exception {
    private final int errorCode;

    public ResponseException(int errorCode) {
        this(errorCode, "Error " + errorCode);
    }

    public ResponseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
