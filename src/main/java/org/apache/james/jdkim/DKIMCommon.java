package org.apache.james.jdkim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.james.jdkim.api.SignatureRecord;
import org.apache.james.jdkim.canon.RelaxedBodyCanonicalizer;
import org.apache.james.jdkim.canon.SimpleBodyCanonicalizer;
import org.apache.james.jdkim.impl.Message;

/**
 * The hashing that signer and verifier share (RFC 6376 3.4, 3.7, 5.4).
 */
final class DKIMCommon {

    private DKIMCommon() {
    }

    /**
     * SHA256withRSA or SHA1withRSA, as a= says.
     */
    static String signatureAlgorithm(SignatureRecord sign) {
        return sign.getHashAlgo().toString().toUpperCase(Locale.ROOT) + "with"
                + sign.getHashKeyType().toString().toUpperCase(Locale.ROOT);
    }

    /**
     * The hash of the body, canonicalized as c= says and cut at l=.
     */
    static byte[] bodyHash(SignatureRecord sign, InputStream body) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("sha1".contentEquals(sign.getHashAlgo()) ? "SHA-1" : "SHA-256");
        int limit = sign.getBodyHashLimit();
        OutputStream limited = new OutputStream() {
            private long left = limit < 0 ? Long.MAX_VALUE : limit;

            @Override
            public void write(int b) {
                if (left > 0) {
                    left--;
                    digest.update((byte) b);
                }
            }
        };
        OutputStream canonicalizer = "relaxed".contentEquals(sign.getBodyCanonicalisationMethod())
                ? new RelaxedBodyCanonicalizer(limited) : new SimpleBodyCanonicalizer(limited);
        byte[] buffer = new byte[8192];
        for (int n; (n = body.read(buffer)) != -1;) {
            canonicalizer.write(buffer, 0, n);
        }
        canonicalizer.close();
        return digest.digest();
    }

    /**
     * Feeds the signed header fields to the signature: for each h= name the last instance not
     * used yet, then the DKIM-Signature field with an empty b=, without its CRLF.
     */
    static void updateSignature(Signature signature, SignatureRecord sign, Message message, String unsignedField)
            throws SignatureException {
        boolean relaxed = "relaxed".contentEquals(sign.getHeaderCanonicalisationMethod());
        Map<String, Integer> used = new HashMap<>();
        for (CharSequence name : sign.getHeaders()) {
            List<String> fields = message.getFields(name.toString());
            int instance = used.merge(canonicalizeName(name.toString()), 1, Integer::sum);
            if (instance <= fields.size()) {
                String field = canonicalizeField(fields.get(fields.size() - instance), relaxed) + "\r\n";
                signature.update(field.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        signature.update(canonicalizeField(unsignedField, relaxed).getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Header field canonicalization (RFC 6376 3.4.1, 3.4.2): simple keeps the field as it is;
     * relaxed lower-cases the name, unfolds, makes WSP runs one SP and drops WSP around the colon
     * and at the end.
     */
    static String canonicalizeField(String field, boolean relaxed) {
        if (!relaxed) {
            return field;
        }
        int colon = field.indexOf(':');
        String name = canonicalizeName(field.substring(0, colon == -1 ? field.length() : colon));
        String value = colon == -1 ? "" : field.substring(colon + 1).replace("\r\n", "").replaceAll("[ \t]+", " ");
        return name.trim() + ":" + value.replaceAll("^ | $", "");
    }

    private static String canonicalizeName(String name) {
        StringBuilder lower = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            lower.append(Message.toAsciiLowerCase(name.charAt(i)));
        }
        return lower.toString();
    }
}
