/*
 * Runs one audio RTP session on a background thread over UDP to port 50005 of the given host. Each
 * attempt opens a fresh socket, sends an auth packet and waits up to five seconds for any reply.
 * After a reply, one of three things happens. If a listener is set, it gets the local port and the
 * socket is closed. For non-downstream payload types, audio chunks are read from the fifo and sent
 * as RTP packets, or as keep-alives while recording has not started. For the downstream type,
 * received RTP packets are written to the fifo or handed to the app source. The volatile status
 * flag and the fifo stream are shared with stop(), which ends whichever loop is running.
 */
package com.taldalio.media;

import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class AudioRTPConnection {

    /**
     * Replaced by the constructor argument, so this initial value only matters if no constructor
     * ran, and every shown constructor sets it.
     */
    private String TAG = "AudioRTPConnection";
    private InetAddress inetAddress;
    public DatagramSocket socket = null;
    /**
     * Written by stop() on the caller's thread and read by the RTP thread, hence volatile. It is
     * only ever set to false, so once stop() has run, a later start() thread exits without doing
     * anything.
     */
    private volatile boolean status = true;
    private Thread rtpThread = null;
    /**
     * Shared with stop(), which closes it to unblock a pending read; the streaming loop's finally
     * also closes it and clears it.
     */
    private FileInputStream fifoStreamIn = null;
    /**
     * Both the auth packet and every RTP or keep-alive packet go to this same remote port.
     */
    private static  final int remotePort = 50005;
    private  String mSessionID;
    private String mEmail;
    private  int payloadType;
    private RTPConnectedEvent connectedEvent = null;
    private  AudioMonitor audioMonitor;
    private AudioManager.AudioParams audioParams;
    private  String audioToken;

    /**
     * Callback that, when set, turns the session into an authenticate-and-report-port handshake
     * instead of streaming.
     */
    public interface RTPConnectedEvent{
        void onConnected(int RTPPort);
    }

    /**
     * Only stores the arguments; no socket or thread is created until start() is called.
     */
    public AudioRTPConnection(String TAG, int payloadType, InetAddress inetAddress, String session, String email, AudioManager.AudioParams params, String audioToken) {
        this.TAG = TAG;
        this.inetAddress = inetAddress;
        this.mSessionID = session;
        this.mEmail = email;
        this.payloadType = payloadType;
        audioMonitor = AudioMonitor.getInstance();
        audioParams = params;
        this.audioToken = audioToken;
    }

    /**
     * Read once, right after authentication succeeds, so it must be set before the auth reply
     * arrives to change the outcome.
     */
    public void setRTPConnectedEvent(RTPConnectedEvent connectedEvent)
    {
        this.connectedEvent = connectedEvent;
    }

    /**
     * netFifo is read from in the upstream case and written to in the downstream case, and appSrc
     * is used only for downstream. The method returns as soon as the thread is started.
     */
    public void start(final FileDescriptor netFifo, final AppSrc appSrc) {
        audioMonitor.reportEvent(TAG, "Starting");
        rtpThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Only the catch branches below fall through to the next iteration. Every path
                    // through the try body ends at the break, including auth failure, an empty
                    // reply, or a stop during the wait.
                    while (status) {
                        DatagramSocket socket = null;
                        try {
                            socket = new DatagramSocket();
                            audioMonitor.reportEvent(TAG, "Socket Created: " + socket.getLocalPort());
                            socket.setReuseAddress(true);
                            // This timeout applies to every receive on this socket: the auth
                            // reply, upstream keep-alive replies and downstream packets.
                            socket.setSoTimeout(5000);
                            // A null auth packet is logged and ends the thread without retrying.
                            RTPpacket initMessage = RTPAuth.getRTPAuthPacket(payloadType, mSessionID,mEmail, audioToken);
                            if (initMessage != null) {
                                byte[] buf = new byte[initMessage.getlength()];
                                int count = initMessage.getpacket(buf);
                                socket.send(new DatagramPacket(buf, count, inetAddress, remotePort));

                                // This 10000-byte buffer is reused for the auth reply, upstream
                                // keep-alive replies and every downstream packet.
                                buf = new byte[10000];
                                DatagramPacket datagram
                                        = new DatagramPacket(buf, buf.length);
                                audioMonitor.reportEvent(TAG, "Waiting for initialization response");
                                socket.receive(datagram);

                                // If stop() ran while the thread was blocked in receive, the reply
                                // is ignored and the loop ends at the break.
                                if (status) {
                                    int packetLength = datagram.getLength();
                                    byte[] data = datagram.getData();
                                    // Decoded only for the event message; the reply's content does
                                    // not affect whether the session proceeds.
                                    String response
                                            = new String(data, 0, packetLength, "UTF8");

                                    // A zero-length datagram counts as no authentication and ends
                                    // the thread without retrying.
                                    if (packetLength > 0) {
                                        audioMonitor.reportEvent(TAG, "Authenticated. response: " + response + ", starting RTP loop");
                                        int rtpPort = socket.getLocalPort();
                                        if (connectedEvent == null) {
                                            if (payloadType != AudioManager.PAYLOAD_AUDIO_DOWNSTREAM) {
                                                //open FIFO file containing the data read from the microphone.
                                                fifoStreamIn = new FileInputStream(netFifo);
                                                BufferedInputStream audioStreamIn = new BufferedInputStream(fifoStreamIn);

                                                try {
                                                    byte[] data2Send = new byte[160];
                                                    int seqb = 0;
                                                    // The read blocks until data arrives. stop() closing
                                                    // the fifo makes it throw, and the catch below then
                                                    // ends the loop.
                                                    while (status) {
                                                        int bytesRead;
                                                        try {
                                                            //get audio
                                                            bytesRead = audioStreamIn.read(data2Send);
                                                        } catch (InterruptedIOException iioe) {
                                                            Log.i(TAG, "Fifo closed...");
                                                            // The loop condition re-checks status, so an
                                                            // interrupted read exits only if stop() was called.
                                                            continue;
                                                        }
                                                        // end of stream: the fifo's writer is gone for good
                                                        if (bytesRead < 0) {
                                                            break;
                                                        }
                                                        // The silence flag only feeds the monitor events;
                                                        // silent chunks are still sent.
                                                        boolean isSilence = true;
                                                        // Bytes before index 5 are not checked.
                                                        for (int i = 5; i < bytesRead; i++) {
                                                            if (data2Send[i] == 0) {
                                                            } else {
                                                                isSilence = false;
                                                                break;
                                                            }
                                                        }
                                                        // Read events are reported only while recording is
                                                        // active, even though the fifo is drained either
                                                        // way.
                                                        if(audioParams.recordStarted)
                                                            audioMonitor.reportEvent( audioMonitor.createStreamReadEvent(TAG + ".fifo.read", "Read " + bytesRead + " bytes.", isSilence, true, 150));

                                                        // A zero-byte read sends nothing and does not
                                                        // advance the sequence number.
                                                        if (bytesRead > 0 && audioParams.recordStarted) {
                                                            seqb++;
                                                            // Uses payload type 96 with a timestamp of seqb
                                                            // times 480, so the third packet carries sequence 3
                                                            // and timestamp 1440.
                                                            RTPpacket rtpPacket = new RTPpacket(96, seqb, seqb * 480, data2Send, bytesRead);
                                                            byte[] packet_bits = new byte[rtpPacket.getlength()];
                                                            int packet_length = rtpPacket.getpacket(packet_bits);
                                                            DatagramPacket packet = new DatagramPacket(packet_bits, packet_length, inetAddress, remotePort);
                                                            socket.send(packet);
                                                            audioMonitor.reportEvent( audioMonitor.createStreamReadEvent(TAG + ".rtp.write", "Wrote " + packet.getLength() + " bytes.", isSilence, false, 150));

                                                        } else if (bytesRead > 0 && !audioParams.recordStarted) {
                                                            //send keep alive
                                                            audioMonitor.reportEvent(TAG, "Sending keep alive ");
                                                            seqb++;
                                                            // Keep-alives share the sequence counter with audio
                                                            // packets and carry the chunk just read from the
                                                            // fifo.
                                                            RTPpacket rtpPacket = new RTPpacket(AudioManager.PAYLOAD_AUDIO_KEEP_ALIVE, seqb, seqb * 480, data2Send, bytesRead);
                                                            byte[] packet_bits = new byte[rtpPacket.getlength()];
                                                            int packet_length = rtpPacket.getpacket(packet_bits);
                                                            socket.send(new DatagramPacket(packet_bits, packet_length, inetAddress, remotePort));
                                                            // Blocks for the reply for up to five seconds. A
                                                            // timeout is caught below and ends streaming, not
                                                            // just this keep-alive.
                                                            socket.receive(new DatagramPacket(buf, buf.length));
                                                            audioMonitor.reportEvent(TAG, "Received keep alive response");

                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // Any failure here, including a send error or
                                                    // keep-alive timeout, ends streaming. Control then
                                                    // reaches the break, so no new socket is tried.
                                                    Log.e(TAG, "RTP Socket Exception", e);
                                                    audioMonitor.reportEvent(TAG, "RTP Socket Exception: " + e.getMessage());
                                                } finally {
                                                    // Nulling the field afterwards means a later stop()
                                                    // finds nothing left to close.
                                                    if (fifoStreamIn != null) {
                                                        try {
                                                            fifoStreamIn.close();
                                                            fifoStreamIn = null;
                                                        } catch (IOException ioe) {
                                                            Log.e(TAG, "fifoStreamIn.close()", ioe);
                                                        }
                                                    }
                                                }
                                            } else {
                                                //mjpeg
                                                FileOutputStream out = null;
                                                // The fifo is opened for output only when there is
                                                // no app source. With neither sink available,
                                                // packets are received and reported but dropped.
                                                if (appSrc == null && netFifo != null)
                                                    out = new FileOutputStream(netFifo);
                                                try {
                                                    // Counts consecutive receive timeouts. Ten in a row
                                                    // at five seconds each, about fifty seconds without
                                                    // a packet, ends the session.
                                                    int counter = 0;
                                                    while (status) {
                                                        DatagramPacket received = new DatagramPacket(buf, buf.length);
                                                        try {
                                                            socket.receive(received);
                                                        } catch (SocketTimeoutException timeoutException) {
                                                            counter++;
                                                            // The timeout is rethrown when stop() has been
                                                            // called, which is how a stop ends this loop within
                                                            // one timeout period.
                                                            if (!status || counter >= 10)
                                                                throw timeoutException;
                                                            else {
                                                                audioMonitor.reportEvent(TAG, "Sending keep alive ");
                                                                byte[] dummy = new byte[160];
                                                                for (int i = 0; i < 160; i++)
                                                                    dummy[i] = 0;
                                                                // Each keep-alive is a fresh packet with sequence 1,
                                                                // timestamp 480 and 160 zero bytes, unlike the
                                                                // upstream counter.
                                                                RTPpacket rtpPacket = new RTPpacket(AudioManager.PAYLOAD_AUDIO_KEEP_ALIVE, 1, 480, dummy, 160);
                                                                byte[] packet_bits = new byte[rtpPacket.getlength()];
                                                                int packet_length = rtpPacket.getpacket(packet_bits);
                                                                socket.send(new DatagramPacket(packet_bits, packet_length, inetAddress, remotePort));
                                                            }
                                                                continue;
                                                        }
                                                        // timeouts are counted only between received packets
                                                        counter = 0;

                                                        boolean isSilence = true;
                                                        int length = received.getLength();
                                                        // Skips the first 20 bytes of the datagram before
                                                        // looking for non-zero data; the result only labels
                                                        // the monitor event.
                                                        for (int i = 20; i < length; i++) {
                                                            if (buf[i] == 0) {
                                                            } else {
                                                                isSilence = false;
                                                                break;
                                                            }
                                                        }
                                                        audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(TAG + ".rtp.read", "Read " + length + " bytes.", isSilence, true, 150));

                                                        // create a packet from the Datagram
                                                        if (received.getLength() < RTPpacket.HEADER_SIZE) {
                                                            // Datagrams shorter than the RTP header are logged
                                                            // and dropped without ending the loop.
                                                            Log.e(TAG, "Invalid packet length: " + received.getLength());
                                                        } else {
                                                            RTPpacket rtpPacket = new RTPpacket(buf, received.getLength());
                                                            // Keep-alive replies are only reported, never passed
                                                            // on to the fifo or app source.
                                                            if (rtpPacket.getpayloadtype() == AudioManager.PAYLOAD_AUDIO_KEEP_ALIVE) {
                                                                audioMonitor.reportEvent(TAG, "Received keep alive response");
                                                            } else {
                                                                if (out != null)
                                                                    out.write(buf, RTPpacket.HEADER_SIZE, rtpPacket.payload_size);
                                                                else if (appSrc != null) {
                                                                    // Unlike the fifo path, the whole datagram including
                                                                    // its RTP header is copied. The packet timestamp is
                                                                    // multiplied by 1000, so 480 becomes 480000.
                                                                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(length);
                                                                    byteBuffer.put(buf, 0, length);
                                                                    MediaBuffer mediaBuffer = new MediaBuffer(byteBuffer, rtpPacket.gettimestamp() * 1000);
                                                                    appSrc.addAppSrcBuffer(mediaBuffer);
                                                                }
                                                                audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(TAG + ".fifo.write", "Wrote " + rtpPacket.payload_size + " bytes.", isSilence, false, 150));
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // Any error, including the tenth timeout, ends
                                                    // downstream streaming, and the outer loop then
                                                    // breaks instead of retrying.
                                                    audioMonitor.reportEvent(TAG, "RTP Socket Exception: " + e.getMessage());
                                                    Log.e(TAG, "RTP Socket Exception", e);
                                                }
                                                finally {
                                                    if (out != null)
                                                    {
                                                        try {
                                                            out.close();
                                                        } catch (IOException e) {
                                                        }
                                                    }
                                                }
                                            }

                                        } else {
                                            audioMonitor.reportEvent(TAG, "Sending port to Audio Manager and close socket");
                                            // The socket is closed before the listener is called,
                                            // so the port is released by the time the listener
                                            // receives it.
                                            socket.close();
                                            connectedEvent.onConnected(rtpPort);
                                        }
                                    }
                                }
                            } else {
                                Log.e(TAG, "Unable to generate auth packet");
                            }
                            // only a failed socket setup is retried
                            break;

                        } catch (SocketTimeoutException e) {
                            audioMonitor.reportEvent(TAG, "Timeout initializing udp connection: " + e.getMessage());
                            Log.e(TAG, "Timeout initializing udp connection", e);

                        } catch (IOException e) {

                            audioMonitor.reportEvent(TAG, "Error in RTP socket: " + e.getMessage());
                            Log.e(TAG, "Error in RTP socket", e);

                        } finally {
                            // Reported after every attempt, including ones that will be retried.
                            audioMonitor.reportEvent(TAG, "Finishing RTP");
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (Exception e) {
                                }
                            }

                        }
                    }
                } finally {
                    // Inside the runnable this refers to the public field, not the per-attempt
                    // local socket, which the inner finally has already closed.
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        });

        // The thread takes the instance tag as its name.
        rtpThread.setName(TAG);
        rtpThread.start();
    }

    public void stop() {
        // Clearing the flag first means any loop woken by the close below sees it false and exits.
        status = false;
        // Copying the field into a local lets the null check and the close act on the same object,
        // even if the RTP thread clears the field in between.
        FileInputStream fifoStreamIn = this.fifoStreamIn;
        if (fifoStreamIn != null) {
            try {
                fifoStreamIn.close();
                this.fifoStreamIn = null;
            } catch (IOException ioe) {
                Log.e(TAG, "fifoStreamIn.close()", ioe);
            }
        }
    }
}
