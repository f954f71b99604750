/*
 * Signs a fixed message with the test key through DKIMSigner and checks the Result types
 * DKIMVerifier gives. The verifier is given a key retriever lambda. KEY returns a matching key
 * record, and other lambdas return no record, an empty key, a mismatched hash list or an I/O
 * failure. sign places the new field on top of the message, so each test then edits the signed
 * text to check which changes break the signature.
 */
package org.apache.james.jdkim;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.james.jdkim.api.PublicKeyRecordRetriever;
import org.apache.james.jdkim.api.Result;
import org.junit.Test;

public class DKIMVerifierTest {

    /**
     * The body has doubled spaces and trailing empty lines, and the Subject has a folded line, so
     * simple and relaxed canonicalisation give different hashes.
     */
    private static final String MESSAGE = "From: Joe <joe@example.com>\r\nTo: ann@example.org\r\n"
            + "Subject:  Hello \r\n\tthere\r\n\r\nHi  Ann,\r\n\r\nsee you.  \r\n\r\n\r\n";

    private static final PublicKeyRecordRetriever KEY =
        (method, selector, domain) -> Collections.singletonList("v=DKIM1; k=rsa; p=" + TestKeys.PUBLIC_KEY_BASE64);

    private static String sign(String template, String message) throws Exception {
        // The signer returns only the DKIM-Signature field, which is joined to the message with
        // CRLF.
        return new DKIMSigner(template, TestKeys.privateKey).sign(stream(message)) + "\r\n" + message;
    }

    private static List<Result> verify(PublicKeyRecordRetriever retriever, String message) throws Exception {
        return new DKIMVerifier(retriever).verify(stream(message));
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static Result.Type only(List<Result> results) {
        // Fails unless exactly one signature result came back.
        assertThat(results).hasSize(1);
        return results.get(0).getType();
    }

    @Test
    public void signedMessageShouldVerifyInEveryCanonicalizationAndLineEndForm() throws Exception {
        for (String c : new String[] {"simple/simple", "relaxed/relaxed", "relaxed/simple", "simple/relaxed"}) {
            String signed = sign("v=1; a=rsa-sha256; c=" + c + "; d=example.com; h=from:to:subject; s=sel;", MESSAGE);

            assertThat(only(verify(KEY, signed))).as(c).isEqualTo(Result.Type.PASS);
            // The same signed text with bare LF line ends must still pass.
            assertThat(only(verify(KEY, signed.replace("\r\n", "\n")))).as(c).isEqualTo(Result.Type.PASS);
        }
    }

    @Test
    public void bareLfMessageShouldBeSignedAsItsCrlfForm() throws Exception {
        String template = "v=1; a=rsa-sha1; c=relaxed; d=example.com; h=from:subject; s=sel;";
        // The signer sees bare LF lines, but the verifier below gets the CRLF message, so both
        // must hash the same form.
        String field = new DKIMSigner(template, TestKeys.privateKey).sign(stream(MESSAGE.replace("\r\n", "\n")));

        assertThat(only(verify(KEY, field + "\r\n" + MESSAGE))).isEqualTo(Result.Type.PASS);
    }

    @Test
    public void changedBodyOrSignedHeaderShouldFail() throws Exception {
        String signed = sign("v=1; a=rsa-sha256; c=relaxed/simple; d=example.com; h=from:subject; s=sel;", MESSAGE);

        // The default simple body canonicalisation keeps the extra space, so the body hash
        // changes.
        assertThat(only(verify(KEY, signed.replace("see you", "see  you")))).isEqualTo(Result.Type.FAIL);
        assertThat(only(verify(KEY, signed.replace("Hello", "Hullo")))).isEqualTo(Result.Type.FAIL);
        // To is not in h=, and relaxed header canonicalization ignores WSP runs.
        assertThat(only(verify(KEY, signed.replace("ann@example.org", "bob@example.org")))).isEqualTo(Result.Type.PASS);
        assertThat(only(verify(KEY, signed.replace("Subject:  Hello", "SUBJECT: Hello")))).isEqualTo(Result.Type.PASS);
    }

    @Test
    public void addedFieldOfASignedNameShouldFail() throws Exception {
        String signed = sign("v=1; a=rsa-sha256; d=example.com; h=from:subject; s=sel;", MESSAGE);

        // The signer hashed the bottom Subject; a new one below it is hashed in its place.
        assertThat(only(verify(KEY, signed.replace("\r\n\r\nHi", "\r\nSubject: other\r\n\r\nHi"))))
            .isEqualTo(Result.Type.FAIL);
    }

    @Test
    public void bodyLengthLimitShouldLeaveAppendedTextUnchecked() throws Exception {
        // l=10 covers exactly "Hi  Ann,\r\n", the first ten octets of the simple-canonicalised
        // body.
        String signed = sign("v=1; a=rsa-sha256; d=example.com; h=from; s=sel; l=10;", MESSAGE);

        assertThat(only(verify(KEY, signed + "appended\r\n"))).isEqualTo(Result.Type.PASS);
        // "Hi Anne" has the same length but changes octets inside the first ten, so the body hash
        // fails.
        assertThat(only(verify(KEY, signed.replace("Hi  Ann", "Hi Anne")))).isEqualTo(Result.Type.FAIL);
    }

    @Test
    public void keyProblemsShouldGiveErrors() throws Exception {
        String signed = sign("v=1; a=rsa-sha256; d=example.com; h=from; s=sel;", MESSAGE);

        // An empty record list and an empty p= are permanent errors, as is a key whose h= lists
        // only sha1 when rsa-sha256 is used; an IOException from the retriever is temporary.
        assertThat(only(verify((m, s, d) -> Collections.emptyList(), signed))).isEqualTo(Result.Type.PERMERROR);
        assertThat(only(verify((m, s, d) -> Collections.singletonList("v=DKIM1; p="), signed)))
            .isEqualTo(Result.Type.PERMERROR);
        assertThat(only(verify((m, s, d) -> Collections.singletonList("v=DKIM1; h=sha1; p=" + TestKeys.PUBLIC_KEY_BASE64),
            signed))).isEqualTo(Result.Type.PERMERROR);
        assertThat(only(verify((m, s, d) -> {
            throw new IOException("timeout");
        }, signed))).isEqualTo(Result.Type.TEMPERROR);
    }

    @Test
    public void eachSignatureFieldShouldGiveItsOwnResult() throws Exception {
        String signed = sign("v=1; a=rsa-sha256; d=example.com; h=from; s=sel;", MESSAGE);

        // The extra field lacks h=, bh= and b=, so it gives a permanent error. Results follow
        // field order, and a message with no field gives none.
        List<Result> results = verify(KEY, "DKIM-Signature: v=1; a=rsa-sha256; d=example.com; s=sel\r\n" + signed);

        assertThat(results).extracting(Result::getType).containsExactly(Result.Type.PERMERROR, Result.Type.PASS);
        assertThat(results.get(0).getHeaderTextWithReason()).contains("mandatory");
        assertThat(verify(KEY, MESSAGE)).isEmpty();
    }
}
