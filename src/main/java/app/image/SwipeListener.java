package app.image;

import app.client.handlers.ListViewBinder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link View.OnTouchListener} that makes the list items in a {@link ListView}
 * dismissable. {@link ListView} is given special treatment because by default it
 * handles touches for its list items... i.e. it's in charge of drawing the
 * pressed state (the list selector), handling list item clicks, etc.
 */
public class SwipeListener implements View.OnTouchListener {

	// Cached ViewConfiguration constant
	public int touchSlop;
	// Cached ViewConfiguration constant
	public int minFlingVelocity;
	// Cached ViewConfiguration constant
	public int maxFlingVelocity;
	// Cached ViewConfiguration constant
	public long animationDuration;

	// Fixed properties
	public ListView listView;
	public Callback callback;
	public int viewWidth = 1; // 1 and not 0 to prevent dividing by zero

	// Transient properties
	public List<PendingDismissal> pendingDismissals = new ArrayList<PendingDismissal>();
	// boolean to deal with delayed touch events after scroll
	public boolean scrolling;

	/**
	 * The callback interface used by {@link SwipeListener} to reach the
	 * component that owns the notification list.
	 */
	public interface Callback {
	}

	/**
	 * Constructs a new swipe-to-dismiss touch listener for the given list view.
	 * 
	 * @param listView
	 *            The list view whose items should be dismissable.
	 * @param callback
	 *            The callback to trigger when the user has indicated that she
	 *            would like to dismiss one or more list items.
	 */
	public SwipeListener(ListView listView, Callback callback) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		animationDuration = listView.getContext().getResources()
				.getInteger(android.R.integer.config_shortAnimTime);
		this.listView = listView;
		this.callback = callback;
	}

	// list position of the touched row
	public int downPosition;
	// Containing layout of list item
	public View downView;
	// X-value when user presses down
	public float downX;

	// whether swipe has started
	public boolean swiping;
	public VelocityTracker velocityTracker;

	// deal with vertical scrolling that can occur inside views
	public boolean verticalScroll;
	public float downY;

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// The width is re-read on each touch until layout has given the list a real width.
		if (viewWidth < 2) {
			viewWidth = listView.getWidth();
		}

		switch (motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			// check if scrolling via touchscroll and ignore
			if (scrolling) {
				return false;
			}

			Rect rect = new Rect();
			int childCount = listView.getChildCount();
			int[] listViewCoordinates = new int[2];
			listView.getLocationOnScreen(listViewCoordinates);
			// Raw coordinates minus the list's screen position put the touch in the space
			// getHitRect uses for children.
			int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
			int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
			for (int i = 0; i < childCount; i++) {
				View child = listView.getChildAt(i);
				child.getHitRect(rect);
				if (rect.contains(x, y)) {
					downView = child;
					break;
				}
			}

			// Tracking starts only when the touch lands on a row.
			if (downView != null) {
				downX = motionEvent.getRawX();
				downY = motionEvent.getRawY();
				downPosition = listView.getPositionForView(downView);

				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(motionEvent);
			}
			// tell the onItemClickListener what we touched
			view.onTouchEvent(motionEvent);
			return true;
		}

		case MotionEvent.ACTION_UP: {
			if (velocityTracker == null) {
				break;
			}

			// handle taps on list items
			if (!swiping && !verticalScroll) {
				// The callback must be a ListViewBinder. A tap sends command 23 with the process
				// id and the row's package name, then hides the list.
				ListViewBinder binder = (ListViewBinder) callback;
				binder.activity.notificationListTouched = true;
				PlatformNotification notification = (PlatformNotification) downView.getTag();
				NuboClientActivity activity = binder.activity;
				if (activity.outputStreamMgr == null) {
					Log.e("nubo.Debugger",
							"NuboClientActivity::setupNuboPlatformNotification. error: mNuboOutputStreamMgr == null");
				} else {
					int processId = activity.currentProcessId;
					binder.activity.outputStreamMgr.sendCmd((byte) 23, processId,
							notification.packageName);
					binder.activity.hideNotificationList();
				}
				// the next gesture starts afresh, as after a swipe below
				velocityTracker = null;
				downView = null;
				break;
			}

			// swipe or scroll finished: dismiss or restore the row
			float deltaX = motionEvent.getRawX() - downX;
			velocityTracker.addMovement(motionEvent);
			// computeCurrentVelocity(1000) yields pixels per second, matching the
			// ViewConfiguration fling limits.
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = Math.abs(velocityTracker.getXVelocity());
			float velocityY = Math.abs(velocityTracker.getYVelocity());
			boolean dismiss = false;
			boolean dismissRight = false;
			// Dragging past half the width dismisses at any speed. With integer division, a 1080
			// px list needs more than 540 px.
			if (Math.abs(deltaX) > viewWidth / 2) {
				dismiss = true;
				dismissRight = deltaX > 0;
			} else if (minFlingVelocity <= velocityX
					&& velocityX <= maxFlingVelocity && velocityY < velocityX) {
				// Otherwise, a fling within the fling limits that moves faster across than down
				// dismisses in the direction of its x velocity.
				dismiss = true;
				dismissRight = velocityTracker.getXVelocity() > 0;
			}
			if (dismiss) {
				// dismiss
				final View dismissedView = downView; // captured for the animation listener
				// Copied because the fields are reset below, before the animation ends.
				final int dismissedPosition = downPosition;
				downView.animate()
						.translationX(dismissRight ? viewWidth : -viewWidth)
						.alpha(0)
						.setDuration(animationDuration)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								animateDismissal(dismissedView, dismissedPosition);
							}
						});
			} else {
				// cancel
				downView.animate().translationX(0).alpha(1)
						.setDuration(animationDuration).setListener(null);
			}
			velocityTracker = null;
			downX = 0;
			downView = null;
			downPosition = ListView.INVALID_POSITION;
			swiping = false;
			verticalScroll = false;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (velocityTracker == null || scrolling) {
				break;
			}

			velocityTracker.addMovement(motionEvent);
			float deltaX = motionEvent.getRawX() - downX;
			float deltaY = motionEvent.getRawY() - downY;
			// Once horizontal travel passes touchSlop, swiping stays on for the gesture and the
			// list may no longer intercept it as a scroll.
			if (Math.abs(deltaX) > touchSlop) {
				swiping = true;
				listView.requestDisallowInterceptTouchEvent(true);

				// Cancel ListView's touch (un-highlighting the item)
				MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
				// The cancel copy makes the list drop its pressed highlight.
				cancelEvent
						.setAction(MotionEvent.ACTION_CANCEL
								| (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				listView.onTouchEvent(cancelEvent);
			}
			if (Math.abs(deltaY) > touchSlop) {
				verticalScroll = true;
			}
			if (swiping) {
				downView.setTranslationX(deltaX);
				// Alpha is 1 - 2|deltaX|/viewWidth clamped to [0, 1]. On a 1000 px list, a 250 px
				// drag gives 0.5.
				downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f
						* Math.abs(deltaX) / viewWidth)));
				return true;
			}
			break;
		}
		}
		return false;
	}
	
	// Animates the given view so that its height goes to 1 pixel and then
	// sets its height back to its original value.

	private void animateDismissal(final View row,final int position) {
		// Collapses the row to 1 pixel. The end listener removes the items and restores the
		// height.
		final ViewGroup.LayoutParams lp = row.getLayoutParams();
		final int height = row.getHeight();
	
		ValueAnimator anim = ValueAnimator.ofInt(height, 1)
				.setDuration(animationDuration);
		anim.addListener(new DismissAnimationListener(SwipeListener.this, height));
		anim.addUpdateListener(new HeightUpdateListener(this, lp, row));

		// keep track of pending dismissals
		PendingDismissal pendingDismissal = new PendingDismissal(position, row);
		// Queued before start. Each end listener handles every pending entry, then empties the
		// list.
		pendingDismissals.add(pendingDismissal);

		anim.start();
	}

	// This class encapsulates the information needed to remove a list view item later
	public class PendingDismissal implements Comparable<Object> {

		public int position;
		public View view;
		public PendingDismissal(int position, View view) {
			this.position = position;
			this.view = view;
		}

		/**
		 * Descending order: positions 2 and 5 sort as 5, 2.
		 */
		@Override
		public int compareTo(Object other) {
			// Sort by descending position
			return ((PendingDismissal) other).position - position;
		}
	}
}
