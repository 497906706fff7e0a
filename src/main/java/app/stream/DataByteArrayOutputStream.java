/*
 * Buffers DataOutput values in memory in big-endian form and groups them into length-prefixed
 * segments before passing them to a target stream. Every write adds its byte count to
 * segmentBytes; markLength reserves a four-byte placeholder, and finishSegment patches that
 * placeholder with the segment size and sends the buffer onward once 8192 bytes have piled up.
 * flush sends everything regardless of size. The expected order is markLength, the segment's
 * writes, then finishSegment.
 */
package app.stream;

import app.login.ParamValidator;

import com.taldalio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

/**
 * DataOutput compatible output stream.
 */
public class DataByteArrayOutputStream extends ByteArrayOutputStream implements DataOutput {
  public OutputStream target;
  /**
   * Offset in buf of the placeholder that finishSegment patches.
   */
  public int lengthPos = 0;
  /**
   * Bytes written since the last finishSegment or flush, including the four placeholder bytes from
   * markLength.
   */
  public int segmentBytes = 0;
  public int lastSegmentBytes = 0;
  /**
   * Reused staging area for numeric values; eight bytes fit the widest value, a long.
   */
  public byte[] scratch = new byte[8];

  public DataByteArrayOutputStream(OutputStream over) {
    target = over;
  }


  public synchronized void write(int b) {
    super.write(b);
    segmentBytes++;
  }


  public void write(byte b[], int off, int len) {
    super.write(b, off, len);
    segmentBytes += len;
  }


  public void writeBoolean(boolean v) {
    scratch[0] = (byte) (v ? 1 : 0);
    super.write(scratch, 0, 1);
    segmentBytes += 1;
  }


  public void writeByte(int v) {

    scratch[0] = (byte) (v & 0xFF);
    super.write(scratch, 0, 1);
    segmentBytes += 1;
  }


  public void writeBytes(String s) {

    // Keeps only the low eight bits of each char, so characters above 0xFF lose their high byte.
    if (s.length() == 0)
      return;
    byte[] bytes = new byte[s.length()];
    for (int i = 0; i < s.length(); i++)
      bytes[i] = (byte) s.charAt(i);
    super.write(bytes, 0, bytes.length);
    segmentBytes += bytes.length;
  }


  public void writeChar(int v) {
    writeShort(v);
  }


  public void writeChars(String s) throws UnsupportedEncodingException {
    byte[] bytes = s.getBytes("UTF-16BE");
    super.write(bytes, 0, bytes.length);
    segmentBytes += bytes.length;
  }


  public void writeDouble(double v) {
    writeLong(Double.doubleToLongBits(v));
  }


  public void writeFloat(float v) {
    writeInt(Float.floatToIntBits(v));
  }


  public void writeInt(int v) {
    ParamValidator.writeInt(scratch, 0, v, ByteOrder.BIG_ENDIAN);
    super.write(scratch, 0, 4);
    segmentBytes += 4;
  }


  public void writeLong(long v) {
    // Big-endian, high word first
    int high = (int) (v >> 32);
    scratch[0] = (byte) ((high >> 24) & 0xFF);
    scratch[1] = (byte) ((high >> 16) & 0xFF);
    scratch[2] = (byte) ((high >> 8) & 0xFF);
    scratch[3] = (byte) ((high >> 0) & 0xFF);
    int low = (int) v;
    scratch[4] = (byte) ((low >> 24) & 0xFF);
    scratch[5] = (byte) ((low >> 16) & 0xFF);
    scratch[6] = (byte) ((low >> 8) & 0xFF);
    scratch[7] = (byte) ((low >> 0) & 0xFF);
    super.write(scratch, 0, 8);
    segmentBytes += 8;
  }


  public void writeShort(int v) {

    ParamValidator.writeShort(scratch, 0, (short) v, ByteOrder.BIG_ENDIAN);
    super.write(scratch, 0, 2);
    segmentBytes += 2;
  }


  public void writeUTF(String str) throws UTFDataFormatException {
    /*
     * Modified UTF-8 with a 2-byte length prefix, as DataOutputStream writes it
     */
    int strlen = str.length();
    int utflen = 0;
    // This local count shadows the inherited buffer count and indexes only into the bytes array
    // built below.
    int c, count = 0;

    /* use charAt instead of copying String to char array */
    for (int i = 0; i < strlen; i++) {
      c = str.charAt(i);
      // Chars 1 to 127 take one byte, 0 and 0x80 to 0x7FF take two, and higher ones take three, so
      // "aé€" needs 1 + 2 + 3 = 6 bytes.
      if ((c >= 0x0001) && (c <= 0x007F)) {
        utflen++;
      }
      else if (c > 0x07FF) {
        utflen += 3;
      }
      else {
        utflen += 2;
      }
      // The check runs inside the counting loop, so an oversized string fails before any array is
      // allocated or anything is written.
      if (utflen > 65535)
      {
        throw new UTFDataFormatException("String more than 65535 UTF bytes long");
      }
    }

    byte[] bytes = new byte[utflen + 2];

    ParamValidator.writeShort(bytes, count, (short) utflen, ByteOrder.BIG_ENDIAN);
    count += 2;
    int i = 0;

    /* optimized for ASCII: */

    for (i = 0; i < strlen; i++) {
      c = str.charAt(i);
      if (!((c >= 0x0001) && (c <= 0x007F)))
        break;
      bytes[count++] = (byte) c;
    }

    for (; i < strlen; i++) {
      c = str.charAt(i);
      if ((c >= 0x0001) && (c <= 0x007F)) {
        bytes[count++] = (byte) c;

      }
      else if (c > 0x07FF) {
        bytes[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
        bytes[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
        bytes[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
      }
      else {
        bytes[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
        bytes[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
      }
    }

    super.write(bytes, 0, bytes.length);
    segmentBytes += bytes.length;
  }

  public final boolean checkBounds(int length, int off, int len) {
    // (off | len) >= 0 is false if either is negative, and the last term is a subtraction so off +
    // len cannot overflow.
    return (off | len) >= 0 && off <= length && length - off >= len;
  }

  public void markLength() {
    // The inherited count is the next free offset in buf, so the placeholder sits right there;
    // writeInt also adds four to segmentBytes.
    lengthPos = count;
    writeInt(0);
  }

  public void finishSegment() throws IOException {
    // For example, after a finishSegment, markLength followed by writeInt and writeShort gives 4 +
    // 4 + 2 = 10, and 10 is stored in the placeholder.
    int length = segmentBytes;
    ParamValidator.writeInt(scratch, 0, length, ByteOrder.BIG_ENDIAN);

    synchronized(this) {
      if (!checkBounds(scratch.length, 0, 4)) {
        Log.e("NuboByteArrOutStream", "ArrayIndexOutOfBounds. arrayLength: " + scratch.length + ", offset: 0, count: 4");
      } else {
        // Patch the length field reserved by markLength(), if it is in range
        if ((lengthPos >= 0) && (lengthPos <= (buf.length - 4)))
          System.arraycopy(scratch, 0, buf, lengthPos, 4);
      }
    }

    lastSegmentBytes = segmentBytes;
    segmentBytes = 0;

    final int max_segment_size = 8192;

    // Segments leave only once at least 8192 bytes are buffered, so several small segments go to
    // the target together in one write.
    if (count < max_segment_size) {
      /*
       * Not yet time for flush.
       */
      return;
    }
    this.writeTo(target);
    this.reset();
    // Start over with a fresh array
    buf = new byte[32];

    // Clear lengthPos, too
    lengthPos = 0;
  }


  public void flush() throws IOException {
    /*
     * Whatever is buffered, including a partially filled segment, is written
     * out to the target.
     */
    this.writeTo(target);
    target.flush();
    this.reset();
    // Start over with a fresh array
    buf = new byte[32];

    // Clear lengthPos and the current segment size, too
    lengthPos = 0;
    // A segment left open by flush starts its count over at zero.
    segmentBytes = 0;
  }


}
