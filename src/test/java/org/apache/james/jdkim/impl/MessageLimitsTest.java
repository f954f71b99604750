/*
 * Tests Message parsing and DKIMSigner on oversized headers: thousands of fields, folded fields
 * over 64K, a 20,000-octet line and a field name with a 200,000-space run. It checks that WSP
 * between a field name and its colon is ignored when matching names. Before a non-WSP octet the
 * same WSP stays in the name. A header of more than a megabyte must be rejected with a
 * MimeException mentioning a limit.
 */
package org.apache.james.jdkim.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.james.jdkim.DKIMSigner;
import org.apache.james.jdkim.TestKeys;
import org.apache.james.mime4j.MimeException;
import org.junit.Test;

public class MessageLimitsTest {

    /**
     * US-ASCII gives one octet per character of the built message.
     */
    private static ByteArrayInputStream stream(StringBuilder sb) {
        return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void shouldParseMoreThanThousandHeaderFields() throws Exception {
        StringBuilder sb = new StringBuilder("From: a@example.com\r\n");
        // 2500 fields exceed a thousand; the lookup counts only X-Trace, so the From field is not
        // part of the expected size.
        for (int i = 0; i < 2500; i++) {
            sb.append("X-Trace: hop ").append(i).append("\r\n");
        }
        sb.append("\r\nbody\r\n");

        Message message = new Message(stream(sb));

        assertThat(message.getFields("X-Trace")).hasSize(2500);
    }

    @Test
    public void shouldParseLongFoldedField() throws Exception {
        StringBuilder sb = new StringBuilder("From: a@example.com\r\nTo: r0@example.com");
        // Each further recipient goes on a continuation line that starts with a space, so the
        // unfolded To stays a single field.
        for (int i = 1; i < 2000; i++) {
            sb.append(",\r\n r").append(i).append("@example.com");
        }
        sb.append("\r\n\r\nbody\r\n");

        Message message = new Message(stream(sb));

        assertThat(message.getFields("To")).hasSize(1);
    }

    @Test(timeout = 10000)
    public void shouldParseFieldNameWithLongWspRunInLinearTime() throws Exception {
        // The field name is "x", then 200,000 spaces, then "y", so the long WSP run is inside the
        // name. The timeout fails the test if that scan takes much more than linear time. The two
        // expected fields are From and this one.
        StringBuilder sb = new StringBuilder("From: a@example.com\r\nx");
        for (int i = 0; i < 200_000; i++) {
            sb.append(' ');
        }
        sb.append("y: v\r\n\r\nbody\r\n");

        Message message = new Message(stream(sb));

        assertThat(message.getFields()).hasSize(2);
    }

    @Test
    public void shouldStillMatchFieldNameWithoutItsTrailingWsp() throws Exception {
        // Space, tab and space sit between the name and the colon; the lookup by "X-Long" must
        // still find the field.
        StringBuilder sb = new StringBuilder("From: a@example.com\r\nX-Long \t : v\r\n\r\nbody\r\n");

        Message message = new Message(stream(sb));

        assertThat(message.getFields("X-Long")).hasSize(1);
    }

    @Test
    public void shouldKeepWspBeforeLineTerminatorLikeCharInFieldName() throws Exception {
        // U+0085 is not a WSP octet: it cannot be folded WSP and it is kept
        // inside the header field name.
        byte[] bytes = ("From: a@example.com\r\nx \u0085: v\r\n\r\nbody\r\n").getBytes(StandardCharsets.ISO_8859_1);

        Message message = new Message(new ByteArrayInputStream(bytes));

        // The lookup name keeps the space and U+0085, because that octet ends no WSP run.
        assertThat(message.getFields("x \u0085")).hasSize(1);
    }

    @Test
    public void shouldParseLongLine() throws Exception {
        StringBuilder sb = new StringBuilder("From: a@example.com\r\nX-Long: ");
        for (int i = 0; i < 20_000; i++) {
            sb.append('x');
        }
        sb.append("\r\n\r\nbody\r\n");

        Message message = new Message(stream(sb));

        assertThat(message.getFields("X-Long")).hasSize(1);
    }

    @Test
    public void signerShouldSignMessagesWithManyHeaderFields() throws Exception {
        StringBuilder sb = new StringBuilder("From: a@sender.example\r\n");
        for (int i = 0; i < 2500; i++) {
            sb.append("Received: hop ").append(i).append("\r\n");
        }
        sb.append("\r\nbody\r\n");

        // Only From is signed; the test checks only that signing completes and gives a
        // DKIM-Signature field.
        String field = new DKIMSigner("v=1; a=rsa-sha256; c=simple; d=sender.example; h=from; s=selector2;", TestKeys.privateKey)
            .sign(stream(sb));

        assertThat(field).startsWith("DKIM-Signature:");
    }

    /**
     * Builds a To field with the given number of recipients, one per folded line of about 20
     * octets. 5000 recipients make about 100,000 octets, over 64K, and 100,000 recipients make
     * about 2 MB.
     */
    private static StringBuilder longTo(int recipients) {
        StringBuilder sb = new StringBuilder("From: a@sender.example\r\nTo: r0@example.com");
        for (int i = 1; i < recipients; i++) {
            sb.append(",\r\n r").append(i).append("@example.com");
        }
        return sb.append("\r\n\r\nbody\r\n");
    }

    @Test
    public void shouldParseFoldedFieldLongerThan64K() throws Exception {
        Message message = new Message(stream(longTo(5000)));

        assertThat(message.getFields("To")).hasSize(1);
    }

    @Test
    public void signerShouldSignMessageWithFoldedFieldLongerThan64K() throws Exception {
        String field = new DKIMSigner("v=1; a=rsa-sha256; c=simple; d=sender.example; h=from:to; s=selector2;", TestKeys.privateKey)
            .sign(stream(longTo(5000)));

        assertThat(field).startsWith("DKIM-Signature:");
    }

    @Test
    public void shouldParseMoreThan4096HeaderFields() throws Exception {
        StringBuilder sb = new StringBuilder("From: a@example.com\r\n");
        for (int i = 0; i < 6000; i++) {
            sb.append("Received: hop ").append(i).append("\r\n");
        }
        sb.append("\r\nbody\r\n");

        Message message = new Message(stream(sb));

        assertThat(message.getFields("Received")).hasSize(6000);
    }

    @Test
    public void headerOverOneMegabyteShouldBeRejected() {
        // longTo(100_000) makes a header of roughly two megabytes, past the one-megabyte limit.
        assertThatThrownBy(() -> new Message(stream(longTo(100_000))))
            .isInstanceOf(MimeException.class)
            .hasMessageContaining("limit");
    }
}
