/*
 * Copies each frame of an integer ValueAnimator into a row's layout height, so the row shrinks as
 * the animator counts down. setLayoutParams makes the list lay the row out again.
 */
package app.image;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {

	public final ViewGroup.LayoutParams lp;
	public final View row;

	public HeightUpdateListener(SwipeListener swipeListener, ViewGroup.LayoutParams lp,
			View row) {
		this.lp = lp;
		this.row = row;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		lp.height = (Integer) animation.getAnimatedValue();
		row.setLayoutParams(lp);
	}

}
