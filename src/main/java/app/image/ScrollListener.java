/*
 * Tells the owning SwipeListener whether the list is being dragged by touch, which makes it ignore
 * row touches. Flinging and idle both count as not scrolling.
 */
package app.image;

import android.widget.AbsListView;

public class ScrollListener implements AbsListView.OnScrollListener {

	public final SwipeListener owner;

	public ScrollListener(SwipeListener owner) {
		this.owner = owner;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		owner.scrolling = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	}
}
