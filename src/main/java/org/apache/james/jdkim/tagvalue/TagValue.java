package org.apache.james.jdkim.tagvalue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tag=value list (RFC 6376 3.2) kept as written, so that it can be given back as it came, with
 * the positions of each tag's value in that text.
 */
abstract class TagValue {

    private String text;
    // For each tag: the position after its '=', the start and end of its value without the FWS
    // around it, and the position of the ';' that ends it (or the end of the text).
    private final Map<String, int[]> tags = new LinkedHashMap<>();

    protected TagValue(String text) {
        this.text = text;
        parse();
    }

    private void parse() {
        tags.clear();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(';', start);
            if (end == -1) {
                end = text.length();
            }
            int eq = text.indexOf('=', start);
            if (eq == -1 || eq > end) {
                if (!isFws(text, start, end)) {
                    throw new IllegalStateException("Syntax error in tag list: " + text.substring(start, end));
                }
            } else {
                String name = trim(text, start, eq);
                if (!isTagName(name)) {
                    throw new IllegalStateException("Invalid tag name: " + name);
                }
                int valueStart = eq + 1;
                int valueEnd = end;
                while (valueStart < valueEnd && isFws(text.charAt(valueStart))) {
                    valueStart++;
                }
                while (valueEnd > valueStart && isFws(text.charAt(valueEnd - 1))) {
                    valueEnd--;
                }
                if (tags.put(name, new int[] {eq + 1, valueStart, valueEnd, end}) != null) {
                    throw new IllegalStateException("Duplicate tag: " + name);
                }
            }
            start = end + 1;
        }
    }

    private static boolean isTagName(String name) {
        if (name.isEmpty() || !isAlpha(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!isAlpha(c) && !(c >= '0' && c <= '9') && c != '_') {
                return false;
            }
        }
        return true;
    }

    static boolean isAlpha(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    static boolean isFws(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private static boolean isFws(String s, int start, int end) {
        return trim(s, start, end).isEmpty();
    }

    static String trim(String s, int start, int end) {
        while (start < end && isFws(s.charAt(start))) {
            start++;
        }
        while (end > start && isFws(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(start, end);
    }

    /**
     * The value without the FWS around it, or null when the tag is absent.
     */
    protected String getValue(String name) {
        int[] tag = tags.get(name);
        return tag == null ? null : text.substring(tag[1], tag[2]);
    }

    /**
     * Replaces the value of a tag, or adds the tag at the end.
     */
    protected void setValue(String name, String value) {
        int[] tag = tags.get(name);
        if (tag != null) {
            text = text.substring(0, tag[1]) + value + text.substring(tag[2]);
        } else {
            String trimmed = trim(text, 0, text.length());
            text += (trimmed.isEmpty() || trimmed.endsWith(";") ? " " : "; ") + name + "=" + value;
        }
        parse();
    }

    /**
     * The text with the value of a tag and the FWS after it removed.
     */
    protected String withoutValue(String name) {
        int[] tag = tags.get(name);
        return tag == null ? text : text.substring(0, tag[0]) + text.substring(tag[3]);
    }

    /**
     * The entries of a list value split at a separator, each without the FWS around it.
     */
    static List<String> split(String value, char separator) {
        List<String> entries = new ArrayList<>();
        int start = 0;
        while (start <= value.length()) {
            int end = value.indexOf(separator, start);
            if (end == -1) {
                end = value.length();
            }
            entries.add(trim(value, start, end));
            start = end + 1;
        }
        return entries;
    }

    @Override
    public String toString() {
        return text;
    }
}
