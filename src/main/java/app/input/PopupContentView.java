package app.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import app.client.handlers.DeviceInfo;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

/**
 * This class represents a view in which we stretch the remote (compact) 
 * bitmap that contains graphic from a popup window. 
 */
public class PopupContentView extends PanelView
{
	/** The crop bounds applied to the next bitmap */
	public int cropX, cropY, cropWidth, cropHeight;
	/** Matrix used to draw the bitmap scaled to the screen */
	public Matrix scaleMatrix = new Matrix();
	/**
	 * Field initialisers run after the superclass constructor, so getContext() already returns the
	 * context here.
	 */
	public int touchOffsetY = DeviceInfo.getInstance(getContext().getApplicationContext()).reserved;

	//*******************************************************************************
	// public methods
	//*******************************************************************************
	/** Overrides the superclass, by writing the bitmap data into the draw canvas */
	@Override
	public void onDraw(Canvas canvas)
	{
		// The drawLock waiter is woken even when nothing is drawn, so a pending update does not
		// stay blocked.
		if (this.ready == false)
		{
			//Signal that the update of the current panel is completed
			synchronized (NuboClientActivity.drawLock)
			{
				NuboClientActivity.drawLock.notify();
			}
			return;
		}
		
		if (this.ready == false) {
			return;
		}

		// Consumes the flag: each time the panel is marked ready, one frame is drawn.
		this.ready = false;
	    
		//Begin double-buffered bitmap.
		if(this.bitmap != null){
			drawBase(canvas);
			canvas.drawPaint(paint);
			
			//Draw the bitmap scaled by scaleMatrix
			canvas.drawBitmap(bitmap, scaleMatrix, null);
		} else{
			if(softKeyboardOn)
				drawBase(canvas);
		}
		
		//Signal that the update of the current panel is completed
		synchronized (NuboClientActivity.drawLock)
		{
			NuboClientActivity.drawLock.notify();
		}
		
	}//end onDraw

	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//Shift the event by the vertical touch offset
		event.setLocation(event.getRawX(), event.getRawY() - touchOffsetY);
		super.onTouch(v, event);
		return true;
	}

	/**
	 * Overrides the superclass, by cropping the bitmap when crop bounds are set.
	 */
	@Override
	public void setBitmap(Bitmap bitmap)
	{
		// Crop bounds apply to a single bitmap and are then reset; without them the bitmap is kept
		// as given.
		if (cropHeight > 0 && cropWidth > 0) {
			try
			{
				// Apply here the crop bounds
				this.bitmap = Bitmap.createBitmap(bitmap, cropX, cropY,cropWidth, cropHeight, null, false);
			}catch (OutOfMemoryError e)
			{
				// On OutOfMemoryError the previous bitmap stays in place, but the crop is still
				// reset below.
				Log.e("vdi.PopupContentView", "readFullBitmap e=", e);
				
			}//end exception
			
			// Clear crop size
			cropWidth = cropHeight = 0;
		} else {
			this.bitmap = bitmap;
		}
	}//end method
	
	//*******************************************************************************
	// constructor
	//*******************************************************************************
	public PopupContentView(Context ctx)
	{
		super(ctx);
		
		//Set the scaleMatrix scale to the scale of the entire screen
		scaleMatrix.setScale(NuboClientActivity.scaleFactor, NuboClientActivity.scaleFactor);
	}
}//end class
