/*
 * Holds one conversation's messages as a list and moves them between a per-user XML cache file,
 * the server and a ConversationListener. setUserId sets the cache path, load and save read and
 * write it, and updateFromCloud or the submit methods start protocol calls whose results come back
 * through evledexHttpProtocolFinished. That method routes each result by verb and status: a
 * successful fetch or send replaces the list from the returned XML and notifies the delegate, a
 * failed send reports an error, and fetch failures leave list and delegate untouched. The message
 * type of a send is kept in the protocol's UserData field between the call and its callback.
 */
package net.evledex.ultinavi.social.models;

import java.io.File;
import java.util.ArrayList;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The messages of one conversation, cached per user id in an XML file and refreshed or sent
 * through the evledex protocol. One protocol instance serves every call, so each call clears its
 * parameters first.
 */
public class Conversation extends ArrayList<ConversationMessage> implements EvledexHttpProtocolDelegate {

    /**
     * Null until setUserId; while it is null, load and save return an error string instead of
     * touching the disk.
     */
    private File mLoadedXmlFile;
    /**
     * Stays -1 until setUserId; it is sent as the user id or the recipient list of every call.
     */
    private int mUserId;

    /**
     * Optional; every callback checks it for null before using it.
     */
    public ConversationListener delegate;

    /**
     * Filled by the application in initCrypto and passed to the protocol as its encryption and
     * signing algorithms.
     */
    private CryptoAlgorithmsPair cryptoAlgos;
    private EvledexHttpProtocol evledexProtocol;
    /**
     * Read once during construction, so later changes to the stored credentials are not seen by
     * this instance.
     */
    private String evledexUserEmailAddress;
    private String evledexUserPassword;

    private static final String paramNameEmail = "email";
    private static final String paramNamePassword = "password";
    private static final String paramNameUserId = "userid";
    private static final String paramNameUserIdsList = "useridslist";
    private static final String paramNameMsgType = "msgtype";
    private static final String paramNameBody = "body";
    private static final String paramNameLocLat = "loclat";
    private static final String paramNameLocLon = "loclon";
    private static final String paramNameRoute = "route";


    public Conversation() {
        super();

        cryptoAlgos = new CryptoAlgorithmsPair();
        evledexProtocol = null;
        evledexUserEmailAddress = null;
        evledexUserPassword = null;

        mLoadedXmlFile = null;
        mUserId = -1;

        // Runs last, after the algorithm pair exists, so the protocol is built with the filled
        // pair.
        initCrypto();
    }

    public void setUserId(int userId) {
        mUserId = userId;
        // For user 42 the path is conversation_42.xml in the social data directory; the file is
        // only named here, not created or read.
        mLoadedXmlFile = new File(sbNaviApplication.getSocialDataDirFile(), String.format("conversation_%d.xml", mUserId));
    }

    private void initCrypto() {
        //Init evledex protocol
        sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
        evledexProtocol = new EvledexHttpProtocol("https://www.navservice.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
        evledexProtocol.delegate = this;

        //Init Evledex credentials
        LoginCredentials evledexCreds = new LoginCredentials();
        sbNaviApplication.loadEvledexCredentials(evledexCreds);
        evledexUserEmailAddress = evledexCreds.email;
        evledexUserPassword = evledexCreds.password;
    }

    private void Initialize() {
        this.clear();
    }

    /**
     * The list is always cleared first, so null or unparsable input leaves it empty rather than
     * holding old messages. Messages that fromXmlElement returns as null are skipped one by one,
     * while any exception during the walk empties the list again.
     */
    public void loadFromXmlString(String xmlString) {
        this.Initialize();
        if (xmlString == null) return;

        Document doc = XmlUtils.getDomElement(xmlString);
        if (doc == null) return;

        //Load data
        try {
            Element elemConversation = XmlUtils.getFirstElement(doc, "conversation");
            Element elemMessages = XmlUtils.getFirstElement(elemConversation, "messages");

            ConversationMessage cmsg;
            // getElementsByTagName searches all descendants, so message elements nested at any
            // depth below messages are collected.
            NodeList nodes = elemMessages.getElementsByTagName("message");
            for (int i=0; i<nodes.getLength(); i++) {
                cmsg = ConversationMessage.fromXmlElement((Element)nodes.item(i));
                if (cmsg != null) this.add(cmsg);
            }
        }catch(Exception e) {
            //Corrupt data
            this.Initialize();
        }
    }

    public void loadFromXmlFile(String xmlFileName) {
        //Read XML file
        String xmlString = SbUtils.readFileToString(xmlFileName);
        this.loadFromXmlString(xmlString);
    }

    /**
     * Returns null whenever a path is set, whatever the read produced; the error string appears
     * only when setUserId was never called.
     */
    public String load() {
        if (mLoadedXmlFile != null) {
            this.loadFromXmlFile(mLoadedXmlFile.getAbsolutePath());
        }else{
            return "no default loaded file";
        }
        return null;
    }

    /**
     * Indentation follows xml.depth, which each message's toXmlString receives so its lines nest
     * correctly; depth is raised and lowered in pairs and ends where it began.
     */
    private String toXmlString() {
        //Build XML string
        SBXmlBuilder xml = new SBXmlBuilder();
        xml.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
        xml.addLine("<conversation>");
        //Messages
        xml.depth++;
        xml.addLine("<messages>");
        xml.depth++;
        for (ConversationMessage cm : this) {
            xml.addXmlString(cm.toXmlString(xml.depth));
        }
        xml.depth--;
        xml.addLine("</messages>");
        xml.depth--;
        xml.addLine("</conversation>");
        xml.addLine("");

        return xml.toString();
    }

    /**
     * Returns the result of SbUtils.writeToFile, or an error string for a null destination.
     */
    public String saveToXml(File xmlFile) {
        if (xmlFile == null) return "destination file was (null)";

        //Write file
        String xmlString = this.toXmlString();
        return SbUtils.writeToFile(xmlFile, xmlString);
    }

    public String save() {
        if (mLoadedXmlFile != null) {
            return this.saveToXml(mLoadedXmlFile);
        }else{
            return "no default loaded file";
        }
    }

    /**
     * Also points the cache file at this user, so a successful result is saved to
     * conversation_<userId>.xml; the answer arrives through evledexHttpProtocolFinished.
     */
    public void updateFromCloud(int userId) {
        //1. Build protocol call
        this.setUserId(userId);
        evledexProtocol.clearParameters();
        evledexProtocol.clearParameters();
        evledexProtocol.addParameter(paramNameEmail, evledexUserEmailAddress);
        evledexProtocol.addParameter(paramNamePassword, evledexUserPassword);
        evledexProtocol.addParameter(paramNameUserId, mUserId);

        //2. Launch protocol call
        evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialGetConversation, sbNaviApplication.getDeviceID(), false);
    }

    /**
     * The server's result string replaces the whole list and is written to the cache before the
     * delegate redraws, so the cache matches what is shown.
     */
    private void onSocialGetConversationSuccess(EvledexHttpProtocol protocol) {
        //Unpack message
        String xmlString = (String) protocol.payload.get("result");
        this.loadFromXmlString(xmlString);

        //Write to cache
        this.save();

        //Advise delegate
        if (delegate != null) {
            delegate.conversationUpdatedFromCloud(this);
        }
    }

    /**
     * A server error on a fetch leaves the list, cache and delegate untouched; the activity keeps
     * what it last drew.
     */
    private void onSocialGetConversationFailure(EvledexHttpProtocol protocol) {
    }

    private void onSocialGetConversationNetworkFailure(EvledexHttpProtocol protocol) {
    }

    /**
     * UserData records the message type so the finish callback can report it; mUserId is sent as
     * the recipient list.
     */
    public void submitNewTextMessage(String messageBody) {
        //1. Build protocol call
        evledexProtocol.clearParameters();
        evledexProtocol.clearParameters();
        evledexProtocol.UserData = ConversationMessage.MessageTypes.SimpleText;

        evledexProtocol.addParameter(paramNameEmail, evledexUserEmailAddress);
        evledexProtocol.addParameter(paramNamePassword, evledexUserPassword);
        evledexProtocol.addParameter(paramNameUserIdsList, mUserId);
        evledexProtocol.addParameter(paramNameMsgType, ConversationMessage.MessageTypes.getMessageTypeCode(ConversationMessage.MessageTypes.SimpleText));
        evledexProtocol.addParameter(paramNameBody, messageBody);

        //2. Launch protocol call
        evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialSendMessage, sbNaviApplication.getDeviceID(), false);
    }

    /**
     * Takes longitude before latitude, but sends latitude under loclat and longitude under loclon.
     */
    public void submitNewLocationMessage(String messageBody, double locLon, double locLat) {
        //1. Build protocol call
        evledexProtocol.clearParameters();
        evledexProtocol.clearParameters();
        evledexProtocol.UserData = ConversationMessage.MessageTypes.SharedLocation;

        evledexProtocol.addParameter(paramNameEmail, evledexUserEmailAddress);
        evledexProtocol.addParameter(paramNamePassword, evledexUserPassword);
        evledexProtocol.addParameter(paramNameUserIdsList, mUserId);
        evledexProtocol.addParameter(paramNameMsgType, ConversationMessage.MessageTypes.getMessageTypeCode(ConversationMessage.MessageTypes.SharedLocation));
        evledexProtocol.addParameter(paramNameBody, messageBody);
        evledexProtocol.addParameter(paramNameLocLat, locLat);
        evledexProtocol.addParameter(paramNameLocLon, locLon);

        //2. Launch protocol call
        evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialSendMessage, sbNaviApplication.getDeviceID(), false);
    }

    /**
     * Serialises the waypoints into a route element with no XML declaration and sends it along
     * with the body; an empty list gives just the opening and closing route tags.
     */
    public void submitNewRouteMessage(String messageBody, ArrayList<MessageWayPoint> theRoute) {
        //Build the route XML string
        this.evledexProtocol.clearParameters();

        SBXmlBuilder xml = new SBXmlBuilder();
        xml.addLine("<route>");
        xml.depth++;
        for (MessageWayPoint wp : theRoute) {
            xml.addXmlString(wp.toXmlString(xml.depth));
        }
        xml.depth--;
        xml.addLine("</route>");

        String routeXml = xml.toString();

        //1. Build protocol call
        evledexProtocol.clearParameters();
        evledexProtocol.UserData = ConversationMessage.MessageTypes.SharedRoute;

        evledexProtocol.addParameter(paramNameEmail, evledexUserEmailAddress);
        evledexProtocol.addParameter(paramNamePassword, evledexUserPassword);
        evledexProtocol.addParameter(paramNameUserIdsList, mUserId);
        evledexProtocol.addParameter(paramNameMsgType, ConversationMessage.MessageTypes.getMessageTypeCode(ConversationMessage.MessageTypes.SharedRoute));
        evledexProtocol.addParameter(paramNameBody, messageBody);
        evledexProtocol.addParameter(paramNameRoute, routeXml);

        //2. Launch protocol call
        evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialSendMessage, sbNaviApplication.getDeviceID(), false);
    }

    /**
     * The server returns the updated conversation, which replaces the list; unlike a fetch, it is
     * not written to the cache here. The delegate hears of the success first, then of the update.
     */
    private void onSocialSendMessageSuccess(EvledexHttpProtocol protocol) {
        //Unpack message
        ConversationMessage.MessageTypes messageType = (ConversationMessage.MessageTypes)evledexProtocol.UserData;
        String xmlString = (String) protocol.payload.get("result");
        this.loadFromXmlString(xmlString);

        //Advise delegate
        if (delegate != null) {
            delegate.conversationSendMessageSucceeded(this, messageType);
            delegate.conversationUpdatedFromCloud(this);
        }
    }

    /**
     * A server-side rejection passes protocolErrorMessage; the network-failure path below passes
     * errorMessage instead.
     */
    private void onSocialSendMessageFailure(EvledexHttpProtocol protocol) {
        //Unpack message
        ConversationMessage.MessageTypes messageType = (ConversationMessage.MessageTypes)evledexProtocol.UserData;

        //Advise delegate
        if (delegate != null) {
            delegate.conversationSendMessageFailed(this, messageType, protocol.protocolErrorMessage);
        }
    }

    private void onSocialSendMessageNetworkFailure(EvledexHttpProtocol protocol) {
        //Unpack message
        ConversationMessage.MessageTypes messageType = (ConversationMessage.MessageTypes)evledexProtocol.UserData;

        //Advise delegate
        if (delegate != null) {
            delegate.conversationSendMessageFailed(this, messageType, protocol.errorMessage);
        }
    }

    /**
     * Dispatch has two levels: a Failure finishStatus means the call itself failed and goes to the
     * network-failure handler, while Success with a non-Success responseStatus means the server
     * answered with an error. Verbs other than the two social ones are ignored.
     */
    @Override
    public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol, EvledexHttpProtocol.EvledexHttpProtocolVerb theVerb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus finishStatus) {
        switch(theVerb) {
            case SocialGetConversation:
                switch (finishStatus) {
                    case Success:
                        switch(protocol.responseStatus) {
                            case Success:
                                onSocialGetConversationSuccess(protocol);
                                break;
                            default:
                                onSocialGetConversationFailure(protocol);
                                break;
                        }
                        break;
                    case Failure:
                        onSocialGetConversationNetworkFailure(protocol);
                        break;
                }
                break;
            case SocialSendMessage:
                switch (finishStatus) {
                    case Success:
                        switch(protocol.responseStatus) {
                            case Success:
                                onSocialSendMessageSuccess(protocol);
                                break;
                            default:
                                onSocialSendMessageFailure(protocol);
                                break;
                        }
                        break;
                    case Failure:
                        onSocialSendMessageNetworkFailure(protocol);
                        break;
                }
                break;

        }
    }
}
