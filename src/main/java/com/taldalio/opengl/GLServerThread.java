/*
 * Runs a native OpenGL rendering loop for one Surface on its own thread. The static block loads
 * both native libraries before any instance exists, and run() stays inside startGLThread until the
 * native side returns.
 */
package com.taldalio.opengl;

import android.view.Surface;

import com.taldalio.util.Log;

public class GLServerThread extends Thread {
	private static final String TAG = "GLServerThread";
	public final int threadId;
	public final Surface surface;

	static {
		System.loadLibrary("OpenglRender");
		System.loadLibrary("render");
	}

	public GLServerThread(int threadId, Surface surface) {
		this.threadId = threadId;
		this.surface = surface;
	}
	
	public native long getWindowId(Surface surface);

	@Override
	public void run() {
		Log.v(TAG, "Starting thread. mThreadId: " + threadId);
		startGLThread(threadId, surface);
		Log.v(TAG, "Finished thread. mThreadId: " + threadId);
	}
	
	public final native void startGLThread(int threadId, Surface surface);
}
