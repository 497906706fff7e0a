/*
 * Hosts one remote window as an Android Dialog whose content is an InputPanel or a PanelView,
 * chosen by input mode in open. Callers construct it, call open once to build the view tree and
 * the soft-keyboard overlay, then use display/show, hide and dismiss. Window ids, the process id
 * and the touch/key listener are handed to the content view, and Back keys go out through onKey.
 * The static statusBarHeight is shared by every instance and sets both the top margin and the band
 * of touches forwarded to touchTarget.
 */
package app.panel;

import app.session.NuboParams;
import app.login.ParamValidator;
import app.network.SoftKeyboardPopup;
import app.input.ImeBridge;
import app.input.InputPanel;
import app.input.PanelView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public class DialogPanel extends Dialog implements DialogInterface.OnKeyListener, Panel {

	public final Handler handler;
	public Context context = null;
	public View contentView = null;
	public boolean shown = false;
	public RelativeLayout container = null;
	public byte type;
	public int nuboWndId = -1;
	public int wndId = -1;
	public boolean inputMode = false;
	public boolean created = false;
	public int taskWndId = 0;
	public int processId = 0;
	public ImeBridge.TouchKeyListener touchListener;
	public SoftKeyboardPopup overlay;
	/**
	 * Shared by all panels; 0 also means not yet computed, so each constructor recomputes it while
	 * it stays 0.
	 */
	public static int statusBarHeight = 0;
	/**
	 * Monitor that dismissAndWait waits on and onDetachedFromWindow notifies.
	 */
	public Object detachLock = new Object();
	/**
	 * Notified from onAttachedToWindow for any thread waiting for the window to attach.
	 */
	public Object attachLock = new Object();

	/**
	 * The top band is 45 dp, e.g. 90 px at density 2.0, and 0 with a hidden app config or from
	 * platform version 252 on.
	 */
	public static void initStatusBarHeight(Context context) {
		Display display;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		display = wm.getDefaultDisplay();

		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float density = outMetrics.density;
		if (NuboParams.getInstance().hasHiddenAppConfig() || ClientApp.platformVersionCode >= 252) {
			statusBarHeight = 0;
		} else {
			// The cast truncates, e.g. 45 × 1.5 = 67.5 gives 67 px.
			statusBarHeight = (int) (45.0F * density);
		}

		display.getRotation();

	}

	public DialogPanel(Context context, int theme, byte type, int flags) {
		super(context, theme);

		this.context = context;
		this.type = type;
		// When the config yields 0, this branch runs again for every new panel.
		if (statusBarHeight == 0) {
			initStatusBarHeight(context);
		}

		this.handler = new Handler();
		this.setOnKeyListener(this);
		// Only the keep-screen-on bit of flags is read here; other bits are ignored.
		boolean keepScreenOn = (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		if (keepScreenOn) {
			Log.i("nubo.PanelDialog", "FLAG_KEEP_SCREEN_ON is set");
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// FLAG_SECURE unless screen capture is allowed
		if (!NuboParams.getInstance().enableScreenCapture) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

	}

	/**
	 * Before open, show returns early and shown stays false, so no focus request happens.
	 */
	public void display(boolean focus) {
		this.show();
		if (focus && this.created && this.shown && this.contentView != null && !this.contentView.isFocused()) {
			this.contentView.requestFocus();
		}

	}

	public void open(ImeBridge.TouchKeyListener listener, int process, int wndId, int nuboWndId, boolean inputMode,
			ImeBridge nuboRemoteTextView, int flags) {
		// Runs once: after created is set, later calls change nothing, so new ids must go through
		// setWndId.
		if (!this.created) {
			this.inputMode = inputMode;
			if (inputMode) {
				this.contentView = new InputPanel(this.context, flags);
			} else {
				this.contentView = new PanelView(this.context);
				PanelView panelView = (PanelView) this.contentView;
				if (nuboRemoteTextView != null) {
					// Read crosswise: a PanelView pair gives back its own values (its getters cross
					// the fields), an InputPanel pair its input type as the IME options and the
					// reverse.
					panelView.imeOptions = nuboRemoteTextView.getInputType();
					panelView.inputType = nuboRemoteTextView.getImeOptions();
					panelView.hint = nuboRemoteTextView.getHint();
					panelView.actionLabel = nuboRemoteTextView.getActionLabel();
				}
			}

			// The fresh view has not been shown yet, so shown goes false.
			this.shown = false;
			this.wndId = -1;
			if (this.contentView != null) {
				((ImeBridge) this.contentView).releaseBitmap();
			}

			this.contentView.setFocusable(true);
			this.contentView.setFocusableInTouchMode(true);
			this.nuboWndId = nuboWndId;
			this.wndId = wndId;
			((ImeBridge) this.contentView).setNuboWndId(nuboWndId);
			((ImeBridge) this.contentView).setWndId(wndId);
			((ImeBridge) this.contentView).setProcessId(process);
			((ImeBridge) this.contentView).setTouchKeyListener(listener);
			this.touchListener = listener;
			this.container = new RelativeLayout(this.context);
			RelativeLayout.LayoutParams params;
			// ACTIVITY windows fill the dialog below a top margin of statusBarHeight; every other
			// type wraps its content.
			if (this.type == NuboClientActivity.WindowType.ACTIVITY.value) {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(0, statusBarHeight, 0, 0);
			} else {
				Log.e("nubo.PanelDialog", "Add PanelDialog to DIALOG with WRAP_CONTENT..");
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				this.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			this.container.setVisibility(View.VISIBLE);
			
			ParamValidator.showView(this.getWindow().getDecorView());
			this.container.addView(this.contentView, params);

			// Posted so the overlay is built after the container is attached.
			this.container.post(new Runnable() {
				public void run() {
					DialogPanel.this.overlay = new SoftKeyboardPopup(NuboClientActivity.instance, DialogPanel.this.container);
					DialogPanel.this.overlay.listener = NuboClientActivity.instance;
					DialogPanel.this.overlay.show();
					DialogPanel.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			});

			this.setContentView(this.container);
			// created is set last, so show, hide and dismiss stay inert while the tree is being
			// built.
			this.created = true;
			this.processId = process;
		}

	}

	public void show() {
		// Nothing is shown for a finishing activity, nor before open; context must be an Activity
		// or this cast fails.
		if (!((Activity) this.context).isFinishing()) {

			if(!this.created)
				return;
			
			boolean isShown = this.isShowing();

			// Set even when the dialog was already showing, so display's focus check passes.
			this.shown = true;
			// The first show goes through Dialog.show; when already showing, the window is
			// re-shown only if its decor view is not visible, and the content is redrawn, with
			// drawFrame in input mode and invalidate otherwise.
			if (!isShown) {
				super.show();
			} else {
				if (this.contentView != null) {
					if (this.getWindow().getDecorView().getVisibility() != View.VISIBLE) {
						super.show();
					}

					if (this.inputMode) {
						((ImeBridge) this.contentView).drawFrame();
					} else {
						this.contentView.invalidate();
					}
				}

				// Wakes threads waiting on the content view once a redraw has been requested.
				synchronized (this.contentView) {
					this.contentView.notifyAll();
				}
			}

		}
	}

	public boolean isInputMode() {
		return this.inputMode;
	}

	public boolean receivesTouches() {
		// True unless the window carries FLAG_NOT_TOUCHABLE.
		return (this.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
	}

	public int getWndId() {
		return this.wndId;
	}

	public void dismiss() {

		// Cleared even before open, so display won't request focus until show runs again.
		this.shown = false;
		if (!this.created) {
			return;
		} else {
			super.dismiss();
			// The overlay is torn down on the container's queue after Dialog.dismiss; the inner
			// null check covers a second dismiss posted before the first runs.
			if (this.overlay != null && this.container != null) {
				this.container.post(new Runnable() {
					public void run() {
						if (DialogPanel.this.overlay != null) {
							DialogPanel.this.overlay.listener = null;
							DialogPanel.this.overlay.dismiss();
							DialogPanel.this.overlay = null;
						}

					}
				});
			}

			// Waiters on dismissMonitor are woken unless the dialog is still showing in input
			// mode.
			if (this.isShowing() && this.inputMode) {
				return;
			}

			synchronized (NuboClientActivity.dismissMonitor) {
				NuboClientActivity.dismissMonitor.notifyAll();
			}
		}

	}

	public void setTaskWndId(int taskWndId) {
		this.taskWndId = taskWndId;
	}

	public int getNuboWndId() {
		return this.nuboWndId;
	}

	public byte getType() {
		return this.type;
	}

	public int getTaskWndId() {
		return this.taskWndId;
	}

	public void hide() {
		// Acts only on a created, shown dialog and clears shown, so a second hide does nothing;
		// unlike dismiss, it leaves the overlay in place.
		if (!this.created)
			return;
		else {
			if (this.shown) {
				this.shown = false;
				super.hide();
			}
		}
	}

	public ImeBridge getInputView() {
		return (ImeBridge) this.contentView;
	}

	public boolean isVisible() {
		return this.getWindow().getDecorView().getVisibility() == View.VISIBLE;
	}

	public RelativeLayout getContainer() {
		return this.container;
	}

	public int getProcessId() {
		return this.processId;
	}

	// waits up to 200 ms for the window to be detached
	public void dismissAndWait() {
		// Dialog.dismiss runs while holding detachLock, and wait releases it so
		// onDetachedFromWindow can take it and notify. Unlike dismiss, this skips the shown flag,
		// the overlay teardown and dismissMonitor.
		synchronized (this.detachLock) {
			super.dismiss();

			try {
				// 200 ms bounds the wait if detach never signals detachLock.
				this.detachLock.wait(200L);
			} catch (InterruptedException e) {
				// An interrupt is only logged; the method returns as if the wait had ended.
				e.printStackTrace();
			}

		}
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		synchronized (this.attachLock) {
			this.attachLock.notify();
		}
	}

	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		synchronized (this.detachLock) {
			this.detachLock.notify();
		}
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
		// Back is sent to the remote side with this panel's process and window ids.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("nubo.PanelDialog", "onKey. keyCode: " + keyCode + ", Type=" + this.type + " Process="
					+ this.processId + " wndId=" + this.wndId + " nuboWndId=" + this.nuboWndId + " task=" + this.taskWndId);
			// touchListener must be a NuboClientActivity for this cast.
			if (this.touchListener != null) {
				((NuboClientActivity) this.touchListener).sendKeyEvent(this.processId, this.wndId, keyEvent);
			} else {
				Log.e("nubo.PanelDialog", "onKey. touchKeyEventListener is null");
			}
		}

		// Every key, Back or not, is reported as handled, so the dialog never cancels itself on
		// Back.
		return true;
	}

	public boolean onTouchEvent(MotionEvent evt) {
		// With a 90 px band, a touch at y=40 is forwarded and one at y=120 is not; with a 0 band
		// nothing is forwarded here.
		if (evt.getY() < statusBarHeight) {
			NuboClientActivity.touchTarget.dispatchTouchEvent(evt);
		}

		int action = evt.getActionMasked();
		// After ACTION_UP or ACTION_CANCEL an ACTION_DOWN event is sent at the same point and then
		// recycled.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
					evt.getX(), evt.getY(), 0);
			NuboClientActivity.touchTarget.dispatchTouchEvent(e);
			e.recycle();
		}

		// The dialog consumes every touch it receives.
		return true;
	}

	/**
	 * Sizing is ignored for dialogs; only PopupPanel stores these values.
	 */
	@Override
	public void setHeight(int height) {
	}

	@Override
	public void setWidth(int width) {
	}

	@Override
	public void setWndId(int wndId) {
		// The id is also pushed to the content view so its events carry it; before open there is
		// no view and only the field changes.
		this.wndId = wndId;
		if (this.contentView != null) {
			((ImeBridge) this.contentView).setWndId(wndId);
		}

	}

}
