/*
 * Holds the three references a swipe-to-dismiss list needs, fixed at construction and exposed as
 * public final fields, so callbacks reach the activity, the adapter behind the list and the
 * ListView itself from one object.
 */
package app.client.handlers;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldalio.client.NuboClientActivity;

import app.image.PlatformNotification;
import app.image.SwipeListener;

/**
 * Binds the platform notification list to its activity and adapter; SwipeListener and
 * DismissAnimationListener reach them through it.
 */
public class ListViewBinder implements SwipeListener.Callback {
    public final NuboClientActivity activity;
    public final ArrayAdapter<PlatformNotification> adapter;
    public final ListView listView;

    public ListViewBinder(NuboClientActivity activity, ArrayAdapter<PlatformNotification> adapter, ListView listView) {
        this.activity = activity;
        this.adapter = adapter;
        this.listView = listView;
    }
}
