/*
 * Swaps the menu bar between its search button and its menu button in the activity's window, then
 * redraws the image view. It must run on the thread that owns those views, and the stored context
 * must be an Activity.
 */
package app.image;

import android.app.Activity;
import android.view.View;

import com.taldalio.login.R;

import java.util.Objects;

/**
 * Toggles Button visibility in Menu in UI Thread
 */

class ButtonToggleTask implements Runnable {
    private final MenuContext menuContext;
    private final boolean showSearch;
    private final WallpaperManager callback;

    ButtonToggleTask(MenuContext menuContext, boolean showSearch, WallpaperManager callback) {
        this.menuContext = menuContext;
        this.showSearch = showSearch;
        this.callback = callback;
    }

    @Override
    public void run() {
        ((Activity) menuContext.context).findViewById(R.id.button_search).setVisibility(showSearch ? View.VISIBLE : View.GONE);
        ((Activity) menuContext.context).findViewById(R.id.button_menu).setVisibility(showSearch ? View.GONE : View.VISIBLE);
        // When switching to search, a callback is required: requireNonNull throws
        // NullPointerException, after both visibilities have already been changed.
        if(showSearch) {
            Objects.requireNonNull(callback);
        }
        ((Activity) menuContext.context).findViewById(R.id.image).invalidate();
    }
}
