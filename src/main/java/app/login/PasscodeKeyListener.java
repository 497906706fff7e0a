/*
 * Handles the delete key in one SMS code digit field. When the field at this index is already
 * empty, the key clears the field before it and moves focus back there, keeping the soft keyboard
 * shown. At index 0 there is no earlier field, so delete does nothing extra.
 */
package app.login;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.taldalio.login.SMSEnterCode;
import com.taldalio.util.Log;

public class PasscodeKeyListener implements View.OnKeyListener {
    public final SMSEnterCode screen;
    public final int index;

    public PasscodeKeyListener(SMSEnterCode smsEnterCode, int index) {
        this.screen = smsEnterCode;
        this.index = index;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the press acts: the release goes to the field focus has just moved to.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (screen.digitFields[index].getText().length() == 0) {
                Log.e("SMSEnterCode", "DEL KEY");
                if (index > 0) {
                    screen.digitFields[index - 1].setText("");

                    if (screen.digitFields[index - 1].requestFocus()) {
                        screen.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        }
        // Returning false leaves the key event unconsumed, so the field's own delete handling
        // still runs after this listener.
        return false;
    }
}
