package app.stream;

import android.text.TextUtils;

import com.taldalio.api.ClientApp;
import com.taldalio.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.network.ParamsWrapper;
import app.session.NuboParams;

/**
 * Helper singleton class to encapsulate output streaming.
 */
public class OutStreamManager {
	
	/**
	 * Instance. Singleton.
	 */
	public static OutStreamManager instance;

	public ThreadPoolExecutor executor = null;
	public OutputStream outputStream = null;
	public VweOutputStream vweStream = null;
	public boolean stopped = false;
	public Object lock = new Object();
	public NetworkStats stats = null;
	public String sessionId = "";
	public boolean singleton = false;
	public Timer heartbeatTimer = null;

	/**
	 * Default constructor
	 */
	public OutStreamManager(){
		stats = NetworkStats.instance;
	}

	/**
	 * Opens the stream on the given output and, unless this is the singleton, starts the heartbeat timer.
	 *
	 * @param os
	 */
	public void open(OutputStream os){

			// Any earlier stream, executor and heartbeat timer are torn down first, so nothing
			// from a previous open outlives it.
			if (outputStream != null || outputStream != os || executor != null) {
				close();
			}
			
			outputStream = os;

			executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

			// From level 55 the output is wrapped in a deflating stream. If wrapping fails, both
			// streams stay null, so isConnected is false and sendCmd drops every command.
			if (ClientApp.platformVersionCode >= 55) {
				try {
					DeflatingOutputStream dos = new DeflatingOutputStream(outputStream, 64000);
					vweStream = new VweOutputStream(dos);
				} catch (Exception e) {
					outputStream = null;
					vweStream = null;
					Log.e("nubo.NuboOutStreamMgr", "createOutputStream. error: " + e.toString());
				}
			} else {
				vweStream = new VweOutputStream(outputStream);
			}
			
			// Only non-singleton instances send heartbeats: command 17 every 4000 ms, starting at
			// once.
			if (!singleton) {
				heartbeatTimer = new Timer();
				TimerTask heartbeatTask = new TimerTask() {
					@Override
					public void run() {
						long time = System.currentTimeMillis();
						sendCmd((byte) 17, 0, -1, time, 0L);
					}
				};
				heartbeatTimer.scheduleAtFixedRate(heartbeatTask, 0, 4000);
			}
			stopped = false;
	}
	
	/**
	 * Stops the executor and the heartbeat timer and closes the stream.
	 */
	public void close(){
		if (executor != null) {
			synchronized (lock) {
				if (executor != null) {
					stopped = true;
					if(heartbeatTimer != null){
						heartbeatTimer.cancel();
						heartbeatTimer = null;
					}
					// Queued commands are dropped and the running one interrupted; the wait is
					// capped at 3 seconds.
					executor.shutdownNow();
					try {
						if(!executor.awaitTermination(3, TimeUnit.SECONDS)){
							Log.e("nubo.NuboOutStreamMgr", "ERROR exit before end of mService");
						}
					} catch (InterruptedException e) {
						Log.e("nubo.NuboOutStreamMgr", "ERROR exit before end of mService with exception");
						e.printStackTrace();
					}
					executor = null;
				}
			}
		}
		
		if(vweStream != null) {
			try {
				// References are cleared only when the stream closes without error; otherwise
				// isConnected keeps returning true.
				vweStream.close();
				outputStream = null;
				vweStream = null;
			} catch (IOException e) {
				// nothing
			}
		}
	}

	/**
	 *
	 * @return true if an output stream is open
	 */
	public boolean isConnected(){
		return vweStream != null;
	}

	/**
	 * Queues a command with its arguments to be written by the executor.
	 *
	 * @param cmd
	 * @param cmdArg
	 * @param args
	 */
	public void sendCmd(byte cmd, int cmdArg, Object... args) {
		try {
			OutputStream os = vweStream;
			if (os == null){
				return;
			}

			synchronized (os) {
				String sess = sessionId;
				if(stopped){
					return;
				}

				// Command 35 skips the executor and session checks. Any exception is logged and
				// the command dropped, so sendCmd never throws.
				if(cmd != 35){
					if(executor == null || TextUtils.isEmpty(sess)){
						Log.e("nubo.NuboOutStreamMgr", "sendCmd. Illegal params. mOutputStream: " + outputStream +
								", mService: " + executor + ", sessionId: " + sess);
						return;
					}
					// From level 82 the session id must be exactly 96 characters, after wrapping
					// when running with the service, or the command is dropped.
					if (ClientApp.platformVersionCode >= 82){
						if(NuboParams.withService){
							StringBuilder sb = new StringBuilder(sess);
							ParamsWrapper.getInstance().wrapSessionId(sb);
							sess = sb.toString();
						}
						if(sess.length() != 96){
							Log.e("nubo.NuboOutStreamMgr", "Illegal session id size. Discard command: "+ cmd +", sessionId: " + sess);
							return;
						}
					}
				}
				executor.execute(new SendCommand(singleton, stats, vweStream, cmd, sess, cmdArg, args));
			}

		} catch (Exception e) {
			Log.e("nubo.NuboOutStreamMgr", "sendCmd. Exception. Aborting cmdcode: " + cmd);
			e.printStackTrace();
		}
	}
		
	/**
	 * @return Singleton instance. 
	 * Create a new instance if it has not been initialized so far.
	 */
	public static OutStreamManager getInstance(){
		if(instance == null){
			instance = new OutStreamManager();
			// This flag turns off heartbeats and makes this instance's commands record ack byte
			// counts.
			instance.singleton = true;
		}
		return instance;
	}

	/**
	 * Sets compression.
	 *
	 * @param value
	 */
	public void setCompressionEnabled(boolean value) {
		VweOutputStream os = vweStream;
		if (os == null){
			return;
		}
		os.setCompressionEnabled(value);
	}

	public void setSessionId(String asession_id) {
		this.sessionId = asession_id;
	}
	
	/**
	 * Resets the limits of the underlying deflating stream.
	 */
	public void resetLimits() {
		VweOutputStream os = vweStream;
		if (os == null){
			return;
		}
		
		os.resetLimits();
	}


	
}
