/*
 * Handles the exit dialog's choices by button index. Index 0 closes any open connection and
 * launches the Mgmt activity, and index 1 closes the connection and ends the process. Any other
 * index does nothing.
 */
package app.client.handlers;

import android.content.DialogInterface;
import android.content.Intent;

import com.taldalio.client.Mgmt;
import com.taldalio.client.NuboClientActivity;

public class ExitDialogListener implements DialogInterface.OnClickListener {
    public final NuboClientActivity activity;

    public ExitDialogListener(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // Closes only a connection that exists and is not already marked closed.
                if (activity.connection != null && !activity.connection.closed) {
                    activity.closeConnection();
                }

                Intent intent = new Intent(activity, Mgmt.class);
                // FLAG_ACTIVITY_NO_USER_ACTION keeps the launch from being treated as a
                // user-initiated leave of the current activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                activity.startActivity(intent);
                break;
            case 1:
                // There is no null check here, so a NullPointerException from the close is
                // swallowed. The finally block ends the process in every case, so the break below
                // is never reached.
                try {
                    activity.closeConnection();
                } catch (NullPointerException e) {
                    // ignore
                } finally {
                    System.exit(0);
                }

                break;
            default:
                break;
        }
    }
}
