package org.apache.james.jdkim.impl;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes every octet through and keeps a copy of the header: the octets up to and including the
 * first blank line, or all of them when there is none.
 */
public class HeaderCapturingInputStream extends FilterInputStream {

    private final ByteArrayOutputStream header = new ByteArrayOutputStream();
    // How much of CRLF CRLF has just been read; 2 at the start, as if a CRLF came before the
    // first octet, so that content starting with CRLF has an empty header.
    private int matched = 2;
    private boolean complete;

    public HeaderCapturingInputStream(InputStream in) {
        super(in);
    }

    /**
     * The header once it has been read whole, else null.
     */
    public byte[] getHeader() {
        return complete ? header.toByteArray() : null;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        capture(b);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n == -1) {
            capture(-1);
        }
        for (int i = 0; i < n && !complete; i++) {
            capture(b[off + i] & 0xff);
        }
        return n;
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
    public boolean markSupported() {
        return false;
    }

    private void capture(int b) {
        if (complete) {
            return;
        }
        if (b == -1) {
            complete = true;
            return;
        }
        header.write(b);
        if (b == '\r') {
            matched = matched == 2 ? 3 : 1;
        } else if (b == '\n' && (matched == 1 || matched == 3)) {
            matched++;
        } else {
            matched = 0;
        }
        complete = matched == 4;
    }
}
