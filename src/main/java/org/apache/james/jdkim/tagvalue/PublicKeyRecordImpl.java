package org.apache.james.jdkim.tagvalue;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

/**
 * A DKIM key record as published in DNS (RFC 6376 3.6.1).
 */
public class PublicKeyRecordImpl extends TagValue {

    public PublicKeyRecordImpl(String data) {
        super(data);
        String v = getValue("v");
        if (v != null && !"DKIM1".equals(v)) {
            throw new IllegalStateException("Invalid key record version (expected 'DKIM1'): " + v);
        }
        if (getValue("p") == null) {
            throw new IllegalStateException("Missing mandatory tag: p");
        }
    }

    /**
     * The k= key type, rsa by default.
     */
    public String getKeyType() {
        String k = getValue("k");
        return k == null ? "rsa" : k;
    }

    /**
     * The h= hashes the key may be used with, or null when any.
     */
    public List<String> getAcceptableHashMethods() {
        String h = getValue("h");
        return h == null ? null : split(h, ':');
    }

    /**
     * The s= service types, * by default.
     */
    public List<String> getServiceTypes() {
        String s = getValue("s");
        return split(s == null ? "*" : s, ':');
    }

    /**
     * The t= flags: y for a domain that is testing, s for no subdomains in i=.
     */
    public List<String> getFlags() {
        String t = getValue("t");
        return split(t == null ? "" : t, ':');
    }

    /**
     * An empty p= means that the key has been revoked.
     */
    public boolean isRevoked() {
        return getValue("p").isEmpty();
    }

    public PublicKey getPublicKey() {
        try {
            byte[] key = Base64.getMimeDecoder().decode(getValue("p"));
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Invalid public key: " + e.getMessage(), e);
        }
    }
}
