/*
 * Wraps an output stream and, after resetLimits ends the initial pass-through mode, frames every
 * write into blocks led by a five-byte header: a flag byte, 1 for deflated and 0 for raw, then the
 * big-endian payload length. Small writes collect in inputBuffer and leave through flushBlock,
 * which deflates only when compressionEnabled is set and the block exceeds compressMinSize, and
 * falls back to raw bytes when deflation saves too little. InflatingInputStream reads this framing
 * back. The thresholds are static, so all instances share them and each constructor resets them.
 */
package app.stream;

import com.taldalio.api.ClientApp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Deflating compression stream
 * 
 * The deflating output stream supports a mode of operation that is compatible
 * with the InflatingInputStream class. In this mode each block will have a
 * header that indicates the associated data block is either compressed or
 * uncompressed.
 */

public class DeflatingOutputStream extends FilterOutputStream {

  // Compression thresholds

  public static int compressMinSize = Integer.MAX_VALUE;
  /**
   * A percentage: a deflated block larger than this share of its raw size is sent raw instead.
   */
  public static int compressRatioThreshold = 0;

  // Deflating output stream fields

  public byte[] inputBuffer = null;
  public byte[] compressBuffer = null;
  public int inputCount = 0;
  public Deflater deflater = null;

  /**
   * While true, bytes go straight to the wrapped stream with no headers; resetLimits sets it to
   * false.
   */
  public boolean passThrough = true;

  // Compatible stream fields

  public byte[] outBuffer = null;
  public byte[] header = new byte[5];

  /**
   * Running statistics kept by flushBlock; totalWrittenBytes counts payload bytes without headers,
   * and blocks written directly by write(byte[], int, int) are not counted.
   */
  public int totalRawBytes = 0;
  public int totalWrittenBytes = 0;
  public long deflateNanos = 0;
  public boolean compressionEnabled = false;

  /**
   * Class constructor
   * 
   * @param out
   *            OutputStream
   * @param bufSize
   *            int
   */
  public DeflatingOutputStream(OutputStream out, int bufSize) {

    super(out);

    // Limit the buffer size to 64k

    if (bufSize > 65536)
      bufSize = 65536;

    // Allocate the buffer for input packets and compressed packets

    inputBuffer = new byte[bufSize];
    // Deflated output of incompressible data can be slightly larger than its input, hence the 64
    // spare bytes; outBuffer adds five more for the header.
    compressBuffer = new byte[bufSize + 64];
    outBuffer = new byte[bufSize + 64 + 5];

    // Create the deflater instance

    deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
    deflater.setStrategy(Deflater.DEFAULT_STRATEGY);

    // Because these are static, a new instance turns compression off for every existing instance
    // until resetLimits runs again.
    compressMinSize = Integer.MAX_VALUE;
    compressRatioThreshold = 0;
    compressionEnabled = false;
  }

  public void close() throws IOException {
    // Pass-through mode buffers nothing, so only framed mode has a pending block to write before
    // closing.
    if (passThrough == false)
      flushBlock();
    out.close();
  }

  /**
   * Ends pass-through: from now on the data goes out in blocks with a header,
   * and a block larger than compressMinSize is deflated while compression is
   * enabled, unless deflating leaves more than compressRatioThreshold percent.
   */
  public void resetLimits() {
    passThrough = false;
    compressMinSize = 128;
    compressRatioThreshold = 90;
  }

  /**
   * Flush any buffered data to the output stream
   * 
   * @exception IOException
   *                Error writing to the output stream
   */
  public void flush() throws IOException {

    // Write the buffered data in compressed form

    if (passThrough == false)
      flushBlock();

    // Flush the outer stream

    out.flush();
  }

  public void write(int b) throws IOException {
    if (passThrough)
      out.write(b);
    else {
      // A buffer that fills exactly is sent at once, so inputCount stays below inputBuffer.length
      // between calls.
      inputBuffer[inputCount++] = (byte) b;
      if (inputCount == inputBuffer.length)
        flushBlock();
    }
  }

  public void write(byte buf[], int off, int len) throws IOException {
    if (passThrough)
      out.write(buf, off, len);
    else {

      // Below platform level 90, buffer everything into full blocks
      if (ClientApp.platformVersionCode < 90) {
        // Check if the data can be added to the current input buffer

        try {

          // With a 1000-byte buffer holding 900 bytes and len 300, the loop copies 100, flushes a
          // full block and leaves 200 to copy after it; the >= test also flushes a buffer this
          // write fills exactly.
          while ((inputCount + len) >= inputBuffer.length) {
            int sizeToCopy = inputBuffer.length - inputCount;
            System.arraycopy(buf, off, inputBuffer, inputCount, sizeToCopy);
            inputCount += sizeToCopy;
            flushBlock();

            off += sizeToCopy;
            len -= sizeToCopy;
          }

          System.arraycopy(buf, off, inputBuffer, inputCount, len);
          inputCount += len;
        }
        catch (Exception e) {
          e.printStackTrace();
          throw new IOException();
        }
      }
      else {
        // Write the data unbuffered when it does not fit the input buffer
        boolean writeWithoutBuffering = false;

        // Data larger than the whole buffer goes out as one raw block, and pending bytes are
        // flushed first so the order on the wire is kept.
        if (len > inputBuffer.length) {
          writeWithoutBuffering = true;

          // Check if the input buffer contains data

          if (inputCount > 0)
            flushBlock();

        }
        else if ((inputCount + len) <= inputBuffer.length) {
          // Copy the data to the buffer

          System.arraycopy(buf, off, inputBuffer, inputCount, len);
          inputCount += len;
        }
        else {
          // Flush the buffered data

          flushBlock();

          // Here the data would fit an empty buffer but not the space left, so after the pending
          // block it goes out as its own raw block instead of being buffered.
          writeWithoutBuffering = true;
        }

        // Check if the data should be written without buffering

        if (writeWithoutBuffering == true) {

          // Create the buffer header

          header[0] = (byte) 0;
          // Directly written blocks always carry flag 0, so they are never deflated, and the
          // length is the full len.
          header[1] = (byte) ((len >> 24) & 0xFF);
          header[2] = (byte) ((len >> 16) & 0xFF);
          header[3] = (byte) ((len >> 8) & 0xFF);
          header[4] = (byte) ((len >> 0) & 0xFF);

          // Write the data to the wrapped output stream

          out.write(header, 0, header.length);
          out.write(buf, off, len);
        }
      }
    }
  }

  /**
   * Flush the buffered input data
   * 
   * @exception IOException
   *                Write error
   */
  public void flushBlock() throws IOException {

    // Check if there is any buffered data

    int outLen = inputCount;
    if (inputCount > 0) {

      // Compress the buffered data

      boolean compressed = false;
      long compTime = 0;

      // With the 128 set by resetLimits, a 128-byte block stays raw and a 129-byte block is a
      // candidate.
      if (compressionEnabled == true && inputCount > compressMinSize) {
        compTime = System.nanoTime();
        deflater.setInput(inputBuffer, 0, inputCount);
        deflater.finish();
        // finish() was called first, so this one deflate call is expected to emit the whole block
        // into compressBuffer; outLen becomes its size.
        outLen = deflater.deflate(compressBuffer);
        compTime = System.nanoTime() - compTime;
        compressed = true;
      }

      // Update the compression statistics

      totalRawBytes += inputCount;
      totalWrittenBytes += outLen;
      deflateNanos += compTime;

      // For example, 1000 raw bytes deflating to 950 give a ratio of 95, above 90, so the block is
      // sent raw and the 50 saved bytes are added back so the statistics match what is written.
      int ratio = outLen * 100 / inputCount;
      if (ratio > compressRatioThreshold && compressed == true) {
        totalWrittenBytes += inputCount - outLen;

        outLen = inputCount;
        compressed = false;
      }

      // Build the output buffer, add the block header

      outBuffer[0] = (byte) (compressed ? 1 : 0);
      outBuffer[1] = (byte) ((outLen >> 24) & 0xFF);
      outBuffer[2] = (byte) ((outLen >> 16) & 0xFF);
      outBuffer[3] = (byte) ((outLen >> 8) & 0xFF);
      outBuffer[4] = (byte) ((outLen >> 0) & 0xFF);

      if (compressed == true) {
        outLen += 5;
        System.arraycopy(compressBuffer, 0, outBuffer, 5, outLen - 5);
      }
      else {
        outLen = inputCount + 5;
        System.arraycopy(inputBuffer, 0, outBuffer, 5, inputCount);
      }

      // Write the output data block

      out.write(outBuffer, 0, outLen);

      // Reset the input buffer count and deflater state

      inputCount = 0;
      // Resetting lets the same Deflater start an independent stream for the next block, matching
      // the per-block Inflater reset in InflatingInputStream.
      deflater.reset();
    }
  }
}
