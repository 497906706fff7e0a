/*
 * On click, hides the menu bar, cancels its pending auto-hide and starts SettingsActivity from the
 * menu bar's context.
 */
package app.login;

import android.content.Intent;
import android.view.View;

import com.taldalio.login.LoginMenuBar;
import com.taldalio.login.SettingsActivity;

/** Hides the menu and opens the settings screen */
public class MenuSettingsListener implements View.OnClickListener {
    public final LoginMenuBar menuBar;

    public MenuSettingsListener(LoginMenuBar menuBar) {
        this.menuBar = menuBar;
    }

    @Override
    public void onClick(View view) {
        menuBar.menuLayout.setVisibility(View.INVISIBLE);
        // The menu is already hidden, so the scheduled hide is no longer needed.
        menuBar.handler.removeCallbacks(menuBar.hideMenuRunnable);
        Intent manageSettings = new Intent();
        manageSettings.setClass(menuBar.context, SettingsActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when menuBar.context is not an
        // Activity context.
        manageSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        menuBar.context.startActivity(manageSettings);
    }
}
