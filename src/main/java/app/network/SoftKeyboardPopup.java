/*
 * Measures the soft keyboard with an invisible, zero-width, full-height popup whose window resizes
 * when the keyboard opens. A global layout listener on the popup content recomputes the keyboard
 * height on each layout, stores positive heights per orientation, and passes the height to
 * onKeyboardHeightChanged. That method divides the height by the client's screen scale, adds an
 * orientation offset and asks the client activity to resize its main view. show does nothing until
 * the anchor is attached to a window.
 */
package app.network;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager.LayoutParams;
import android.widget.PopupWindow;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;

public class SoftKeyboardPopup extends PopupWindow
{
    public View popupView;
    public View anchorView;
    public SoftKeyboardListener listener;

    public int portraitKeyboardHeight;
    public int landscapeKeyboardHeight;
    public Activity activity;

    public SoftKeyboardPopup(Activity activity, View anchorView)
    {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflater.inflate(R.layout.popupwindow, null, false);
        setContentView(this.popupView);

        // ADJUST_RESIZE makes the popup window shrink above the keyboard, and the visible frame
        // measurement relies on that.
        setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        if (anchorView == null){
            this.anchorView = activity.findViewById(android.R.id.content);
        } else
            this.anchorView = anchorView;
        // Neither focusable nor outside-touchable, so the popup takes no input away from the
        // activity underneath.
        setFocusable(false);
        setOutsideTouchable(false);
        // Zero width keeps the popup invisible, while full height lets its visible frame follow
        // the keyboard top.
        setWidth(0);
        setHeight(LayoutParams.MATCH_PARENT);

        // Fires on every layout pass of the popup content, including when the keyboard opens or
        // closes or the screen rotates.
        this.popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

            public void onGlobalLayout()
            {
                if (popupView != null)
                {
                    final int keyboardHeight = getKeyboardHeight();
                    final int orientation = SoftKeyboardPopup.this.activity.getResources().getConfiguration().orientation;

                    // A hidden keyboard is reported as 0, which gives the remote window its full
                    // size back.
                    if (keyboardHeight <= 0)
                    {
                        onKeyboardHeightChanged(0, orientation);
                    }
                    else
                    {
                        if (keyboardHeight != 0)
                        {
                            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                            {
                                portraitKeyboardHeight = keyboardHeight;
                            }
                            else
                            {
                                landscapeKeyboardHeight = keyboardHeight;
                            }
                            onKeyboardHeightChanged(keyboardHeight, orientation);
                        }
                    }
                }
            }
        });
    }

    private int getKeyboardHeight()
    {

        final Point dispSize = new Point();
        this.activity.getWindowManager().getDefaultDisplay().getSize(dispSize);

        final Rect r = new Rect();
        this.popupView.getWindowVisibleDisplayFrame(r);

        final int visibleBottom = r.bottom;
        final int screenHeight = dispSize.y;

        // visible frame outside the display: no keyboard height to report
        if (visibleBottom <= 0 || visibleBottom >= screenHeight)
            return 0;
        // The keyboard covers the space from the visible frame's bottom to the display bottom; a
        // 1920-pixel display with the frame ending at 1200 gives 720.
        return screenHeight - visibleBottom;
    }

    public final void onKeyboardHeightChanged(final int height, final int orientation)
    {
        if (null != listener)
        {
            // Whatever is set as the listener must be the client activity, or this cast throws
            // ClassCastException.
            NuboClientActivity clientActivity = (NuboClientActivity) listener;

            int keyboardSize = 0;
            // Heights of 10 pixels or less count as no keyboard: a shown one was hidden.
            if (height <= 10 && clientActivity.keyboardVisible) {
                clientActivity.resizeForKeyboard(clientActivity.mainView, 0);
            }
            if (height > 10) {
                if (!clientActivity.keyboardResizeDisabled) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT){
                        // The pixel height is divided by the client's screen scale before the
                        // orientation offset is added; 720 at scale 2 with an offset of 10 gives
                        // 370.
                        keyboardSize = (int)(height/ NuboClientActivity.screenScale) + clientActivity.portraitKeyboardOffset;
                    }
                    else {
                        keyboardSize = (int)(height/NuboClientActivity.screenScale)+ clientActivity.landscapeKeyboardOffset;
                    }
                    clientActivity.keyboardVisible = true;
                    clientActivity.resizeForKeyboard(clientActivity.mainView, keyboardSize);
                }
            }
        }
    }

    public void show()
    {
        if (!isShowing())
        {
            // A view without a window token is not attached yet and cannot anchor a popup, so
            // nothing is shown then.
            if (this.anchorView.getWindowToken() != null) {
                // A fully transparent background keeps the popup from drawing over the activity.
                setBackgroundDrawable(new ColorDrawable(0));
                showAtLocation(this.anchorView, Gravity.NO_GRAVITY, 0, 0);
            }
        }
    }
}
