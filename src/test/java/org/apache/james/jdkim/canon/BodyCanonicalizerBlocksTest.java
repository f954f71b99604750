/*
 * Checks that the relaxed and simple body canonicalizers emit the same octets whatever the block
 * sizes of the writes. Random data from a small alphabet is canonicalized twice, each time by a
 * new canonicalizer: once one byte at a time and once in random blocks. The two outputs are then
 * compared.
 */
package org.apache.james.jdkim.canon;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Function;

import org.junit.Test;

public class BodyCanonicalizerBlocksTest {

    // WSP, CR, LF and other ASCII octets, so that random data holds WSP runs,
    // CRLF pairs and lone CR or LF.
    private static final byte[] ALPHABET = { ' ', '\t', '\r', '\n', 'a', 'b' };

    /**
     * Writes data into a new canonicalizer that wraps a byte buffer. With null randomBlocks every
     * byte goes through write(int). Otherwise blocks of 0 to 8 bytes are written: a length of 1
     * uses write(int) and any other length uses write(byte[], int, int), so both write paths meet
     * block boundaries. A length of 0 writes nothing and the loop draws again.
     */
    private static byte[] canonicalize(Function<OutputStream, OutputStream> canonicalizer, byte[] data,
            Random randomBlocks) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStream os = canonicalizer.apply(bos);
        int i = 0;
        while (i < data.length) {
            if (randomBlocks == null) {
                os.write(data[i++]);
            } else {
                int len = Math.min(data.length - i, randomBlocks.nextInt(9));
                if (len == 1) {
                    os.write(data[i]);
                } else {
                    os.write(data, i, len);
                }
                i += len;
            }
        }
        // Closing comes before reading the buffer, so any octets the canonicalizer still holds at
        // the end are in the result.
        os.close();
        return bos.toByteArray();
    }

    private static void assertBlocksGiveTheSameOctets(Function<OutputStream, OutputStream> canonicalizer)
            throws IOException {
        // One seeded generator supplies both the data and the block sizes, so a failing run can be
        // reproduced.
        Random random = new Random(6376);
        for (int run = 0; run < 50_000; run++) {
            // Mostly short buffers, a large one every thousand runs.
            byte[] data = new byte[run % 1000 == 0 ? 10_000 : random.nextInt(30)];
            for (int i = 0; i < data.length; i++) {
                data[i] = ALPHABET[random.nextInt(ALPHABET.length)];
            }
            assertThat(canonicalize(canonicalizer, data, random))
                .as("input %s", Arrays.toString(data))
                .isEqualTo(canonicalize(canonicalizer, data, null));
        }
    }

    @Test
    public void relaxedBlocksShouldGiveTheOctetsOfSingleBytes() throws IOException {
        assertBlocksGiveTheSameOctets(RelaxedBodyCanonicalizer::new);
    }

    @Test
    public void simpleBlocksShouldGiveTheOctetsOfSingleBytes() throws IOException {
        assertBlocksGiveTheSameOctets(SimpleBodyCanonicalizer::new);
    }
}
