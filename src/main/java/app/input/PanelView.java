/*
 * Draws a remote window's frame as a bitmap, forwards this view's touch and key events to the
 * client activity tagged with processId and wndId, and stands in as the IME target for the remote
 * text field. A frame is shown by storing it with setBitmap, calling setIsReady(true) and waiting
 * on the activity's drawLock, which onDraw notifies once it has drawn or skipped the frame.
 * replaceText stores the remote field's input attributes, and onCreateInputConnection hands them
 * to the keyboard through a hidden TextView whose text getTextEntered reads back.
 */
package app.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public class PanelView
extends View
implements ImeBridge, View.OnTouchListener, View.OnKeyListener {
	/**
	 * Owns the IME input connection; text the keyboard commits lands in this TextView, which
	 * getTextEntered reads.
	 */
	public final TextView textView;

    public Bitmap bitmap = null;
    public Paint paint = null;
    public Matrix matrix = null;
    /**
     * Set by setIsReady once a frame is waiting and cleared by onDraw when it takes that frame, so
     * each setIsReady(true) yields at most one drawn frame.
     */
    public boolean ready = false;
    public Rect dirty = null;
    public boolean softKeyboardOn = false;
    public int inputType = 1;
    public int imeOptions = 0;
    public String hint = null;
    public String actionLabel = null;
    public int nuboWndId = -1;
    public int wndId = -1;
    public int processId = -1;
    /**
     * Must be the client activity itself: onKey, onTouch and onKeyPreIme cast it to that class.
     */
    public TouchKeyListener touchKeyEventListener = null;
    public InputConnection inputConnection = null;

    public PanelView(Context context) {
        super(context);
        this.textView = new TextView(context);
        this.setOnTouchListener(this);
        this.setOnKeyListener(this);
        this.paint = new Paint();
        this.paint.setHinting(Paint.HINTING_ON);
        this.paint.setDither(false);
        this.paint.setAntiAlias(true);
        // Colour 0 is fully transparent in ARGB; onDraw paints with it under the bitmap.
        this.paint.setColor(0);
        this.matrix = new Matrix();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is caught before the IME sees it: the activity handles it, marks the keyboard hidden
        // and gets the event with window id 999999. The event still goes on to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.touchKeyEventListener != null) {
                NuboClientActivity nuboActivity = (NuboClientActivity) this.touchKeyEventListener;
                nuboActivity.handleBackKey();
                nuboActivity.keyboardVisible = false;
                nuboActivity.sendKeyEvent(nuboActivity.currentProcessId, 999999, event);
            } else {
                Log.e("rdesk.VPanel", "Panel::onKey. mITouchKeyEventListener is null");
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void setCursorPosition(int startSel, int endSel) {
    }

    @Override
    public void replaceText(String text, int inputType, int imeOptions, String hint, String actionLabel, int startSel, int endSel) {
        // The text and the selection arguments are ignored; only the field attributes are kept,
        // and they reach the keyboard the next time it asks onCreateInputConnection for a
        // connection.
        this.inputType = inputType;
        this.imeOptions = imeOptions;
        this.hint = hint;
        this.actionLabel = actionLabel;
    }

    @Override
    public void releaseBitmap() {
        if (this.bitmap != null) {
            // Recycling frees the pixels, so the field is cleared and ready reset; the next onDraw
            // then takes the not-ready path instead of drawing the freed bitmap.
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.ready = false;
    }

    @Override
    public boolean checkInputConnectionProxy(View view) {
        // Returning true accepts input connections proxied through other views as if they came
        // from this one.
        return true;
    }

    @Override
    public void drawFrame() {
    }

    @SuppressLint(value = {"WrongCall"})
	public void drawBase(Canvas canvas) {
        // Calls View.onDraw directly, skipping this class's override and its drawLock handshake.
        super.onDraw(canvas);
    }

    @Override
    public String getActionLabel() {
        return this.actionLabel;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public Rect getDirty() {
        return this.dirty;
    }

    public String getExtractedText() {
        return null;
    }

    @Override
    public String getHint() {
        return this.hint;
    }

    /**
     * Returns the input type, and getInputType the IME options: these two getters cross the fields,
     * as they always have, and DialogPanel.open's copy from its pair view crosses them back.
     */
    @Override
    public int getImeOptions() {
        return this.inputType;
    }

    @Override
    public int getInputType() {
        return this.imeOptions;
    }

    @Override
    public boolean getIsReady() {
        return this.ready;
    }

    public int getNuboWndId() {
        return this.nuboWndId;
    }

    public int getProcessId() {
        return this.processId;
    }

    public String getTextEntered() {
        CharSequence text = this.textView.getText();
        if (text != null) {
            return text.toString();
        }
        return null;
    }

    public int getWndId() {
        return this.wndId;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // The attributes stored by replaceText go both to the TextView and to editorInfo, then the
        // TextView builds the connection, so keyboard edits go into textView.
        this.textView.setRawInputType(this.inputType);
        this.textView.setImeActionLabel(this.actionLabel, 0);
        this.textView.setHint(this.hint);
        editorInfo.inputType = this.inputType;
        editorInfo.imeOptions = this.imeOptions;
        editorInfo.actionLabel = this.actionLabel;
        editorInfo.hintText = this.hint;
        this.inputConnection = this.textView.onCreateInputConnection(editorInfo);
        return this.inputConnection;
    }

    @Override
    public void onDraw(Canvas canvas) {
        boolean ready = this.ready;
        // Every path wakes the thread waiting on the draw lock
        if (!ready) {
            synchronized (NuboClientActivity.drawLock) {
                NuboClientActivity.drawLock.notify();
                return;
            }
        }
        if (ready) {
            // Clearing ready first means a redraw the system asks for without a new
            // setIsReady(true) goes to the not-ready branch and draws nothing.
            this.ready = false;
            try {
                if (this.bitmap != null) {
                    super.onDraw(canvas);
                    canvas.drawPaint(this.paint);
                    canvas.drawBitmap(this.bitmap, this.matrix, null);
                } else if (this.softKeyboardOn) {
                    super.onDraw(canvas);
                }
            } catch (Exception exception) {
                Log.e("rdesk.VPanel", "VPanel::onDraw. ", exception);
                exception.printStackTrace();
            } finally {
                // Inside finally, so the thread waiting on drawLock is woken even when drawing
                // throws.
                synchronized (NuboClientActivity.drawLock) {
                    NuboClientActivity.drawLock.notify();
                }
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (this.touchKeyEventListener != null) {
            ((NuboClientActivity) this.touchKeyEventListener).sendKeyEvent(this.processId, this.wndId, keyEvent);
        } else {
            Log.e("rdesk.VPanel", "VPanel::onKey. mITouchKeyEventListener is null");
        }
        // Returning true marks every key as consumed, so the view's default key handling does not
        // run, even when no listener is set.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.touchKeyEventListener != null) {
            ((NuboClientActivity) this.touchKeyEventListener).sendTouchEvent(this.processId, this.wndId, motionEvent);
        } else {
            Log.e("rdesk.VPanel", "VPanel::onTouch. mITouchKeyEventListener is null");
        }
        // Returning true claims each gesture from its first event, so the later move and up events
        // keep arriving here.
        return true;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void setDirty(Rect dirty) {
        this.dirty = dirty;
    }

    @Override
    public void setTouchKeyListener(TouchKeyListener touchKeyListener) {
        this.touchKeyEventListener = touchKeyListener;
    }

    @Override
    public void setIsReady(boolean isReady) {
        this.ready = isReady;
    }

    @Override
    public void setNuboWndId(int nuboWndId) {
        this.nuboWndId = nuboWndId;
    }

    @Override
    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public void setSoftKeyboardOn(boolean softKeyboardOn) {
        this.softKeyboardOn = softKeyboardOn;
    }

    @Override
    public void setWndId(int wndId) {
        this.wndId = wndId;
    }
}
