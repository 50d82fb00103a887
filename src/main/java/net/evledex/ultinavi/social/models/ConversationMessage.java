/*
 * Turns a conversation message to and from its XML element, which serves both the local cache and
 * server replies. Parsing reads the type code first and drops the element when it maps to no type.
 * Writing emits the location fields only for shared locations and the route block only for shared
 * routes, and each way point is written by MessageWayPoint.
 */
package net.evledex.ultinavi.social.models;

import java.util.ArrayList;
import java.util.Date;

import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.Point2D;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One message of a conversation. The cache and the server's replies use the same element:
 * <message><type/><body/><senton>yyyyMMddHHmmss</senton><isown/>[<loclat/><loclon/>][<route><waypoint>…</route>]</message>.
 */
public class ConversationMessage {

    public enum MessageTypes {
        SimpleText, SharedLocation, SharedRoute;

        /** The code of the type on the wire. */
        public static int getMessageTypeCode(MessageTypes type) {
            // The code is the enum position, so SimpleText is 0, SharedLocation 1 and SharedRoute
            // 2. Reordering or inserting constants changes the meaning of codes already in caches
            // and on the server.
            return type.ordinal();
        }

        public static MessageTypes fromCode(int code) {
            // Codes outside the range give null, so both -1 (the default fromXmlElement passes for
            // the type) and 3 map to no type.
            return code >= 0 && code < values().length ? values()[code] : null;
        }
    }

    public MessageTypes MessageType = MessageTypes.SimpleText;
    public String Body;
    public Date SentOn;
    public int IsOwn;
    public Point2D Location = new Point2D();
    public ArrayList<MessageWayPoint> Route = new ArrayList<MessageWayPoint>();

    /** Null when the element has no known type. */
    public static ConversationMessage fromXmlElement(Element el) {
        MessageTypes type = MessageTypes.fromCode(SbUtils.parseInteger(XmlUtils.getValue(el, "type"), -1));
        if (type == null) return null;
        ConversationMessage msg = new ConversationMessage();
        msg.MessageType = type;
        msg.Body = XmlUtils.getValue(el, "body");
        msg.SentOn = SbUtils.parseDate(XmlUtils.getValue(el, "senton"), "yyyyMMddHHmmss");
        msg.IsOwn = SbUtils.parseInteger(XmlUtils.getValue(el, "isown"), 0);
        // Location is read for every type, with 0.0 passed as the default when the fields are
        // absent. Latitude goes to Y and longitude to X.
        msg.Location.Y = SbUtils.parseDouble(XmlUtils.getValue(el, "loclat"), 0.0).floatValue();
        msg.Location.X = SbUtils.parseDouble(XmlUtils.getValue(el, "loclon"), 0.0).floatValue();
        // getElementsByTagName searches all descendants, so way points are collected in document
        // order whatever the message type.
        NodeList waypoints = el.getElementsByTagName("waypoint");
        for (int i = 0; i < waypoints.getLength(); i++)
            msg.Route.add(MessageWayPoint.fromXmlElement((Element) waypoints.item(i)));
        return msg;
    }

    public String toXmlString(int depth) {
        SBXmlBuilder xml = new SBXmlBuilder();
        xml.depth = depth;
        xml.addLine("<message>");
        xml.depth++;
        xml.addInteger(MessageTypes.getMessageTypeCode(MessageType), "type");
        xml.addString(Body, "body");
        if (SentOn != null) xml.addDate(SentOn, "senton");
        xml.addInteger(IsOwn, "isown");
        if (MessageType == MessageTypes.SharedLocation) {
            xml.addDouble(Location.Y, "loclat");
            xml.addDouble(Location.X, "loclon");
        }
        if (MessageType == MessageTypes.SharedRoute) {
            xml.addLine("<route>");
            xml.depth++;
            for (MessageWayPoint wp : Route)
                xml.addXmlString(wp.toXmlString(xml.depth));
            xml.depth--;
            xml.addLine("</route>");
        }
        xml.depth--;
        xml.addLine("</message>");
        return xml.toString();
    }
}
