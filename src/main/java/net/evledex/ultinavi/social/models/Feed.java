/*
 * Holds the contact list as a shared list that loads itself from the cache file on first access
 * and is replaced wholesale by the server's result on a successful refresh. Loading clears the
 * list, then builds one FeedContact per contact element; saving writes the same layout back, so
 * the file and the server format stay interchangeable. Refresh requests go through sendSocialCall,
 * which CurrentState also uses. The reply arrives in evledexHttpProtocolFinished, which parses,
 * saves and then notifies the delegate.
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
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The user's contacts with their status, mood and unread messages, cached as XML in Feed.xml under
 * the social data directory (<feed><contact><id/><fullname/><status/><unread/><mood/></contact>…</feed>,
 * the same layout as the server's result) and refreshed with SOCIAL:GETFEED.
 */
public class Feed extends ArrayList<FeedContact> implements EvledexHttpProtocolDelegate {
    private static Feed sharedFeed = null;

    private final File mDefaultFile = new File(sbNaviApplication.getSocialDataDirFile(), "Feed.xml");

    public FeedListener delegate;

    public static Feed getSharedFeed() {
        if (sharedFeed == null) {
            sharedFeed = new Feed();
            sharedFeed.load();
        }
        return sharedFeed;
    }

    public FeedContact getContactById(int id) {
        // Linear scan in list order: with duplicate IDs the first match wins, and an unknown ID
        // gives null.
        for (FeedContact contact : this) {
            if (contact.ID == id) return contact;
        }
        return null;
    }

    public int getTotalNumberOfUnreadMessages() {
        int total = 0;
        // Example: contacts with 2, 0 and 5 unread give 7; an empty feed gives 0.
        for (FeedContact contact : this)
            total += contact.Unread;
        return total;
    }

    public void loadFromXmlString(String xmlString) {
        // Clearing first means a null string, unparsable XML or a missing feed element leaves an
        // empty list, not the previous contacts.
        this.clear();
        if (xmlString == null) return;
        Document doc = XmlUtils.getDomElement(xmlString);
        if (doc == null) return;
        Element root = XmlUtils.getFirstElement(doc, "feed");
        if (root == null) return;
        // getElementsByTagName matches contact elements at any depth below feed, in document
        // order.
        NodeList contacts = root.getElementsByTagName("contact");
        for (int i = 0; i < contacts.getLength(); i++)
            this.add(FeedContact.fromXmlElement((Element) contacts.item(i)));
    }

    public void load() {
        loadFromXmlString(SbUtils.readFileToString(mDefaultFile.getAbsolutePath()));
    }

    /**
     * Mirrors loadFromXmlString: each field written here is one that FeedContact.fromXmlElement
     * reads back.
     */
    private String toXmlString() {
        SBXmlBuilder xml = new SBXmlBuilder();
        xml.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
        xml.addLine("<feed>");
        xml.depth++;
        for (FeedContact contact : this) {
            xml.addLine("<contact>");
            xml.depth++;
            xml.addInteger(contact.ID, "id");
            xml.addString(contact.Fullname, "fullname");
            xml.addString(contact.Status, "status");
            xml.addInteger(contact.Unread, "unread");
            xml.addInteger(contact.MoodCode, "mood");
            xml.depth--;
            xml.addLine("</contact>");
        }
        xml.depth--;
        xml.addLine("</feed>");
        return xml.toString();
    }

    public String save() {
        return SbUtils.writeToFile(mDefaultFile, toXmlString());
    }

    /** One item per contact, in the list's order, with the contact as user data. */
    public ArrayList<SelectionListItem> toSelectionListItems() {
        ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
        for (FeedContact contact : this)
            items.add(new SelectionListItem(contact.Fullname, 0, null, contact));
        return items;
    }

    /** Does nothing while no one is logged in. */
    public void updateFromCloud() {
        sendSocialCall(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialGetFeed, this);
    }

    /** Sends a social verb with the stored credentials; false when no one is logged in. */
    static boolean sendSocialCall(EvledexHttpProtocol.EvledexHttpProtocolVerb verb, EvledexHttpProtocolDelegate delegate) {
        // Credentials are reloaded on every call, so a logout or login takes effect for the next
        // request. A null email means no one is logged in, and no request is built.
        LoginCredentials credentials = new LoginCredentials();
        sbNaviApplication.loadEvledexCredentials(credentials);
        if (credentials.email == null) return false;
        CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
        sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
        EvledexHttpProtocol protocol = new EvledexHttpProtocol("https://www.navservice.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
        // The given delegate, not this Feed, receives the reply, which is how CurrentState gets
        // its own callback.
        protocol.delegate = delegate;
        protocol.addParameter("email", credentials.email);
        protocol.addParameter("password", credentials.password);
        protocol.sendCallWithVerb(verb, sbNaviApplication.getDeviceID(), false);
        return true;
    }

    @Override
    public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol, EvledexHttpProtocol.EvledexHttpProtocolVerb verb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) {
        // Any transport or server failure returns before the list is cleared, so the cached
        // contacts survive a failed refresh.
        if (status != EvledexHttpProtocol.EvledexHttpProtocolFinishStatus.Success
                || protocol.responseStatus != EvledexHttpProtocol.EvledexHttpProtocolResponseStatus.Success) return;
        loadFromXmlString((String) protocol.payload.get("result"));
        // Saved before notifying, so the delegate sees contents that already match the file.
        save();
        if (delegate != null) delegate.feedUpdatedFromCloud(this);
    }
}
