package org.apache.james.jdkim.impl;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns every lone CR and every lone LF into CRLF, leaving CRLF as it is.
 */
public class CrlfConvertingInputStream extends FilterInputStream {

    private static final int NONE = -2;

    // An octet read from the source that is still to be returned.
    private int held = NONE;
    // A CR was returned and its LF is still due.
    private boolean afterCr;

    public CrlfConvertingInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }

    @Override
    public int read() throws IOException {
        int b = held != NONE ? held : in.read();
        held = NONE;
        if (afterCr) {
            afterCr = false;
            if (b != '\n') {
                held = b;
            }
            return '\n';
        }
        if (b == '\r' || b == '\n') {
            afterCr = true;
            if (b == '\n') {
                held = b;
            }
            return '\r';
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            int c = read();
            if (c == -1) {
                break;
            }
            b[off + n++] = (byte) c;
        }
        return n == 0 ? -1 : n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && read() != -1) {
            skipped++;
        }
        return skipped;
    }

    @Override
    public int available() {
        return 0;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
