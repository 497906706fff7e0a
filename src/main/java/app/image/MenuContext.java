package app.image;

import android.content.Context;
import android.os.Handler;

/**
 * The context of usage of menu component.
 */

public class MenuContext implements MenuComponent  {
    /**
     * Created on the thread that constructs this object, so that thread needs a Looper.
     */
    public Handler handler = new Handler();
    public final Context context;

    public MenuContext(Context context) {
        this.context = context;
    }

}
