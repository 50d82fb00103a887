/*
 * Keeps one shared copy of the user's status and mood, filled from the cache file on first access
 * and replaced from the server on a successful refresh. A refresh goes out through
 * Feed.sendSocialCall with this object as the callback. When both the transport and the server
 * report success, the result string is parsed with the same loader used for the file, written back
 * to the file, and only then handed to the delegate.
 */
package net.evledex.ultinavi.social.models;

import java.io.File;

import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The user's own status text and mood, cached as XML in CurrentState.xml under the social data
 * directory (<state><status/><mood/></state>, the same layout as the server's result) and
 * refreshed with SOCIAL:GETSTATE.
 */
public class CurrentState implements EvledexHttpProtocolDelegate {
    public static final int DefaultMoodCode = 1;

    private static CurrentState standardCurrentState = null;

    private final File mDefaultFile = new File(sbNaviApplication.getSocialDataDirFile(), "CurrentState.xml");

    public String MyStatus;
    public int MyMoodCode = DefaultMoodCode;
    public CurrentStateListener delegate;

    public static CurrentState getStandardCurrentState() {
        if (standardCurrentState == null) {
            standardCurrentState = new CurrentState();
            standardCurrentState.load();
        }
        return standardCurrentState;
    }

    public void loadFromXmlString(String xmlString) {
        // Fields are reset before parsing, so a null string, unparsable XML or a missing state
        // element leaves the defaults rather than stale values.
        MyStatus = null;
        MyMoodCode = DefaultMoodCode;
        if (xmlString == null) return;
        Document doc = XmlUtils.getDomElement(xmlString);
        if (doc == null) return;
        Element root = XmlUtils.getFirstElement(doc, "state");
        if (root == null) return;
        MyStatus = XmlUtils.getValue(root, "status");
        MyMoodCode = SbUtils.parseInteger(XmlUtils.getValue(root, "mood"), DefaultMoodCode);
    }

    public void load() {
        loadFromXmlString(SbUtils.readFileToString(mDefaultFile.getAbsolutePath()));
    }

    public String save() {
        SBXmlBuilder xml = new SBXmlBuilder();
        xml.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
        xml.addLine("<state>");
        xml.depth++;
        xml.addString(MyStatus, "status");
        xml.addInteger(MyMoodCode, "mood");
        xml.depth--;
        xml.addLine("</state>");
        return SbUtils.writeToFile(mDefaultFile, xml.toString());
    }

    /** Does nothing while no one is logged in. */
    public void updateFromCloud() {
        // The result of sendSocialCall is ignored, so a call made while logged out simply produces
        // no callback.
        Feed.sendSocialCall(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialGetState, this);
    }

    @Override
    public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol, EvledexHttpProtocol.EvledexHttpProtocolVerb verb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) {
        // Either failure returns before anything changes, so the in-memory values and the cache
        // file stay as they were.
        if (status != EvledexHttpProtocol.EvledexHttpProtocolFinishStatus.Success
                || protocol.responseStatus != EvledexHttpProtocol.EvledexHttpProtocolResponseStatus.Success) return;
        loadFromXmlString((String) protocol.payload.get("result"));
        // Saving after loading keeps the file equal to the fields the delegate is about to see.
        save();
        if (delegate != null) delegate.currentStateUpdatedFromCloud(this);
    }
}
