/*
 * Connects a SurfaceView's lifecycle to native rendering and forwards raw packets over local UDP.
 * The constructor registers this object as the holder callback. After that, surfaceCreated runs
 * nativeInit, surfaceChanged passes the current Surface to nativeSurfaceInit, and surfaceDestroyed
 * tears both down once per creation. addPacket sends each byte array as one datagram to port 1234
 * on the loopback address. getAppSrcBuffer takes queued MediaBuffers from the front of appSrcFifo
 * while holding the list's lock.
 */
package com.taldalio.opengl;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taldalio.media.MediaBuffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;

public class OpenglVideoSurfaceHolder implements SurfaceHolder.Callback {
	public static final String TAG = "nubo.glSurfaceHolder";
	
	public SurfaceView surfaceView = null;
	public LinkedList<MediaBuffer> appSrcFifo = new LinkedList<MediaBuffer>();

	private long native_custom_data; // Native code will use this to keep private data
	private boolean nativeReady = false; // nativeInit ran and no teardown since
	/**
	 * Incremented once per addPacket call before the send is tried, so failed sends are counted
	 * too.
	 */
	private int packetNum = 0;
	private DatagramSocket sendSocket = null;
	private InetAddress sendAddress = null;
	
	public OpenglVideoSurfaceHolder(SurfaceView surfaceView) {
		Log.d(TAG, "Create OpenglStream, SurfaceView:" + surfaceView);
		surfaceView.getHolder().addCallback(this);
		this.surfaceView = surfaceView;	
	}
	
	public void addPacket(byte[] platformBuffer) {
		packetNum++;
		try {
			// The address and socket are created on first use and then reused. If creating the
			// socket throws, sendSocket stays null and the next call tries again.
			if (sendSocket==null) {
				sendAddress = InetAddress.getByName("127.0.0.1");
				sendSocket = new DatagramSocket();
			}
			
			// The whole array becomes one datagram. Any send failure is only logged below: the
			// packet is dropped and the caller is not told.
			DatagramPacket packet = new DatagramPacket(platformBuffer, platformBuffer.length, sendAddress, 1234);
			sendSocket.send(packet);
		}
		catch(Exception excp) {
			Log.e(TAG, "Socket error", excp);
		}
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	public MediaBuffer getAppSrcBuffer() {
		// Synchronizes on the list object, so code that adds to appSrcFifo must lock the same
		// object for the queue to stay consistent. An empty queue returns null instead of waiting.
		synchronized (appSrcFifo) {
			if (appSrcFifo.size() > 0) {
				MediaBuffer buf = appSrcFifo.removeFirst();
				Log.e(TAG, "Called getAppSrcBuffer. found. capacity: " + buf.bb.capacity());
				return buf;
			}
		}
		
		return null;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "Surface changed to format " + format + " " + width + "x" + height + " surf: " + holder.getSurface());
		// Runs on every format or size change, so nativeSurfaceInit can be called several times
		// for one creation.
		nativeSurfaceInit(holder.getSurface());
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "Surface created: surf:" + holder.getSurface());
		nativeInit();
		// Set only after nativeInit returns normally, so if nativeInit throws, surfaceDestroyed
		// skips the native teardown.
		nativeReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d(TAG, "Surface destroyed. surfaceView: " + surfaceView);
		// Each surfaceCreated arms one teardown, so a repeated surfaceDestroyed call skips the
		// native finalize calls, and one after the surface is made again runs them.
		if (nativeReady) 
		{
			nativeSurfaceFinalize();
			nativeFinalize();
			// surfaceView is not set again by a later surfaceCreated, so after the first teardown
			// it stays null.
			surfaceView = null;
			nativeReady = false;
		}

	}

	public static native boolean nativeClassInit();

	public native void nativeInit();
	public native void nativeFinalize();
	public native void nativeSurfaceInit(Object surface);

	public native void nativeSurfaceFinalize();

	static {
		// Runs once when the class is initialized, before any constructor or native instance
		// method can be called.
		nativeClassInit();
	}
}
