/*
 * Shows PlatformNotification items in a list, one row each with icon, heading and text, and keeps
 * at most one entry per notificationId. NotificationUpdater feeds it through add and reads its
 * last item to pick the notification button's icon.
 */
package app.image;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldalio.login.R;

import java.util.List;
import java.util.Objects;

/**
 * Notification ArrayAdapter for a List.
 */
public class NotificationAdapter extends ArrayAdapter<PlatformNotification> {

    private final Context context;

    public NotificationAdapter(Context context, List<PlatformNotification> platformNotifications) {
        super(context, 0, platformNotifications);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlatformNotification notification = getItem(position);
        Objects.requireNonNull(notification);
        // Inflates a fresh row on each call, and tags it with its item so click handlers can get
        // the notification back.
        View view = LayoutInflater.from(context).inflate(R.layout.notification_list_item, parent, false);
        if (notification.icon != null) {
            ((ImageView) view.findViewById(R.id.small_icon)).setImageBitmap(notification.icon);
        } else {
            view.findViewById(R.id.small_icon).setVisibility(View.INVISIBLE);
        }
        // The heading uses the title if present, otherwise the label, and is hidden when both are
        // null. truncate's result is written back into the item, so the stored strings are
        // replaced by their truncated form.
        if (notification.title != null) {
            notification.title = notification.truncate(notification.title);
            ((TextView) view.findViewById(androidx.media.R.id.title)).setText(notification.title);
        } else if (notification.label == null) {
            view.findViewById(androidx.media.R.id.title).setVisibility(View.INVISIBLE);
        } else {
            notification.label = notification.truncate(notification.label);
            ((TextView) view.findViewById(androidx.media.R.id.title)).setText(notification.label);
        }
        if (notification.text != null) {
            notification.text = notification.truncate(notification.text);
            ((TextView) view.findViewById(androidx.media.R.id.text)).setText(notification.text);
        } else {
            view.findViewById(androidx.media.R.id.text).setVisibility(View.INVISIBLE);
        }
        view.setTag(notification);
        return view;
    }

    @Override
    public void add(PlatformNotification object) {
        // A duplicate notificationId is removed and the new object appended, so an update moves to
        // the end. With ids [3, 5, 7], adding 5 gives [3, 7, 5], and its icon becomes the one the
        // button shows.
        for (int i = 0; i < this.getCount(); ++i) {
            PlatformNotification notification = this.getItem(i);
            if (notification.notificationId == object.notificationId) {
                remove(notification);
                super.add(object);
                return;
            }
        }
        super.add(object);
    }
}
