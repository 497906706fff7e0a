/*
 * Common contract for remote windows shown either as a dialog or as a popup: open builds the view
 * once, display shows it, dismiss hides it, and the getters expose window ids, the process id and
 * the container.
 */
package app.panel;

import app.input.ImeBridge;

import android.widget.RelativeLayout;

public interface Panel {

	void display(boolean focus);

	void open(ImeBridge.TouchKeyListener listener, int process, int wndId, int nuboWndId, boolean inputMode,
			ImeBridge remoteTextView, int flags);

	byte getType();

	boolean isInputMode();

	boolean receivesTouches();

	int getWndId();

	void dismiss();

	void setTaskWndId(int taskWndId);

	int getNuboWndId();

	int getTaskWndId();

	ImeBridge getInputView();

	boolean isVisible();

	RelativeLayout getContainer();
	
	int getProcessId();

	void setWidth(int width);

	void setHeight(int height);

	void setWndId(int wndId);
}
