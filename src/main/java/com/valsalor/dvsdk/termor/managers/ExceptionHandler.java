/*
 * Receives an exception to handle; EventReporter logs it as an error.
 */
package com.valsalor.dvsdk.termor.managers;

public interface ExceptionHandler {
    void handleException(Exception e);
}
