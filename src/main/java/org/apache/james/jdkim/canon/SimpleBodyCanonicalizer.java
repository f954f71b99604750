package org.apache.james.jdkim.canon;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The "simple" body canonicalization of RFC 6376 3.4.3: the body as it is, with the empty lines
 * at its end dropped and one CRLF at its end, also when it is empty.
 */
public class SimpleBodyCanonicalizer extends FilterOutputStream {

    // A CR was written and it is not yet known whether an LF follows.
    private boolean pendingCr;
    // CRLFs held back until it is known that more than empty lines follow.
    private int pendingCrlfs;

    public SimpleBodyCanonicalizer(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        b &= 0xff;
        if (pendingCr) {
            pendingCr = false;
            if (b == '\n') {
                pendingCrlfs++;
                return;
            }
            content('\r');
        }
        if (b == '\r') {
            pendingCr = true;
        } else {
            content(b);
        }
    }

    private void content(int b) throws IOException {
        for (; pendingCrlfs > 0; pendingCrlfs--) {
            out.write('\r');
            out.write('\n');
        }
        out.write(b);
    }

    @Override
    public void close() throws IOException {
        if (pendingCr) {
            pendingCr = false;
            content('\r');
        }
        pendingCrlfs = 0;
        out.write('\r');
        out.write('\n');
        super.close();
    }
}
