/*
 * A countdown whose finish hides the menu of the given manager. MenuBarManager builds it with a
 * 5000 ms length and a 1000 ms tick, and starts it when a tap shows the menu.
 */
package app.image;

import android.os.CountDownTimer;

import com.taldalio.util.Log;

/**
 * Hides status bar after certain amount of time elapsed.
 */
class HideTimer extends CountDownTimer {


    MenuBarManager manager;

    HideTimer(MenuBarManager manager, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.manager = manager;
    }

    public void onTick(long millisUntilFinished) {
        // not needed
    }

    public void onFinish() {

        // Exceptions from hideStatusBar are logged and swallowed, so the timer's finish callback
        // never throws.
        try {
            manager.hideStatusBar();
        } catch (Exception e) {
            Log.e(MenuBarManager.TAG, "Error: " + e.toString());
        }
    }
}
