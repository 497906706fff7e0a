/*
 * Relays audio frames between a local FIFO file descriptor and a TCP connection, which is wrapped
 * in TLS when requested. The constructor picks the destination port from the TLS flag. start
 * launches one worker thread that connects and authenticates with a payload-type byte and a token.
 * Depending on the payload type, the thread then pumps FIFO reads to the socket or socket frames
 * to the FIFO, each frame being a four-byte length followed by that many bytes. The status flag
 * and socket field are shared between that thread and stop.
 */
package com.taldalio.media;

import app.session.NuboParams;

import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Relays audio data between a local FIFO and a TCP (optionally TLS) socket.
 */
public class AudioTLSConnection {
	
	private String TAG = "AudioTLSConnection";
	
	private InetAddress inetAddress = null;
	private boolean mIsSSL = false;
	private String mSessionID = null;
	private String mEmail = null;
	private int payloadType = 0;
	private int port = 0;
	public Socket socket = null;
	/**
	 * Cleared by stop; the worker checks it before each reconnect and before each frame.
	 */
	private boolean status = true;
	private Thread tlsThread = null;
	
	private AudioMonitor audioMonitor;
	
	/**
	 * Constructor
	 * @param TAG
	 * @param payloadType
	 * @param addr
	 * @param isSSL
	 * @param sessionID
	 * @param email
	 */
	public AudioTLSConnection(String TAG, int payloadType, InetAddress addr, boolean isSSL, String sessionID, String email) {
		this.TAG = TAG;
		
		inetAddress = addr;
		mIsSSL = isSSL;
		mSessionID = sessionID;
		mEmail = email;
		this.payloadType = payloadType;
		// TLS connections go to port 50004 and plain TCP to 50006, fixed for the object's
		// lifetime.
		port = mIsSSL ? 50004 : 50006;
		
		audioMonitor = AudioMonitor.getInstance();
		audioMonitor.reportEvent(this.TAG, 
				"new AudioTLSConnection. port: "+port);
	}
	
	/**
	 * Starts the session thread...
	 * @param tlsFifo
	 */
	public void start(final FileDescriptor tlsFifo) {
		
		audioMonitor.reportEvent(TAG, "Starting ");
		
		tlsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					// Each pass is one connection attempt. An exception inside a relay loop is
					// caught there, so control comes back here and reconnects while status holds;
					// an empty authentication reply also loops back. Failures while connecting or
					// reading the reply escape to the outer catch and end the thread.
					while (status)
					{
						// A reconnect closes the previous connection's socket first.
						if (socket != null)
						{
							socket.close();
						}
						socket = new Socket();
						InetSocketAddress isa = new InetSocketAddress(inetAddress, port);
						socket.connect(isa, 5000);
						
						socket.setTcpNoDelay(true);
						 
						/* if using ssl */
						if(mIsSSL)
						{
							SSLSocketFactory sslsocketfactory = NuboParams.getInstance().getSslSocketFactory();
							// Layers TLS over the already connected socket; the final true makes
							// closing the TLS socket close the plain one as well.
							socket = sslsocketfactory.createSocket(socket, inetAddress.getHostName(), port, true);
						}
						
						audioMonitor.reportEvent(TAG, "Connected... local port: "+socket.getLocalPort());
						
						/*
						 * Auth.
						 */
						DataInputStream dis = new DataInputStream ( new BufferedInputStream(socket.getInputStream()));
						DataOutputStream dos = new DataOutputStream( new BufferedOutputStream(socket.getOutputStream()));
						// write(int) sends only the low eight bits, so the payload type goes out
						// as one byte, followed by the token as a two-byte length and modified
						// UTF-8 text.
						dos.write(payloadType);
						dos.writeUTF(RTPAuth.getAuthToken(mSessionID, mEmail));
						dos.flush();
						
						String reply = dis.readUTF();
						// With an empty reply nothing is relayed and the outer loop reconnects at
						// once.
						if(reply != null && reply.length() > 0)
						{

							audioMonitor.reportEvent(TAG, "Authenticated. str: "+reply);
							
							/* payload type 1 receives from the socket into the FIFO, others send the FIFO to the socket */
							if(payloadType != AudioManager.PAYLOAD_AUDIO_DOWNSTREAM)
							{
								BufferedInputStream bis = new BufferedInputStream(new FileInputStream(tlsFifo));
								
								try
								{
									while (status)
									{
										byte [] buf = new byte[160];
										int n = bis.read(buf);
										// End of stream: the fifo's writer is gone for good, so
										// is this connection.
										if (n < 0)
										{
											return;
										}
										
										boolean empty = true;
										// Bytes from index 5 onward decide whether the read is
										// silent. If n is 5 or less, the read counts as empty.
										for (int i = 5; i < n; i++)
										{
											if (buf[i] != 0)
											{
												empty = false;
												break;
											}
										}
										
										audioMonitor.reportEvent(
												audioMonitor.createStreamReadEvent( 
														TAG+".fifo.read", "Read "+n+" bytes.", empty, true, 150));
										
										if (n > 0)
										{
											// Frames are length-prefixed: a 160-byte read goes out
											// as writeInt(160) plus the 160 bytes, 164 bytes on
											// the wire.
											dos.writeInt(n);
											dos.write(buf,0,n);
											dos.flush();
											
											audioMonitor.reportEvent(
													audioMonitor.createStreamReadEvent(
															TAG+".tcp.write", "Wrote "+n+" bytes.", empty, false, 150));
										}
									}
								}
								catch (Exception ex)
								{
									audioMonitor.reportEvent(TAG, "TLS Socket Exception: "+ex.getMessage());
									Log.e(TAG, "TLS Socket Exception", ex);
								}
								finally
								{
									audioMonitor.reportEvent(TAG, "Finishing thread");
									try
									{
										// The fifo stays open for the next connection; it is
										// closed only when the connection stops for good.
										if (!status)
										{
											bis.close();
										}
									}
									catch(IOException iox)
									{
										iox.printStackTrace();
									}
								}
							}
							else
							{
								
								BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(tlsFifo));
								
								try
								{
									// A socket read that waits more than four seconds throws, and
									// the catch below then lets the outer loop reconnect.
									socket.setSoTimeout(4000);									
									byte [] data = new byte[4096];
									while (status)
									{
										int len = dis.readInt();
										
										if(len < 0)
										{
											throw new IOException("Invalid frame length: "+len);
										}
										
										/* copy the frame to the FIFO piece by piece instead of allocating its full announced size */
										boolean empty = true;
										int offset = 0;
										while (offset < len)
										{
											// A 10000-byte frame is read as chunks of 4096, 4096
											// and 1808, so memory stays at one 4096-byte buffer
											// whatever length the peer announces.
											int count = Math.min(len - offset, data.length);
											dis.readFully(data, 0, count);
											
											// Only the frame's first chunk skips its first five
											// bytes: at offset 0 the scan starts at index 5, at
											// offset 4096 it starts at 0. Once a nonzero byte is
											// seen, later chunks are not scanned.
											for (int i = Math.max(5 - offset, 0); empty && i < count; i++)
											{
												if (data[i] != 0)
												{
													empty = false;
												}
											}
											
											bos.write(data, 0, count);
											offset += count;
										}
										
										audioMonitor.reportEvent(
												audioMonitor.createStreamReadEvent(
														TAG+".tcp.read", "Read "+len+" bytes.", empty, true, 150));
										
										// A zero-length frame reads nothing from the socket and
										// writes nothing to the FIFO, so no flush is needed.
										if(len > 0)
										{
											bos.flush();
											
											audioMonitor.reportEvent(
													audioMonitor.createStreamReadEvent(TAG+".fifo.write", "Write "+len+" bytes.", empty, false, 150));
										}
										else
										{
											Log.d(TAG, "TLS Socket. len <= 0...");
										}
									}
									
									audioMonitor.reportEvent(TAG, "status == false...");
								}
								catch (Exception ex)
								{
									audioMonitor.reportEvent(TAG, "TLS Socket Exception: "+ex.getMessage());
									Log.e(TAG, "TLS Socket Exception", ex);
								}
								finally
								{
									audioMonitor.reportEvent(TAG, "Finishing thread");
									try
									{
										// The fifo stays open for the next connection; it is
										// closed only when the connection stops for good.
										if (!status)
										{
											bos.close();
										}
									}
									catch(IOException iox)
									{
										iox.printStackTrace();
									}
								}
							}
						}
					}
				}
				catch(UnknownHostException e)
				{
					audioMonitor.reportEvent(TAG, "TLS Socket Exception: "+e.getMessage());
					Log.e(TAG, "tlsThread error", e);
				}
				catch(IOException e)
				{
					audioMonitor.reportEvent(TAG, "TLS Socket Exception: "+e.getMessage());
					Log.e(TAG, "tlsThread error", e);
				}
				finally
				{
					audioMonitor.reportEvent(TAG, "Closing socket");
					// Runs on every exit of the worker, including the return taken at end of FIFO
					// input, so the last socket is closed whichever way the thread ends.
					if(socket != null)
					{
						try
						{
							socket.close();
						}
						catch(IOException iox)
						{
							iox.printStackTrace();
						}
					}
				}
			}
		});
		
		tlsThread.setName(TAG);
		tlsThread.start();
	}
	
	public void stop()
	{
		audioMonitor.reportEvent(TAG, "stop()");
		
		// Set before closing the socket, so a worker blocked reading the socket sees the close as
		// an exception, finds status false, closes its FIFO stream and leaves both loops instead
		// of reconnecting.
		status = false;
		
		if(socket != null)
		{
			try
			{
				socket.close();
			}
			catch(IOException iox)
			{
				;
			}
		}
	}
}
