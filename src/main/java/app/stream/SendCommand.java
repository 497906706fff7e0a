/*
 * Serializes one queued command onto a VweOutputStream when an executor thread runs it. The
 * header's shape depends on three things: the protocol level captured at construction, the service
 * flag, and whether the command is a session-start, resume or 35 command. Later levels frame the
 * command as a length-marked segment with a one-byte code, while earlier ones write the code as an
 * int. The session id, the optional command argument and each argument follow in order, each
 * argument encoded by its runtime type. The segment is then finished and flushed, and when
 * acknowledgement applies its byte count is reported to the stats.
 */
package app.stream;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.taldalio.api.ClientApp;
import com.taldalio.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import app.camera.CameraManager.CameraInfoHolder;
import app.client.handlers.CommandDispatcher;
import app.session.NuboParams;

public class SendCommand implements Runnable{
	
	/**
	 * Arguments written in order after the header; a null array means none, while a null element
	 * is written as a single true flag.
	 */
	public Object[] args = null;
	public byte cmd = 0;
	public int cmdArg = 0;
	public VweOutputStream stream = null;
	public int protocolVersion = 0;
	public NetworkStats stats = null;
	public String sessionId = "";
	/**
	 * Gates the byte-count report to stats after flushing; OutStreamManager passes its singleton
	 * flag here.
	 */
	public boolean needsAck;
	
	public SendCommand(boolean needsAck, NetworkStats stats, VweOutputStream vweStream, byte cmd, String sessionId, int cmdArg, Object[] args){
		this.stats = stats;
		this.stream = vweStream;
		this.cmd = cmd;
		this.sessionId = sessionId;
		this.cmdArg = cmdArg;
		this.args = args;
		// The level is captured here so the whole frame uses one layout even if platformVersionCode
		// changes before run.
		this.protocolVersion = ClientApp.platformVersionCode;
		this.needsAck = needsAck;
	}

	@Override
	public void run() {
		// Set only when a 19 command switched compression off for its own write.
		boolean compressionPaused = false;
		try {

			VweOutputStream os = stream;
			if (os == null) {
				Log.e("nubo.SendCmdRunnable", "run. mVweOS is null");
				return;
			} else {
				// Session-start, resume and 35 commands under the service at level 77 or above get
				// fresh stream limits and a one-byte code inside a length-marked segment.
				if (NuboParams.withService && this.protocolVersion >= 77 &&
						(cmd == CommandDispatcher.START_SESSION || cmd == CommandDispatcher.RESUME_SESSION || cmd == 35)) {
					os.resetLimits();
					os.markLength();
					os.writeByte(cmd);

				} else if (this.protocolVersion >= 55 && 
						cmd != CommandDispatcher.START_SESSION &&
						cmd != CommandDispatcher.RESUME_SESSION &&
						cmd != 35) {
					// From level 55, every other command needs a DeflatingOutputStream that is not
					// passing through; otherwise run returns here, and nothing of the command is
					// written or flushed.
					OutputStream outO = os.out;					
					// without a deflating stream, or while passing through, do not mark segment
					if ((outO != null && outO instanceof DeflatingOutputStream) ?
							((DeflatingOutputStream)outO).passThrough : true) {
						return;
					}
					
					// Start of segment
					if (cmd == 19 &&
						(outO != null)&&(outO instanceof DeflatingOutputStream)&&
						((DeflatingOutputStream)outO).compressionEnabled) { 
							// If it is a DUMP command, means that compression was enabled, 
						// temporarily disable it before writing command
						compressionPaused = true;
						os.setCompressionEnabled(false);
					}
					// markLength is paired with the finishSegment call below, so every command
					// taking this branch must reach that call.
					os.markLength();
					os.writeByte(cmd);
				}else{
					// Remaining cases, such as any command below level 55 or a session command
					// without the service, send the code as a four-byte int with no segment
					// marking.
					Log.e("nubo.NuboOutStreamMgr", "Sending cmd: "+ cmd);
					os.writeInt(cmd);
				}
				
				// Without the service, the session id is sent only from level 78 and never for
				// session-start, resume or 35; with the service, every command carries it.
				if(!NuboParams.withService){ 
					if (this.protocolVersion >= 78 &&
						cmd != CommandDispatcher.START_SESSION &&
						cmd != CommandDispatcher.RESUME_SESSION &&
						cmd != 35){
							os.writeString(sessionId);
					}
				} else {
					os.writeString(sessionId);
				}
				
				// -1000 marks an absent argument: nothing is written for it, and the ack report
				// below is skipped too.
				if (cmdArg != -1000) {
					os.writeInt(cmdArg);
				}
				
				if (args != null) {					
					for (int i = 0; i < args.length; i++) {
						Object param = args[i];
						if (param instanceof Integer) {
							os.writeInt((Integer)param);
						} else if (param instanceof Float) {
							os.writeFloat(((Float)param).floatValue());
						} else if (param instanceof Boolean) {
							os.writeBoolean(((Boolean)param).booleanValue());
						} else if (param instanceof Long) {
							os.writeLong(((Long)param).longValue());
						} else if (param instanceof MotionEvent) {
							// Level 55 and above use the compact layout, which drops several
							// fields for move events.
							MotionEvent me = (MotionEvent)param;
							if (this.protocolVersion >= 55) {
								os.writeMotionEventCompact(me);
							} else {
								os.writeMotionEvent(me);
							}
						} else if (param instanceof KeyEvent) {
							KeyEvent ke = (KeyEvent)param;
							os.writeKeyEvent(ke);
						} else if (param instanceof int[]) {
							// Arrays are written as an int length followed by each element; a char
							// is sent as a two-byte short.
							int[] intArray = (int[])param;
							int len = intArray.length;
							os.writeInt(len);
							for (int j = 0; j < len; j++) {
								os.writeInt(intArray[j]);
							}
						} else if (param instanceof float[]) {
							float[] floatArray = (float[])param;
							int len = floatArray.length;
							os.writeInt(len);
							for (int j = 0; j < len; j++) {
								os.writeFloat(floatArray[j]);
							}
						} else if (param instanceof Matrix) {
							os.writeMatrix((Matrix)param);
						} else if (param instanceof String) {
							os.writeString((String)param);
						} else if (param instanceof Rect) {
							Rect rect = (Rect)param;
							if (rect == null) {
								os.writeBoolean(true);
							} else {
								os.writeBoolean(false);
								os.writeInt(rect.left);
								os.writeInt(rect.top);
								os.writeInt(rect.right);
								os.writeInt(rect.bottom);
							}
						} else if (param instanceof RectF) {
							RectF rectf = (RectF)param;
							if (rectf == null) {
								os.writeBoolean(true);
							} else {
								os.writeBoolean(false);
								os.writeFloat(rectf.left);
								os.writeFloat(rectf.top);
								os.writeFloat(rectf.right);
								os.writeFloat(rectf.bottom);
							}
						} else if (param instanceof byte[]) {
							// A zero-length byte array sends only its length 0.
							byte[] bytearray = (byte[])param;
							os.writeInt(bytearray.length);
							if (bytearray.length > 0) { 
								os.write(bytearray, 0, bytearray.length);
							}
						} else if (param instanceof char[]) {
							char[] chararray = (char[])param;
							int len = chararray.length;
							os.writeInt(len);
							for (int j = 0; j < len; j++) {
								os.writeShort(chararray[j]);
							}
						} else if (param instanceof Byte) {
							os.writeByte(((Byte)param).byteValue());
						} else if (param instanceof CameraInfoHolder[]) {
							os.writeCameras((CameraInfoHolder[])param);
						} else if (param instanceof Bundle) {
							// A Bundle travels as its JSON text, built recursively by
							// bundleToJson.
							os.writeString(os.bundleToJson((Bundle)param).toString());
						} else if (param == null) {
							// A null element becomes a lone true flag, the same marker the
							// nullable writers use.
							os.writeBoolean(true);
						}else {
							// Nothing is written for an unrecognised type, so the following
							// arguments move up into its place in the stream.
							Log.e("nubo.SendCmdRunnable", "Invalid class:" +  
								param.getClass().getName() + " on cnd: " + cmd);
						}
					}

				}

				// Under the service from level 77, every command closes a segment, matching the
				// markLength in either of the first two header branches.
				if(NuboParams.withService && this.protocolVersion >= 77){
					os.finishSegment();

				}else if (this.protocolVersion >= 55 && 
						cmd != CommandDispatcher.START_SESSION &&
						cmd != CommandDispatcher.RESUME_SESSION &&
						cmd != 35) {
					// Finish segment
					os.finishSegment();
				}

				os.flush();

				// From level 55, the segment's byte count is recorded against cmdArg when an
				// argument is present, stats is set, needsAck is true and the last segment was
				// non-empty; a 120-byte segment for cmdArg 7 calls recordRx(7, 120).
				if (this.protocolVersion >= 55) {
		
					// Update Ack progress for command
					if (cmdArg != -1000) {
						if (stats != null) {
							int bytecount = os.lastSegmentBytes;
							if (bytecount > 0 && needsAck) {
								stats.recordRx(cmdArg, bytecount);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			Log.e("nubo.SendCmdRunnable", "run. Exception");
			e.printStackTrace();
		}

		// This sits after the try, so compression paused for a 19 command is turned back on even
		// when writing threw an IOException.
		if (compressionPaused) {
			// re-enable compression if needed
			VweOutputStream os = stream;
			if (os != null) {
				os.setCompressionEnabled(true);
			}
		}
		
	}

}
