package app.login;

import android.view.View;

import com.taldalio.login.CreatePlayer;
import com.taldalio.login.R;

public class CreatePlayerFocusListener implements View.OnFocusChangeListener
{
    public final CreatePlayer player;
    
    public CreatePlayerFocusListener(final CreatePlayer player) {
        this.player = player;
    }
    
    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // Padding is set after the background because setting a background can replace the view's
        // padding. Vertical padding becomes 0, and fieldPadding is truncated to int.
        if (!hasFocus) {
            this.player.jobTitleField.setBackgroundResource(R.drawable.rounded);
            this.player.jobTitleField.setPadding((int)this.player.fieldPadding, 0, (int)this.player.fieldPadding, 0);
        }
    }
}
