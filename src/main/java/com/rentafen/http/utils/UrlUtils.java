package com.rentafen.http.utils;

import java.net.URI;
import java.net.URISyntaxException;

public class UrlUtils {

    public static StringBuilder getEndpoint(String url) {
        return new StringBuilder(removeHostFromUrl(url));
    }

    private static StringBuilder removeHostFromUrl(final String url) {
        try {
            final URI uri = new URI(url);
            final StringBuilder urlWithOutHost = new StringBuilder(uri.getPath());
            if (uri.getQuery() != null && !uri.getQuery().isEmpty()) {
                urlWithOutHost.append("?").append(uri.getQuery());
            }

            return urlWithOutHost;
        } catch (URISyntaxException e){
            // Malformed URLs surface as an unchecked exception wrapping the URISyntaxException.
            throw  new RuntimeException(e.getMessage(), e);
        }
    }
}
