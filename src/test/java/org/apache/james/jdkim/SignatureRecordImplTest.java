/*
 * Exercises SignatureRecordImpl, the parsed form of a DKIM-Signature tag list, by feeding it
 * header values and checking three outcomes: acceptance, an IllegalStateException at construction,
 * or a failure that appears only later when a base64 value is decoded. Small factory helpers build
 * an otherwise valid record around one varied tag (d= and s=, i=, q= or z=), so each case isolates
 * a single rule. Several tests change the JVM-wide james.jdkim.strict.validation property or the
 * default Locale and restore it in a finally block, so the other tests run with the default strict
 * parsing. The tests share no other state.
 */
package org.apache.james.jdkim;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Locale;

import org.apache.james.jdkim.tagvalue.PublicKeyRecordImpl;
import org.apache.james.jdkim.tagvalue.SignatureRecordImpl;
import org.apache.james.jdkim.tagvalue.SignatureRecordTemplate;
import org.junit.Assert;
import org.junit.Test;

public class SignatureRecordImplTest {
    
    @Test
    public void testBasic() {
        // A complete record whose lines are folded with CRLF plus spaces must construct without
        // throwing; the test asserts nothing beyond that.
        new SignatureRecordImpl("v=1; a=rsa-sha256; c=relaxed/relaxed;\r\n" +
                "        d=gmail.com; s=beta;\r\n" +
                "        h=domainkey-signature:received:received:message-id:date:from:to:subject:mime-version:content-type;\r\n" +
                "        bh=9sd6eO/xnGLInYGPFN86r9q27iClGpwfkl4PBc5XEuQ=;\r\n" +
                "        b=tGQtBQg1sO+JKopOylApWLngylEqeMcXwCEUQN+S2PSpi9c1G9Nm5df9pMShus3iFaQb0PPvTfpw++cAC8/N0p3Gi/lVLc+Yh7xWEIPZ3Nxd3xqTQy7grIkBpV0q6559dEhhfFoEyLS0OK/IrqFIUVDRIMnsMjimXV7u+Sgoi7Q=");
    }

    @Test
    public void testWrongOrMissingVersion() {
        // This value has neither v= nor bh=, and the error must report a missing mandatory tag
        // with v in its message.
        assertThatThrownBy(() -> new SignatureRecordImpl("a=rsa-sha1; c=relaxed/relaxed;\r\n" +
                "        d=gmail.com; s=beta;\r\n" +
                "        h=domainkey-signature:received:received:message-id:date:from:to:subject:mime-version:content-type;\r\n" +
                "        b=Kw/TqnjB4L5ZC7DX1ibiNkuIw630uHZvzuozn/e6yTm3U8ObWEz/rJK5GO8RSrF56JrCA/xo8W2CGmyNmpQYbEpLl5P9/NcJSYUmln/O6GSa4Usyv4FdEU4FVjkyW0ToGFHNkw9Mm0urveA4Lcfk9gClJczXnvGBdiv/bkVBEJk="))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("mandatory")
                .hasMessageContaining("v");

        // Every tag is present and only v=2 differs, so the rejection must come from the version
        // check, with the bad value echoed in the message.
        assertThatThrownBy(() -> new SignatureRecordImpl("v=2; a=rsa-sha256; c=relaxed/relaxed;\r\n" +
                "        d=gmail.com; s=beta;\r\n" +
                "        h=domainkey-signature:received:received:message-id:date:from:to:subject:mime-version:content-type;\r\n" +
                "        bh=9sd6eO/xnGLInYGPFN86r9q27iClGpwfkl4PBc5XEuQ=;\r\n" +
                "        b=tGQtBQg1sO+JKopOylApWLngylEqeMcXwCEUQN+S2PSpi9c1G9Nm5df9pMShus3iFaQb0PPvTfpw++cAC8/N0p3Gi/lVLc+Yh7xWEIPZ3Nxd3xqTQy7grIkBpV0q6559dEhhfFoEyLS0OK/IrqFIUVDRIMnsMjimXV7u+Sgoi7Q="))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("Invalid")
                .hasMessageContaining("version")
                .hasMessageContaining("2");
    }

   
    @Test
    public void testMissingRequired() {
        // Only bh= is left out of an otherwise valid record, so the mandatory-tag error must name
        // bh.
        assertThatThrownBy(() -> new SignatureRecordImpl("v=1; a=rsa-sha256; c=relaxed/relaxed;\r\n" +
                "        d=gmail.com; s=beta;\r\n" +
                "        h=domainkey-signature:received:received:message-id:date:from:to:subject:mime-version:content-type;\r\n" +
                "        b=tGQtBQg1sO+JKopOylApWLngylEqeMcXwCEUQN+S2PSpi9c1G9Nm5df9pMShus3iFaQb0PPvTfpw++cAC8/N0p3Gi/lVLc+Yh7xWEIPZ3Nxd3xqTQy7grIkBpV0q6559dEhhfFoEyLS0OK/IrqFIUVDRIMnsMjimXV7u+Sgoi7Q="))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("mandatory")
                .hasMessageContaining("bh");
    }

    @Test
    public void testDomainMismatch() {
        // The i= domain ends with the same characters as d= but has no dot before them, so it is
        // neither the signing domain nor a subdomain; a suffix match without a dot boundary would
        // accept it.
        assertThatThrownBy(() -> new SignatureRecordImpl("v=1; a=rsa-sha256; c=relaxed/relaxed;\r\n" +
                "        d=gmail.com; s=beta; i=@agmail.com;\r\n" +
                "        h=domainkey-signature:received:received:message-id:date:from:to:subject:mime-version:content-type;\r\n" +
                "        bh=9sd6eO/xnGLInYGPFN86r9q27iClGpwfkl4PBc5XEuQ=;\r\n" +
                "        b=tGQtBQg1sO+JKopOylApWLngylEqeMcXwCEUQN+S2PSpi9c1G9Nm5df9pMShus3iFaQb0PPvTfpw++cAC8/N0p3Gi/lVLc+Yh7xWEIPZ3Nxd3xqTQy7grIkBpV0q6559dEhhfFoEyLS0OK/IrqFIUVDRIMnsMjimXV7u+Sgoi7Q="))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("domain mismatch");
    }

    @Test
    public void testMissingFrom() {
        // The i= value is a real subdomain here, so the only fault is that h= lists fram instead
        // of from; the assertion checks the exact message, so rewording that message breaks this
        // test.
        assertThatThrownBy(() -> new SignatureRecordImpl("v=1; a=rsa-sha256; c=relaxed/relaxed;\r\n" +
                "        d=gmail.com; s=beta; i=@subdomain.gmail.com;\r\n" +
                "        h=domainkey-signature:received:received:message-id:date:fram:to:subject:mime-version:content-type;\r\n" +
                "        bh=9sd6eO/xnGLInYGPFN86r9q27iClGpwfkl4PBc5XEuQ=;\r\n" +
                "        b=tGQtBQg1sO+JKopOylApWLngylEqeMcXwCEUQN+S2PSpi9c1G9Nm5df9pMShus3iFaQb0PPvTfpw++cAC8/N0p3Gi/lVLc+Yh7xWEIPZ3Nxd3xqTQy7grIkBpV0q6559dEhhfFoEyLS0OK/IrqFIUVDRIMnsMjimXV7u+Sgoi7Q="))
                .isInstanceOf(IllegalStateException.class)
                .hasMessage("From field not signed");
    }

    @Test
    public void testWrongHashSyntaxes() {
        // An a= value that lacks the hyphenated key-hash form must be refused during construction.
        assertThatThrownBy(() -> new SignatureRecordImpl("v=1; a=nothyphenedword; bh=abcdef; b=1235345987; h=from:to; s=select; d=example.com"))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("algorithm");
    }

    @Test
    public void algorithmsOutsideRfc6376ShouldBeRejected() {
        // Besides other hashes and key types, the list holds upper- and mixed-case forms of the
        // accepted names, so the algorithm match must be case-sensitive.
        String[] weak = {"rsa-md5", "rsa-md2", "rsa-sha512/256", "rsa-sha512", "rsa-sha384", "rsa-sha224",
                "rsa-SHA256", "RSA-SHA256", "Rsa-Sha1", "dsa-sha256", "rsa-sha3-256"};
        for (String a : weak) {
            // The .as label puts the rejected algorithm into the failure message, because the
            // lambda alone would not show which loop pass failed.
            assertThatThrownBy(() -> new SignatureRecordImpl("v=1; a=" + a + "; bh=abcdef; b=1235345987; h=from:to; s=select; d=example.com"))
                    .as("a=%s", a)
                    .isInstanceOf(IllegalStateException.class)
                    .hasMessageContaining("algorithm");
        }
        // Only rsa-sha256 and rsa-sha1, by their exact lower-case names, are accepted.
        new SignatureRecordImpl("v=1; a=rsa-sha256; bh=abcdef; b=1235345987; h=from:to; s=select; d=example.com");
        new SignatureRecordImpl("v=1; a=rsa-sha1; bh=abcdef; b=1235345987; h=from:to; s=select; d=example.com");
    }

    @Test
    public void testExpired() {
        // x=0 is an expiry at the epoch, long past, so construction itself must fail with an
        // expired message; the exception type is not checked here.
        assertThatThrownBy(() -> new SignatureRecordImpl("v=1; c=simple; h=from:to; s=select; d=example.com; a=rsa-sha1; x=0; bh=abcdef; b=1235345987;"))
                .hasMessageContaining("expired");
    }
    @Test
    public void should_parse_signature_with_newline_between_padding() {
        // Both bh= and b= are folded mid-value with CRLF and leading spaces, and the final = of b=
        // sits alone on its own continuation line, so decoding has to drop folding whitespace even
        // between the padding characters.
        String signature = "v=1; a=rsa-sha256; q=dns/txt; c=simple; s=selector2; d=messiah.edu; bh=6pQY\r\n" +
                "    5V6Dw8mCYWq017gfbpv+x2X4GvOhIIZtKw6iU6g=; h=date:from:subject; b=Axa\r\n" +
                "    8s/gTnnJ8em45KV/AQw33hQ4uYtBKiQp3dLq7oRFt+WmDZ5ZErPq4lBVXfP+IAvP+Au9\r\n" +
                "    1J8270ivn1J/6E0YqKntn4s1hjcNBPPRVohvmlcQ1mEMd6DuYDtWjDFwG2GWZwtilaPY\r\n" +
                "    2afhlTuAbHkn8nHm7MVtAGETO8QQ2zfD1NSGzKbNYP9I+hrDJq5ajka6PZn1d+mDhUH5\r\n" +
                "    Px8yScYqo5i8Z8GXaejSIu7RsLDuxtOO2cuClRi8MKGxc7MiGndMufXB8xbS1L80IFly\r\n" +
                "    unOVY5eBaqnnhF2YrDDQfZ6DTqorzX6D5dNjpjOG6AbsqkW83Drx0TTV/5M0raU1SIw=\r\n" +
                "    =";
        // Only non-empty decoded arrays are asserted here, not their contents.
        SignatureRecordImpl signatureRecord = new SignatureRecordImpl(signature);
        Assert.assertTrue(signatureRecord.getSignature().length > 0);
        Assert.assertTrue(signatureRecord.getBodyHash().length > 0);
    }

    @Test
    public void settersShouldRoundTripRawBytes() {
        // AA== is a minimal valid base64 value, used for both bh= and b= so that the setters below
        // have something to replace.
        SignatureRecordImpl record = new SignatureRecordImpl("v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=AA==; b=AA==");
        // The digest is 32 bytes of 0x08 and the signature mixes zero and high-bit bytes, so a
        // lossy text conversion on either path would change them.
        byte[] digest = new byte[32];
        byte[] signature = {0x00, 0x01, 0x02, (byte) 0xFF, 0x3D};
        Arrays.fill(digest, (byte) 0x08);
        record.setBodyHash(digest);
        record.setSignature(signature);

        // The getters must reflect the setter values, not the bh= and b= text parsed at
        // construction.
        assertThat(record.getBodyHash()).isEqualTo(digest);
        assertThat(record.getSignature()).isEqualTo(signature);
        // Re-parsing the serialized record must give back the same raw bytes.
        assertThat(new SignatureRecordImpl(record.toString()).getSignature()).isEqualTo(signature);
    }

    @Test
    public void nonNumericExpirationShouldBeASyntaxError() {
        // The same valid base is reused and x= is appended last, so only the expiration value
        // differs between cases.
        String base = "v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=AA==; b=AA==; ";
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "x="))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "x=abc"))
                .isInstanceOf(IllegalStateException.class);
        // A 13-digit value is rejected, unlike l= below, where an 11-digit value is clamped to
        // Integer.MAX_VALUE.
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "x=9999999999999"))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    public void nonNumericTimestampShouldBeASyntaxError() {
        String base = "v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=AA==; b=AA==; ";
        // An empty value and a bare minus sign both contain no digits, so both fail at
        // construction.
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "t="))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "t=-"))
                .isInstanceOf(IllegalStateException.class);
        // A proper value still parses.
        assertThat(new SignatureRecordImpl(base + "t=1234567890").getSignatureTimestamp()).isEqualTo(1234567890L);
    }

    @Test
    public void nonNumericBodyLengthShouldBeASyntaxError() {
        String base = "v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=AA==; b=AA==; ";
        // Neither an empty value nor a letter is a decimal number, so both are syntax errors
        // rather than a body length.
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "l="))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "l=a"))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    public void signedBodyLengthShouldBeASyntaxError() {
        // l= is an unsigned decimal integer: an explicit sign and "-0" are syntax errors.
        String base = "v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=AA==; b=AA==; ";
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "l=-1"))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "l=-5"))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "l=+5"))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "l=-0"))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    public void bodyLengthBeyondIntegerRangeShouldBeClamped() {
        String base = "v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=AA==; b=AA==; ";
        // Overflows an int, so the limit is clamped rather than thrown.
        assertThat(new SignatureRecordImpl(base + "l=99999999999").getBodyHashLimit()).isEqualTo(Integer.MAX_VALUE);
        // Leading zeros are allowed and the value still fits an int.
        assertThat(new SignatureRecordImpl(base + "l=0000000000000000042").getBodyHashLimit()).isEqualTo(42);
        // A zero limit is a valid (if useless) record.
        assertThat(new SignatureRecordImpl(base + "l=0").getBodyHashLimit()).isEqualTo(0);
    }

    @Test
    public void identityWithoutExactlyOneAtShouldBeRejected() {
        String base = "v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=AA==; b=AA==; ";
        // A value with no @ cannot be split into a local part and a domain.
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "i=.example.com"))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "i==40@example.com"))
                .isInstanceOf(IllegalStateException.class);
        // Not in the signing domain (and not a subdomain of it).
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "i=joe@badexample.com"))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    public void identityInDomainOrSubdomainShouldBeAccepted() {
        String base = "v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=AA==; b=AA==; ";
        // Case-insensitive domain match.
        assertThat(new SignatureRecordImpl(base + "i=joe@Example.COM").getIdentityLocalPart()).isEqualTo("joe");
        // An identity that starts with @ has an empty local part, returned as an empty string
        // rather than null, and mail.example.com passes as a subdomain of d=example.com.
        assertThat(new SignatureRecordImpl(base + "i=@mail.example.com").getIdentityLocalPart()).isEqualTo("");
    }

    @Test
    public void identityCheckShouldNotDependOnTheDefaultLocale() throws Exception {
        // "I" lower-cases to a dotless 'ı' in tr-TR, which would make the domain check fail.
        Locale saved = Locale.getDefault();
        // The default Locale is JVM-wide, so it is saved first and restored in finally; without
        // that, the Turkish locale would carry into later tests.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            // The template checks the identity domain against the signing domain.
            new SignatureRecordTemplate("v=1; s=sel; d=Mail.Example.Com; a=rsa-sha256; h=from; i=@MAIL.EXAMPLE.COM");
            // The full parse and the identity used during verification shouldn't throw either.
            SignatureRecordImpl sign = new SignatureRecordImpl("v=1; s=sel; d=Mail.Example.Com; a=rsa-sha256; h=from; bh=AA==; b=AA==; i=@MAIL.EXAMPLE.COM");
            // The test only requires that this call returns without an exception under tr-TR,
            // using a placeholder public key record.
            DKIMVerifier.apply(new PublicKeyRecordImpl("v=DKIM1; k=rsa; t=s; p=AAAA"), sign);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void signatureWithCharactersOutsideTheBase64AlphabetShouldNotDecode() {
        // '.' isn't in the base64 alphabet, so the signature can't be decoded.
        SignatureRecordImpl record = new SignatureRecordImpl("v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=AA==; b=AA.AA");
        // Construction succeeds even with a bad b= value; the failure appears only when
        // getSignature decodes it, and it is an IllegalArgumentException rather than the
        // IllegalStateException used for syntax errors.
        assertThatThrownBy(record::getSignature)
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    public void bodyHashWithDataAfterThePaddingShouldNotDecode() {
        // Whitespace around the value is tolerated, but the extra = characters after the AA==
        // padding make getBodyHash fail when it decodes.
        SignatureRecordImpl record = new SignatureRecordImpl("v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh= AA== === ; b=AA==");
        assertThatThrownBy(record::getBodyHash)
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    public void base64FoldedBetweenThePaddingCharactersShouldDecode() {
        // The 43-character bh= value is folded before its single padding =, and b= has a space
        // between its two padding characters; both must still decode, to 32 bytes and to one zero
        // byte.
        SignatureRecordImpl record = new SignatureRecordImpl("v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU\r\n =; b=AA= =");
        assertThat(record.getBodyHash()).hasSize(32);
        assertThat(record.getSignature()).containsExactly(0x00);
    }

    /**
     * Both expected strings keep every other character as written, including the space before = in
     * "b =", so the output is the input with only the b= value and the whitespace after it cut
     * out.
     */
    @Test
    public void toUnsignedStringShouldEmptyOnlyTheBTag() {
        // Only the b= value is removed, not a tag ending with b like xb=, nor a "b=" inside another tag's value.
        assertThat(new SignatureRecordImpl("v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=AA==; xb=1; b=AA==").toUnsignedString())
            .isEqualTo("v=1; a=rsa-sha256; d=example.com; s=s; h=from; bh=AA==; xb=1; b=");
        // The folded b= value and the FWS after it are removed.
        assertThat(new SignatureRecordImpl("v=1; b = AA\r\n BB ; a=rsa-sha256; d=example.com; s=s; h=from:b=:x; bh=AA==").toUnsignedString())
            .isEqualTo("v=1; b =; a=rsa-sha256; d=example.com; s=s; h=from:b=:x; bh=AA==");
    }

    @Test
    public void expirationNotAfterTimestampShouldBeRejected() {
        // Times are in whole seconds; t= is 1000 seconds ahead in the first two cases, so only the
        // order of x= against t= decides the outcome.
        long now = System.currentTimeMillis() / 1000;
        String base = "v=1; a=rsa-sha256; d=example.com; s=sel; h=from; bh=AA==; b=AA==; ";
        // x= before t= is rejected.
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "t=" + (now + 1000) + "; x=" + (now + 500)))
            .isInstanceOf(IllegalStateException.class);
        // x= equal to t= leaves no validity window.
        assertThatThrownBy(() -> new SignatureRecordImpl(base + "t=" + (now + 1000) + "; x=" + (now + 1000)))
            .isInstanceOf(IllegalStateException.class);
        // x= after t= is a valid record.
        new SignatureRecordImpl(base + "t=" + now + "; x=" + (now + 1000));
    }

    // d= and s= must be well-formed domain names: labels of letters, digits and hyphens,
    // with no leading or trailing hyphen.
    private static SignatureRecordImpl record(String d, String s) {
        // Every tag except d= and s= is fixed and valid, so an exception can only come from those
        // two values.
        return new SignatureRecordImpl("v=1; a=rsa-sha256; c=relaxed/relaxed; d=" + d + "; s=" + s + "; h=from:subject; bh=AAAA; b=AAAA");
    }

    /**
     * 64 copies of a, one more than the 63-character label limit named in a later test.
     */
    private static final String LONG_LABEL = new String(new char[64]).replace('\0', 'a');
    /**
     * 130 repetitions of a. followed by com gives 263 characters; the String overload of replace
     * is needed because each null char becomes two characters.
     */
    private static final String LONG_NAME = new String(new char[130]).replace("\0", "a.") + "com";

    @Test
    public void malformedSdidAndSelectorAreSyntaxErrors() {
        // Each pair has one bad value and one valid one: a trailing or leading dot, an empty
        // label, a single-label domain, a leading or trailing hyphen, an underscore, whitespace,
        // an over-long label or an over-long name.
        String[][] invalid = {
            {"a.", "sel"}, {".example.com", "sel"}, {"example..com", "sel"}, {"com", "sel"},
            {"-example.com", "sel"}, {"example-.com", "sel"}, {"m_ail.example.com", "sel"},
            {LONG_LABEL + ".com", "sel"}, {LONG_NAME, "sel"},
            {"example.com", "-sel"}, {"example.com", "sel."}, {"example.com", "a_b"},
            {"example.com", "a b"}, {"example.com", LONG_LABEL},
        };
        for (String[] ds: invalid) {
            // With the property unset, strict validation applies, so every pair must fail at
            // construction.
            assertThatThrownBy(() -> record(ds[0], ds[1]))
                .as("d=%s s=%s", ds[0], ds[1])
                .isInstanceOf(IllegalStateException.class);
        }
    }

    @Test
    public void wellFormedSdidAndSelectorAreAccepted() {
        record("example.com", "sel");
        record("Mail.Example.COM", "sel-2024.a1"); // case-insensitive, embedded digits & hyphens
        record("123.example.com", "1");            // a numeric label is fine
        record("xn--bcher-kva.example", "s");      // an xn-- punycode label (no leading/trailing '-')
    }

    @Test
    public void malformedSdidAndSelectorAreAcceptedWithoutStrictValidation() {
        // The flag is a system property and so process-wide; clearing it in finally keeps this
        // relaxed mode from reaching other tests even when an assertion fails.
        System.setProperty("james.jdkim.strict.validation", "false");
        try {
            record("example.com", "google_2024"); // an underscore in the selector
            record("m_ail.example.com", "sel");   // an underscore in the SDID
        } finally {
            System.clearProperty("james.jdkim.strict.validation");
        }
    }

    @Test
    public void sdidAndSelectorMustStillFormADnsNameWithoutStrictValidation() {
        System.setProperty("james.jdkim.strict.validation", "false");
        try {
            // The relaxed mode only lifts character rules such as the underscore ban, so these
            // structural faults still fail; the last selector is 120 copies of a. plus a, 241
            // characters.
            String[][] invalid = {
                {"example.com", ":"},                    // illegal character
                {"example.com", "a..b"},                 // empty label
                {"example.com", "a b"},                  // whitespace
                {"example.com", LONG_LABEL},             // label over 63 characters
                {"example..com", "sel"},                 // empty domain label
                {"com", "sel"},                          // single-label domain
                {"example.com", repeat("a.", 120) + "a"} // name too long
            };
            for (String[] ds: invalid) {
                assertThatThrownBy(() -> record(ds[0], ds[1]))
                    .as("d=%s s=%s", ds[0], ds[1])
                    .isInstanceOf(IllegalStateException.class);
            }
        } finally {
            System.clearProperty("james.jdkim.strict.validation");
        }
    }

    // i= must be a well-formed identity: an optional local-part, "@", and a domain with no empty label.
    private static SignatureRecordImpl recordWithIdentity(String i) {
        // Only i= varies and d=example.com is fixed, so the accepted cases use example.com or one
        // of its subdomains.
        return new SignatureRecordImpl("v=1; a=rsa-sha256; c=relaxed/relaxed; d=example.com; s=sel; h=from:subject; "
                + "i=" + i + "; bh=AAAA; b=AAAA");
    }

    @Test
    public void malformedIdentityIsASyntaxError() {
        // Each entry breaks one rule in either the domain or the local part while the other half
        // stays valid.
        String[] invalid = {
            "\"j=20oe\"@-a.example.com", // domain label starting with a hyphen
            "x@sub..example.com",        // empty domain label
            "x@.example.com",            // leading dot
            "\"a\"b@sub.example.com",    // quotes mixed with a local-part
            "a..b@example.com",          // malformed dot-atom local-part
            ".a@example.com",            // malformed dot-atom local-part
            "a.@example.com",            // malformed dot-atom local-part
        };
        for (String i: invalid) {
            assertThatThrownBy(() -> recordWithIdentity(i))
                .as("i=%s", i)
                .isInstanceOf(IllegalStateException.class);
        }
    }

    @Test
    public void wellFormedIdentityIsAccepted() {
        recordWithIdentity("@example.com");
        recordWithIdentity("joe@example.com");
        recordWithIdentity("j.o-e+tag@sub.Example.COM"); // valid dot-atom, subdomain, local-part case
        recordWithIdentity("\"j=20oe\"@sub.example.com"); // quoted-string local-part
        new SignatureRecordImpl("v=1; a=rsa-sha256; d=example.com; s=sel; h=from; bh=AAAA; b=AAAA"); // i= omitted
    }

    @Test
    public void malformedIdentityIsAcceptedWithoutStrictValidation() {
        System.setProperty("james.jdkim.strict.validation", "false");
        try {
            // The same doubled dot that strict mode rejects is accepted once the property is
            // false.
            recordWithIdentity("a..b@example.com");  // malformed dot-atom local-part
        } finally {
            System.clearProperty("james.jdkim.strict.validation");
        }
    }

    // q= is a colon-separated list of query methods such as dns/txt, dns, or x-<name>/<option>.
    private static SignatureRecordImpl recordWithQuery(String q) {
        // Only q= varies; every other tag is fixed and valid.
        return new SignatureRecordImpl("v=1; a=rsa-sha256; c=relaxed/relaxed; d=example.com; s=sel; h=from:subject; q=" + q + "; bh=AAAA; b=AAAA");
    }

    @Test
    public void malformedQueryMethodsAreASyntaxError() {
        // The first four cover a leading hyphen on a method name and empty entries at the start,
        // end and middle of the colon-separated list.
        String[] invalid = {
            "-x/y:dns/txt", ":dns/txt", "dns/txt:", "dns/txt::dns/txt",
            "/txt",      // empty method name
            "x-/y:dns/txt", // empty x- tag-name
            "dns/t|xt"   // illegal character in a method
        };
        for (String q: invalid) {
            assertThatThrownBy(() -> recordWithQuery(q))
                .as("q=%s", q)
                .isInstanceOf(IllegalStateException.class);
        }
    }

    @Test
    public void wellFormedQueryMethodsAreAccepted() {
        recordWithQuery("dns/txt");
        recordWithQuery("dns");
        recordWithQuery("x-foo/bar:dns/txt");      // unknown x- method
        recordWithQuery("dns/txt : x-other");       // FWS around the colon
        recordWithQuery("dns/txt:\r\n x-other");    // FWS across lines
    }

    @Test
    public void malformedQueryMethodsAreAcceptedWithoutStrictValidation() {
        System.setProperty("james.jdkim.strict.validation", "false");
        try {
            // Without strict validation the malformed list still yields two methods.
            SignatureRecordImpl record = recordWithQuery("dns/txt:-x/y:");
            // The input has three colon-separated pieces, the last of them empty, yet only two
            // methods come back.
            Assert.assertEquals(2, record.getRecordLookupMethods().size());
        } finally {
            System.clearProperty("james.jdkim.strict.validation");
        }
    }

    // z= is a non-empty `|`-separated list of copied header fields, each "name:<qp-value>".
    private static SignatureRecordImpl recordWithCopiedFields(String z) {
        // Only z= varies; every other tag is fixed and valid.
        return new SignatureRecordImpl("v=1; a=rsa-sha256; c=relaxed/relaxed; d=example.com; s=sel; h=from:subject; z=" + z + "; bh=AAAA; b=AAAA");
    }

    @Test
    public void malformedCopiedFieldsAreASyntaxError() {
        String[] invalid = {
            "|", "||", "|\r\n |",  // empty fields in the list
            "From:a|",             // empty field after the final bar
            "From",                // missing the colon separator
            "|From:a",             // empty field at the start of the list
            ":a"                   // empty field name
        };
        for (String z: invalid) {
            // Strict mode applies here, so each malformed list must fail at construction.
            assertThatThrownBy(() -> recordWithCopiedFields(z))
                .as("z=%s", z)
                .isInstanceOf(IllegalStateException.class);
        }
    }

    @Test
    public void wellFormedCopiedFieldsAreAccepted() {
        recordWithCopiedFields("From:foo@example.com|Subject:demo=20run"); // two fields, "=20" allowed
        recordWithCopiedFields("From: foo@example.com");                   // FWS inside the value
        recordWithCopiedFields("To:");                                     // empty value
        recordWithCopiedFields("From:foo@example.com|\r\n To:bar@example.com"); // FWS between fields
    }

    @Test
    public void malformedCopiedFieldsAreAcceptedWithoutStrictValidation() {
        System.setProperty("james.jdkim.strict.validation", "false");
        try {
            // Empty fields between bars no longer fail once the property is false.
            recordWithCopiedFields("||"); // empty fields tolerated
        } finally {
            System.clearProperty("james.jdkim.strict.validation");
        }
    }

    /**
     * Concatenates s the given number of times into a builder sized up front; zero times yields an
     * empty string, and repeat("a=20", 16384) yields 65536 characters.
     */
    private static String repeat(String s, int times) {
        StringBuilder sb = new StringBuilder(s.length() * times);
        for (int k = 0; k < times; k++) {
            sb.append(s);
        }
        return sb.toString();
    }

    @Test
    public void utf8IdentityAndCopiedFieldsAreAccepted() {
        // "jérôme" as UTF-8 bytes, one char per byte.
        String local = "j\u00C3\u00A9r\u00C3\u00B4me";
        // Eight-bit characters in i= come back from getIdentity exactly as given.
        assertEquals(local + "@example.com", recordWithIdentity(local + "@example.com").getIdentity().toString());
        recordWithCopiedFields("From:" + local + "@example.com|Subject:" + local);
        // The same characters are also accepted inside the option of an x- query method.
        recordWithQuery("x-foo/" + local + ":dns/txt");
    }

    @Test
    public void longValuesDoNotOverflowTheStack() {
        // Long values must parse without overflowing the stack.
        recordWithCopiedFields("Subject:" + repeat("a=20", 16384));
        recordWithCopiedFields("Subject:" + repeat("a ", 32768) + "a");
        recordWithQuery("x-foo/" + repeat("a=20", 16384));
        // A dot-atom local part of 32769 labels, followed by an equally long quoted-string local
        // part.
        recordWithIdentity(repeat("a.", 32768) + "a@example.com");
        recordWithIdentity("\"" + repeat("a=20", 16384) + "\"@example.com");
    }

    @Test
    public void illFormedUtf8IdentityIsASyntaxError() {
        String[] invalid = {
            "\"\u0080\"@example.com",   // a lone UTF-8 continuation byte
            "\"=80\"@example.com",      // a lone continuation byte in quoted-printable form
            "\u00C3@example.com",       // a truncated sequence
            "\u00C0\u00AF@example.com", // an overlong sequence
            "\u00ED\u00A0\u0080@example.com", // a UTF-16 surrogate
            "\u00FF@example.com",       // an invalid lead byte
        };
        // The =80 entry fails just as the raw byte does, so the UTF-8 check applies to the bytes
        // after quoted-printable decoding.
        for (String i: invalid) {
            assertThatThrownBy(() -> recordWithIdentity(i))
                .as("i=%s", i)
                .isInstanceOf(IllegalStateException.class);
        }
    }

    @Test
    public void illFormedUtf8CopiedFieldIsASyntaxError() {
        // The third case puts the truncated sequence in the second field, so a check that looked
        // only at the first field would miss it.
        for (String z: new String[]{"Subject:\u0080", "Subject:=80", "From:a@example.com|Subject:\u00C3"}) {
            assertThatThrownBy(() -> recordWithCopiedFields(z))
                .as("z=%s", z)
                .isInstanceOf(IllegalStateException.class);
        }
    }

    @Test
    public void equalsInCopiedFieldNameIsNotQuotedPrintable() {
        // An '=' in the field name isn't decoded as quoted-printable.
        for (String z: new String[]{"xb=x:X", "x=:y", "x=80:y", "=:", "z:|=:|!:|T:"}) {
            // The last list has four fields, one of whose names is the single character =, each
            // with an empty value; none of these may throw.
            assertThatCode(() -> recordWithCopiedFields(z))
                .as("z=%s", z)
                .doesNotThrowAnyException();
        }
    }

    @Test
    public void wellFormedUtf8IdentityIsStillAccepted() {
        // "δ" in UTF-8, given raw or quoted-printable, comes back as the raw UTF-8 characters.
        assertThat(recordWithIdentity("\u00CE\u00B4@example.com").getIdentity().toString()).isEqualTo("\u00CE\u00B4@example.com");
        assertThat(recordWithIdentity("=CE=B4@example.com").getIdentity().toString()).isEqualTo("\u00CE\u00B4@example.com");
        // Copied fields accept the same character in quoted-printable form and in raw UTF-8 form.
        recordWithCopiedFields("Subject:=CE=B4|To:\u00CE\u00B4@example.com");
    }
}
