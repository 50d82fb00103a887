/*
 * Builds encrypted, signed POST calls to one service endpoint and turns the server's encrypted
 * reply into a map of typed values. A caller fills the typed parameters map and calls
 * sendCallWithVerb. That call adds a fresh timestamp and the app version, packs the parameters
 * into a base64 string, and signs it with the device key when a device ID is given. It then wraps
 * the result under a random AES key that is itself RSA-encrypted, and starts an HttpPostRequest
 * task that posts the form off the main thread. The task hands its result to
 * processHttpPostRequestResult, which decrypts and verifies the reply, checks the echoed timestamp
 * and reports Success or Failure to the delegate with the verb. Timestamp, verb and payload are
 * fields shared by a send and its reply, so a second call started before the first reply arrives
 * replaces them, and the first reply then fails its timestamp check.
 */
package net.evledex.protocols;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import net.evledex.crypto.AESCryptography;
import net.evledex.crypto.RSACryptography;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class EvledexHttpProtocol implements HttpPostRequestResultListener {

    /**
     * Names of the entries sendCallWithVerb adds to every call; the reply is checked for the
     * timestamp it was sent.
     */
    static final String paramNameDevicePublicKey      = "devicePublicKey";
    static final String paramNameTimestamp            = "timestamp";
    static final String paramNameAppVersion           = "appver";



    /**
     * Outcome handed to the delegate; fromNumericType maps 1 to Success and every other number, 0
     * included, to Failure.
     */
    public enum EvledexHttpProtocolFinishStatus {
        Failure(0),
        Success(1);

        private int type;

        EvledexHttpProtocolFinishStatus(int t) {
            type = t;
        }

        public static EvledexHttpProtocolFinishStatus fromNumericType(int type) {
            EvledexHttpProtocolFinishStatus ret = EvledexHttpProtocolFinishStatus.Failure;

            switch (type) {
                case 1:
                    ret = EvledexHttpProtocolFinishStatus.Success;
                    break;

            }
            return ret;
        }

        public int toInt() {
            return type;
        }

        public void fromInt(int type) {
            this.type = type;
        }

    }

    /**
     * Protocol-level status stored in responseStatus. fromNumericType maps the listed codes back
     * to their constants, and any code missing from its switch, such as 7, falls to Failure; 11
     * also yields Failure through that default.
     */
    public enum EvledexHttpProtocolResponseStatus {
        Success(0),
        Failure(11),
        UserPendingEmailConfirmation(12),
        AskIfWantsToAssociateDevice(13),
        MaxNumOfAssociatedDevicesReached(14),
        MissingDevicePublicKey(15),
        MissingDeviceID(16),
        Unknown(-1),
        NetworkError(-2);

        private int type;

        EvledexHttpProtocolResponseStatus(int t) {
            type = t;
        }

        public static EvledexHttpProtocolResponseStatus fromNumericType(int type) {
            EvledexHttpProtocolResponseStatus ret = EvledexHttpProtocolResponseStatus.Failure;

            switch (type) {

                case 0:
                    ret = EvledexHttpProtocolResponseStatus.Success;
                    break;

                case -1:
                    ret = EvledexHttpProtocolResponseStatus.Unknown;
                    break;

                case -2:
                    ret = EvledexHttpProtocolResponseStatus.NetworkError;
                    break;

                case 12:
                    ret = EvledexHttpProtocolResponseStatus.UserPendingEmailConfirmation;
                    break;

                case 13:
                    ret = EvledexHttpProtocolResponseStatus.AskIfWantsToAssociateDevice;
                    break;

                case 14:
                    ret = EvledexHttpProtocolResponseStatus.MaxNumOfAssociatedDevicesReached;
                    break;

                case 15:
                    ret = EvledexHttpProtocolResponseStatus.MissingDevicePublicKey;
                    break;

                case 16:
                    ret = EvledexHttpProtocolResponseStatus.MissingDeviceID;
                    break;



            }
            return ret;
        }

        public int toInt() {
            return type;
        }

        public void fromInt(int type) {
            this.type = type;
        }

    }

    /**
     * Operations the server offers; getStringForVerb turns each into the wire name sent in the
     * verb form field.
     */
    public enum EvledexHttpProtocolVerb
    {
        Echo,
        Registration,
        Login,
        GetMapsListVeryOld,
        GetMapsListOld,
        GetMapsListV2,
        GetMapsList,
        UploadRoute,
        UploadSbData,
        RedeemPromoCode,
        Upgrade,
        FirstRun,
        MetpexSubmitJourneys,
        ActivateLicense,
        DeactivateLicense,
        GetLatestVersion,


        // social stuff
        SocialGetState,
        SocialGetFeed,
        SocialSetStatus,
        SocialSetMood,
        SocialGetConversation,
        SocialSendMessage,

        Sb4rGetTraffic

    };


    /**
     * Plain form fields for the outer POST: an ordered list of name/value pairs, so insertion
     * order and duplicate names are kept, plus the target URL.
     */
    public class HttpPostRequestParams {

        public ArrayList<AbstractMap.SimpleEntry<String, String>> params;
        public String url;

        public HttpPostRequestParams() {
            params = new ArrayList<>();
        }

        public void addParam(String paramName, String paramValue) {
            params.add(new AbstractMap.SimpleEntry<>(paramName, paramValue));
        }

        /**
         * The first entry gets no leading '&'. For example, [(verb, ECHO), (param, x)] gives
         * "verb=ECHO&param=x".
         */
        public String getParamsQuery() {
            // Names and values are URL-encoded as UTF-8, so a value such as a+b/c is written as
            // a%2Bb%2Fc.
            boolean simple = true;
            StringBuilder sb = new StringBuilder();
            for (AbstractMap.SimpleEntry<String, String> entry : params) {

                if (simple) {
                    simple = false;
                } else {
                    sb.append("&");
                }
                try {
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    sb.append("=");
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            return sb.toString();
        }

        /**
         * Streams the same text getParamsQuery builds straight into the request writer; the caller
         * flushes and closes the writer.
         */
        public void writeParamsQuery(BufferedWriter bw) {
            boolean simple = true;
            for (AbstractMap.SimpleEntry<String, String> entry : params) {

                try {
                    if (simple) {
                        simple = false;
                    } else {
                        bw.write("&");
                    }
                    bw.write(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    bw.write("=");
                    bw.write(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (IOException e) {

                }
            }
        }

    }


    /**
     * Progress type for the task; it carries no data.
     */
    public class HttpPostRequestProgress {

    }

    /**
     * Outcome of one POST: success means a body was read, responseStatus is derived from the HTTP
     * code, and httpBody holds the raw reply text.
     */
    public class HttpPostRequestResult {
        public Boolean success = false;
        public String errorMessage = null;
        public EvledexHttpProtocolResponseStatus responseStatus = EvledexHttpProtocolResponseStatus.Unknown;
        public String httpBody;
    }

    /**
     * Runs one POST off the main thread and delivers its result to delegate; sendCallWithVerb sets
     * delegate to the owning protocol object before execute.
     */
    public class HttpPostRequest extends AsyncTask<HttpPostRequestParams, HttpPostRequestProgress, HttpPostRequestResult> {

        public HttpPostRequestResultListener delegate = null;


        /**
         * Writes the form body before connect() is called, since asking for the output stream
         * already opens the connection. An I/O failure is rethrown unchecked, so doInBackground's
         * catch reports it as a network error.
         */
        private void sendParams(HttpURLConnection urlConnection, HttpPostRequestParams httpPostReqParams) {

            OutputStream os = null;

            try {
                os = urlConnection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                httpPostReqParams.writeParamsQuery(writer);

                writer.flush();
                writer.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Reads an InputStream and converts it to a String.
        private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
            // Reads 1000-byte chunks until read returns -1 at end of stream and appends each chunk
            // as text.
            byte[] content = new byte[1000];
            StringBuilder sb = new StringBuilder();
            int len;

            while ((len = stream.read(content)) >= 0) {
                String str = new String(content, 0, len);
                sb.append(str);
            }

            return sb.toString();
        }

        @Override
        protected HttpPostRequestResult doInBackground(HttpPostRequestParams... httpPostReqParams) {

            // The result starts out unsuccessful with Unknown status; only a fully read body sets
            // success.
            HttpPostRequestResult result = new HttpPostRequestResult();
            HttpURLConnection urlConnection = null;
            result.httpBody = null;

            // Only the first params object is used; sendCallWithVerb passes exactly one.
            HttpPostRequestParams requestParams = httpPostReqParams[0];

            InputStream input = null;

            try {
                URL url = new URL(requestParams.url);

                urlConnection = (HttpURLConnection) url.openConnection();

                // Allows up to 30 s to connect and 60 s between reads; caching is off so each call
                // reaches the server.
                urlConnection.setReadTimeout(60000 /* milliseconds */);
                urlConnection.setConnectTimeout(30000 /* milliseconds */);
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                // Output must be enabled before sendParams writes the body.
                urlConnection.setDoOutput(true);

                // Set request parameters.
                sendParams(urlConnection, requestParams);

                // Starts the query
                urlConnection.connect();

                int response = urlConnection.getResponseCode();

                input = urlConnection.getInputStream();

                // A 2xx code becomes a protocol status by subtracting 200. For example, 200 gives
                // 0, Success; 212 gives 12, UserPendingEmailConfirmation; 201 gives 1, which is
                // not listed and so becomes Failure.
                if (response >= 200 && response < 300) {
                    result.responseStatus = EvledexHttpProtocolResponseStatus.fromNumericType(response - 200);

                } else {

                    // Any other code is reported as NetworkError.
                    result.responseStatus = EvledexHttpProtocolResponseStatus.NetworkError;
                }

                // Convert the InputStream into a string
                result.httpBody = readIt(input);
                result.success = true;


            } catch (Exception e) {

                // Any failure, from a malformed URL to a timeout, ends here with success false and
                // NetworkError.
                System.out.println(e.toString());
                result.success = false;
                result.responseStatus = EvledexHttpProtocolResponseStatus.NetworkError;
                result.httpBody = null;

                // The server's status text is preferred. If it cannot be fetched, for instance
                // because urlConnection is still null after a malformed URL, the exception's own
                // text is used.
                try {
                    result.errorMessage = urlConnection.getResponseMessage();

                } catch (Exception e2) {
                    result.errorMessage = e.toString();
                }


            } finally {
                // Stream and connection are released on every path, success or failure.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

            }

            return result;

        }

        // Hands the result of the request to the delegate.
        @Override
        protected void onPostExecute(HttpPostRequestResult result) {
            // onPostExecute runs on the main thread, so the reply processing and the delegate
            // callbacks happen there.
            super.onPostExecute(result);

            delegate.processHttpPostRequestResult(result);


        }
    }




    /**
     * Endpoint URL every call is posted to; setServicePoint changes it for later calls.
     */
    private String servicePoint = null;

    /**
     * Verb of the latest call, passed back to the delegate when its reply is handled.
     */
    private EvledexHttpProtocolVerb verb = EvledexHttpProtocolVerb.Echo;
    /**
     * Server key: encrypts the AES key and the device ID on the way out and verifies the reply's
     * signature.
     */
    private RSACryptography encryptionAlgorithm = null;
    /**
     * Device key: signs outgoing parameters, supplies the public key certificate and decrypts the
     * reply's AES key.
     */
    private RSACryptography signingAlgorithm = null;

    private ByteArrayOutputStream httpData = null;
    private HttpPostRequest httpRequest = null;
    public EvledexHttpProtocolDelegate delegate = null;

    /**
     * Records whether the latest call included the device public key.
     */
    public Boolean devicePublicKeyWasSent = false;
    /**
     * errorMessage is cleared by sendCallWithVerb, while protocolErrorMessage only changes when a
     * reply is processed.
     */
    public String errorMessage = null;
    public String protocolErrorMessage = null; // protocol level error message
    /**
     * Stamp sent with the latest call; the verified reply must echo it exactly.
     */
    public String timestamp = null;
    public EvledexHttpProtocolResponseStatus responseStatus = EvledexHttpProtocolResponseStatus.Unknown;

    public HashMap<String, String> parameters = null;
    /**
     * Values decoded from the latest verified reply: String, Integer, Double or byte[], chosen by
     * each value's prefix.
     */
    public HashMap<String, Object> payload = null;
    public String  httpBody;

    public Object UserData = null;

    /**
     * encAlgorithm is used on every call. signAlgorithm is used when the public key is sent, when
     * a device ID is given, and when a reply carries more than 256 payload bytes.
     */
    public EvledexHttpProtocol(String aServicePoint, RSACryptography encAlgorithm, RSACryptography signAlgorithm) {
        this.servicePoint = aServicePoint;
        parameters = new HashMap<>();
        encryptionAlgorithm = encAlgorithm;
        signingAlgorithm = signAlgorithm;
    }


    public void setServicePoint(String aServicePoint)
    {
        this.servicePoint = aServicePoint;
    }


    /**
     * Needed between unrelated calls, because sendCallWithVerb only adds or overwrites entries.
     */
    public void clearParameters() {
        parameters.clear();
    }

    public void addParameter(String name, byte[] data) {

        String b64Encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        String paramValue = String.format(Locale.US, "base64://%s", b64Encoded);

        parameters.put(name, paramValue);
    }

    public void addParameter(String name, int nValue) {

        String paramValue = String.format(Locale.US, "int://%d", nValue);
        parameters.put(name, paramValue);
    }

    public void addParameter(String name, double nValue) {

        String paramValue = String.format(Locale.US, "double://%f", nValue);
        parameters.put(name, paramValue);
    }

    public void addParameter(String name, String strValue) {

        // Stored unescaped; URL escaping happens later in getParamString.
        String paramValue = String.format(Locale.US, "string://%s", strValue);
        parameters.put(name, paramValue);
    }

    public String getStringParameter(String paramName) {

        String ret = null;

        if (parameters.containsKey(paramName)) {
            String paramValue = parameters.get(paramName);
            if (paramValue.startsWith("string://")) {
                ret = paramValue.substring(9);
            }
        }
        return ret;
    }

    public byte[] getDataParameter(String paramName) {

        byte[] ret = null;

        if (parameters.containsKey(paramName)) {
            String paramValue = parameters.get(paramName);
            if (paramValue.startsWith("base64://")) {
                ret = Base64.decode(paramValue.substring(9), Base64.DEFAULT);
            }
        }
        return ret;
    }

    /**
     * Returns 0 both for a missing name and for a value of another type, so 0 alone cannot tell
     * these apart; a malformed number makes parseInt throw.
     */
    public int getIntParameter(String paramName) {

        int ret = 0;

        if (parameters.containsKey(paramName)) {
            String paramValue = parameters.get(paramName);
            if (paramValue.startsWith("int://")) {
                ret = Integer.parseInt(paramValue.substring(6));
            }
        }
        return ret;
    }


    /**
     * Gives the verb form field value. A null result makes sendCallWithVerb return before any
     * request is built.
     */
    public String getStringForVerb(EvledexHttpProtocolVerb aVerb) {
        String ret = null;

        switch (aVerb) {
            case Echo:
                ret = "ECHO";
                break;

            case Registration:
                ret = "REGISTER";
                break;

            case Login:
                ret = "LOGIN";
                break;

            case GetMapsListVeryOld:
                ret = "GETMAPSLIST";
                break;

            case GetMapsListOld:
                ret = "GETMAPS";
                break;

            case GetMapsListV2:
                ret = "GETMAPSV2";
                break;

            case GetMapsList:
                ret = "GETMAPSV3";
                break;

            case UploadRoute:
                ret = "SBROUTE";
                break;

            case UploadSbData:
                ret = "SBDATA";
                break;

            case RedeemPromoCode:
                ret = "PROMO";
                break;

            case Upgrade:
                ret = "UPGRADE";
                break;

            case FirstRun:
                ret = "FIRSTRUN";
                break;

            case MetpexSubmitJourneys:
                ret = "METPEXSUBMITJOURNEYS";
               break;

            case ActivateLicense:
                ret = "ACTIVATELICENCE";
                break;

            case DeactivateLicense:
                ret = "DEACTIVATELICENCE";
                break;

            case GetLatestVersion:
                ret = "GETLATESTVERSION";
                break;

            case SocialGetState:
                ret = "SOCIAL:GETSTATE";
                break;

            case SocialGetFeed:
                ret = "SOCIAL:GETFEED";
                break;

            case SocialSetStatus:
                ret = "SOCIAL:SETSTATUS";
                break;

            case SocialSetMood:
                ret = "SOCIAL:SETMOOD";
                break;

            case SocialGetConversation:
                ret = "SOCIAL:GETCONVERSATION";
                break;

            case SocialSendMessage:
                ret = "SOCIAL:SENDMESSAGE";
                break;

            case Sb4rGetTraffic:
                ret = "SB4R:GETTRAFFIC";
                break;
        }
        return ret;
    }


    /**
     * Returns null instead of throwing when encoding fails.
     */
    public String urlEncodeString(String str) {

        String ret = null;
        try {
            ret =  URLEncoder.encode(str, "utf-8");
        }
        catch (Exception e)
        {

        }
        return ret;
    }

    /**
     * Returns null for null input or when decoding throws, for example on a malformed % escape;
     * processHttpPostRequestResult relies on this for a missing p or s.
     */
    public String urlDecodeString(String str) {

        String ret = null;
        try {
            ret =  URLDecoder.decode(str, "utf-8");
        }
        catch (Exception e)
        {

        }
        return ret;
    }

    // paramString = base64 of (timestamp=stampValue&paramName=paramValue&...)
    public String getParamString() {

        StringBuilder sb = new StringBuilder();


        Iterator it = parameters.entrySet().iterator();

        while (it.hasNext()) {

            HashMap.Entry pair = (HashMap.Entry) it.next();
            String key = (String) pair.getKey();
            String paramValue = (String) pair.getValue();

            String paramUrl = String.format(Locale.US, "%s=%s", key, urlEncodeString(paramValue));

            if (sb.length() > 0) {
                sb.append("&");
            }

            sb.append(paramUrl);
        }

        String paramString = sb.toString();

        String ret = null;
        try {
            ret = Base64.encodeToString(paramString.getBytes("UTF-8"),Base64.NO_WRAP);
        }
        catch (UnsupportedEncodingException e)
        {

        }

        return ret;
    }

    /**
     * Builds a 17-character stamp: the local time as yyyyMMddHHmmss followed by three random
     * digits.
     */
    public String getNewTimeStamp() {
        String ret = null;

        Date date = new Date();

        SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateAsString = df2.format(date);

        SecureRandom rand = new SecureRandom();


        double d = rand.nextDouble();
        // d lies in [1, 999) and %03.0f rounds it, so the suffix runs from 001 to 999; a draw of
        // 0.5 gives 998*0.5+1 = 500.
        d = 998*d + 1;

        ret = String.format(Locale.US, "%s%03.0f", dateAsString, d);


        return ret;
    }

    /**
     * Masks each byte with 0xff so negative bytes print as two hex digits, e.g. -1 gives ff.
     */
    public String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Starts one call: resets reply state, adds the standard entries, builds and encrypts the
     * param field and launches the POST task. Nothing is returned; the outcome arrives later
     * through processHttpPostRequestResult.
     */
    public void sendCallWithVerb(EvledexHttpProtocolVerb aVerb, String deviceID, Boolean sendDevicePublicKey)
    {
        this.devicePublicKeyWasSent = sendDevicePublicKey;
        this.verb = aVerb;

        this.responseStatus = EvledexHttpProtocolResponseStatus.Unknown;
        httpData = null;
        httpData = new ByteArrayOutputStream();

        this.httpBody = null;
        payload = null;
        payload = new HashMap<>();
        errorMessage = null;
        // A fresh stamp per call ties the reply to this request.
        timestamp = getNewTimeStamp();
        // The app version is sent as the ordinal of the application's version value.
        int appVersion = sbNaviApplication.appVersion().ordinal();

        addParameter(paramNameTimestamp, timestamp);
        addParameter(paramNameAppVersion, appVersion);

        // The certificate bytes travel inside the encrypted parameters, not as a separate form
        // field.
        if (sendDevicePublicKey) {
            byte[] devicePublicKeyCertificateBytes = this.signingAlgorithm.generatePublicKeyCertificateBytes();
            addParameter(paramNameDevicePublicKey, devicePublicKeyCertificateBytes);
        }

        httpRequest = null;

        String strVerb = getStringForVerb(aVerb);

        if (strVerb == null) {
            return;
        }

        String paramString = this.getParamString();

        try {

            // The bytes signed are those of the base64 parameter string itself, and the signature
            // is appended right after them.
            byte[] paramBytes = paramString.getBytes("UTF-8");

            ByteArrayOutputStream b = new ByteArrayOutputStream( );

            b.write(paramBytes);

            byte[] signature = null;

            if (deviceID != null) {
                signature = signingAlgorithm.sign(paramBytes);
                b.write(signature);
            }

            // Each call uses a new random 16-byte AES key; the param field is base64 of the
            // RSA-encrypted key followed by the AES ciphertext.
            int keyLength = 16;
            byte[] rawAESKey = AESCryptography.randomDataOfLength(keyLength);

            byte[] encryptedAESKey = encryptionAlgorithm.encrypt(rawAESKey);

            byte[] encryptedData = AESCryptography.encryptedDataForData(b.toByteArray(), rawAESKey);

            ByteArrayOutputStream b2 = new ByteArrayOutputStream();

            b2.write(encryptedAESKey);
            b2.write(encryptedData);

            String b64SignedParams = Base64.encodeToString(b2.toByteArray(),Base64.NO_WRAP);

            HttpPostRequestParams httpPostRequestParams = new HttpPostRequestParams();

            httpPostRequestParams.url = servicePoint;
            // The outer form carries verb in clear and param encrypted; did is added only when a
            // device ID is given.
            httpPostRequestParams.addParam("verb", strVerb);
            httpPostRequestParams.addParam("param", b64SignedParams);

            if (deviceID != null) {

                // The device ID is encrypted with the server key separately from the param block.
                byte[] didBytes = encryptionAlgorithm.encrypt(deviceID);
                String didStr = Base64.encodeToString(didBytes, Base64.NO_WRAP);
                httpPostRequestParams.addParam("did", didStr);
            }

            httpRequest = new HttpPostRequest();

            // The task's result comes back to this object through processHttpPostRequestResult.
            httpRequest.delegate = this;
            httpRequest.execute(httpPostRequestParams);


        } catch (Exception exception) {

        }


    }

    @Override
    public void processHttpPostRequestResult(HttpPostRequestResult result_) {

        this.responseStatus = result_.responseStatus;

        Boolean result = false;

        // errorMessage is copied only when a delegate exists to receive the failure.
        if (result_.success == false) {

            // report failure here
            if (delegate != null) {
                protocolErrorMessage = errorMessage = result_.errorMessage;

                delegate.evledexHttpProtocolFinished(this, verb, EvledexHttpProtocolFinishStatus.Failure);
            }
            return;
        }

        HashMap<String, String> params = new HashMap<>();

        String paramName,paramValue;

        // Pairs that do not split into exactly two parts, such as a bare name or one with extra =
        // signs, are dropped.
        String[] nvPairs = result_.httpBody.split("&");

        for (String nvPair : nvPairs) {
            String[] nvSet = nvPair.split("=");

            if (nvSet.length == 2) {

                paramName = nvSet[0];
                paramValue = nvSet[1];
                params.put(paramName, paramValue);
            }

        }

        String p = params.get("p");
        String s = params.get("s");

        // A missing p or s decodes to null, which sends control to the Service Error branch.
        p = urlDecodeString(p);
        s = urlDecodeString(s);


        if (p != null & s != null) {

            byte[] payloadBytes = null;

            try {
                payloadBytes = Base64.decode(p, Base64.NO_WRAP);

            } catch (Exception exception) {
                payloadBytes = null;

            }
            byte[] sigBytes = Base64.decode(s, Base64.NO_WRAP);
            String decryptedPayload = null;

            try {

                // first 256 bytes hold the RSA-encrypted AES key, the rest the AES-encrypted payload
                if (payloadBytes != null && payloadBytes.length > 256) {
                    // For example, 300 payload bytes give a 256-byte key block and 44 bytes of
                    // ciphertext.
                    byte[] rawAESKeyEnc = new byte[256];

                    System.arraycopy(payloadBytes, 0, rawAESKeyEnc, 0, 256);
                    byte[] pload = new byte[payloadBytes.length - 256];

                    System.arraycopy(payloadBytes, 256, pload, 0, payloadBytes.length - 256);
                    // The reply's AES key is opened with the device key (signingAlgorithm), while
                    // the check below verifies the signature with the server key (encryptionAlgorithm).
                    // This is the reverse of the roles used for the request.
                    byte[] rawAESKey = signingAlgorithm.decrypt(rawAESKeyEnc);

                    byte[] decryptedData = AESCryptography.decryptedDataForData(pload, rawAESKey);
                    decryptedPayload = new String(decryptedData, "UTF-8");

                }

                // With no key block, or one that decrypted to nothing, the payload is read as
                // plain text from p itself.
                if (decryptedPayload == null || decryptedPayload.length() == 0) {
                    decryptedPayload = p;
                }

                // The signature is checked over the base64 string p as received, not over the
                // decrypted text.
                Boolean verified = encryptionAlgorithm.verify(p, sigBytes);


                if (verified) {

                    // Payload entries use the same prefixed form as outgoing parameters; entries
                    // with unknown prefixes or without exactly one = are skipped.
                    String[] payloadParams = decryptedPayload.split("&");

                    for (String payloadParam : payloadParams) {

                        String[] nvSet = payloadParam.split("=");

                        if (nvSet.length == 2) {

                            String payloadParamName = nvSet[0];
                            String payloadParamValue = nvSet[1];

                            // Strings are URL-decoded after the prefix is stripped; ints and
                            // doubles are parsed directly, and a bad number throws into the catch
                            // below, ending in Failure.
                            if (payloadParamValue.startsWith("string://")) {

                                int start = 9;
                                payloadParamValue = payloadParamValue.substring(start, payloadParamValue.length());
                                String paramString = urlDecodeString(payloadParamValue);

                                payload.put(payloadParamName, paramString);
                            } else if (payloadParamValue.startsWith("int://")) {
                                String paramIntString = payloadParamValue.substring(6);
                                int paramInt = Integer.parseInt(paramIntString);
                                payload.put(payloadParamName, paramInt);
                            } else if (payloadParamValue.startsWith("double://")) {

                                String paramDoubleString = payloadParamValue.substring(9);
                                double paramDouble = Double.parseDouble(paramDoubleString);

                                payload.put(payloadParamName, paramDouble);


                            } else if (payloadParamValue.startsWith("base64://")) {
                                // base64 values are URL-decoded before base64 decoding.
                                payloadParamValue = urlDecodeString(payloadParamValue.substring(9));

                                byte[] paramBytes = Base64.decode(payloadParamValue, Base64.NO_WRAP);
                                payload.put(payloadParamName, paramBytes);
                            }

                        }

                    }

                    // A reply without timestamp makes the equals call throw; the catch below logs
                    // it and the call finishes as Failure.
                    String timestampReceived = (String) payload.get("timestamp"); // string

                    // A stamp different from the one this instance sent last is treated as a
                    // protocol error.
                    if (timestampReceived.equals(timestamp) == false) {
                        protocolErrorMessage = errorMessage = "Protocol Error";
                    } else {
                        result = true;

                        Iterator it = payload.entrySet().iterator();

                        while (it.hasNext()) {

                            HashMap.Entry pair = (HashMap.Entry) it.next();
                            String key = (String) pair.getKey();
                            Object val = pair.getValue();

                            String.format(Locale.US, "%s=%s", key, val.toString());

                        }

                        // errmsg, if present, is still passed on as protocolErrorMessage alongside
                        // the Success status.
                        protocolErrorMessage = null;

                        if (payload.containsKey("errmsg")) {

                            protocolErrorMessage = (String) payload.get("errmsg");
                        }

                    }
                }

            } catch (Exception exception) {
                // Any decode, decrypt or parse exception leaves result false, so the delegate gets
                // Failure.
                String excpt = exception.toString();
                Log.e("procHttpPostReqResult",excpt );
            }

        } else {
            // Reached when p or s is missing from the body.
            protocolErrorMessage = errorMessage = "Service Error";
            result = false;
        }

        // Callbacks are skipped when no delegate is set.
        if (result) {

            if (delegate != null) {
                delegate.evledexHttpProtocolFinished(this, verb, EvledexHttpProtocolFinishStatus.Success);
            }

        } else {
            if (delegate != null) {
                delegate.evledexHttpProtocolFinished(this, verb, EvledexHttpProtocolFinishStatus.Failure);
            }

        }

    }

}
