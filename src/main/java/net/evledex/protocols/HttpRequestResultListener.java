package net.evledex.protocols;

public interface HttpRequestResultListener {
    void processHttpRequestResult(HttpRequestResult result);
}
