/*
 * Applies one PlatformNotification change to the adapter and then brings the notification button
 * in line with the result, on the thread that owns the activity's views. Add goes through the
 * adapter's replace-by-id add. Cancel removes the first entry with the same package name, and
 * cancel-all removes every such entry. The button is then visible and clickable only while the
 * list is non-empty, and shows the newest entry's icon or a default image.
 */
package app.image;

import app.login.ParamValidator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;

import com.taldalio.api.ClientApp;
import com.taldalio.login.R;

/**
 * Modifies Notification visibility in UI Thread
 */

public class NotificationUpdater implements Runnable {
    private final MenuContext menuContext;
    private final PlatformNotification notification;
    private final NotificationAdapter adapter;

    public NotificationUpdater(MenuContext menuContext, PlatformNotification notification, NotificationAdapter adapter) {
        this.menuContext = menuContext;
        this.notification = notification;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        switch (notification.action) {
            case PlatformNotification.TYPE_ADD:
                adapter.add(notification);
                break;
            case PlatformNotification.TYPE_CANCEL:
                for (int i = 0; i < adapter.getCount(); ++i) {
                    final PlatformNotification item = adapter.getItem(i);
                    // Cancel matches on package name, not on notificationId, and removes only the
                    // first match.
                    if(item.packageName.equals(notification.packageName)) {
                        adapter.remove(item);
                        break;
                    }
                }
                break;
            case PlatformNotification.TYPE_CANCEL_ALL:
                for (int i = 0; i < adapter.getCount(); ++i) {
                    final PlatformNotification item = adapter.getItem(i);
                    if(item.packageName.equals(notification.packageName)) {
                        adapter.remove(item);
                        --i;   // the next entry now sits at i
                    }
                }
                break;
            // Any other action changes nothing in the list, but the button is still refreshed
            // below.
            default:
        }
        final boolean visible = adapter.getCount() != 0;
        // The last item is the most recently added or replaced one, since add appends.
        final Bitmap icon = adapter.getCount() != 0 ? adapter.getItem(adapter.getCount() - 1).icon : null;
        final ImageButton imageButton = ((Activity) menuContext.context).findViewById(R.id.button_notification);
        imageButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if(visible) {
            imageButton.setClickable(true);
        } else {
            imageButton.setClickable(false);
        }
        // A null icon comes from an empty list or an entry without an icon, and both cases show
        // the bundled drawable.
        if(icon == null) {
            Bitmap image = BitmapFactory.decodeResource(menuContext.context.getResources(), R.drawable.notification);
            imageButton.setImageBitmap(image);
        } else {
            if(ClientApp.isTablet) {
                try {
                    // The icon is scaled to 20 by 16 dp on a tablet and to 21 by 21 dp on a phone.
                    // On OutOfMemoryError the stack trace is printed and the button keeps its
                    // previous image.
                    Bitmap newImage = Bitmap.createScaledBitmap(icon, (int) ParamValidator.dpToPx(menuContext.context, 20), (int) ParamValidator.dpToPx(menuContext.context, 16), true);
                    if (newImage != null) {
                        imageButton.setImageBitmap(newImage);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Bitmap newImage = Bitmap.createScaledBitmap(icon, (int) ParamValidator.dpToPx(menuContext.context, 21), (int) ParamValidator.dpToPx(menuContext.context, 21), true);
                    if (newImage != null) {
                        imageButton.setImageBitmap(newImage);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }
        // Makes list views bound to the adapter redraw after the changes above.
        adapter.notifyDataSetChanged();
    }
}
