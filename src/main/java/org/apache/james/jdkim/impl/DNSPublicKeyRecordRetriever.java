package org.apache.james.jdkim.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.james.jdkim.api.PublicKeyRecordRetriever;

/**
 * Reads key records from the TXT records of &lt;selector&gt;._domainkey.&lt;domain&gt; through the
 * JDK's JNDI DNS provider. The server is the one java.naming.provider.url names (for example
 * dns://127.0.0.1:5353), else the system resolver's.
 */
public class DNSPublicKeyRecordRetriever implements PublicKeyRecordRetriever {

    @Override
    public List<String> getRecords(CharSequence method, CharSequence selector, CharSequence domain) throws IOException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        List<String> records = new ArrayList<>();
        try {
            DirContext dns = new InitialDirContext(env);
            try {
                Attribute txt = dns.getAttributes(selector + "._domainkey." + domain, new String[] {"TXT"}).get("TXT");
                for (NamingEnumeration<?> e = txt == null ? null : txt.getAll(); e != null && e.hasMore();) {
                    records.add(join(e.next().toString()));
                }
            } finally {
                dns.close();
            }
        } catch (NameNotFoundException e) {
            return records;
        } catch (NamingException e) {
            throw new IOException("DNS lookup failed for " + selector + "._domainkey." + domain, e);
        }
        return records;
    }

    /**
     * JNDI gives the strings of one TXT record separated by a space, each in quotes when it holds
     * a space; a key record is their concatenation.
     */
    private static String join(String strings) {
        StringBuilder record = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < strings.length(); i++) {
            char c = strings.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\\' && quoted && i + 1 < strings.length()) {
                record.append(strings.charAt(++i));
            } else if (c != ' ' || quoted) {
                record.append(c);
            }
        }
        return record.toString();
    }
}
