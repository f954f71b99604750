package org.apache.james.jdkim.tagvalue;

/**
 * A signing template: a DKIM-Signature record whose bh= and b= the signer fills in.
 */
public class SignatureRecordTemplate extends SignatureRecordImpl {

    public SignatureRecordTemplate(String data) {
        super(data, false);
    }
}
