package com.ju.lib.datacommunication.network.http.core;

/**
 * Replacement for the HTTP library's transport failure, thrown by the builders' execute().
 */
public class HttpException extends Exception {
    public HttpException(Throwable cause) {
        super(cause);
    }
}
