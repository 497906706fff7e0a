package app.image;

import android.view.ViewTreeObserver;

/**
 * Once the menu is laid out, sets the edge offset to half the menu width and realigns the menu to the fab button
 */
public class StatusBarLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    MenuBarManager manager;

    public StatusBarLayoutListener(MenuBarManager manager) {
        this.manager = manager;
    }

    /**
     * Removes itself so it runs once per registration. edgeOffset becomes half the menu width (300
     * px gives 150), then the menu is realigned.
     */
    @Override
    public void onGlobalLayout() {
        if (manager.menuLayout != null) {
            manager.menuLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            manager.edgeOffset = manager.menuLayout.getWidth() / 2;
            MenuBarManager.alignDetailsToFab(manager);
        }
    }
}
