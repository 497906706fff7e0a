package app.input;

import app.session.NuboParams;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.util.Log;

/**
 * This class represents an input method editor (IME) that is opened
 * to edit a text. That is, it redirects the Android input to the
 * corresponding remote input. The input window should be constructed prior to this panel display.
 * 
 * */
public class InputPanel extends TextureView implements TextureView.SurfaceTextureListener, ImeBridge, View.OnTouchListener, View.OnKeyListener
{
  /* Surface state */
	/** Flag indicating whether the surface texture is available */
	public boolean surfaceReady = false;
	/**
	 * Stays -1 until setBitmap receives a non-null bitmap.
	 */
	public int bitmapWidth = -1;
	public int bitmapHeight = -1;
	/**
	 * setIsReady sets this and drawFrame clears it, so each ready signal yields at most one drawn
	 * frame.
	 */
	public Boolean ready = false;

	/* BITMAP LAYER */
	/** A local instance of the dirty bounds sent by the remote server */
	public Rect dirtyRect = null;

	/* Input window parameters */
	/**
	 * A reference to the NuboClientActivity, which contains this Panel.
	 * It is used here in order to redirect events, detected in this Panel.
	*/
	public final NuboClientActivity activity;

	/** The bitmap drawn by this panel */
	public Bitmap bitmap = null;
	/** A matrix object that is applied to the bitmap in order to show the image
	* with the screen scale.
	*/
	public Matrix bitmapMatrix = null;

	/* INPUT WINDOW SUPPORT */
	/** The remote window ID of this input window.*/
	public int nuboWndId = -1;
	
	/** A unique ID representing the process that started this input window.*/
	public int processId = -1;
	
	/** A unique ID representing this window, as it was sent by the remote server.*/
	public int wndId = -1;
	
	/** The listener that handles the keyboard layout, touch and key events of this view */
	public TouchKeyListener touchKeyListener = null;

    /** Input type to use when creating an InputConnection. */
    public int inputType = InputType.TYPE_CLASS_TEXT;

    /** Input Options (Go, Send Form) to use when creating an InputConnection. */
    public int imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;

    /** Hint to show in input field, to reflect the remote text. */
    public String hint = null;

    /** ActionLabel to use when creating an InputConnection. */
    public String actionLabel = null;

    /** Selection start location of the editable text. */
    public int selectionStart = 0;

    /** Selection end location of the editable text. */
    public int selectionEnd = 0;

    /** Set when the IME changed the text; blocks cursor updates from the server until the next touch.*/
    public boolean pendingCommit = false;

    /** The input connection created for the IME. */
    public PanelInputConnection inputConnection = null;
    
    /** A local instance of an EditText view, which is used to store the string that is
     *  typed currently as part of an input operation for a remote application.
     */
    public EditText editText;
                
	/** A local instance of the InputMethodManager class */
	public InputMethodManager inputMethodManager;
	
	/** Local to the class definition of PanelInputConnection */
	public class PanelInputConnection extends InputConnectionWrapper
	{
		/**
		 * Constructs a wrapper for the given {@link InputConnection}.
		 *
		 * @param target The {@link InputConnection} to be wrapped.
		 * @param mutable True if the {@link InputConnection} is mutable, false otherwise.
		 */
		public PanelInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		/**
		 * Commit new string
		 */
		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			// The remote side gets the text before the local editor. pendingCommit then blocks
			// server cursor updates until the next touch.
			activity.sendCommitText(text.toString(), newCursorPosition);
		    pendingCommit = true;
			return super.commitText(text, newCursorPosition);
		}

        @Override
        public boolean commitCompletion(CompletionInfo text) {
            return super.commitCompletion(text);
        }

	    @Override
	    public boolean commitCorrection(CorrectionInfo correctionInfo) {
            return  super.commitCorrection(correctionInfo);
        }
	    
		/**
	     * Called by the framework to begin a series of editing operations on the Editable
	     * object used to represent the state of the text in this view. You can use this
	     * method to group multiple change operations so that the Editable object can
	     * optimize applying those changes.
	     *
	     * For each call to this method, a call to {@link #endBatchEdit} must be done.
	     * These calls can be nested: only once the count of calls to {@link #endBatchEdit}
	     * reaches zero will the batch be closed.
	     *
	     * @return Returns true if this InputConnection is still valid, false otherwise.
	     */
	    @Override
	    public boolean beginBatchEdit() {
	        return super.beginBatchEdit();
	    }
	    
		/**
	     * Called by the framework to end a series of editing operations on the Editable object
	     * used to represent the state of the text in this view.  You can use this method to
	     * group multiple change operations so that the Editable object can optimize applying
	     * those changes.
	     *
	     * For each call to this method, a previous call to {@link InputConnection#beginBatchEdit} must have
	     * been made. When calls to this method are nested, only the call that makes the count
	     * reach zero will close the batch.
	     *
	     * @return Returns true if this InputConnection is still valid, false otherwise.
	     */
	    @Override
	    public boolean endBatchEdit() {
	        return super.endBatchEdit();
	    }

        @Override
        public int getCursorCapsMode(int reqModes) {
            return  super.getCursorCapsMode(reqModes);
        }
	    
        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            return super.getExtractedText(request, flags);
        }

		/**
		 * Delete text around cursor
		 */
		@Override
		public boolean deleteSurroundingText(int leftLength, int rightLength) {
			Log.v("vdi.Panel", "deleteSurroundingText  " +leftLength+","+ rightLength);
			activity.sendDeleteSurroundingText(leftLength, rightLength);
		    // A local deletion blocks server cursor updates, as commits do.
		    pendingCommit = true;
			return super.deleteSurroundingText(leftLength, rightLength);
		}

		/**
		 * Set composing region
		 */
		@Override
		public boolean setComposingRegion(int start, int end)
		{
			// The current local selection is stored so the next onCreateInputConnection restores
			// it.
			int startSel = editText.getSelectionStart();
			int endSel = editText.getSelectionEnd();
			
			Log.v("vdi.Panel", "setComposingRegion set selection to "+startSel + "," + endSel);
			Log.v("vdi.Panel", "setComposingRegion set region to "+start + "," + end);
			
			selectionStart = startSel;
			selectionEnd = endSel;
			activity.sendComposingRegion(start, end);
			return super.setComposingRegion(start, end);
		}

		/**
		 * Set composing string
		 */
		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition)
		{
			activity.sendComposingText(text.toString(), newCursorPosition);
			pendingCommit = true;
			Log.v("vdi.Panel","setComposingText ===" + text);
			return super.setComposingText(text, newCursorPosition);
		}

		@Override
        public CharSequence getTextBeforeCursor( int length, int flag )
        {
            return super.getTextBeforeCursor( length,flag );
        }

		@Override
		public boolean finishComposingText() {
			activity.sendFinishComposingText();
			return super.finishComposingText();
		}

		@Override
		public boolean setSelection(int start, int end)
		{
			Log.v("vdi.Panel", "setSelection ===" + start + "," + end);
			activity.sendSetSelection(start, end);
			return super.setSelection(start, end);
		}

		@Override
		public boolean performEditorAction(int editActionId) {
			// Returns true without calling the wrapped connection; the action only goes to the
			// remote side.
			activity.sendEditorAction(editActionId);
			return true;
		};

        @Override
        public CharSequence getTextAfterCursor( int length, int flag)
        {
            return super.getTextAfterCursor(length, flag);
        }

        @Override
        public CharSequence getSelectedText( int flags )
        {
            //Getting editable text.
            Editable editableText = editText.getEditableText();

            //If editable text null, return null.
            if (editableText == null)
                return null;

            //Getting the selection start location.
            int selectionStart = Selection.getSelectionStart( editableText );

            //Getting the selection end location.
            int selectionEnd   = Selection.getSelectionEnd( editableText );

            //If selection start is greater than selection end, swap them.
            if ( selectionStart > selectionEnd )
            {
                // A reversed selection is normalised, e.g. start 5, end 2 becomes 2..5; an empty
                // range returns null below.
                int selectDummy = selectionEnd;
                selectionEnd    = selectionStart;
                selectionStart  = selectDummy;
            }

            //If selectionStart equal to selectionEnd, return null.
            if ( selectionStart == selectionEnd )
                return null;

            // subSequence keeps spans; substring returns plain characters.
            if ( (flags & InputConnection.GET_TEXT_WITH_STYLES ) != 0 )
            {
                return editableText.subSequence( selectionStart, selectionEnd );
            }
            else
                return TextUtils.substring( editableText, selectionStart, selectionEnd );
        }

		/**
		 * Intercept key event
		 */
	    @Override
		public boolean sendKeyEvent(KeyEvent event)
	    {
	    	//Forward the event to the edit text
	    	editText.dispatchKeyEvent(event);
	    	//Forward the same event to the activity
	    	activity.sendImeKeyEvent(event);
	    	// Only a key pressed at a caret (no selected range) blocks server cursor updates.
	    	if( selectionStart == selectionEnd  ) {
	    	  	pendingCommit = true;
	    	}
		    return super.sendKeyEvent(event);
	    }
		
    }; //PanelInputConnect

	//*******************************************************************************
	// public methods
	//*******************************************************************************
	
	/**
	 * Overrides the super class, to return an input connection of the current EditText
	 * in order to handle user's editing actions (strokes/text etc.).
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		Log.v("vdi.Panel", "onCreateInputConnection text=" + editText.getText().toString());

		/* Keyboard Landscape support */
		//Check if the device is held in Landscape mode
		if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE &&
				activity.fullscreenImeDisabled == false && 
				(imeOptions & EditorInfo.IME_FLAG_NO_FULLSCREEN) == 0)
		{
			// Fullscreen needs landscape orientation, fullscreen allowed by the activity, and
			// IME_FLAG_NO_FULLSCREEN cleared. onKeyPreIme later reads this flag.
			isFullscreen = true;
		}
		else
		{
			isFullscreen = false;
		}
		
		// Locks on editText, as replaceText does, so the attributes and selection come from a
		// single replaceText update.
		synchronized (editText) {
			editText.setRawInputType(inputType);
			editText.setImeActionLabel( actionLabel, 0 );
			editText.setHint( hint );
			editText.setImeOptions( imeOptions );
			editText.setPrivateImeOptions("nm");
			try {
				// setSelection throws when the stored range lies outside the current text; the
				// error is only logged.
				editText.setSelection( selectionStart, selectionEnd );
			}
			catch (Exception e) {
				Log.v("vdi.Panel", "Err="+e );
			}
			
			outAttrs.inputType = inputType;
			outAttrs.imeOptions = imeOptions;
			outAttrs.hintText = hint;
			outAttrs.actionLabel = actionLabel;
			
			if( this.touchKeyListener != null ) {
					touchKeyListener.handleKeyBoardLayout( this);
			}
			
			 // Each call creates a new wrapper; onKeyPreIme forwards keys to the latest one.
			 inputConnection = new PanelInputConnection( editText.onCreateInputConnection( outAttrs), false);
			 
			return inputConnection;
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		
		// Volume keys are consumed here only when an audioManager exists; otherwise they fall
		// through to the checks below.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (activity.audioManager!= null)
			{
				activity.audioManager.adjustStreamVolume(-1);
				return true;
			}
		}
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if (activity.audioManager!= null)
			{
				activity.audioManager.adjustStreamVolume(1);	
				return true;
			}
		}
		
		// Without a listener, no key reaches the remote side from here.
		if (this.touchKeyListener == null)
		{
			Log.e("vdi.Panel", "Panel::onKey. mITouchKeyEventListener is null");
			return super.onKeyPreIme( keyCode, event );
		}
		
		// Back closes the panel, marks the keyboard hidden and sends the event to the focused
		// process. The superclass result is still returned.
		if (keyCode == KeyEvent.KEYCODE_BACK )
		{
			NuboClientActivity nuboActivity = (NuboClientActivity)this.touchKeyListener;

			nuboActivity.handleBackKey();
			nuboActivity.keyboardVisible = false;
			
			nuboActivity.sendKeyEvent( nuboActivity.currentProcessId, 999999, event);
		}
		else
		{
			// Outside fullscreen the local text is emptied before the key is forwarded.
			if (!isFullscreen) {
				editText.setText("");
			}
			if (inputConnection != null) {
				inputConnection.sendKeyEvent(event);
			}
		}
		return super.onKeyPreIme( keyCode, event );
	}
	

	//*******************************************************************************
	// View.OnKeyListener and View.OnTouchListener
	//*******************************************************************************
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if( this.touchKeyListener != null ) {
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				((NuboClientActivity)this.touchKeyListener).sendKeyEvent( this.processId, this.wndId, event );
			}
		}
		
		return true; //Always return true to show that the event was handled
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// A touch clears pendingCommit, so server cursor updates are accepted again.
		pendingCommit = false;
		if( this.touchKeyListener != null )
		{

			((NuboClientActivity)this.touchKeyListener).sendTouchEvent( this.processId, this.wndId, event );
		}
		else
		{
			Log.e("vdi.Panel", "Panel::onTouch. mITouchKeyEventListener is null");
		}

		return true;
	}

	/**
	 * Overrides the superclass, by storing the bitmap and its size.
	 */
	@Override
	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		
		//Update the bitmap size
		if (this.bitmap != null)
		{
			bitmapWidth = this.bitmap.getWidth();
			bitmapHeight = this.bitmap.getHeight();
		}
	}//end method

	public String getExtractedText() {
		return null;
	}

	@Override
	public void drawFrame() {
		// Waits for the surface in 50 ms steps, at most 20 times (about 1 s), then returns without
		// drawing.
		synchronized (this) {
			
			int counter = 0;
			while (surfaceReady == false) {
				try {
					wait(50);
				} catch (InterruptedException e) {
					e.printStackTrace();				
				}
				if(++counter >= 20) return;
			}
			
			
			
			if (ready == true){
			    
				// Cleared before locking, so the frame counts as consumed even when lockCanvas
				// returns null.
				ready = false;
				Canvas canvas = null;
				try { 
					canvas = lockCanvas(dirtyRect);
					if( canvas == null ) {
					  return;
					}
					
				canvas.clipRect(dirtyRect);
				// The dirty area is cleared to transparent first, so alpha in the new bitmap does
				// not blend with the previous frame.
				canvas.drawColor( 0x0, PorterDuff.Mode.CLEAR );
				
				if (this.dimBackground)
				{
					// The dim layer is drawn on the first frame only.
					this.dimBackground = false;
					canvas.drawARGB(60, 0, 0, 0);
				}

				canvas.drawBitmap(this.bitmap, this.bitmapMatrix, null );
				
				if (!NuboParams.getInstance().watermark.isEmpty()) {

					// The cached watermark is rebuilt only when the width changes; a height change
					// alone reuses it.
					if (watermarkBitmap == null || watermarkBitmap.getWidth() != this.bitmap.getWidth()) {
						watermarkBitmap = createWatermarkBitmap(this.bitmap.getWidth(), this.bitmap.getHeight());
					}
					
					canvas.drawBitmap(watermarkBitmap, this.bitmapMatrix, null);
				}
				
				} 
				finally {
					// Every locked canvas is posted in finally, so a throw while drawing cannot
					// leave the surface locked.
					if (canvas != null) {
						try { 
						  unlockCanvasAndPost(canvas);
		                } catch (IllegalArgumentException e) {
		                  e.printStackTrace();
					  }
					}
				}
			}//end critical section(if)
		}//end synchronized
	}

	public Bitmap watermarkBitmap;
	/**
	 * Renders the watermark layout into a width × height ARGB_8888 bitmap; 1080 × 1920 takes about
	 * 8.3 MB. Content beyond that size is cut off.
	 */
	public final Bitmap createWatermarkBitmap(int width, int height) {

		LayoutInflater inflater = LayoutInflater.from(activity);
		View root = inflater.inflate(R.layout.watermark, null);
		ViewGroup rootLayout = (ViewGroup)root;

		for (int i = 0; i < rootLayout.getChildCount(); i++) {
			ViewGroup.LayoutParams lp = rootLayout.getChildAt(i).getLayoutParams();
			// MATCH_PARENT has no parent size under an UNSPECIFIED measure, so such children get
			// the explicit width.
			if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
				lp.width = width;

				View child = rootLayout.getChildAt(i);
				child.setLayoutParams(lp);
			}
		}

		TextView watermarkText = rootLayout.findViewById(R.id.watermarkText);
		watermarkText.setText(NuboParams.getInstance().watermark);

		root.setMinimumWidth(width);
		root.setMinimumHeight(height);

		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		root.draw(canvas);

		return bmp;
	}

	//*******************************************************************************
	// ImeBridge interface
	//*******************************************************************************
	/** Marks whether the bitmap is ready for drawing. */
	@Override
	public void setIsReady(boolean ready) {
		synchronized (this) {
			this.ready = ready;
		}
	}

	/* TextureView methods */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,int height) {
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,int height) {
		Log.d("vdi.Debugger", "onSurfaceTextureAvailable. surface=" + surface);
		synchronized (this) {
			// Wakes threads waiting on this panel once drawing is possible.
			surfaceReady = true;
			notifyAll();
		}
		// A frame made ready before the surface existed (the window's first) is drawn now.
		if (dirtyRect != null) {
			drawFrame();
		}
	}
	
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.d("vdi.Debugger", "onSurfaceTextureDestroyed. surface=" + surface);
		synchronized (this) {
			surfaceReady = false;
			// Threads waiting on surfaceLock are woken when the surface goes away.
			synchronized (NuboClientActivity.surfaceLock) {
				NuboClientActivity.surfaceLock.notifyAll();
			}
		}

		// Returning false leaves releasing the SurfaceTexture to its owner instead of the view.
		return false; // The surface texture is not released here
	}
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	
	@Override
    public synchronized void releaseBitmap() {
        if(this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        // Cleared so drawFrame does not run until a new bitmap is marked ready.
        setIsReady(false);
    }
	
	/**
	 * Prepare input panel.
	 * @param context    The NuboClientActivity, which contains this Panel
	 * @param flags      The remote flags of this panel
	 */
	public InputPanel(Context context, int flags)
	{
		super(context);
		
		// The context must be a NuboClientActivity; any other context throws ClassCastException.
		activity = (NuboClientActivity)context;
		
		this.setSurfaceTextureListener(this);
		this.setOnTouchListener( this );
		this.setOnKeyListener( this );
		
		this.applyFlags(flags);
		
		inputMethodManager = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		this.bitmapMatrix = new Matrix();
		// Remote bitmaps are scaled equally on both axes; with scaleFactor 0.5, a 1000-pixel-wide
		// bitmap is drawn 500 wide.
		this.bitmapMatrix.setScale(NuboClientActivity.scaleFactor, NuboClientActivity.scaleFactor);
		
		editText = new InputEditText(this,activity);
		editText.setText("",TextView.BufferType.EDITABLE);
		editText.getText().clear();
	}; //Constructor
	
	@Override
	public boolean  checkInputConnectionProxy(View view) {
	    // Returning true lets the input method manager accept calls from another view, such as the
	    // inner EditText, as coming from this panel.
	    return true;
	}

	@Override
	public void setTouchKeyListener(TouchKeyListener touchKeyListener) {
		this.touchKeyListener = touchKeyListener;
	}

	@Override
	public void setDirty(Rect dirtyRect) {
		synchronized (this) {
            // Converts remote coordinates to screen pixels, truncating toward zero. With
            // scaleFactor 1.5, (10,20,101,200) becomes (15,30,151,300).
            this.dirtyRect = new Rect((int) (dirtyRect.left * NuboClientActivity.scaleFactor), (int) (dirtyRect.top * NuboClientActivity.scaleFactor), (int) (dirtyRect.right * NuboClientActivity.scaleFactor), (int) (dirtyRect.bottom * NuboClientActivity.scaleFactor));
        }
	}

      @Override
	public void setNuboWndId(int nuboWndId){
      	this.nuboWndId = nuboWndId;
      }
    
    
    public int getProcessId() {
      return processId;
    }
    
    @Override
    public void setProcessId(int procId) {
      this.processId = procId;
    }

    @Override
    public void setWndId(int wndId){
      this.wndId = wndId;
    }
    
    public int getWndId(){
      return this.wndId;
    }
      
    public int getNuboWndId(){
      return nuboWndId;
    }

	/**
	 * Return the input type.
	 *
	 * @return The current input type.
	 */
	@Override
	public int getInputType() {
		return inputType;
	}

	/**
	 * Return the imeOptions
	 *
	 * @return The current imeOptions.
	 */
	@Override
	public int getImeOptions() {
		return imeOptions;
	}

	/**
	 * Return the hint.
	 *
	 * @return The current hint.
	 */
	@Override
	public String getHint() {
		return hint;
	}

	/**
	 * Return the actionLabel.
	 *
	 * @return The current actionLabel.
	 */
	@Override
	public String getActionLabel() {
		return actionLabel;
	}

	/**
	 * Return the drawing bitmap.
	 *
	 * @return The current bitmap.
	 */
	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** Return the dirty area that requires redrawing. */
	public Rect getDirty() {
		return dirtyRect;
	}

	/** Return the bitmap height. */
	public int getBitmapHeight() {
		return bitmapHeight;
	}

	/** Return the bitmap width. */
	public int getBitmapWidth() {
		return bitmapWidth;
	}

	@Override
	public boolean getIsReady() {
		return ready;
	}

	/** Set all EditText parameters, as required from remote window */
	@Override
	public void  replaceText(String text, int inputType, int imeOptions, String hint, String actionLabel, int startSel, int endSel)
	{
		this.inputType = inputType;
		this.imeOptions = imeOptions;
		this.hint = hint;
		this.actionLabel = actionLabel;
		
		Log.v("vdi.Panel", " Replacing text2 " + editText.getText().toString() + " with " + text);
		Log.v("vdi.Panel", " Settings start=" + startSel + " end=" + endSel);
	
		synchronized (editText) {
			// The selection is only stored here. It is applied on the next onCreateInputConnection
			// or setCursorPosition.
			editText.setText( text, TextView.BufferType.EDITABLE);
			this.selectionStart = startSel;
			this.selectionEnd = endSel;
		}
	}//end method

	@Override
	public void setCursorPosition(int startSel, int endSel)
	{
	
		int curStartSel = editText.getSelectionStart();
		int curEndSel = editText.getSelectionEnd();
		
		// After a local edit the server position is ignored until the next touch clears
		// pendingCommit.
		if (pendingCommit)
		{
			return;
		}
		
		// An unchanged range is skipped, so the remote side gets no extra finishComposingText.
		if (curStartSel != startSel || curEndSel != endSel)
		{
			this.selectionStart = startSel;
			this.selectionEnd = endSel;
			
			try {
				Log.v("vdi.Panel", "Set cursur position " + this.selectionStart +"," + this.selectionEnd );
				activity.sendFinishComposingText();
				editText.clearComposingText();
				editText.setSelection( this.selectionStart, this.selectionEnd );

				int candStart = -1;
				int candEnd = -1;
				if( editText.getText() instanceof Spannable ) {
					Spannable spanText = (Spannable) editText.getText();
					// Both values stay -1 when no composing span exists.
					candStart = BaseInputConnection.getComposingSpanStart( spanText );
					candEnd = BaseInputConnection.getComposingSpanEnd( spanText );
				}				
				
				 Log.v("vdi.Panel", "TEXT= " + editText.getText() );
				 Log.v("vdi.Panel", "candStart= " + candStart + ", candEnd=" + candEnd );

				// The input method receives the new selection and composing span, since the
				// EditText is not the view it is connected to.
				inputMethodManager.updateSelection( editText, this.selectionStart, this.selectionEnd, candStart, candEnd );
			}
			catch( Exception err ) {
				Log.v("vdi.Panel", "setCurPosition text=" + editText.getText().toString() );
				Log.v("vdi.Panel", "err=" + err);
			}
		}
	}//end method
	
	public String getTextEntered() {
		CharSequence curCharSequence = editText.getText();
		// Null when the editor holds no text object.
		return (curCharSequence != null)? curCharSequence.toString(): null ; 
	}
		
    //*******************************************************************************
    // private methods
    //*******************************************************************************
	public boolean isFullscreen = false ; 
	public boolean dimBackground = false;
	
    public final void applyFlags(int remoteFlags)
    {
    	if ( (remoteFlags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
    		// The dim flag set here affects only the first frame drawFrame draws.
    		this.dimBackground = true;
    	}
    	
    }
    
}//end class
