/*
 * Holds a Context and a Handler made at construction, for posting UI work.
 */
package app.network;

import android.content.Context;
import android.os.Handler;

public class ToastNotifier {
    public Handler handler = new Handler();
    public Context context;

    public ToastNotifier(Context context) {
        this.context = context;
    }
}
