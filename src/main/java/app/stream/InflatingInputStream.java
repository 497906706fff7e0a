/*
 * Reads the block framing written by DeflatingOutputStream and presents the decoded bytes as a
 * plain stream. readBlock takes one header, either inflates the payload or copies it raw into
 * buffer, and sets bufferPos and bufferLimit; both read methods drain buffer and call readBlock
 * again whenever it is empty. End of the underlying stream while reading a header surfaces as -1
 * from the read methods.
 */
package app.stream;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decompress an input stream that works with the {@link DeflatingOutputStream}
 * class. The input stream consists of a sequence of compressed or
 * uncompressed blocks with a header that indicates the type of block.
 */
public class InflatingInputStream extends FilterInputStream {

  public byte[] compressed = null;
  public int compressedLength = 0;
  /**
   * Holds one decoded block; bytes from bufferPos up to bufferLimit are still unread.
   */
  public byte[] buffer = new byte[64000];
  public int bufferPos = 0;
  public int bufferLimit = 0;
  public Inflater inflater = null;
  public int totalOutBytes = 0;
  public int totalInBytes = 0;
  public long inflateNanos = 0;

  public InflatingInputStream(InputStream in) {
    super(in);
    inflater = new Inflater();
  }

  public final void readBlock() throws IOException {

    // Any value other than 1, including -1 at end of stream, marks a raw block; a missing header
    // is caught by the length check below.
    boolean isCompressed = in.read() == 1;

    int ch1 = in.read();
    int ch2 = in.read();
    int ch3 = in.read();
    int ch4 = in.read();

    if ((ch1 | ch2 | ch3 | ch4) < 0)
      throw new EOFException();

    // Big-endian length, so bytes 0, 0, 1, 0 give 256; a set top bit makes it negative and the
    // block is rejected.
    int limit = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    if (limit < 0)
      throw new IOException("Invalid block length " + limit);
    compressedLength = limit;

    long startTime = 0;
    long inflateTime = 0;

    if (isCompressed) {

      if (compressed == null)
        compressed = new byte[Math.min(compressedLength, buffer.length)];
      // readFully may return a larger array, so the result is assigned back.
      compressed = readFully(compressed, compressedLength);

      if (compressedLength > buffer.length)
        buffer = new byte[compressedLength + 1];

      startTime = System.nanoTime();
      inflater.setInput(compressed, 0, compressedLength);

      try {
        inflater.inflate(buffer);
        // getTotalOut counts from the last reset, and reset follows every block, so this equals
        // the block's decoded size.
        bufferLimit = inflater.getTotalOut();
      }
      catch (DataFormatException err) {
        throw new IOException("Data format exception - " + err.getMessage());
      }
      inflater.reset();

      // Inflate time in nanoseconds
      inflateTime = System.nanoTime() - startTime;
    }
    else {

      // readFully may replace buffer with a larger array, so buffer is reassigned from its result.
      buffer = readFully(buffer, compressedLength);
      bufferLimit = compressedLength;
    }

    totalOutBytes += bufferLimit;
    totalInBytes += compressedLength;
    inflateNanos += inflateTime;

    // Compression ratios in percent

    int compPct = bufferLimit == 0 ? 0 : compressedLength * 100 / bufferLimit;
    int compTotPct = totalOutBytes == 0 ? 0 : totalInBytes * 100 / totalOutBytes;

    bufferPos = 0;
  }

  private byte[] readFully(byte[] dest, int length) throws IOException {
    int totalRead = 0;
    while (totalRead < length) {
      if (totalRead == dest.length)
        dest = Arrays.copyOf(dest, (int) Math.min((long) length, Math.max(64000L, (long) dest.length * 2)));
      int readLen = in.read(dest, totalRead, Math.min(length, dest.length) - totalRead);
      if (readLen == -1)
        throw new EOFException();
      totalRead += readLen;
    }
    return dest;
  }

  public int available() throws IOException {
    int bufAvail = bufferLimit - bufferPos;
    // The second term counts encoded bytes still in the underlying stream, not decoded ones.
    return bufAvail + in.available();
  }

  /**
   * Read a byte from the uncompressed stream.
   */
  public int read() throws IOException {

    // A loop rather than an if, because a zero-length block leaves bufferLimit at 0 and another
    // block must be read.
    while (bufferPos >= bufferLimit) {
      try {
        readBlock();
      }
      catch (EOFException err) {
        return -1;
      }
    }

    return buffer[bufferPos++] & 0xFF;
  }

  /**
   * Read bytes from the uncompressed stream.
   */
  public int read(byte buf[], int off, int len) throws IOException {

    int totlen = 0;

    while (totlen < len) {

      if (bufferPos >= bufferLimit) {
        try {
          readBlock();
        }
        catch (EOFException err) {
          // Bytes already copied are returned first, so -1 comes only from a call that copied
          // nothing.
          return totlen == 0 ? -1 : totlen;
        }
      }

      int copylen = Math.min(bufferLimit - bufferPos, len - totlen);
      System.arraycopy(buffer, bufferPos, buf, off + totlen, copylen);

      totlen += copylen;
      bufferPos += copylen;
    }

    return totlen;
  }
}
