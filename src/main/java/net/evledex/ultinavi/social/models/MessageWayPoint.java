/*
 * Converts a route way point between its waypoint XML element and the name-plus-position object
 * used inside shared-route messages.
 */
package net.evledex.ultinavi.social.models;

import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.Point2D;

import org.w3c.dom.Element;

/** One way point of a shared route: its name and its place (X = lon, Y = lat). */
public class MessageWayPoint {
    public String Name;
    public Point2D Location = new Point2D();

    /**
     * Arguments come latitude first but are stored as X = longitude and Y = latitude, the same
     * mapping ConversationMessage uses for its own location.
     */
    public MessageWayPoint(String name, float lat, float lon) {
        Name = name;
        Location.X = lon;
        Location.Y = lat;
    }

    public static MessageWayPoint fromXmlElement(Element el) {
        return new MessageWayPoint(XmlUtils.getValue(el, "name"),
                SbUtils.parseDouble(XmlUtils.getValue(el, "lat"), 0.0).floatValue(),
                SbUtils.parseDouble(XmlUtils.getValue(el, "lon"), 0.0).floatValue());
    }

    /**
     * Written at the given depth so it nests inside the message's route block; the lat and lon
     * tags match what fromXmlElement reads.
     */
    public String toXmlString(int depth) {
        SBXmlBuilder xml = new SBXmlBuilder();
        xml.depth = depth;
        xml.addLine("<waypoint>");
        xml.depth++;
        xml.addString(Name, "name");
        xml.addDouble(Location.Y, "lat");
        xml.addDouble(Location.X, "lon");
        xml.depth--;
        xml.addLine("</waypoint>");
        return xml.toString();
    }
}
