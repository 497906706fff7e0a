package app.input;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

/**
 * This interface represents an input method editor (IME) panel that is opened
 * to edit a text.
 * The input window should be constructed prior to this panel display.
 * 
 */
public interface ImeBridge
{
	//The following methods set the properties of this panel, as sent by the remote server.
	
	void 	setWndId(int wndId);
	/**
	 * Identifiers come from the remote server; the panel stores them and sends them back with
	 * touch and key events.
	 */
	void setProcessId(int processId);
	void 	setNuboWndId(int nuboWndId);
	void 				setDirty(Rect dirty);
	void 				setBitmap(Bitmap bitmap);
	/**
	 * drawFrame draws only while the panel is marked ready.
	 */
	void 				setIsReady(boolean isReady);
	void 				setTouchKeyListener(TouchKeyListener listener);
	boolean 	getIsReady();
	void 				releaseBitmap();
	void 				drawFrame();
	
	//The following methods replace the current input text with the text that was
	//sent by the remote server. They are called when the remote server updates
	//the remote input text.
	
	int 			getInputType();
	int 			getImeOptions();
	String 		getHint();
	String 		getActionLabel();
	void replaceText(String text, int inputType, int imeOptions, String hint, String actionLabel, int startSel, int endSel);
	void setCursorPosition(int startSel, int endSel);
	
	/**
	* TouchKeyListener is an interface implemented by the NuboClientActivity.
	*/
	public static interface TouchKeyListener
	{
		/**
		 * InputPanel calls this with itself each time it creates an input connection.
		 */
		public void handleKeyBoardLayout(View view);
	}//end interface
	
}//end interface
