/*
 * Runs when a row's collapse animation ends. It removes every queued dismissed row from the
 * adapter, reports each to the activity as a CANCEL notification, and restores the row views. It
 * reads and then empties the SwipeListener's pendingDismissals, so the listener that ends first
 * handles all rows queued so far. Later listeners find the list empty. When the adapter has no
 * items left, the notification button and list are hidden.
 */
package app.image;

import app.client.handlers.ListViewBinder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;

import java.io.IOException;
import java.util.Collections;

public class DismissAnimationListener extends AnimatorListenerAdapter {

	@Override
	public void onAnimationEnd(Animator animation) {
        // Remove the dismissed rows, highest position first.
        Collections.sort(swipeListener.pendingDismissals);
        int size = swipeListener.pendingDismissals.size();
        int[] dismissPositions = new int[size];
        // Positions are copied after the descending sort, so rows are removed from the highest
        // position down and lower positions still point at their rows. With pending 2 and 5, row 5
        // goes first and row 2 is still at 2.
        for (int i = swipeListener.pendingDismissals.size() - 1; i >= 0; i--) {
            dismissPositions[i] = swipeListener.pendingDismissals.get(i).position;
        }
        ListViewBinder binder = (ListViewBinder) swipeListener.callback;
        binder.activity.notificationListTouched = true;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                int position = dismissPositions[i];
                // The item is read before removal so that its title, text and package can go with
                // the CANCEL.
                PlatformNotification item = binder.adapter.getItem(position);
                try {
                    binder.adapter.remove(binder.adapter.getItem(position));
                    NuboClientActivity activity = binder.activity;
                    activity.handlePlatformNotification("CANCEL", item.title, item.text, item.packageName,
                            activity.getApplicationContext());
                } catch (IOException e) {
                    // A failed report is only printed, and the row stays removed.
                    e.printStackTrace();
                }
            }
            binder.listView.invalidate();
            if (binder.adapter.getCount() == 0) {
                binder.activity.findViewById(R.id.button_notification).setVisibility(View.INVISIBLE);
                binder.activity.hideNotificationList();
                binder.activity.notificationsCleared = true;
            }
        }

    	// Reset the alpha and translation of the views
        for (SwipeListener.PendingDismissal pendingDismissal : swipeListener.pendingDismissals) {
            // Collapsed rows get back full alpha, zero offset and this listener's pre-collapse
            // height, because ListView reuses row views for other items.
            pendingDismissal.view.setAlpha(1f);
            pendingDismissal.view.setTranslationX(0);
            ViewGroup.LayoutParams lp = pendingDismissal.view.getLayoutParams();
            lp.height = height;
            pendingDismissal.view.setLayoutParams(lp);
        }

        // Emptying the list makes listeners that end later skip their work.
        swipeListener.pendingDismissals.clear();
	}
	
	public final int height;
	public final SwipeListener swipeListener;

	public DismissAnimationListener(SwipeListener swipeListener, int height) {
		super();
		this.swipeListener = swipeListener;
		this.height = height;
	}

}
