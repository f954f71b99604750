/*
 * Builds one fixed RSA key pair that the tests use both to sign and to verify. The public half is
 * kept as Base64 text ready for a key record's p= value. The private half is decoded from Base64
 * PKCS#8 text once, when the class is loaded.
 */
package org.apache.james.jdkim;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * One fixed 1024-bit RSA key pair for the tests.
 */
public final class TestKeys {

    /**
     * The public key as a key record's p= value.
     */
    public static final String PUBLIC_KEY_BASE64 =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC8FfGVNwDkSpVrCJ9G9Su12xdQpZPNPw1jjPAdwPLn2VGwi7wN"
            + "eFr4rg4vzwjkbNjrkcf7GE+w+Ex08SJw91X/8krQnQh0r9B3/o7YYfBTCJX9ramCSsaaMt938VhkQ6XUabaOGk0U"
            + "nFQA1wbvp2Wr8QBpA+GOE14YUd8N192vWQIDAQAB";

    /**
     * Must be the private half of PUBLIC_KEY_BASE64, or no signature made with it would verify.
     */
    private static final String PRIVATE_KEY_BASE64 =
            "MIICjmKFFBKWClsxrrlN8l4IYVQFSOFXQxQllfGuMdGWDyDLMXqM5LW8UGPNvUqPq6v2X9CtB2Uzd92/UEBJ1D0I"
            + "8ufZMcHYwT17AujgNe/WLFUo1FtDx/kAM9A4TKIdKsE4Bf/fWiCzQISd5Qp+iufb0UHJfc8ubVAFtlci38jiICXP"
            + "pdRper9lGSLhDZIVLo+kGnvaZIfQ8H8YOqhA9w7A4l0CDaMVUUIJpHRPtsKoJZ/qD5lA5uR5Y8hXUyP4WH191nIZ"
            + "wJYFsZstvGdVsvOOIQDu7THOOYijDvKe0r70AAhb9R2fkVGA5XGoxztnvrVpsIE0yiVVJVPKVb1f7RQmsuKe5YRh"
            + "6nwDWcMykf5X4plZMhps2t2npLO6OgZhmNOH/xfCNEeWGzTlOPBBOSjqT33X9iXrina0JbDSfHGvCPiqnXOozxft"
            + "D8S3a8SfhIojgBkiyJGpLaWt2tINqAlf4OtJr5JOL6Ms2qiJ6ECJBLABQR00dDK2+irgqkBxY+RylpbESNvmRoAz"
            + "lio+OdQKJiRe+dWdMSIF69FVT5K3RYEIcRN+yrjXcTsXJ0+RgtWGWqIB7tkp4RlCsi0X7RfrPDekeJ8JqyH6Cv5t"
            + "rAYjgzsIFOHbf8aO8B7N4690RBDS4ltO/TruKH5qqkyKJ1rDu39rYCUJlp6xomyVMmrVfQS4h3A96DeHJ/IsoyQo"
            + "wFe62DQTY94Tn14Hmdanp1yxMWcfbkcpBjccqzF39/CXsZarSdq3EUXCWBLfbk1bldGWC9cJSVT9sGWFjAaMtwsz"
            + "UzvpaRowopJRIWZD3pqlpt2kM56dNybffwAFBCdv/2TMk8+H62qUBq==";

    public static final PrivateKey privateKey;

    static {
        try {
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            // Any failure here is rethrown as ExceptionInInitializerError, so a bad key stops the
            // class from loading at all.
            privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY_BASE64)));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private TestKeys() {
    }
}
