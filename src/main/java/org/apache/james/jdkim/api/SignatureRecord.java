package org.apache.james.jdkim.api;

import java.util.List;

/**
 * A parsed DKIM-Signature field value (RFC 6376 3.5), as the verifier and its results read it.
 */
public interface SignatureRecord {

    CharSequence getDToken();

    CharSequence getSelector();

    /**
     * The b= value as written, folding included.
     */
    CharSequence getRawSignature();

    byte[] getSignature();

    byte[] getBodyHash();

    /**
     * The l= body length, or -1 when the whole body is signed.
     */
    int getBodyHashLimit();

    /**
     * The i= identity, quoted-printable decoded, one char per octet.
     */
    CharSequence getIdentity();

    List<CharSequence> getRecordLookupMethods();

    /**
     * The names of the signed header fields, in h= order.
     */
    List<CharSequence> getHeaders();

    /**
     * The hash of a=: "sha256" or "sha1".
     */
    CharSequence getHashAlgo();

    /**
     * The key type of a=: "rsa".
     */
    CharSequence getHashKeyType();

    CharSequence getHeaderCanonicalisationMethod();

    CharSequence getBodyCanonicalisationMethod();

    /**
     * The record with an empty b= value, as it is hashed.
     */
    String toUnsignedString();
}
