package com.wellato.adapter.fileservice;

import com.wellato.adapter.exception.DataAdapterException;

/**
 * This class is used to capture any user defined exception
 * that might occur during processing.
 *
 */
public class FileServiceDataAdapterException extends DataAdapterException {

    private static final long serialVersionUID = 1L;

    /**
     * This constructor is used to capture constructor message with an embedded exception
     * message and the error code associated to corresponding detailed exception.
     * Client class will be able to extract these details while processing.
     * 
     * @param errMessage
     * @param exception
     * @param statusCode
     */
    public FileServiceDataAdapterException(String errMessage, Throwable exception, int statusCode) {
        // Adds the fixed code 9110 along with the status code; the constructor without a cause
        // does not pass it.
        super(errMessage, exception, statusCode, 9110);
    }

    /**
     * Callers here use 400 for bad input and 500 for file system failures.
     */
    public FileServiceDataAdapterException(String errMessage, int statusCode) {
        super(errMessage, statusCode);
    }
}
