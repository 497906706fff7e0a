package app.login;

import android.view.View;

import com.taldalio.login.CreatePlayer;
import com.taldalio.login.R;

public class CreatePlayerFocusListener implements View.OnFocusChangeListener
{
    public final CreatePlayer screen;
    
    public CreatePlayerFocusListener(final CreatePlayer screen) {
        this.screen = screen;
    }
    
    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // Padding is set after the background because setting a background can replace the view's
        // padding. Vertical padding becomes 0, and fieldPadding is truncated to int.
        if (!hasFocus) {
            this.screen.jobTitleField.setBackgroundResource(R.drawable.rounded);
            this.screen.jobTitleField.setPadding((int)this.screen.fieldPadding, 0, (int)this.screen.fieldPadding, 0);
        }
    }
}
