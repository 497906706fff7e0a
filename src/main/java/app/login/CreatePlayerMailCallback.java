/*
 * Handles the server reply to the mail that CreatePlayer sends when a job title does not exist, on
 * the screen's handler. The outcome is only logged: status 0 as a failure, status 1 as a success,
 * and other valid statuses not at all. Only a status that fails ParamValidator changes the UI, by
 * showing an error with a message; a null reply or a JSON error is just logged.
 */
package app.login;

import com.taldalio.login.CreatePlayer;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;

public class CreatePlayerMailCallback extends MgmtApiCall
{
    public final CreatePlayer screen;
    
    public CreatePlayerMailCallback(final CreatePlayer screen, final boolean isReValidateToken, final String url, final JSONObject jobj) {
        super(isReValidateToken, url, null);
        this.screen = screen;
    }
    
    @Override
    public void callback(final JSONObject jsonObject) {
        this.screen.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (jsonObject == null) {
                        Log.e("client.Debugger", "send mail on job title not exist failed. JSON Object response is null");
                        return;
                    }
                    final int status = jsonObject.getInt("status");
                    if (!ParamValidator.checkStatus(status)) {
                        GeneralUtils.showErrorActivity(CreatePlayerMailCallback.this.screen, "status param is not valid");
                        return;
                    }
                    // The default label comes first but is taken only for statuses other than 0
                    // and 1, since Java matches case labels by value, not by order.
                    switch (status) {
                        default: {
                            break;
                        }
                        case 0: {
                            Log.e("client.Debugger", "send mail on job title not exist failed. Error response received from management");
                            break;
                        }
                        case 1: {
                            Log.e("client.Debugger", "send mail on job title not exist succedded.");
                            break;
                        }
                    }
                }
                catch (JSONException ex) {
                    Log.e("client.Debugger", "Send mail on job title not exist failed. General Problem ?", ex);
                }
            }
        });
    }
}
