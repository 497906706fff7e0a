/*
 * Toggles the menu bar's menuLayout on click. Showing it also schedules hideMenuRunnable to hide
 * it after five seconds.
 */
package app.login;

import android.view.View;

import com.taldalio.login.LoginMenuBar;

/** Handles toggling of the button-bar menu */
public class MenuBarToggleListener implements View.OnClickListener {
    public final LoginMenuBar menuBar;

    public MenuBarToggleListener(LoginMenuBar menuBar) {
        this.menuBar = menuBar;
    }

    @Override
    public void onClick(View view) {
        // Both INVISIBLE and GONE count as hidden, so either state leads to showing the menu.
        if (menuBar.menuLayout.getVisibility() == View.INVISIBLE ||
                menuBar.menuLayout.getVisibility() == View.GONE) {
            menuBar.menuLayout.setVisibility(View.VISIBLE);
            // Stop and restart timer
            menuBar.handler.removeCallbacks(menuBar.hideMenuRunnable);
            // Removing any pending hide first means each opening gets a full 5000 ms before
            // auto-hide.
            menuBar.handler.postDelayed(menuBar.hideMenuRunnable, 5000L);
        }
        else {
            menuBar.menuLayout.setVisibility(View.INVISIBLE);
            // Cancels the pending hide, so it cannot fire after the menu was hidden by hand.
            menuBar.handler.removeCallbacks(menuBar.hideMenuRunnable);
        }
    }
}
