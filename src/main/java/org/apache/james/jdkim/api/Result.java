package org.apache.james.jdkim.api;

import java.util.Locale;

/**
 * The outcome of checking one DKIM-Signature field, with its Authentication-Results text
 * (RFC 8601).
 */
public class Result {

    public enum Type {
        PASS, FAIL, PERMERROR, TEMPERROR;

        public String keyword() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    // The characters that cannot stand in a token (RFC 2045 tspecials), besides SP and controls.
    private static final String TSPECIALS = "()<>@,;:\\\"/[]?=";

    private final String reason;
    private final String headerField;
    private final SignatureRecord record;
    private final Type type;

    public Result(SignatureRecord record) {
        this("valid signature", null, record, Type.PASS);
    }

    /**
     * @param headerField the DKIM-Signature field checked, kept as given
     */
    public Result(String reason, String headerField, SignatureRecord record, Type type) {
        this.reason = reason;
        this.headerField = headerField;
        this.record = record;
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getHeaderText() {
        StringBuilder text = new StringBuilder("dkim=").append(type.keyword());
        if (record != null) {
            StringBuilder b = new StringBuilder();
            CharSequence raw = record.getRawSignature();
            for (int i = 0; i < raw.length() && b.length() < 12; i++) {
                if (raw.charAt(i) > ' ' && raw.charAt(i) != 0x7F) {
                    b.append(raw.charAt(i));
                }
            }
            text.append(" header.d=").append(value(record.getDToken(), false))
                .append(" header.s=").append(value(record.getSelector(), false))
                .append(" header.b=").append(value(b, false));
        }
        return text.toString();
    }

    public String getHeaderTextWithReason() {
        return getHeaderText() + " reason=" + value(reason, true);
    }

    /**
     * The value without controls, as a token when it is one, else as a quoted-string.
     */
    private static String value(CharSequence raw, boolean quote) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= ' ' && c != 0x7F) {
                quote |= c == ' ' || TSPECIALS.indexOf(c) != -1;
                value.append(c == '"' || c == '\\' ? "\\" + c : String.valueOf(c));
            }
        }
        return quote || value.length() == 0 ? "\"" + value + "\"" : value.toString();
    }
}
