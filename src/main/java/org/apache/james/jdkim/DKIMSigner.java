package org.apache.james.jdkim;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import org.apache.james.jdkim.impl.Message;
import org.apache.james.jdkim.tagvalue.SignatureRecordTemplate;
import org.apache.james.mime4j.MimeException;

/**
 * Signs messages with an RSA key: the template's tags plus bh= and b= make the DKIM-Signature
 * field.
 */
public class DKIMSigner {

    private final String signatureTemplate;
    private final PrivateKey privateKey;

    public DKIMSigner(String signatureTemplate, PrivateKey privateKey) {
        this.signatureTemplate = signatureTemplate;
        this.privateKey = privateKey;
    }

    /**
     * @return the whole field, "DKIM-Signature: ..." without a trailing CRLF, to put in front of
     *         the message
     */
    public String sign(InputStream is) throws IOException, MimeException, GeneralSecurityException {
        Message message = new Message(is);
        SignatureRecordTemplate sign = new SignatureRecordTemplate(signatureTemplate);
        sign.setBodyHash(DKIMCommon.bodyHash(sign, message.getBodyInputStream()));
        sign.setSignature(new byte[0]);
        Signature signature = Signature.getInstance(DKIMCommon.signatureAlgorithm(sign));
        signature.initSign(privateKey);
        DKIMCommon.updateSignature(signature, sign, message, "DKIM-Signature: " + sign.toUnsignedString());
        sign.setSignature(signature.sign());
        return "DKIM-Signature: " + sign;
    }
}
