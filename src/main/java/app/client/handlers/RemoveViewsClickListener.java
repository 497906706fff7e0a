/*
 * Click handler that removes every view from the activity's overlay container and then tells the
 * activity the overlay closed, passing true.
 */
package app.client.handlers;

import android.view.View;

import com.taldalio.client.NuboClientActivity;

public class RemoveViewsClickListener implements View.OnClickListener {
    public final NuboClientActivity.OverlayPresenter owner;

    public RemoveViewsClickListener(NuboClientActivity.OverlayPresenter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.activity.overlayContainer.removeAllViews();
        // The callback runs only after the container has been emptied.
        owner.activity.onOverlayClosed(true);
    }
}
