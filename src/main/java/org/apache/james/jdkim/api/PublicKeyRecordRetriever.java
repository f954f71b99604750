package org.apache.james.jdkim.api;

import java.io.IOException;
import java.util.List;

/**
 * Looks up the key records published for a selector and a domain.
 */
public interface PublicKeyRecordRetriever {

    /**
     * @param method the q= lookup method, such as dns/txt
     * @return the records found, empty when there is none
     * @throws IOException when the lookup itself fails, so that it may succeed later
     */
    List<String> getRecords(CharSequence method, CharSequence selector, CharSequence domain) throws IOException;
}
