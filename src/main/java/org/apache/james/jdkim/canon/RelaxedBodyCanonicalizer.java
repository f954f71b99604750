package org.apache.james.jdkim.canon;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The "relaxed" body canonicalization of RFC 6376 3.4.4: WSP at line ends dropped, other WSP runs
 * made one SP, the empty lines at the end dropped, and one CRLF at the end of a body that is not
 * empty.
 */
public class RelaxedBodyCanonicalizer extends FilterOutputStream {

    // A CR was written and it is not yet known whether an LF follows.
    private boolean pendingCr;
    // CRLFs held back until it is known that more than empty lines follow.
    private int pendingCrlfs;
    // A WSP run that becomes one SP unless the line ends first.
    private boolean pendingWsp;
    private boolean contentWritten;

    public RelaxedBodyCanonicalizer(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        b &= 0xff;
        if (pendingCr) {
            pendingCr = false;
            if (b == '\n') {
                pendingWsp = false;
                pendingCrlfs++;
                return;
            }
            content('\r');
        }
        if (b == '\r') {
            pendingCr = true;
        } else if (b == ' ' || b == '\t') {
            pendingWsp = true;
        } else {
            content(b);
        }
    }

    private void content(int b) throws IOException {
        for (; pendingCrlfs > 0; pendingCrlfs--) {
            out.write('\r');
            out.write('\n');
        }
        if (pendingWsp) {
            pendingWsp = false;
            out.write(' ');
        }
        out.write(b);
        contentWritten = true;
    }

    @Override
    public void close() throws IOException {
        if (pendingCr) {
            pendingCr = false;
            content('\r');
        }
        if (contentWritten) {
            out.write('\r');
            out.write('\n');
        }
        super.close();
    }
}
