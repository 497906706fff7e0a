/*
 * Keeps the client-side windows of one remote process as a stack of entries, each pairing a Panel
 * with an offscreen ARGB_8888 bitmap and a CanvasStateManager that draws on it. createWindow
 * builds an entry, lets Entry.init choose a popup panel, a full-screen activity panel or a dialog
 * panel, and then threads that panel into three lists owned by the activity: windowsZOrder,
 * taskWindows keyed by task id, and taskOrder. A task-window id packs the task id above bit 9 and
 * a 9-bit window id below it. clearWindows undoes all of this from a worker thread.
 */
package app.panel;

import app.canvas.CanvasStateManager;
import app.input.ImeBridge;
import app.session.NuboParams;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.util.ArrayList;
import java.util.Stack;

public class WindowStack {
	/**
	 * One window: its panel, its backing bitmap and canvas, and the size the bitmap should have.
	 * bitmap and canvas are set and cleared together.
	 */
	public class Entry {
		public Panel window = null;
		public Bitmap bitmap = null;
		public CanvasStateManager canvas = null;
		public Rect bounds = null;
		public int width;
		public int height;

		public Entry(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * Does nothing if a bitmap already exists. Otherwise it allocates width × height at 4
		 * bytes per pixel, so 1080 × 1920 needs about 8.3 MB, which is why an OutOfMemoryError is
		 * expected here.
		 */
		public void ensureBitmap() {
			if (this.bitmap != null)
				return;

			boolean clear_cache = false;
			Bitmap bitmap = null;

			// At most two allocation attempts. Only the first OutOfMemoryError clears the cached item
			// numbered processId and sends command 14 before the retry.
			for (int attempts = 2; bitmap == null && attempts > 0; --attempts) {

				try {
					bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
				} catch (java.lang.OutOfMemoryError e) {
					// give one chance to release heap space to fix the OOM error
					if (!clear_cache) {

						// The activity is locked while its socket thread and output stream are
						// checked and used.
						NuboClientActivity activity = WindowStack.this.activity;
						int processId = WindowStack.this.processId;
						synchronized (activity) {
							if (activity.socketThread == null) {
								Log.e("nubo.NuboClientActivity", "clearCache socketThreadImp is down");
							} else {
								activity.socketThread.input.removeItem(processId);
								if (activity.outputStreamMgr != null) {
									activity.outputStreamMgr.sendCmd((byte) 14, processId);
								} else {
									Log.e("nubo.Debugger",
											"NuboClientActivity::dispatchKeyEvent. error: mSTHandler == null");
								}
							}
						}

						clear_cache = true;

						Log.e("nubo.WindowsStack",
								"OOM creating new bitmap. released memory and trying again", e);
					}
				}
			}
			// If both attempts failed, a 10 × 10 placeholder is used, so bitmap and canvas are set
			// once this method returns normally.
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
			}
			// Starts fully transparent, so areas not yet drawn show what lies beneath.
			bitmap.eraseColor(Color.TRANSPARENT);

			this.bitmap = bitmap;
			this.canvas = new CanvasStateManager(bitmap);
		}

		public void init(ImeBridge.TouchKeyListener listener, int process_id, int win_id, int win_nubo_id, byte win_type,
                        Integer win_grav, Integer win_xoff, Integer win_yoff, Byte activity_status,
                        Integer input_method_mode, android.view.View input, int wnd_flags) {
            // processId lives on the enclosing stack and is shared by all entries, so each init
            // overwrites it.
            processId = process_id;

			ImeBridge pair_view = null;
			if (!windows.isEmpty()) {
				// Stack iteration starts at index 0, so this is the input view of the oldest
				// entry, not the top one.
				pair_view = windows.iterator().next().window.getInputView();
			}
			// Activities and dialogs open modal; popups do not.
			boolean modal = win_type == NuboClientActivity.WindowType.ACTIVITY.value
					|| win_type == NuboClientActivity.WindowType.DIALOG.value;
			if (win_type == NuboClientActivity.WindowType.POPUPWINDOW.value) {
				window = new PopupPanel(WindowStack.this.activity, input, win_grav, win_xoff,
						win_yoff, input_method_mode);
			} else {
				if (win_type == NuboClientActivity.WindowType.ACTIVITY.value) {
					window = new DialogPanel(WindowStack.this.activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, win_type, wnd_flags);
				}
				else {
					DialogPanel dialog = new DialogPanel(WindowStack.this.activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, win_type, wnd_flags);
					// A status of 1 sets FLAG_ALT_FOCUSABLE_IM, which inverts how the dialog's
					// focusability decides its interaction with the input method.
					if (activity_status == 1)
						dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					// A height of 0 means not yet measured; it is computed once and then reused.
					if (DialogPanel.statusBarHeight == 0) {
						DialogPanel.initStatusBarHeight(WindowStack.this.activity);
					}

					// FLAG_SECURE keeps the dialog out of screenshots and non-secure displays when
					// screen capture is disabled.
					if (!NuboParams.getInstance().enableScreenCapture)
						dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
								WindowManager.LayoutParams.FLAG_SECURE);

					window = dialog;
				}

			}

			window.open(listener, process_id, win_id, win_nubo_id, modal, pair_view, wnd_flags);
		}

		/**
		 * Returns true only when a bitmap was freed; the canvas is expected to exist whenever the
		 * bitmap does.
		 */
		public boolean releaseBitmap() {
			if (this.bitmap != null) {
				this.bitmap.recycle();
				this.bitmap = null;
				this.canvas.release();
				this.canvas = null;
				return true;
			}
			return false;
		}

		/**
		 * Reuses the bitmap in place when the new pixel count is not larger. 800 × 600 (480000) to
		 * 600 × 800 (480000) reconfigures; 800 × 600 to 1024 × 768 (786432) releases and
		 * reallocates. A failed reconfigure also falls back to reallocation.
		 */
		public void resize(int width, int height) {
			int size = this.width * this.height;
			int new_size = width * height;

			this.width = width;
			this.height = height;

			boolean reallocated = false;

			if (size >= new_size) {
				try {
					if (this.bitmap != null) {
						this.bitmap.reconfigure(width, height, Bitmap.Config.ARGB_8888);
						this.bitmap.eraseColor(Color.TRANSPARENT);
						reallocated = true;
					}
				} catch (Exception e) {
					Log.e("nubo.WindowsStack", "Error", e);
				}
			}

			if (!reallocated) {
				releaseBitmap();
				ensureBitmap();
			} else {
				// The canvas is rebuilt because the bitmap it wraps changed dimensions.
				this.canvas.release();
				this.canvas = new CanvasStateManager(this.bitmap);
			}
		}
	}

	public Entry createWindow(ImeBridge.TouchKeyListener listener, int process_id, int wnd_id, int nubo_wnd_id, Bitmap bitmap, byte wnd_type,
                              Integer wnd_grav, Integer wnd_xoff, Integer wnd_yoff, Byte activity_status, int width, int height, int input_method_mode, int task_wnd_id, int parent_nubo_id, int wnd_flags)
    {
		// The bitmap argument is not used here; the entry allocates its own bitmap later through
		// ensureBitmap.
		Entry entry = new Entry(width, height);
		if (wnd_type == NuboClientActivity.WindowType.POPUPWINDOW.value) {
			Entry parentEntry = getWindowEntry(parent_nubo_id);
			Panel parent = parentEntry != null ? parentEntry.window : null;

			android.view.View input = parent != null ? (android.view.View) parent.getInputView() : null;
			entry.init(listener, process_id, wnd_id, nubo_wnd_id, wnd_type, wnd_grav, wnd_xoff, wnd_yoff, null,
					input_method_mode, input, 0);
			if (parent == null) {
				// its parent is not on the stack: no anchor and no task, so it is kept but never shown
				windows.push(entry);
				return entry;
			}
			int parentTaskWndId = parent.getTaskWndId();
			Panel popup = entry.window;
			ArrayList<Panel> zorder = activity.windowsZOrder;
			// A popup joins its parent's task and sits directly above the parent. With task list
			// [A, P, B] and parent P, index becomes 2, giving [A, P, popup, B]; if A is at z-order
			// 5, the popup goes to z-order 7. This relies on a task's windows being contiguous in
			// windowsZOrder from its first window.
			ArrayList<Panel> taskWindows = activity.taskWindows.get(parentTaskWndId >> 9);
			int index = taskWindows.size();
			for (--index; index >= 0; --index) {
				if (taskWindows.get(index) == parent) {
					++index;
					break;
				}
			}
			popup.setTaskWndId(parentTaskWndId);
			taskWindows.add(index, popup);
			index += zorder.indexOf(taskWindows.get(0));
			zorder.add(index, popup);
		} else {
			if (wnd_type == NuboClientActivity.WindowType.ACTIVITY.value) {
				entry.init(listener, process_id, wnd_id, nubo_wnd_id, wnd_type, null, null, null, null, null, null, wnd_flags);
			} else { // dialog
				entry.init(listener, process_id, wnd_id, nubo_wnd_id, wnd_type, null, null, null, activity_status, null, null, wnd_flags);
			}
			addWindow(entry.window, task_wnd_id);
		}

		// Every created window is pushed, whichever branch ran.
		windows.push(entry);
		return entry;
	}

	public WindowStack(NuboClientActivity activity) {
		this.activity = activity;
	}

	public NuboClientActivity activity = null;
	public Stack<Entry> windows = new Stack<Entry>();
	public int processId;

	public void addWindow(Panel window, int task_windId) {
		// upper bits hold the task id, the low 9 bits the window id
		int task_id = (task_windId >> 9);
		int nubo_wnd_id = (task_windId & 0x1ff);
		window.setTaskWndId(task_windId);

		ArrayList<Panel> zorder = this.activity.windowsZOrder;
		ArrayList<Panel> task_windows = this.activity.taskWindows.get(task_id);
		ArrayList<Integer> taskOrder = this.activity.taskOrder;

		int index;
		if (task_windows == null) { // new activity
			index = zorder.size();
			int taskCount = taskOrder.size();
			// A new task that is not the top task is placed just below the last task in taskOrder
			// that still has windows: it is inserted before that task in taskOrder, and its window
			// takes that task's first z-order slot. If no task has windows, it goes to the end of
			// both lists.
			if (taskCount != 0 && this.activity.topTaskId != task_id) {
				// new activity that is not top
				Log.d("nubo.WindowsStack", "addWindowForActivityDialog. Add task that is not on top");
				int top_window = -1;
				for (int i = taskCount - 1; i >= 0; --i) {
					int tid = taskOrder.get(i);
					ArrayList<Panel> windows_per_task = this.activity.taskWindows.get(tid);
					if (windows_per_task != null && windows_per_task.size() > 0) {
						top_window = zorder.indexOf(windows_per_task.get(0));
						taskOrder.add(i, task_id);
						Log.d("nubo.WindowsStack", "addWindowForActivityDialog. Found topWindows for task: " + tid);
						break;
					}
				}
				index = top_window;
				Log.d("nubo.WindowsStack", "addWindowForActivityDialog. Add task that is not on top. position: " + index);
				if (index < 0) {
					index = zorder.size();
					taskOrder.add(task_id);
				}
			} else {
				taskOrder.add(task_id);
				Log.d("nubo.WindowsStack", "addWindowForActivityDialog. Add task that is on top");
			}
			task_windows = new ArrayList<Panel>();
			this.activity.taskWindows.put(task_id, task_windows);
			task_windows.add(window);
		} else { // existing activity, insert based on z-order
			int position;
			// Within an existing task, popups are skipped. The window is inserted before the first
			// window with a larger 9-bit id, or before a dialog with an equal id when the new
			// window is an activity. For ids [1, 3] and a new id of 2, position is 1 and the
			// z-order index is firstZ + 1.
			int firstZ = zorder.indexOf(task_windows.get(0));
			for (position = 0; position < task_windows.size(); position++) {
				Panel wnd = task_windows.get(position);

				if (wnd.getType() == NuboClientActivity.WindowType.POPUPWINDOW.value) {
					continue;
				}

				int id = (wnd.getTaskWndId() & 0x1ff);
				if (nubo_wnd_id < id) {
					break;
				}
				if ((nubo_wnd_id <= id) && (wnd.getType() == NuboClientActivity.WindowType.DIALOG.value) &&
						(window.getType() == NuboClientActivity.WindowType.ACTIVITY.value )) {
					break;
				}
			}
			index = firstZ + position;
			task_windows.add(position, window);
		}
		zorder.add(index, window);
	}

	/**
	 * Matches either the window id or the nubo id and returns the first hit counted from the
	 * bottom, where 0 is the oldest entry.
	 */
	public int indexOfWindow(int wnd_id) {
		if (windows.isEmpty()) {
			return -1;
		}
		for (Entry entry : windows) {
			if (entry.window.getWndId() == wnd_id || entry.window.getNuboWndId() == wnd_id) {
				return windows.indexOf(entry);
			}
		}
		return -1;
	}

	public boolean isTopWindow(int wnd_id) {
		if (windows.isEmpty()) {
			return false;
		}
		Entry entry = windows.peek();
		// Compares only getWndId, unlike indexOfWindow, which also accepts the nubo id.
		return entry.window.getWndId() == wnd_id;
	}

	public Panel getWindow(int wnd_id) {
		Entry entry = getWindowEntry(wnd_id);
		if (entry != null) {
			return entry.window;
		}
		return null;
	}

	public Entry getWindowEntry(int wnd_id) {
		int win_position = indexOfWindow(wnd_id);
		if (win_position < 0) {
			return null;
		}
		return windows.get(win_position);
	}

	/**
	 * ATTENTION!!!
	 * call this method from a non main thread only
	 *
	 */
	public void clearWindows() {
		// Throwing here makes a call from the main thread fail at once.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("This method should not be called from the Main Thread");
		}

		ArrayList<Panel> zorder = activity.windowsZOrder;
		while (!windows.isEmpty()) {
			Entry entry = windows.peek();
			entry.window.getWndId();
			// Only panels that are Dialog subclasses are dismissed; others are just unlinked.
			if (entry.window instanceof Dialog) {
				entry.window.dismiss();
			}

			if ((windows) != null && !(windows).isEmpty()) {
				windows.pop();
				zorder.remove(entry.window);
				int task_id = entry.window.getTaskWndId() >> 9;
				ArrayList<Panel> task_windows = activity.taskWindows.get(task_id);

				if (task_windows != null) {
					task_windows.remove(entry.window);
				}

				// A task with no windows left leaves both maps. The Integer cast selects
				// remove(Object) rather than remove(int index).
				if (task_windows == null || task_windows.isEmpty()) {
                    activity.taskWindows.remove(Integer.valueOf(task_id));
                    activity.taskOrder.remove((Integer) task_id);
                }
			} else {
				Log.e("nubo.Debugger", "clearWindowsStack::Empty window stack. ");
			}
			// The bitmap is freed only after the panel has been unlinked from every list.
			entry.releaseBitmap();
		}
	}
}
