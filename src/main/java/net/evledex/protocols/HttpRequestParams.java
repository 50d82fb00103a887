package net.evledex.protocols;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;

/** The URL and the form parameters of an HttpRequest. */
public class HttpRequestParams {
    public String url;
    public ArrayList<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<>();

    public void addParam(String paramName, String paramValue) {
        params.add(new AbstractMap.SimpleEntry<>(paramName, paramValue));
    }

    /** The parameters URL-encoded in UTF-8 as name=value pairs joined by '&'. */
    public String getParamsQuery() {
        StringBuilder sb = new StringBuilder();
        try {
            for (AbstractMap.SimpleEntry<String, String> entry : params) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
        }
        return sb.toString();
    }
}
