package net.evledex.protocols;

public interface EvledexHttpProtocolDelegate {
    void evledexHttpProtocolFinished(EvledexHttpProtocol protocol, EvledexHttpProtocol.EvledexHttpProtocolVerb verb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status);
}
