// Signs the message file named on the command line with a new RSA key, prints the
// DKIM-Signature field, then verifies the signed message and prints each result.
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

import org.apache.james.jdkim.DKIMSigner;
import org.apache.james.jdkim.DKIMVerifier;
import org.apache.james.jdkim.api.Result;

public class SignAndVerify {

    public static void main(String[] args) throws Exception {
        byte[] message = Files.readAllBytes(Paths.get(args[0]));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();

        String field = new DKIMSigner("v=1; a=rsa-sha256; c=relaxed/relaxed; d=example.com; s=sel; h=from:to:subject;",
                keys.getPrivate()).sign(new ByteArrayInputStream(message));
        System.out.println(field);

        // The key record that would be published at sel._domainkey.example.com.
        String keyRecord = "v=DKIM1; k=rsa; p=" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        DKIMVerifier verifier = new DKIMVerifier((method, selector, domain) -> Collections.singletonList(keyRecord));
        byte[] signed = (field + "\r\n" + new String(message, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        for (Result result : verifier.verify(new ByteArrayInputStream(signed))) {
            System.out.println(result.getHeaderTextWithReason());
        }
    }
}
