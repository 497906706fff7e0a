package app.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;

import com.taldalio.login.SMSEnterCode;

/**
 * Moves focus forward as each SMS code digit field is filled. The index is this field's position,
 * and index 4 is the last of five fields.
 */
public class PasscodeDigitWatcher implements TextWatcher {
    public final SMSEnterCode screen;
    public final int index;

    public PasscodeDigitWatcher(SMSEnterCode sms, int index) {
        this.screen = sms;
        this.index = index;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //Nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text, as after a deletion, neither advances focus nor verifies.
        if (s.length() > 0) {
            screen.errorText.setVisibility(View.INVISIBLE);

            if (index < 4) {
                if (screen.digitFields[index + 1].requestFocus()) {
                    // Keeps the soft keyboard shown after focus moves.
                    screen.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            } else {
                //This is the last digit, check, if the code is correct
                SMSEnterCode.verifyCode(screen, SMSEnterCode.getEnteredCode(screen));
            }
        }
    }
}
