package org.apache.james.jdkim.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.james.mime4j.MimeException;

/**
 * A message read for signing or verification: its header fields, each kept as its raw text
 * (one char per octet, folding kept), and its body, left unread.
 */
public class Message {

    /**
     * Longest header accepted, in octets.
     */
    public static final int MAX_HEADER_SIZE = 1024 * 1024;

    private final List<String> fields = new ArrayList<>();
    // The name of each field, the WSP before its colon left out.
    private final List<String> names = new ArrayList<>();
    private final InputStream body;

    public Message(InputStream message) throws IOException, MimeException {
        HeaderCapturingInputStream in = new HeaderCapturingInputStream(new CrlfConvertingInputStream(message));
        // Octet by octet, so that the body is left unread.
        int size = 0;
        while (in.getHeader() == null) {
            if (in.read() != -1 && ++size > MAX_HEADER_SIZE) {
                throw new MimeException("Header is over the limit of " + MAX_HEADER_SIZE + " octets");
            }
        }
        body = in;
        parseFields(new String(in.getHeader(), StandardCharsets.ISO_8859_1));
    }

    private void parseFields(String header) {
        StringBuilder field = null;
        int start = 0;
        while (start < header.length()) {
            int end = header.indexOf("\r\n", start);
            if (end == -1) {
                end = header.length();
            }
            String line = header.substring(start, end);
            start = end + 2;
            if (field != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                field.append("\r\n").append(line);
                continue;
            }
            if (field != null) {
                addField(field.toString());
            }
            field = line.isEmpty() ? null : new StringBuilder(line);
        }
        if (field != null) {
            addField(field.toString());
        }
    }

    private void addField(String field) {
        int colon = field.indexOf(':');
        int end = colon == -1 ? field.length() : colon;
        while (end > 0 && (field.charAt(end - 1) == ' ' || field.charAt(end - 1) == '\t')) {
            end--;
        }
        fields.add(field);
        names.add(field.substring(0, end));
    }

    /**
     * The fields of that name in message order; ASCII letters match whatever their case, every
     * other character only itself.
     */
    public List<String> getFields(String name) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            if (equalsIgnoreAsciiCase(names.get(i), name)) {
                found.add(fields.get(i));
            }
        }
        return found;
    }

    public List<String> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /**
     * The body, as CRLF-converted octets, from the octet after the header on.
     */
    public InputStream getBodyInputStream() {
        return body;
    }

    public static boolean equalsIgnoreAsciiCase(CharSequence a, CharSequence b) {
        if (a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            if (toAsciiLowerCase(a.charAt(i)) != toAsciiLowerCase(b.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static char toAsciiLowerCase(char c) {
        return c >= 'A' && c <= 'Z' ? (char) (c + ('a' - 'A')) : c;
    }
}
