/*
 * Holds one feed contact and builds it from its contact element, the same element in the cache and
 * in server replies.
 */
package net.evledex.ultinavi.social.models;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;

/** One contact of the feed, with the messages from it not read yet. */
public class FeedContact {
    public int ID;
    public String Fullname;
    public String Status;
    public int Unread;
    public int MoodCode = CurrentState.DefaultMoodCode;

    public static FeedContact fromXmlElement(Element el) {
        FeedContact contact = new FeedContact();
        // A missing or non-numeric ID or unread count gets 0. A missing mood gets
        // CurrentState.DefaultMoodCode, the same value the field starts with, through the default
        // passed to parseInteger.
        contact.ID = SbUtils.parseInteger(XmlUtils.getValue(el, "id"), 0);
        contact.Fullname = XmlUtils.getValue(el, "fullname");
        contact.Status = XmlUtils.getValue(el, "status");
        contact.Unread = SbUtils.parseInteger(XmlUtils.getValue(el, "unread"), 0);
        contact.MoodCode = SbUtils.parseInteger(XmlUtils.getValue(el, "mood"), CurrentState.DefaultMoodCode);
        return contact;
    }
}
