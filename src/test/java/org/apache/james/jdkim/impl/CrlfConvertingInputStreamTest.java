/*
 * Compares CrlfConvertingInputStream with mime4j's EOLConvertingInputStream on random inputs. The
 * source is read through short underlying reads and a random mix of single-byte and buffer reads.
 * A second test feeds content that mime4j has already converted through
 * HeaderCapturingInputStream. It checks that every byte comes through unchanged and that the
 * captured header matches a prefix computed directly from that content.
 */
package org.apache.james.jdkim.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.apache.james.mime4j.io.EOLConvertingInputStream;
import org.junit.Test;

public class CrlfConvertingInputStreamTest {

    // Bytes that are interesting for the EOL conversion, plus one outside
    // the ASCII range.
    private static final byte[] ALPHABET = { '\r', '\n', 'a', ' ', -1 };

    /**
     * Only the bulk read is shortened, to 1 to 5 bytes per call, so the wrapping stream meets
     * partial lines and CRLF pairs split across reads; read() is left as it is.
     */
    private static InputStream chopped(byte[] data, Random randomBlocks) {
        return new ByteArrayInputStream(data) {

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1 + randomBlocks.nextInt(5)));
            }
        };
    }

    /**
     * Reads until -1. One call in four uses read(); the others ask for 1 to 16 bytes and keep only
     * the r bytes actually returned.
     */
    private static byte[] readAll(InputStream is, Random randomBlocks) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] block = new byte[16];
        while (true) {
            int r;
            // Either the single byte API or the buffer API (with chopped
            // lengths) is used.
            if (randomBlocks.nextInt(4) == 0) {
                r = is.read();
                if (r == -1) {
                    break;
                }
                bos.write(r);
            } else {
                r = is.read(block, 0, 1 + randomBlocks.nextInt(block.length));
                if (r == -1) {
                    break;
                }
                bos.write(block, 0, r);
            }
        }
        return bos.toByteArray();
    }

    /**
     * The reference output, always read one byte at a time.
     */
    private static byte[] mime4j(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        EOLConvertingInputStream is = new EOLConvertingInputStream(new ByteArrayInputStream(data));
        int r;
        while ((r = is.read()) != -1) {
            bos.write(r);
        }
        return bos.toByteArray();
    }

    @Test
    public void shouldConvertLikeEOLConvertingInputStream() throws IOException {
        Random random = new Random(5322);
        for (int run = 0; run < 50_000; run++) {
            // Lengths run from 0 to 39, so empty input is covered too.
            byte[] data = new byte[random.nextInt(40)];
            for (int i = 0; i < data.length; i++) {
                data[i] = ALPHABET[random.nextInt(ALPHABET.length)];
            }
            assertThat(readAll(new CrlfConvertingInputStream(chopped(data, random)), random))
                .as("input %s", Arrays.toString(data))
                .isEqualTo(mime4j(data));
        }
    }

    @Test
    public void shouldCaptureTheHeaderWhateverTheBlocks() throws IOException {
        Random random = new Random(6376);
        for (int run = 0; run < 50_000; run++) {
            byte[] data = new byte[random.nextInt(40)];
            for (int i = 0; i < data.length; i++) {
                // nextInt(3) picks only CR, LF and 'a', which makes blank lines, and so header
                // ends, frequent.
                data[i] = ALPHABET[random.nextInt(3)];
            }
            byte[] crlf = mime4j(data);
            HeaderCapturingInputStream is = new HeaderCapturingInputStream(chopped(crlf, random));
            assertThat(readAll(is, random)).isEqualTo(crlf);
            assertThat(is.getHeader())
                .as("input %s", Arrays.toString(crlf))
                .isEqualTo(headerBlock(crlf));
        }
    }

    // Where exactly the header ends does not depend on the block sizes, so
    // it can be computed directly from the content it was read from.
    private static byte[] headerBlock(byte[] crlf) {
        // The CRLF put in front lets content that starts with CRLF match at i = 0, which gives a
        // two-byte header. A match at i in prefixed ends at i + 2 in crlf. For "a\r\n\r\nb" the
        // match is at i = 3 and the header is the first 5 bytes "a\r\n\r\n", blank line included.
        // Without a blank line the whole content is the header.
        byte[] prefixed = new byte[crlf.length + 2];
        prefixed[0] = '\r';
        prefixed[1] = '\n';
        System.arraycopy(crlf, 0, prefixed, 2, crlf.length);
        for (int i = 0; i + 4 <= prefixed.length; i++) {
            if (prefixed[i] == '\r' && prefixed[i + 1] == '\n'
                && prefixed[i + 2] == '\r' && prefixed[i + 3] == '\n') {
                return Arrays.copyOf(crlf, i + 2);
            }
        }
        return crlf;
    }
}
