/*
 * Shows a remote popup as an Android PopupWindow holding a PopupContentView inside a
 * RelativeLayout container. open builds this tree once and copies the ids and the touch listener
 * into the view. setWidth and setHeight only record a requested size, and display shows the popup
 * at the anchor once both are nonzero, otherwise waking sizeMonitor. updatePosition lets another
 * thread move and resize the popup by handing the updater runnable to the UI thread and waiting
 * for it.
 */
package app.panel;

import app.login.ParamValidator;
import app.input.ImeBridge;
import app.input.PopupContentView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.taldalio.client.NuboClientActivity;

public class PopupPanel extends PopupWindow implements Panel {

	public View anchor;
	public int gravity;
	public int inputMethodMode;
	public int xOffset;
	public int yOffset;
	public PopupContentView inputView = null;
	public RelativeLayout container = null;
	public boolean created = false, visible = false;
	public Context context = null;
	public int requestedWidth = 0, requestedHeight = 0;
	public int nuboWndId = -1, wndId = -1;
	/**
	 * Used by updater to reach this panel's update.
	 */
	public PopupPanel popup = this;
	public int processId = 0;
	/**
	 * Starts at -1 here, whereas DialogPanel starts it at 0.
	 */
	public int taskWndId = -1;

	public PopupPanel(Context context, View anchor, int gravity, int xOffset, int yOffset, int inputMethodMode) {
		super(context);

		this.context = context;
		this.anchor = anchor;
		this.gravity = (gravity & 0);
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.inputMethodMode = inputMethodMode;

	}

	public void display(boolean focus) {

		if (this.created && this.anchor != null) {
			// Both requested values must be nonzero; e.g. setWidth(300) alone leaves the height at
			// 0, so only sizeMonitor is notified.
			if (this.requestedWidth != 0 && this.requestedHeight != 0) {
				super.setWidth(this.requestedWidth);
				super.setHeight(this.requestedHeight);
				if (!this.visible) {
					this.visible = true;
					// Nonzero crop offsets from the view replace the constructor offsets and stay
					// in xOffset/yOffset for later shows.
					if (this.inputView.cropX != 0) {
						this.xOffset = this.inputView.cropX;
					}

					if (this.inputView.cropY != 0) {
						this.yOffset = this.inputView.cropY;
					}

					this.showAtLocation(this.anchor, this.gravity, this.xOffset, this.yOffset);
				} else if (this.visible && this.inputView != null) {
					View frame =(View) this.getContentView().getParent();
					frame.setVisibility(View.VISIBLE);
					
					this.inputView.invalidate();
				}
			} else {
				// no size yet: wake whoever waits for this popup
				synchronized (NuboClientActivity.sizeMonitor) {
					NuboClientActivity.sizeMonitor.notify();
				}
			}
		}

		// Focus needs a created, visible popup whose view lacks focus.
		if (focus && this.created && this.visible && this.inputView!=null && !this.inputView.isFocused()) {
			this.inputView.requestFocus();
		}

	}

	public void open(ImeBridge.TouchKeyListener listener, int process, int wndId, int nuboWndId, boolean inputMode,
			ImeBridge nuboRemoteTextView, int flags) {
		// Runs once; after created is set, open changes nothing.
		if (!this.created) {

			this.inputView = new PopupContentView(this.context);

			this.visible = false;
			this.wndId = -1;
			if (this.inputView != null) {
				if (this.inputView.bitmap != null) {
					this.inputView.bitmap.recycle();
					this.inputView.bitmap = null;
				}

				this.inputView.ready = false;
			}

			this.inputView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.inputView.setFocusable(true);
			this.inputView.setFocusableInTouchMode(true);
			this.inputView.setBackgroundColor(Color.TRANSPARENT);
			this.nuboWndId = nuboWndId;
			this.wndId = wndId;

			this.inputView.setNuboWndId(nuboWndId);
			this.inputView.setWndId(wndId);
			this.inputView.setProcessId(process);
			this.inputView.setTouchKeyListener(listener);

			this.processId = process;

			this.container = new RelativeLayout(this.context);
			this.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.container.setVisibility(View.VISIBLE);
			this.container.addView(this.inputView);
			this.setContentView(this.container);
			
			ParamValidator.showView(inputView);

			// Only the three PopupWindow modes, 0 through 2, are applied; any other value keeps
			// the default mode.
			if (this.inputMethodMode >= INPUT_METHOD_FROM_FOCUSABLE && this.inputMethodMode <= INPUT_METHOD_NOT_NEEDED) {
				this.setInputMethodMode(this.inputMethodMode);
			}

			this.created = true;
			this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

	}

	public byte getType() {
		return NuboClientActivity.WindowType.POPUPWINDOW.value;
	}

	public boolean isInputMode() {
		return false;
	}

	public boolean receivesTouches() {
		// Before the popup is shown the container has no parent, so it reports no touches; after
		// that, FLAG_NOT_TOUCHABLE on the root's window params decides.
		View frame = (View) this.container.getParent();
		
		if (frame == null) {
			return false;
		} else {
			WindowManager.LayoutParams wmlp = (WindowManager.LayoutParams) this.container.getRootView().getLayoutParams();
	
			if (wmlp != null && (wmlp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public int getWndId() {
		return this.wndId;
	}

	public void dismiss() {
		if (!this.created){
			return;
		}

		// Only a visible popup is dismissed; clearing visible makes the next display call
		// showAtLocation again.
		if (this.visible) {
			this.visible = false;
			super.dismiss();
		}

	}

	public void setTaskWndId(int taskWndId) {
		this.taskWndId = taskWndId;
	}

	public int getNuboWndId() {
		return this.nuboWndId;
	}

	public int getTaskWndId() {
		return this.taskWndId;
	}

	public ImeBridge getInputView() {
		return this.inputView;
	}

	public boolean isVisible() {
		// Reads the visibility of the popup frame, which display sets back to VISIBLE.
		View frame = (View) this.container.getParent();
		
		if (frame == null) {
			return false;
		} else {
			return frame.getVisibility() == View.VISIBLE;
		}
	}

	public RelativeLayout getContainer() {
		return this.container;
	}

	public int getProcessId() {
		return this.processId;
	}

	// runs the update on the UI thread and blocks until it is done
	public void updatePosition(int x, int y, int width, int height, boolean focusable) {
		// Stored in fields for the updater to read on the UI thread.
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		this.focusable = focusable;

		try {
			// While holding updater's lock, the runnable is posted and wait releases the lock; run
			// is synchronized on the same object, so it updates and notifies only once this thread
			// waits.
			synchronized (this.updater) {
				((Activity) this.context).runOnUiThread(this.updater);
				this.updater.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public int width;
	public int height;
	public int posX;
	public int posY;
	public boolean focusable;
	public Runnable updater = new Runnable() {
		public synchronized void run() {

			// Remote coordinates are scaled to screen pixels and truncated, e.g. x=100 with
			// scaleFactor 1.5 gives 150.
			PopupPanel.this.popup.update((int) (PopupPanel.this.posX * NuboClientActivity.scaleFactor),
					(int) (PopupPanel.this.posY * NuboClientActivity.scaleFactor), (int) (PopupPanel.this.width
							* NuboClientActivity.scaleFactor), (int) (PopupPanel.this.height * NuboClientActivity.scaleFactor),
					PopupPanel.this.focusable);

			this.notify();
		}
	};

	@Override
	public void setHeight(int height) {
		// Only recorded; display applies it through PopupWindow.setHeight.
		this.requestedHeight = height;
	}

	@Override
	public void setWidth(int width) {
		this.requestedWidth = width;

	}

	public void setWndId(int wndId) {
		this.wndId = wndId;
		// Forwarded to the view after open; before that only the field changes.
		if (this.inputView != null) {
			this.inputView.setWndId(wndId);
		}
	}

}
