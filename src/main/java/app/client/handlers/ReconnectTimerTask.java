/*
 * Timer job that closes the activity's connection when one exists and, if validate is set, asks
 * LoginController to run its validation check for the activity.
 */
package app.client.handlers;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.LoginController;

import java.util.TimerTask;

public class ReconnectTimerTask extends TimerTask {
    public final NuboClientActivity activity;
    public final boolean validate;

    public ReconnectTimerTask(NuboClientActivity activity, boolean validate) {
        this.activity = activity;
        this.validate = validate;
    }

    @Override
    public void run() {
        // Unlike the exit dialog, this does not check the closed flag before closing.
        if (activity.connection != null) {
            activity.closeConnection();
        }

        if (validate) {
            LoginController.getInstance().checkValidation(activity, false, null);
        }
    }
}
