/*
 * Moves audio in one of two directions, chosen by the payload type given at construction. For the
 * downstream type, start only stores an AppSrc, and each outAudioPacket call wraps the bytes in an
 * RTP packet and queues it there as a MediaBuffer. For any other type, start launches a named
 * thread that reads the fifo in chunks of up to 160 bytes and sends each chunk as a command on the
 * audio channel's output stream. Both paths report to the shared AudioMonitor, marking each read
 * or write as silent or not, and stop ends the reader loop by clearing a flag.
 */
package com.taldalio.media;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioChannelConnection
{
    /**
     * Replaced by the connection ID in the constructor, so log lines, monitor components and the
     * reader thread's name all carry that ID.
     */
    private String TAG = "AudioChannelConnection";

    private String mSessionID;
    private String mEmail;

    /**
     * Loop flag for the reader thread; only stop clears it.
     */
    private boolean status = true;

    private Thread readerThread = null;

    private NuboClientActivity.AudioChannel audioChannel;

    private int payloadType;
    /**
     * Advanced once per outAudioPacket call that gets past the appSrc check, and used as both the
     * RTP sequence number and the base of its timestamp.
     */
    private int audioOutPacketNum = 0;

    /**
     * Set only by start for the downstream type; until then outAudioPacket drops every packet
     * without error.
     */
    private AppSrc appSrc;

    private AudioMonitor audioMonitor;

    public AudioChannelConnection(final String connectionID, final int payloadType, final NuboClientActivity.AudioChannel audioChannel, final String mSessionID, final String mEmail)
    {
        TAG = connectionID;
        this.mSessionID = mSessionID;
        this.mEmail = mEmail;

        this.payloadType = payloadType;
        this.audioChannel = audioChannel;

        audioMonitor = AudioMonitor.getInstance();
        audioMonitor.reportEvent(TAG, "new AudioChannelConnection.");
    }

    public void outAudioPacket(byte[] audio)
    {
        // Packets arriving before start, or on a connection of another type, are dropped here.
        if (appSrc != null) {
            try {

                // The packet counts as silent when every byte from offset 5 on is zero
                boolean isSilent = true;
                for (int i=5; i<audio.length; i++) {

                    if (audio[i] != 0) {
                        isSilent = false;
                        break;
                    }
                }

                // Java evaluates arguments left to right, so the increment happens before the
                // multiplication: the first packet gets sequence 1 and timestamp 960, the second
                // gets 2 and 1920.
                RTPpacket rtp_packet = new RTPpacket(96, ++audioOutPacketNum, (audioOutPacketNum * 960),
                        audio,
                        audio.length);

                int packet_length = rtp_packet.getlength();

                byte[] packet_bits = new byte[packet_length];
                rtp_packet.getpacket(packet_bits);

                ByteBuffer buffer = ByteBuffer.allocateDirect(packet_bits.length);
                buffer.put(packet_bits, 0, packet_bits.length);


                // The buffer time is the RTP timestamp times 1000, so packet 1 is stamped 960000.
                final MediaBuffer mediaBuffer = new MediaBuffer(buffer, rtp_packet.gettimestamp() * 1000);
                appSrc.addAppSrcBuffer(mediaBuffer);

                // Sent whether or not the payload is silent, so the monitor's record for the
                // ".fifo.write" component always holds the latest silence state.
                audioMonitor.reportEvent(
                        audioMonitor.createStreamReadEvent(
                                TAG + ".fifo.write",
                                "Write " + audio.length + " bytes.",
                                isSilent,
                                false,
                                150));
            } catch (Exception e) {
                // Any failure is logged and the packet is lost, while the sequence counter may
                // already have advanced and leave a gap.
                Log.e(TAG, "outAudioPacket error", e);
            }
        }
    }

    public void start(final FileDescriptor fifo, final AppSrc appSrc)
    {
        audioMonitor.reportEvent(TAG, "Starting ");

        // Type 1 uses the AppSrc and starts no thread, so fifo is ignored. Other types ignore
        // appSrc.
        if (payloadType == AudioManager.PAYLOAD_AUDIO_DOWNSTREAM) {
            this.appSrc = appSrc;
        } else {

            readerThread = new Thread(new Runnable() {

                @Override
                public void run()
                {
                    try {
                        // The stream wraps the given descriptor and is closed in the inner finally
                        // whether the loop ends by the flag, end of stream or an exception.
                        BufferedInputStream fis = new BufferedInputStream(new FileInputStream(fifo));

                        try {
                            // status is checked only before each read, so after stop the thread
                            // can stay blocked in read until more data or end of stream arrives.
                            while (status) {

                                boolean isSilent = true;

                                // A fresh array on each pass; read may fill fewer than 160 bytes.
                                final byte[] inputBytes = new byte[160];

                                int read = fis.read(inputBytes);
                                // end of stream: the fifo's writer is gone for good
                                if (read < 0) {
                                    break;
                                }

                                // Only the bytes actually read are checked, so a read of five
                                // bytes or fewer counts as silent.
                                for (int i=5; i<read; i++) {

                                    if (inputBytes[i] != 0) {
                                        isSilent = false;
                                        break;
                                    }
                                }

                                audioMonitor.reportEvent(
                                        audioMonitor.createStreamReadEvent(
                                                TAG + ".fifo.read",
                                                 "Read " + read + " bytes.",
                                                isSilent,
                                                true,
                                                150));


                                // A zero-byte read is still reported above but sends nothing.
                                if (read > 0) {

                                    // Copies only the bytes read, so the sent frame has exactly
                                    // that length.
                                    final byte[] frameBytes = new byte[read];
                                    System.arraycopy(inputBytes, 0, frameBytes, 0, read);

                                    // Without a channel or output stream the frame is dropped and
                                    // no ".tcp.write" event is reported, but the loop keeps
                                    // reading.
                                    if (audioChannel != null && audioChannel.outStream != null) {
                                        audioChannel.outStream.sendCmd((byte)0x26, -1000, new Object[]{frameBytes});

                                        audioMonitor.reportEvent(
                                                audioMonitor.createStreamReadEvent(
                                                        TAG + ".tcp.write",
                                                        "Wrote " + read + " bytes.",
                                                        isSilent,
                                                        false,
                                                        150));
                                    }
                                }


                            }
                        }
                        catch (Exception e) {
                            // Any exception while reading or sending ends the loop; the stream is
                            // still closed below.
                            audioMonitor.reportEvent(TAG, "TLS Socket Exception: " + e.getMessage());
                            Log.e(TAG, "TLS Socket Exception", e);
                        }
                        finally {
                            audioMonitor.reportEvent(TAG, "Finishing thread");
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }


                    } catch (Exception ex) {
                        // Catches failures from opening the buffered fifo stream, which happen
                        // before the inner try.
                        audioMonitor.reportEvent(TAG, "Exception: " + ex.getMessage());
                        Log.e(TAG, "tlsThread error", ex);
                    }
                    finally {
                        audioMonitor.reportEvent(TAG, "Closing socket");
                    }
                }
            });

            // Naming the thread after the connection ID makes it identifiable in thread listings.
            readerThread.setName(TAG);
            readerThread.start();
        }
    }

    public void stop()
    {
        audioMonitor.reportEvent(TAG, "stop()");
        // Has no effect on the downstream type, whose packets keep being queued while appSrc is
        // set.
        status = false;
    }
}
