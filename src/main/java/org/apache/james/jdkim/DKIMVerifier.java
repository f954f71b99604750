/*
 * Reads the message once and keeps its whole body in memory, then checks each DKIM-Signature field
 * against it in turn: parse the tag list, fetch the key record and check that it fits, compare the
 * body hash, then verify the header signature. Problems become the result's type instead of
 * exceptions: parse, key-fit and bad-key errors give PERMERROR, an IOException from the lookup
 * gives TEMPERROR, and mismatches give FAIL. The retriever is the only state; it is set at
 * construction and used by every call.
 */
package org.apache.james.jdkim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.james.jdkim.api.PublicKeyRecordRetriever;
import org.apache.james.jdkim.api.Result;
import org.apache.james.jdkim.api.SignatureRecord;
import org.apache.james.jdkim.impl.DNSPublicKeyRecordRetriever;
import org.apache.james.jdkim.impl.Message;
import org.apache.james.jdkim.tagvalue.PublicKeyRecordImpl;
import org.apache.james.jdkim.tagvalue.SignatureRecordImpl;
import org.apache.james.mime4j.MimeException;

/**
 * Checks each DKIM-Signature field of a message against the key its signer published.
 */
public class DKIMVerifier {

    private final PublicKeyRecordRetriever publicKeyRecordRetriever;

    public DKIMVerifier() {
        this(new DNSPublicKeyRecordRetriever());
    }

    public DKIMVerifier(PublicKeyRecordRetriever publicKeyRecordRetriever) {
        this.publicKeyRecordRetriever = publicKeyRecordRetriever;
    }

    /**
     * Checks that a key record fits a signature (RFC 6376 3.6.1, 6.1.2); throws
     * IllegalStateException when it does not.
     */
    public static void apply(PublicKeyRecordImpl key, SignatureRecord sign) {
        if (key.isRevoked()) {
            throw new IllegalStateException("Key revoked");
        }
        if (!key.getKeyType().contentEquals(sign.getHashKeyType())) {
            throw new IllegalStateException("Key type " + key.getKeyType() + " does not fit the signature");
        }
        List<String> hashes = key.getAcceptableHashMethods();
        // Null means the key record has no h=, so any hash is allowed; otherwise the a= hash name,
        // such as sha256, must be listed.
        if (hashes != null && !hashes.contains(sign.getHashAlgo().toString())) {
            throw new IllegalStateException("Key does not allow hash " + sign.getHashAlgo());
        }
        if (!key.getServiceTypes().contains("email") && !key.getServiceTypes().contains("*")) {
            throw new IllegalStateException("Key is not for email");
        }
        String identity = sign.getIdentity().toString();
        if (key.getFlags().contains("s")
                && !identity.substring(identity.indexOf('@') + 1).equalsIgnoreCase(sign.getDToken().toString())) {
            throw new IllegalStateException("Key allows no subdomain in the identity: " + identity);
        }
    }

    /**
     * @return one result per DKIM-Signature field, in message order
     */
    public List<Result> verify(InputStream is) throws IOException, MimeException {
        Message message = new Message(is);
        // The body stream can be read only once, but every signature hashes it again with its own
        // c=, a= and l=, so it is buffered first.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = message.getBodyInputStream().read(buffer)) != -1;) {
            body.write(buffer, 0, n);
        }
        List<Result> results = new ArrayList<>();
        for (String field : message.getFields("DKIM-Signature")) {
            results.add(verify(message, field, body.toByteArray()));
        }
        return results;
    }

    private Result verify(Message message, String field, byte[] body) throws IOException {
        // With no colon, colon + 1 is 0 and the whole field is parsed as the tag list.
        int colon = field.indexOf(':');
        SignatureRecordImpl sign;
        try {
            sign = new SignatureRecordImpl(field.substring(colon + 1));
        } catch (IllegalStateException e) {
            // The record is null here, so the header text leaves out header.d, header.s and
            // header.b.
            return new Result(e.getMessage(), field, null, Result.Type.PERMERROR);
        }
        PublicKeyRecordImpl key;
        try {
            key = publicKeyRecord(sign);
            apply(key, sign);
        } catch (IOException e) {
            // Only the retriever throws IOException here; the lookup may succeed later, so the
            // result is temporary.
            return new Result("Key lookup failed: " + e.getMessage(), field, sign, Result.Type.TEMPERROR);
        } catch (IllegalStateException e) {
            return new Result(e.getMessage(), field, sign, Result.Type.PERMERROR);
        }
        try {
            if (!Arrays.equals(DKIMCommon.bodyHash(sign, new ByteArrayInputStream(body)), sign.getBodyHash())) {
                return new Result("body hash did not verify", field, sign, Result.Type.FAIL);
            }
            Signature signature = Signature.getInstance(DKIMCommon.signatureAlgorithm(sign));
            signature.initVerify(key.getPublicKey());
            // The field name is kept as written in the message, because simple header
            // canonicalization hashes it unchanged; only b= is emptied.
            DKIMCommon.updateSignature(signature, sign, message, field.substring(0, colon + 1) + sign.toUnsignedString());
            if (!signature.verify(sign.getSignature())) {
                return new Result("signature did not verify", field, sign, Result.Type.FAIL);
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            return new Result(e.getMessage(), field, sign, Result.Type.PERMERROR);
        } catch (GeneralSecurityException e) {
            return new Result("signature did not verify: " + e.getMessage(), field, sign, Result.Type.FAIL);
        }
        return new Result(sign);
    }

    private PublicKeyRecordImpl publicKeyRecord(SignatureRecord sign) throws IOException {
        // The first q= method that is dns/txt or dns is used, and any others are skipped.
        for (CharSequence method : sign.getRecordLookupMethods()) {
            if ("dns/txt".contentEquals(method) || "dns".contentEquals(method)) {
                List<String> records = publicKeyRecordRetriever.getRecords(method, sign.getSelector(), sign.getDToken());
                // A lookup that finds no record is permanent, unlike a lookup that fails.
                if (records.isEmpty()) {
                    throw new IllegalStateException("No key record found for " + sign.getSelector() + "._domainkey."
                            + sign.getDToken());
                }
                // Only the first record is used; if it does not parse, the IllegalStateException
                // becomes PERMERROR.
                return new PublicKeyRecordImpl(records.get(0));
            }
        }
        throw new IllegalStateException("No supported key lookup method in " + sign.getRecordLookupMethods());
    }
}
