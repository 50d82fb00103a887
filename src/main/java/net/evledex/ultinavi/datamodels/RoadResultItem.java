/*
 * Holds one road or POI search result and formats it for display: distance in metres or
 * kilometres, one of eight compass directions as text or as an arrow image, the nearest one or two
 * regions with their distances, and an HTML pin title with coordinates. The full constructor also
 * derives mapSearchType from the numeric search type.
 */
package net.evledex.ultinavi.datamodels;

import android.text.Html;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;

/**
 * Road result class
 *
 * Encapsulates a road result, i.e. Calle Barbastro, Zaragoza, Aragón, Espańa
 */

//===============================================================================================
public class RoadResultItem {
    public String title;
    /**
     * Distance is in metres and angle in radians, as the formatting methods below read them.
     */
    double    distance;
    double    angle;
    public String nearestRegion1;
    public double  nearestDistance1;
    public String nearestRegion2;
    public double   nearestDistance2;

    public double   midPointLon;    // Decimal longitude for middle of road
    public double   midPointLat;  // Decimal latitude for middle of road

    public UserSettings.MapSearchTypes mapSearchType;

    public int      poiSubtype;

    public Boolean  checked;
    public Object   userControl;
    public int      displayIndex;   // Index on display. -1 if not rendered

    public int      closestNode_nodeID;
    public int      closestNode_edgeID;

    public int      searchType;

    /**
     * Both arrays are indexed by the same compass step 0 to 7, starting at north and moving
     * through east, so their orders must stay aligned.
     */
    private static final String[] orientationAbbreviations = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

    private static final int[] orientationImages = {
            R.drawable.icon_arrow_blue_0,
            R.drawable.icon_arrow_blue_1,
            R.drawable.icon_arrow_blue_2,
            R.drawable.icon_arrow_blue_3,
            R.drawable.icon_arrow_blue_4,
            R.drawable.icon_arrow_blue_5,
            R.drawable.icon_arrow_blue_6,
            R.drawable.icon_arrow_blue_7 };


    /**
     * searchType and poiSubtype keep Java's default of 0 here, mapSearchType is None, and both
     * node and edge IDs are -1.
     */
    public RoadResultItem() {
        title       = null;
        distance    = 0;
        angle       = 0;

        nearestRegion1 = null;
        nearestDistance1 = 0;
        nearestRegion2 = null;
        nearestDistance2 = 0;

        midPointLon = 0;
        midPointLat = 0;

        checked     = false;
        userControl = null;
        displayIndex= -1;

        closestNode_nodeID = -1;
        closestNode_edgeID = -1;

        mapSearchType = UserSettings.MapSearchTypes.None;
    }

    public RoadResultItem( String aTitle,
                           double aDistance,
                           double aAngle,
                           String      aNearestRegion1,
                           double aNearestDistance1,
                           String      aNearestRegion2,
                           double aNearestDistance2,
                           double  aMidPointLon,
                           double  aMidPointLat,
                           int aNodeID, int aEdgeID,
                           int aSearchType,
                           int aPOISubtype) {
        title       = aTitle;
        distance    = aDistance;
        angle       = aAngle;

        nearestRegion1 = aNearestRegion1;
        nearestDistance1 = aNearestDistance1;
        nearestRegion2 = aNearestRegion2;
        nearestDistance2 = aNearestDistance2;

        midPointLon = aMidPointLon;
        midPointLat = aMidPointLat;

        checked     = false;
        userControl = null;
        displayIndex= -1;

        closestNode_nodeID = aNodeID;
        closestNode_edgeID = aEdgeID;

        searchType = aSearchType;
        poiSubtype = aPOISubtype;
        // The numeric search type is kept in searchType and also converted to the enum.
        mapSearchType = UserSettings.MapSearchTypes.FromInt( aSearchType );
    }

    //-------------------------------------------------------------------------------------------
    public String getDistanceString() {
        // Above 900 m the value is shown in whole kilometres after rounding, e.g. 950 gives
        // round(0.95) = 1, shown as 1km; 900 and below stay in metres, e.g. 167.4 gives 167m.
        if ( this.distance > 900 )
            return String.format("%.0fkm", (double) Math.round(this.distance / 1000.0) );
        else
            return String.format("%.0fm",  this.distance);
    }

    // Get nearest distance string (i.e. 167m)
    //
    //-------------------------------------------------------------------------------------------
    public String getNearestDistance1String() {
        if ( this.nearestDistance1 > 900 )
            return String.format("%.0fkm", (double) Math.round(this.nearestDistance1 / 1000.0) );
        else
            return String.format("%.0fm",  this.nearestDistance1);
    }

    //-------------------------------------------------------------------------------------------
    public String getNearestDistance2String() {
        if ( this.nearestDistance2 > 900 )
            return String.format("%.0fkm", (double) Math.round(this.nearestDistance2 / 1000.0) );
        else
            return String.format("%.0fm",  this.nearestDistance2);
    }

    //-------------------------------------------------------------------------------------------
    public String getAngleString() {
        // Wraps the angle into [0, 2 pi], splits the circle into 16 sectors of pi/8 and pairs them
        // so each direction is centered on its heading. E.g. 0.5 rad gives floor(1.27) = 1, then
        // (1 + 1) / 2 = 1, which is NE; 6.2 rad gives 15, then (15 + 1) / 2 = 8, and 8 % 8 = 0,
        // which is N.
        double dAngle = this.angle;
        while (dAngle > Math.PI * 2) dAngle -= (Math.PI * 2);
        while (dAngle < 0) dAngle += (Math.PI * 2);
        int angleStep = (int) (Math.floor(( Math.floor(dAngle / (Math.PI / 8.0) ) + 1.0) / 2.0)  % 8.0);
        return orientationAbbreviations[angleStep];

    }

    //-------------------------------------------------------------------------------------------
    public int getAngleImageRes() {
        // Uses the same step as getAngleString to pick the matching arrow image.
        double dAngle = this.angle;
        while (dAngle > Math.PI * 2) dAngle -= (Math.PI * 2);
        while (dAngle < 0) dAngle += (Math.PI * 2);
        int angleStep = (int) (Math.floor(( Math.floor(dAngle / (Math.PI / 8.0) ) + 1.0) / 2.0) % 8.0);
        return RoadResultItem.orientationImages[angleStep];
    }

    //-------------------------------------------------------------------------------------------
    public String getNearestRegion() {
        // Stays empty when neither region is set; otherwise the result reads like Town (167m),
        // Other (2km).
        String result = "";

        if (this.nearestRegion1 != null)
            result += String.format("%s (%s)", this.nearestRegion1, this.getNearestDistance1String());

        if (this.nearestRegion2 != null)
            result += String.format(", %s (%s)", this.nearestRegion2, this.getNearestDistance2String());

        return result;
    }

    public CharSequence getTitleForPin() {
        String poiLabel = this.title;
        // A missing title gets a placeholder so the pin still shows a bold first line.
        if ( poiLabel == null ) poiLabel = "(anonymous road)";
        // Formats a bold title, the italic regions, then latitude and longitude converted by
        // SbUtils, and parses the whole string as HTML into styled text.
        return Html.fromHtml(String.format("<b>%s</b><br>\n<i>%s</i><br>\n[%s, %s]",
                poiLabel, this.getNearestRegion(),
                SbUtils.decimalCoor2Degrees( midPointLat ),
                SbUtils.decimalCoor2Degrees( midPointLon )));
    }
}
