/*
 * Builds a byte stream of framed blocks, some plain and some compressed with
 * java.util.zip.Deflater. It checks that InflatingInputStream reads them back as one continuous
 * stream of the original bytes, ending with -1.
 */
package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

import org.junit.Test;

public class InflatingInputStreamTest {

    /** A block is a flag byte (1 = deflated), a 4-byte big-endian length, then the data. */
    private static void block(DataOutputStream out, boolean compressed, byte[] data) throws IOException {
        out.writeByte(compressed ? 1 : 0);
        out.writeInt(data.length);
        out.write(data);
    }

    @Test
    public void readsPlainAndDeflatedBlocksAsOneStream() throws IOException {
        byte[] first = "plain block;".getBytes("UTF-8");
        byte[] second = "deflated block, deflated block, deflated block".getBytes("UTF-8");
        Deflater deflater = new Deflater();
        deflater.setInput(second);
        deflater.finish();
        // The input is 46 bytes, and 256 bytes is room enough for its compressed form. Since
        // finish was called, a single deflate call returns the whole output and its length.
        byte[] packed = new byte[256];
        int packedLength = deflater.deflate(packed);
        byte[] deflated = java.util.Arrays.copyOf(packed, packedLength);

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(wire);
        block(out, false, first);
        block(out, true, deflated);

        InflatingInputStream in = new InflatingInputStream(new ByteArrayInputStream(wire.toByteArray()));
        byte[] read = new byte[first.length + second.length];
        // One read call must fill every byte across the boundary between the plain and the
        // deflated block: 12 plus 46 gives 58.
        assertEquals(read.length, in.read(read, 0, read.length));
        assertArrayEquals(("plain block;" + new String(second, "UTF-8")).getBytes("UTF-8"), read);
        assertEquals(-1, in.read());
    }

    @Test
    public void emptyBlocksAreSkipped() throws IOException {
        Deflater deflater = new Deflater();
        // With finish and no input, Deflater still writes a short, complete compressed stream, so
        // this block's length is not zero even though it inflates to nothing.
        deflater.finish();
        byte[] packed = new byte[64];
        byte[] deflatedNothing = java.util.Arrays.copyOf(packed, deflater.deflate(packed));

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(wire);
        block(out, false, new byte[0]);
        block(out, true, deflatedNothing);
        block(out, false, "ab".getBytes("UTF-8"));

        InflatingInputStream in = new InflatingInputStream(new ByteArrayInputStream(wire.toByteArray()));
        // The empty plain block and the deflated empty block are both passed over, so the first
        // read returns the 'a' of the third block.
        assertEquals('a', in.read());
        assertEquals('b', in.read());
        assertEquals(-1, in.read());
    }
}
