package com.oblevan.api.fedsso.ssotests;

/**
 * Thrown when a test case of JavaAPISSOTest fails.
 */
public class SSOTestException extends Exception {

    public SSOTestException(Throwable cause) {
        super(cause);
    }
}
