/*
 * Checks that Message.getFields ignores case only for ASCII letters. Two field names that differ
 * in the case of a Latin-1 letter are kept apart. Lookups for "from" and "FROM" both return "From"
 * and "fROM", in message order.
 */
package org.apache.james.jdkim.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MessageFieldNameCaseTest {

    // Names that differ only in the case of a non-ASCII letter.
    private static final String LOWER = "\u00f6\u00e3";
    private static final String UPPER = "\u00f6\u00c3";

    @Test
    public void getFieldsShouldFoldOnlyAsciiLetters() throws Exception {
        // ISO-8859-1 turns each of these characters into a single octet, so the names reach the
        // parser as raw non-ASCII bytes.
        byte[] raw = (LOWER + ": a\r\n" + UPPER + ": b\r\n\r\nbody\r\n").getBytes(StandardCharsets.ISO_8859_1);
        Message message = new Message(new ByteArrayInputStream(raw));
        assertThat(message.getFields(LOWER)).containsExactly(LOWER + ": a");
        assertThat(message.getFields(UPPER)).containsExactly(UPPER + ": b");
    }

    @Test
    public void getFieldsShouldStillFoldAsciiLetters() throws Exception {
        byte[] raw = "From: a\r\nfROM: b\r\n\r\nbody\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Message message = new Message(new ByteArrayInputStream(raw));
        assertThat(message.getFields("from")).containsExactly("From: a", "fROM: b");
        assertThat(message.getFields("FROM")).containsExactly("From: a", "fROM: b");
    }
}
