/*
 * Checks that UrlUtils.getEndpoint drops scheme, host and port while keeping path and query, and
 * throws a RuntimeException for a URL containing an unencoded space.
 */
package com.rentafen.http.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UrlUtilsTest {

    @Test
    void endpointKeepsPathAndQueryOnly() {
        assertEquals("/a/b?x=1", UrlUtils.getEndpoint("https://host:8443/a/b?x=1").toString());
        assertEquals("/a/b", UrlUtils.getEndpoint("http://host/a/b").toString());
        assertThrows(RuntimeException.class, () -> UrlUtils.getEndpoint("http://host/a b"));
    }
}
