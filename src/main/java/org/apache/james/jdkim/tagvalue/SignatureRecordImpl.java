/*
 * Parses a DKIM-Signature tag list through TagValue and validates it in the constructor, so an
 * instance is only returned once every check has passed. The checks run in a fixed order.
 * Mandatory tags come first, so the later getValue calls for v, a, d, h and s never see null. Then
 * come version, algorithm, a From entry in h=, the d= and s= names, identity, times, body length,
 * canonicalisation, query methods and copied fields. Identity and lookup methods are computed once
 * and kept in fields, while the other getters reread the tag text on each call, so later reads see
 * values written by setSignature and setBodyHash.
 */
package org.apache.james.jdkim.tagvalue;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.james.jdkim.api.SignatureRecord;

/**
 * A DKIM-Signature field value (RFC 6376 3.5), checked when it is built; every fault is an
 * IllegalStateException. The system property james.jdkim.strict.validation=false relaxes a few
 * character rules for records seen in the wild.
 */
public class SignatureRecordImpl extends TagValue implements SignatureRecord {

    private static final String[] MANDATORY = {"v", "a", "b", "bh", "d", "h", "s"};
    private static final String[] MANDATORY_UNSIGNED = {"v", "a", "d", "h", "s"};
    private static final List<String> CANONICALISATIONS = Arrays.asList("simple", "relaxed");
    // The key record name is <s>._domainkey.<d>, and a DNS name has at most 253 characters.
    private static final int MAX_NAME_LENGTH = 253;
    /**
     * Evaluates to 12, the characters that join s and d in the key record name.
     */
    private static final int KEY_NAME_EXTRA = "._domainkey.".length();

    /**
     * Holds the decoded i= value, or "@" plus d when i= is absent, so it always contains exactly
     * one '@'.
     */
    private final CharSequence identity;
    private final List<CharSequence> lookupMethods;

    public SignatureRecordImpl(String data) {
        this(data, true);
    }

    /**
     * @param signed whether bh= and b= are mandatory; a template has neither yet
     */
    protected SignatureRecordImpl(String data, boolean signed) {
        super(data);
        // Any value other than exactly "false", including an unset property, keeps strict checks
        // on; it is read anew for each record built.
        boolean strict = !"false".equals(System.getProperty("james.jdkim.strict.validation"));
        for (String tag : signed ? MANDATORY : MANDATORY_UNSIGNED) {
            if (getValue(tag) == null) {
                throw new IllegalStateException("Missing mandatory tag: " + tag);
            }
        }
        if (!"1".equals(getValue("v"))) {
            throw new IllegalStateException("Invalid DKIM-Signature version (expected '1'): " + getValue("v"));
        }
        String a = getValue("a");
        if (!"rsa-sha256".equals(a) && !"rsa-sha1".equals(a)) {
            throw new IllegalStateException("Unsupported algorithm: " + a);
        }
        boolean fromSigned = false;
        // Entries are trimmed of FWS and compared case-insensitively, so "FROM : to" counts as
        // signing From.
        for (String name : split(getValue("h"), ':')) {
            fromSigned |= name.equalsIgnoreCase("from");
        }
        if (!fromSigned) {
            throw new IllegalStateException("From field not signed");
        }
        String d = getValue("d");
        String s = getValue("s");
        checkDnsName("d", d, 2, strict);
        checkDnsName("s", s, 1, strict);
        // Example: s=sel and d=example.com give 3 + 12 + 11 = 26 characters; a total above 253 is
        // rejected even when each name passed checkDnsName alone.
        if (s.length() + KEY_NAME_EXTRA + d.length() > MAX_NAME_LENGTH) {
            throw new IllegalStateException("Key record name too long: " + s + "._domainkey." + d);
        }
        // Runs after d= is validated, because the identity domain is compared against d.
        identity = identity(d, strict);
        Long t = number("t");
        Long x = number("x");
        // x= is in seconds since the epoch, so the millisecond clock is divided by 1000; an x
        // equal to the current second still passes.
        if (x != null && x < System.currentTimeMillis() / 1000) {
            throw new IllegalStateException("Signature is expired");
        }
        // Only checked when both tags are present; x equal to t is rejected.
        if (x != null && t != null && x <= t) {
            throw new IllegalStateException("Signature expiration is not after its timestamp");
        }
        String l = getValue("l");
        if (l != null && !isDigits(l)) {
            throw new IllegalStateException("Invalid l= body length: " + l);
        }
        String c = getValue("c");
        // The -1 limit keeps trailing empty parts, so "relaxed/" yields an empty body method and
        // is rejected, while "relaxed" alone gets body method simple from canonicalisation(1);
        // three or more parts are rejected.
        if (c != null && (c.split("/", -1).length > 2 || !CANONICALISATIONS.contains(canonicalisation(0))
                || !CANONICALISATIONS.contains(canonicalisation(1)))) {
            throw new IllegalStateException("Unsupported canonicalization: " + c);
        }
        lookupMethods = lookupMethods(strict);
        checkCopiedFields(strict);
    }

    /**
     * Treats the end of the string as a final dot: each label must be 1 to 63 letters, digits or
     * hyphens (underscore too when not strict) and must not start or end with '-'. "example.com"
     * gives two labels; "example.com." fails on its empty last label and "" fails at once.
     * minLabels is 2 for d= and 1 for s= and the i= domain.
     */
    private static void checkDnsName(String tag, String name, int minLabels, boolean strict) {
        int labels = 0;
        int start = 0;
        boolean valid = name.length() <= MAX_NAME_LENGTH;
        // The loop stops as soon as valid turns false, so one bad label ends the scan.
        for (int k = 0; k <= name.length() && valid; k++) {
            if (k == name.length() || name.charAt(k) == '.') {
                int length = k - start;
                // The length test comes first, so charAt(start) is never reached for an empty
                // label.
                valid = length >= 1 && length <= 63 && name.charAt(start) != '-' && name.charAt(k - 1) != '-';
                labels++;
                start = k + 1;
            } else {
                char c = name.charAt(k);
                valid = isAlpha(c) || isDigit(c) || c == '-' || !strict && c == '_';
            }
        }
        if (!valid || labels < minLabels) {
            throw new IllegalStateException("Invalid " + tag + "= domain name: " + name);
        }
    }

    /**
     * Decodes i= as dkim-quoted-printable, requires well-formed UTF-8 and exactly one '@', and
     * accepts an empty, quoted-string or dot-atom local part. The domain must be d itself or a
     * subdomain of it.
     */
    private CharSequence identity(String d, boolean strict) {
        String i = getValue("i");
        if (i == null) {
            return "@" + d;
        }
        String decoded = decodeQuotedPrintable(i, "i=");
        checkUtf8(decoded, "i=");
        int at = decoded.indexOf('@');
        if (at == -1 || decoded.indexOf('@', at + 1) != -1) {
            throw new IllegalStateException("Identity must hold exactly one @: " + i);
        }
        String local = decoded.substring(0, at);
        if (!local.isEmpty() && !isQuotedString(local) && !isDotAtom(local, strict)) {
            throw new IllegalStateException("Invalid identity local part: " + local);
        }
        String domain = decoded.substring(at + 1);
        checkDnsName("i", domain, 1, strict);
        // Case is folded per char, whatever the default Locale.
        int offset = domain.length() - d.length();
        // Example: with d=example.com, mail.example.com has offset 5 and a '.' at index 4, so it
        // passes; badexample.com has offset 3 and 'd' at index 2, so it fails.
        if (!domain.equalsIgnoreCase(d)
                && !(offset > 0 && domain.charAt(offset - 1) == '.' && domain.regionMatches(true, offset, d, 0, d.length()))) {
            throw new IllegalStateException("Identity domain mismatch: " + domain + " is not within " + d);
        }
        return decoded;
    }

    private static boolean isQuotedString(String s) {
        // The local part must begin and end with '"' and hold at least those two chars.
        if (s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') {
            return false;
        }
        for (int k = 1; k < s.length() - 1; k++) {
            char c = s.charAt(k);
            if (c == '\\') {
                // A backslash consumes the next char, so an escaped quote is allowed; a backslash
                // that would escape the closing quote fails.
                if (++k == s.length() - 1) {
                    return false;
                }
            } else if (c == '"' || c < 0x20 && c != '\t' || c == 0x7F) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDotAtom(String s, boolean strict) {
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '.') {
                // Only strict mode rejects leading, trailing or doubled dots.
                if (strict && (k == 0 || k == s.length() - 1 || s.charAt(k - 1) == '.')) {
                    return false;
                }
            } else if (!isAlpha(c) && !isDigit(c) && c < 0x80 && "!#$%&'*+-/=?^_`{|}~".indexOf(c) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes dkim-quoted-printable (RFC 6376 2.11): =XX escapes, FWS dropped, no controls.
     */
    private static String decodeQuotedPrintable(String s, String what) {
        StringBuilder decoded = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '=') {
                // Two more chars must follow '=', so a trailing "=" or "=4" throws.
                int high = k + 2 < s.length() ? hex(s.charAt(k + 1)) : -1;
                int low = k + 2 < s.length() ? hex(s.charAt(k + 2)) : -1;
                if (high == -1 || low == -1) {
                    throw new IllegalStateException("Invalid quoted-printable in " + what + ": " + s);
                }
                // The char holds one octet in 0 to 255; checkUtf8 later reads it back as a byte.
                decoded.append((char) (high * 16 + low));
                k += 2;
            } else if (c < 0x21 && !isFws(c) || c == 0x7F) {
                throw new IllegalStateException("Invalid character in " + what + ": " + s);
            } else if (!isFws(c)) {
                decoded.append(c);
            }
        }
        return decoded.toString();
    }

    private static int hex(char c) {
        int digit = "0123456789ABCDEFabcdef".indexOf(c);
        // Lowercase digits sit at indices 16 to 21, so subtracting 6 maps 'a' from 16 to 10; -1
        // for a non-hex char stays -1.
        return digit < 16 ? digit : digit - 6;
    }

    /**
     * The chars, one octet each, must be well-formed UTF-8.
     */
    private static void checkUtf8(String octets, String what) {
        byte[] bytes = new byte[octets.length()];
        for (int k = 0; k < bytes.length; k++) {
            // A char above 0xFF cannot be one octet, so it fails before any decoding.
            if (octets.charAt(k) > 0xFF) {
                throw new IllegalStateException("Invalid UTF-8 in " + what);
            }
            bytes[k] = (byte) octets.charAt(k);
        }
        try {
            // A decoder from newDecoder reports malformed input by throwing rather than replacing
            // it, which is what makes this a validity check.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException e) {
            throw new IllegalStateException("Invalid UTF-8 in " + what);
        }
    }

    private Long number(String tag) {
        String value = getValue(tag);
        if (value == null) {
            return null;
        }
        // At most 12 digits keeps Long.valueOf well within range; an empty value fails isDigits.
        if (!isDigits(value) || value.length() > 12) {
            throw new IllegalStateException("Invalid " + tag + "= time: " + value);
        }
        return Long.valueOf(value);
    }

    private static boolean isDigits(String s) {
        for (int k = 0; k < s.length(); k++) {
            if (!isDigit(s.charAt(k))) {
                return false;
            }
        }
        // An empty string is not a number, so it returns false.
        return !s.isEmpty();
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private List<CharSequence> lookupMethods(boolean strict) {
        String q = getValue("q");
        List<CharSequence> methods = new ArrayList<>();
        // With no q=, the single method dns/txt is used.
        for (String method : split(q == null ? "dns/txt" : q, ':')) {
            // In relaxed mode an empty entry, such as one from a trailing ':', is skipped; in
            // strict mode it fails isQueryMethod and throws.
            if (!strict && method.isEmpty()) {
                continue;
            }
            if (strict && !isQueryMethod(method)) {
                throw new IllegalStateException("Invalid q= query method: " + method);
            }
            methods.add(method);
        }
        return methods;
    }

    // dns/txt, or a hyphenated word with an optional qp-hdr-value option (RFC 6376 3.5).
    private static boolean isQueryMethod(String method) {
        int slash = method.indexOf('/');
        String type = slash == -1 ? method : method.substring(0, slash);
        // The type must start with a letter and not end with '-'; '|' anywhere rejects the method.
        if (type.isEmpty() || !isAlpha(type.charAt(0)) || type.charAt(type.length() - 1) == '-'
                || method.indexOf('|') != -1) {
            return false;
        }
        for (int k = 0; k < type.length(); k++) {
            if (!isAlpha(type.charAt(k)) && !isDigit(type.charAt(k)) && type.charAt(k) != '-') {
                return false;
            }
        }
        if (slash != -1) {
            // The option is only validated: an invalid one throws from decodeQuotedPrintable
            // rather than making the method return false.
            decodeQuotedPrintable(method.substring(slash + 1), "q=");
        }
        return true;
    }

    private void checkCopiedFields(boolean strict) {
        String z = getValue("z");
        if (z == null) {
            return;
        }
        // Each '|' entry must be name:value, with a name of printable ASCII and a quoted-printable
        // value that decodes to UTF-8.
        for (String field : split(z, '|')) {
            if (!strict && field.isEmpty()) {
                continue;
            }
            int colon = field.indexOf(':');
            // A colon missing (-1) or at index 0 leaves the name empty, which throws below.
            String name = colon < 1 ? "" : trim(field, 0, colon);
            for (int k = 0; k < name.length(); k++) {
                if (name.charAt(k) < 0x21 || name.charAt(k) > 0x7E) {
                    // Any char outside 0x21 to 0x7E empties the name, so it is rejected.
                    name = "";
                }
            }
            if (name.isEmpty()) {
                throw new IllegalStateException("Invalid z= copied field: " + field);
            }
            checkUtf8(decodeQuotedPrintable(field.substring(colon + 1), "z="), "z=");
        }
    }

    private String canonicalisation(int part) {
        String c = getValue("c");
        // An absent c= means simple/simple, and a missing second part also defaults to simple.
        String[] methods = (c == null ? "simple" : c).split("/", -1);
        return part < methods.length ? methods[part] : "simple";
    }

    private static byte[] decodeBase64(String value) {
        StringBuilder base64 = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            // FWS folded into b= or bh= is removed first, since the basic Base64 decoder throws
            // IllegalArgumentException on any char outside its alphabet.
            if (!isFws(value.charAt(k))) {
                base64.append(value.charAt(k));
            }
        }
        return Base64.getDecoder().decode(base64.toString());
    }

    @Override
    public CharSequence getDToken() {
        return getValue("d");
    }

    @Override
    public CharSequence getSelector() {
        return getValue("s");
    }

    @Override
    public CharSequence getRawSignature() {
        return getValue("b");
    }

    @Override
    public byte[] getSignature() {
        return decodeBase64(getValue("b"));
    }

    public void setSignature(byte[] signature) {
        // Goes through setValue, which rewrites the text and reparses it; a template without b=
        // gets the tag appended at the end.
        setValue("b", Base64.getEncoder().encodeToString(signature));
    }

    @Override
    public byte[] getBodyHash() {
        return decodeBase64(getValue("bh"));
    }

    public void setBodyHash(byte[] bodyHash) {
        setValue("bh", Base64.getEncoder().encodeToString(bodyHash));
    }

    @Override
    public int getBodyHashLimit() {
        String l = getValue("l");
        if (l == null) {
            // -1 stands for no l= tag, meaning the whole body is hashed.
            return -1;
        }
        long limit = 0;
        for (int k = 0; k < l.length(); k++) {
            // The constructor allowed only digits here. Clamping stops an overflow, so
            // l=99999999999 returns 2147483647.
            limit = Math.min(limit * 10 + l.charAt(k) - '0', Integer.MAX_VALUE);
        }
        return (int) limit;
    }

    public Long getSignatureTimestamp() {
        return number("t");
    }

    @Override
    public CharSequence getIdentity() {
        return identity;
    }

    public CharSequence getIdentityLocalPart() {
        String i = identity.toString();
        // Always finds an '@', so the default identity "@" + d gives an empty local part.
        return i.substring(0, i.indexOf('@'));
    }

    @Override
    public List<CharSequence> getRecordLookupMethods() {
        return lookupMethods;
    }

    @Override
    public List<CharSequence> getHeaders() {
        // A new list is built on each call from the current h= text.
        return new ArrayList<CharSequence>(split(getValue("h"), ':'));
    }

    @Override
    public CharSequence getHashAlgo() {
        String a = getValue("a");
        // Example: rsa-sha256 gives sha256 here and rsa from getHashKeyType.
        return a.substring(a.indexOf('-') + 1);
    }

    @Override
    public CharSequence getHashKeyType() {
        String a = getValue("a");
        return a.substring(0, a.indexOf('-'));
    }

    @Override
    public CharSequence getHeaderCanonicalisationMethod() {
        return canonicalisation(0);
    }

    @Override
    public CharSequence getBodyCanonicalisationMethod() {
        return canonicalisation(1);
    }

    @Override
    public String toUnsignedString() {
        // Only the value is cut, from just after '=' up to the ';': "b=abc; d=x" becomes "b=;
        // d=x".
        return withoutValue("b");
    }
}
