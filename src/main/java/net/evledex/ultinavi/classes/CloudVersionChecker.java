/*
 * Asks the web service for the newest app version and reports one result per finished call. check
 * builds the protocol with the server's key for encryption and the device's key for signing, makes
 * this object its delegate and sends the request with the device ID. evledexHttpProtocolFinished
 * then turns the outcome into a CloudVersionCheckerResult. The listener is kept from check until
 * the callback, so a second check before the first finishes replaces it.
 */
package net.evledex.ultinavi.classes;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Asks the web service for the newest published version of the app (verb GETLATESTVERSION) and
 * tells the listener on the UI thread.
 */
public class CloudVersionChecker implements EvledexHttpProtocolDelegate {

    static final String SERVICE_URL = "https://www.navservice.example/webservice/";

    private CloudVersionCheckerListener listener;

    public void check(CloudVersionCheckerListener aListener) {
        listener = aListener;
        // sbNaviApplication.getCryptoAlgorithms fills the pair and may create and store the device
        // key pair on first use.
        CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
        sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
        EvledexHttpProtocol protocol = new EvledexHttpProtocol(SERVICE_URL, cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
        protocol.delegate = this;
        protocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.GetLatestVersion, sbNaviApplication.getDeviceID(), false);
    }

    @Override
    public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol, EvledexHttpProtocol.EvledexHttpProtocolVerb verb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) {
        CloudVersionCheckerResult result = new CloudVersionCheckerResult();
        // Three outcomes are checked in order: the call failed, the service refused it, or a reply
        // came whose payload is read.
        if (status != EvledexHttpProtocol.EvledexHttpProtocolFinishStatus.Success) {
            result.message = protocol.errorMessage != null ? protocol.errorMessage : "The version service cannot be reached";
        } else if (protocol.responseStatus != EvledexHttpProtocol.EvledexHttpProtocolResponseStatus.Success) {
            result.message = protocol.protocolErrorMessage != null ? protocol.protocolErrorMessage : "The version service refused the request";
        } else {
            CloudVersionInfo info = new CloudVersionInfo();
            Object version = protocol.payload.get("version");
            // A version that is not an Integer counts as 0, which makes isValid false; a version
            // sent as text, for example, gives success false with the no-version message.
            info.version = version instanceof Integer ? (Integer) version : 0;
            info.versionName = (String) protocol.payload.get("versionName");
            info.downloadurl = (String) protocol.payload.get("downloadurl");
            info.filename = (String) protocol.payload.get("filename");
            result.cloudVersionInfo = info;
            result.success = info.isValid();
            if (!result.success) result.message = "The version service sent no version";
        }
        // Without a listener the result is dropped.
        if (listener != null) listener.CloudVersionCheckerResult(this, result);
    }
}
