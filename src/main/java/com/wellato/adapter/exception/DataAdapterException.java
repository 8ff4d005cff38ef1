package com.wellato.adapter.exception;

/**
 * Checked base of the data adapters' exceptions. It carries the status code that the calling web
 * service answers with and, where one is given, an error code; both are read by the client.
 */
public class DataAdapterException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final int errorCode;

    public DataAdapterException(String message, Throwable cause, int statusCode, int errorCode) {
        super(message, cause);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }

    /**
     * No error code is given here, so getErrorCode returns 0.
     */
    public DataAdapterException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
