/*
 * Opens the version update dialog for the activity held by the result handler; it is posted with
 * runOnUiThread.
 */
package com.taldalio.login;

class VersionUpdateRunnable implements Runnable {

    private final ValidationResultHandler resultHandler;
    public VersionUpdateRunnable(ValidationResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void run() {
        resultHandler.validation.controller.showVersionUpdateDialog(resultHandler.validation.activity);
    }
}
