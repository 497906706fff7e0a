/*
 * Extends a data byte-array stream with encoders for Android input events, matrices, cameras,
 * bundles and nullable strings. It also forwards compression controls to the wrapped stream when
 * that stream is a DeflatingOutputStream. The nullable writers share one convention: a boolean
 * true alone means null, while false is followed by the fields. SendCommand drives these writers
 * while serializing command arguments.
 */
package app.stream;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.taldalio.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

import app.camera.CameraManager.CameraInfoHolder;

public class VweOutputStream extends DataByteArrayOutputStream {
	
	/**
	 * The same object handed to super, kept so compression calls and SendCommand can reach the
	 * DeflatingOutputStream beneath.
	 */
	public OutputStream out = null;
	/**
	 * Records whether the last compact motion event was ACTION_MOVE; it stays set until the next
	 * compact write.
	 */
	public boolean isMove = false;
	
	public VweOutputStream(OutputStream out) {
		super(out);
		this.out = out;
	}
	
	/**
	 * No-op unless out is a DeflatingOutputStream and the flag actually changes; then the pending
	 * block is flushed before switching, and an IOException from the flush is printed and leaves
	 * the flag unchanged.
	 */
	public void setCompressionEnabled(boolean enabled){
		if (out!= null && (out instanceof DeflatingOutputStream)) {
			try {
				if (enabled != ((DeflatingOutputStream)out).compressionEnabled) {
					((DeflatingOutputStream)out).flushBlock();
					((DeflatingOutputStream)out).compressionEnabled = enabled;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Does nothing when the wrapped stream is not deflating.
	 */
	public void resetLimits() {
		if (out!= null && (out instanceof DeflatingOutputStream)) {
			((DeflatingOutputStream)out).resetLimits();
		}
	}
	
	
	/**
	 * Full layout: down and event times, pointer count, action, each pointer's id and tool type,
	 * nine coordinate floats per pointer, then meta, button, both precisions, edge, source and
	 * flags.
	 */
	@SuppressLint("NewApi")
	public void writeMotionEvent(MotionEvent me) {
		
		if (me != null) {
			this.writeBoolean(false);
			int count = me.getPointerCount();
			int i = 0;
			// Pointer data is copied out first because all properties are written as one block
			// before any coordinates.
			MotionEvent.PointerProperties[] pps = new MotionEvent.PointerProperties[count];
			MotionEvent.PointerCoords[] pcs = new MotionEvent.PointerCoords[count];
			for (i = 0; i < count; i++) {
				pps[i] = new MotionEvent.PointerProperties();
				pcs[i] = new MotionEvent.PointerCoords();
				me.getPointerProperties(i, pps[i]);
				me.getPointerCoords(i, pcs[i]);
			}
			this.writeLong(me.getDownTime());
			this.writeLong(me.getEventTime());
			this.writeInt(count);
			this.writeInt(me.getAction());
			this.writePointerProperties(pps, count);
			for (i = 0; i < count; i++) {
				MotionEvent.PointerCoords pc = pcs[i];
				this.writeFloat(pc.orientation);
				this.writeFloat(pc.pressure);
				this.writeFloat(pc.size);
				this.writeFloat(pc.toolMajor);
				this.writeFloat(pc.toolMinor);
				this.writeFloat(pc.touchMajor);
				this.writeFloat(pc.touchMinor);
				this.writeFloat(pc.x);
				this.writeFloat(pc.y);
			}
			this.writeInt(me.getMetaState());
			this.writeInt(me.getButtonState());
			this.writeFloat(me.getXPrecision());
			this.writeFloat(me.getYPrecision());
			this.writeInt(me.getEdgeFlags());
			this.writeInt(me.getSource());
			this.writeInt(me.getFlags());
			
		} else {
			this.writeBoolean(true);
		}		
	}
	
	/**
	 * Same header as the full form but a different field order; for ACTION_MOVE it omits
	 * orientation and the tool and touch axes per pointer and the five trailing ints, so a
	 * two-pointer move sends 4 floats per pointer instead of 9.
	 */
	@SuppressLint("NewApi")
	public void writeMotionEventCompact(MotionEvent me) {
		
		if (me != null) {
			
			if (me.getAction() == MotionEvent.ACTION_MOVE) {
				isMove = true;
			} else {
				isMove = false;
			}
			
			this.writeBoolean(false);
			int count = me.getPointerCount();
			int i = 0;
			MotionEvent.PointerProperties[] pps = new MotionEvent.PointerProperties[count];
			MotionEvent.PointerCoords[] pcs = new MotionEvent.PointerCoords[count];
			for (i = 0; i < count; i++) {
				pps[i] = new MotionEvent.PointerProperties();
				pcs[i] = new MotionEvent.PointerCoords();
				me.getPointerProperties(i, pps[i]);
				me.getPointerCoords(i, pcs[i]);
			}
			this.writeLong(me.getDownTime());
			this.writeLong(me.getEventTime());
			this.writeInt(count);
			this.writeInt(me.getAction());
			this.writePointerProperties(pps, count);
			for (i = 0; i < count; i++) {
				MotionEvent.PointerCoords pc = pcs[i];
				if (!isMove) {
					this.writeFloat(pc.orientation);
					this.writeFloat(pc.toolMajor);
					this.writeFloat(pc.toolMinor);
					this.writeFloat(pc.touchMajor);
					this.writeFloat(pc.touchMinor);
				}
				this.writeFloat(pc.pressure);
				this.writeFloat(pc.size);
				this.writeFloat(pc.x);
				this.writeFloat(pc.y);
			}
			this.writeFloat(me.getXPrecision());
			this.writeFloat(me.getYPrecision());
			if (!isMove) {
				this.writeInt(me.getMetaState());
				this.writeInt(me.getButtonState());
				this.writeInt(me.getEdgeFlags());
				this.writeInt(me.getSource());
				this.writeInt(me.getFlags());
			}
		} else {
			this.writeBoolean(true);
		}		
	}
	
	/**
	 * Writes the id, then the tool type, for each entry of the array.
	 */
	public void writePointerProperties(MotionEvent.PointerProperties[] pps, int count) {
		int i = 0;
		for (i = 0; i < pps.length; i++) {
			MotionEvent.PointerProperties pp = pps[i];
			this.writeInt(pp.id);
			this.writeInt(pp.toolType);
		}
	}
		
	/**
	 * Nested Bundles are converted recursively; other values go through JSONObject.wrap, and a key
	 * whose put fails is logged and left out.
	 */
	public final JSONObject bundleToJson(final Bundle bundle) {
		final JSONObject json = new JSONObject();
		for (final String key : bundle.keySet()) {
			try {
				final Object object = bundle.get(key);
				json.put(key, object instanceof Bundle ? this.bundleToJson((Bundle)object) : JSONObject.wrap(object));
			} catch (final JSONException e) {
				Log.e("nubo.VWEOutputStream", "Unable to write bundle key to json. key: " + key, e);
			}
		}
		return json;
	}
	
	/**
	 * The count is always written, but entries follow only for 1 to 10 cameras, so 11 or more
	 * produce just the count; each entry is facing, orientation and the parameters string.
	 */
	public void writeCameras(CameraInfoHolder[] cameras) throws UTFDataFormatException {
		this.writeInt(cameras.length);
		if (cameras.length > 0 && cameras.length < 11) {
			for (int i = 0; i < cameras.length; i++) {
				this.writeInt(cameras[i].info.facing);
				this.writeInt(cameras[i].info.orientation);
				this.writeString(cameras[i].parameters);
			}
		}
	}
	
	/**
	 * Key fields go in fixed order, ending with the characters string, which carries its own null
	 * flag.
	 */
	public void writeKeyEvent(KeyEvent ke) throws UTFDataFormatException {
		if (ke != null) {
			this.writeBoolean(false);
			this.writeLong(ke.getDownTime());
			this.writeLong(ke.getEventTime());
			this.writeInt(ke.getAction());
			this.writeInt(ke.getKeyCode());
			this.writeInt(ke.getRepeatCount());
			this.writeInt(ke.getMetaState());
			this.writeInt(ke.getDeviceId());
			this.writeInt(ke.getScanCode());
			this.writeInt(ke.getFlags());
			this.writeInt(ke.getSource());
			this.writeString(ke.getCharacters());
		} else {
			this.writeBoolean(true);
		}		
	}
	
	// Matrix: 9 floats (values MSCALE_X, MSKEW_X, MTRANS_X + MSKEW_Y, MSCALE_Y, MTRANS_Y+ MPERSP_0, MPERSP1, MPERSP_2)
	public void writeMatrix(Matrix m) {
		// An identity matrix is sent as the flag plus a single zero byte.
		if (m != null) {
			this.writeBoolean(false);
			if (m.isIdentity()) {
				this.writeByte(0);
			} else {
				// Builds a presence mask: off-diagonal slots set their own bit when non-zero, and
				// diagonal slots 0 and 4 when not 1. Slot 8 borrows bit 6, because slots 6 and 7
				// are never sent; when non-zero they are logged and dropped.
				int bits = 0;
				float[] matrix = new float[9];
				m.getValues(matrix);
				for (int i = 0; i < 9; i++) {
					if (i != 0 && i != 4 && i != 8) {
						if (matrix[i] == 0.0f) {
							continue;
						}
						if (i == 6 || i == 7) {
							Log.e("nubo.VWEOutputStream", "writeMatrix. illegal matrix values., matrix[6]: " + matrix[6] + ", matrix[7]: " + matrix[7]);
							continue;
						}
						bits |= 1 << i;
					} else {
						if (matrix[i] == 1.0f) {
							continue;
						}
						if (i == 8) {
							// MPERSP_2 is flagged in bit 6
							bits |= 0x40;
						} else {
							bits |= 1 << i;
						}
					}
				}
				
				// Only the masked values follow, in bit order: a translation by (10, 20) gives
				// mask 0x24 (bits 2 and 5) followed by 10.0 and 20.0. A matrix differing from
				// identity only in slots 6 or 7 yields mask 0 with no floats.
				this.writeByte(bits);
				int row;
				for (row = 0; row < 7; row++) {
					if (((bits >> row) & 1) == 1) {
						if (row == 6) {
							// MPERSP_2
							this.writeFloat(matrix[8]);
						} else {
							this.writeFloat(matrix[row]);
						}
					}
				}
			}
		} else {
			this.writeBoolean(true);
		}
	}
	
	/**
	 * A null string is just the true flag; otherwise false precedes the writeUTF encoding.
	 */
	public void writeString(String str) throws UTFDataFormatException {
		
		if (str != null) {
			this.writeBoolean(false);
			this.writeUTF(str);
		} else {
			this.writeBoolean(true);
		}
	}
}
