/*
 * Joins a base URL with URL-encoded name=value pairs separated by '&'.
 */
package net.evledex.ultinavi.classes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** A base URL with URL-encoded query parameters. */
public class UrlBuilder {
    private String baseUrl = "";
    private final StringBuilder query = new StringBuilder();

    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    public void addParam(String name, String value) {
        if (query.length() > 0) query.append('&');
        try {
            // A null value is sent empty, as "name=".
            query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    @Override
    public String toString() {
        // A base that already holds '?' gets '&', so "a?x=1" plus b=c gives "a?x=1&b=c".
        if (query.length() == 0) return baseUrl;
        return baseUrl + (baseUrl.contains("?") ? "&" : "?") + query;
    }
}
