/*
 * Runs a scheduled revalidation with isRetry true unless stopValidation was called; the stop flag
 * is cleared either way, so one stop skips only one scheduled retry.
 */
package com.taldalio.login;

/**
 * Sends a subsequent validation request after a small delay
 */
class ValidationRetryRunnable implements Runnable {
    
    private final ValidationResultHandler resultHandler;
    
    public ValidationRetryRunnable(ValidationResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }
    
    @Override
    public void run() {
        if(!resultHandler.validation.controller.isStopValidation)
        	resultHandler.validation.controller.checkValidation(resultHandler.validation.activity, true, resultHandler.validation.cls);
    	resultHandler.validation.controller.isStopValidation = false;
    }
}
