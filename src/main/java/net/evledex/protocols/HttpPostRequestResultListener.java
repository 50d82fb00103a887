package net.evledex.protocols;

public interface HttpPostRequestResultListener {
    void processHttpPostRequestResult(EvledexHttpProtocol.HttpPostRequestResult result);
}
