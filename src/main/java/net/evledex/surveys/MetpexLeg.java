/*
 * Models one leg of a journey (transport mode, origin and destination places, creation and start
 * dates, and up to three questionnaires) and converts it to and from XML. Reading takes either the
 * annotated SAX route, where tags map onto the fields and the overrides of setValueFromXml and
 * onCollectionSetByXmlParser fix up the transport type and questionnaire pointers, or the DOM
 * route loadFromXmlString → loadFromXmlElement. toXmlString writes the same tag names back.
 * Transport modes travel in XML as text codes via toCode and fromCode, and the three questionnaire
 * pointers drive the answer count, the completeness checks and the XML output.
 */
package net.evledex.surveys;

import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlCustomHandler;
import net.evledex.xmlparser.SaxXmlDateFormat;
import net.evledex.xmlparser.SaxXmlObject;
import net.evledex.xmlparser.SaxXmlTag;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SaxXmlObject("leg")
public class MetpexLeg extends SaxXmlBase
{
	/**
	 * Set by MetpexLegsCollection.add when the leg joins a collection; the three-argument
	 * constructor sets it to null and reset leaves it alone.
	 */
	public MetpexJourney parentJourney;

	/**
	 * Each constant carries a value, used by FromInt and count, and a display order, used by
	 * FromOrder; XML uses the text code from toCode, not either number.
	 */
	public enum TransportType
	{
		Unknown(-1, -1),
		Waterborne(0, 9),
		DemandResponsive(1, 7),
		MobilityVehicle(2, 8),
		Pedestrian(3, 0),
		PrivateVehicle(4, 6),
		PublicTransportRail(5, 2),
		PublicTransportRoad(6, 3),
		PublicTransportTram(7, 4),
		PublicTransportUnderGround(8, 5),
		Bicycle(9, 1),
		/**
		 * MinItem and MaxItem copy only the value of Waterborne (0) and Bicycle (9), so their
		 * order stays -1; being separate constants, they get no icon, name or code in the switches
		 * below.
		 */
		MinItem(Waterborne),
		MaxItem(Bicycle),
		/**
		 * 0xffff is used by no other constant, so FromInt(0xffff) returns All.
		 */
		All(0xffff, -1);
		
		/**
		 * The -1 defaults matter for the one-argument constructor, which sets only value.
		 */
		private int value=-1;
		private int order=-1;
		TransportType(int aValue, int aOrder) { value = aValue; order = aOrder; }
		TransportType(TransportType aRef) { value = aRef.ToInt(); }
	    public int ToInt()
	    {
	    	return value;
	    }
	    public int ToOrder()
	    {
	    	return order;
	    }
	    static public int count()
	    {
	    	// With MinItem at 0 and MaxItem at 9 this gives 10, the number of real modes from
	    	// Waterborne to Bicycle.
	    	return MaxItem.ToInt() - MinItem.ToInt() + 1;
	    }
	    
	    public static TransportType FromInt(int value)
	    {
	    	// values() runs in declaration order, so FromInt(0) finds Waterborne before MinItem
	    	// and FromInt(9) finds Bicycle before MaxItem; a value no constant has gives Unknown.
	    	for(TransportType c : TransportType.values())
	    	{
	    		if (c.ToInt() == value) return c;
	    	}
	    	return TransportType.Unknown;
	    }
	    public static TransportType FromOrder(int anOrder)
	    {
	    	// Unknown is declared first, so FromOrder(-1) returns Unknown rather than MinItem,
	    	// MaxItem or All; orders 0 to 9 each match one real mode, e.g. 0 gives Pedestrian and
	    	// 9 gives Waterborne.
	    	for(TransportType c : TransportType.values())
	    	{
	    		if (c.ToOrder() == anOrder) return c;
	    	}
	    	return TransportType.Unknown;
	    }
	    
	    public int getImageResId()
	    {
	    	// Unknown, MinItem, MaxItem and All keep this empty placeholder icon.
	    	int iconResId = R.drawable.feature_empty;
	    	switch(this)
	    	{
	    	case MobilityVehicle : iconResId = R.drawable.icon_vehicle_mobility; break;
	    	case DemandResponsive : iconResId = R.drawable.icon_vehicle_demandresponsive; break;
	    	case Waterborne : iconResId = R.drawable.icon_vehicle_waterborne; break;
	    	case Pedestrian : iconResId = R.drawable.icon_vehicle_pedestrian; break;
	    	case PrivateVehicle : iconResId = R.drawable.icon_vehicle_car; break;
	    	case Bicycle : iconResId = R.drawable.icon_vehicle_bicycle; break;
	    	case PublicTransportRoad : iconResId = R.drawable.icon_vehicle_bus; break;
	    	case PublicTransportTram : iconResId = R.drawable.icon_vehicle_tram; break;
	    	case PublicTransportRail : iconResId = R.drawable.icon_vehicle_train; break;
	    	case PublicTransportUnderGround : iconResId = R.drawable.icon_vehicle_metro; break;
	    	}
	    	return iconResId;
	    }
	    
	    public int getNameId()
	    {
	    	// Zero means no name and is the value getName checks for.
	    	int resId = 0;
	    	switch(this)
	    	{
	    	case MobilityVehicle : resId = R.string.metpex_transporttype_mobility_vehicle; break;
	    	case DemandResponsive : resId = R.string.metpex_transporttype_demand_responsive; break;
	    	case Waterborne : resId = R.string.metpex_transporttype_waterborne; break;
	    	case Pedestrian : resId = R.string.metpex_transporttype_pedestrian; break;
	    	case PrivateVehicle : resId = R.string.metpex_transporttype_private_vehicle; break;
	    	case Bicycle : resId = R.string.metpex_transporttype_bicycle; break;
	    	case PublicTransportRoad : resId = R.string.metpex_transporttype_pt_road; break;
	    	case PublicTransportTram : resId = R.string.metpex_transporttype_pt_tram; break;
	    	case PublicTransportRail : resId = R.string.metpex_transporttype_pt_rail; break;
	    	case PublicTransportUnderGround : resId = R.string.metpex_transporttype_pt_underground; break;
	    	}
	    	return resId;
	    }
	    
	    public String getName()
	    {
	    	int resId = getNameId();
	    	// Avoids looking up resource id 0; any other id needs the application context to be
	    	// available.
	    	if (resId == 0) return "";
	    	return sbNaviApplication.getAppContext().getString(resId);
	    }
	    
	    public String toCode()
	    {
	    	return MetpexLeg.TransportType.toCode(this);
	    }
	    /**
	     * Gives an empty string for Unknown, MinItem, MaxItem and All; each real mode gets a code
	     * that fromCode maps back to the same constant, so the XML round trip keeps the mode.
	     */
	    public static String toCode(TransportType aTransportType)
	    {
	    	String code = "";
	    	
	    	switch(aTransportType)
	    	{
	    	case MobilityVehicle : code = "mobility_vehicle"; break;
	    	case DemandResponsive : code = "demand_responsive"; break;
	    	case Waterborne : code = "waterborne"; break;
	    	case Pedestrian : code = "pedestrian"; break;
	    	case PrivateVehicle : code = "private_vehicle"; break;
	    	case Bicycle : code = "bicycle"; break;
	    	case PublicTransportRoad : code = "pt_road"; break;
	    	case PublicTransportTram : code = "pt_tram"; break;
	    	case PublicTransportRail : code = "pt_rail"; break;
	    	case PublicTransportUnderGround : code = "pt_underground"; break;
	    	}
	    	return code;
	    }
	    /**
	     * aCode must not be null, because equals is called on it; an empty or unrecognised code
	     * yields Unknown, and matching is exact and case-sensitive.
	     */
	    public static TransportType fromCode(String aCode)
	    {
	    	TransportType transportType = TransportType.Unknown;
	    	
	    	if (aCode.equals("mobility_vehicle")) { transportType = MobilityVehicle;}
	    	else if (aCode.equals("demand_responsive")) { transportType = DemandResponsive; }
	    	else if (aCode.equals("waterborne")) { transportType = Waterborne; }
	    	else if (aCode.equals("pedestrian")) { transportType = Pedestrian; }
	    	else if (aCode.equals("private_vehicle")) { transportType = PrivateVehicle; }
	    	else if (aCode.equals("bicycle")) { transportType = Bicycle; }
	    	else if (aCode.equals("pt_road")) { transportType = PublicTransportRoad; }
	    	else if (aCode.equals("pt_tram")) { transportType = PublicTransportTram; }
	    	else if (aCode.equals("pt_rail")) { transportType = PublicTransportRail; }
	    	else if (aCode.equals("pt_underground")) { transportType = PublicTransportUnderGround; }
	    	
	    	return transportType;
	    }
	}

	/**
	 * Dates are read and written as 14 digits, year through seconds, with no separators.
	 */
	@SaxXmlTag("creationdate") @SaxXmlDateFormat("yyyyMMddHHmmss")
    public Date creationDate;
	@SaxXmlTag("name")
	public String name;
	/**
	 * The custom handler flag sends this tag to setValueFromXml, which turns the text code into a
	 * TransportType.
	 */
	@SaxXmlCustomHandler @SaxXmlTag("transporttype")
	public TransportType transportType;
	@SaxXmlTag("originCountry")
	public String travelOriginCountry;
	@SaxXmlTag("originArea")
	public String travelOriginArea;
	@SaxXmlTag("originCity")
	public String travelOriginCity;
	@SaxXmlTag("destinationCountry")
	public String travelDestinationCountry;
	@SaxXmlTag("destinationArea")
	public String travelDestinationArea;
	@SaxXmlTag("destinationCity")
	public String travelDestinationCity;
	@SaxXmlTag("startdate") @SaxXmlDateFormat("yyyyMMddHHmmss")
	public Date travelStartDate;
	
	/**
	 * Filled by the SAX parser; the DOM loading path does not set it and assigns only the three
	 * pointers below.
	 */
	public MetpexSurveysCollection questionnaires;
	
	// Pointers to questionnaires extracted from questionnaires collection
	public MetpexSurvey questionnaire04_TM;
	public MetpexSurvey questionnaire05_UG;
	public MetpexSurvey questionnaire06_T2;
	
	/**
	 * Only the SAX parser reads this tag. toXmlString writes it when set; loadFromXmlElement
	 * does not read it.
	 */
	@SaxXmlTag("routeFile")
	public String routeFile = null;
	

	public MetpexLeg()
	{
		// Any field reset does not touch stays at its Java default, null.
		reset();
	}
	
	public MetpexLeg(String aName, Date aCreationDate, TransportType aTransportType)
	{
		parentJourney = null;
		name = aName;
		transportType = aTransportType;
		creationDate = aCreationDate;
		// The start date begins equal to the creation date; callers change travelStartDate
		// separately.
		travelStartDate = creationDate;
		travelOriginCountry = null;
		travelOriginArea = null;
		travelOriginCity = null;
		travelDestinationCountry = null;
		travelDestinationArea = null;
		travelDestinationCity = null;
	}

	/**
	 * Clears only name, both dates, the transport type and the six place fields; questionnaires,
	 * the three pointers, routeFile and parentJourney keep their current values.
	 */
	public void reset()
	{
		name = null;
		creationDate = null;
		travelStartDate = null;
		transportType = TransportType.Unknown;
		travelOriginCountry = null;
		travelOriginArea = null;
		travelOriginCity = null;
		travelDestinationCountry = null;
		travelDestinationArea = null;
		travelDestinationCity = null;
	}
	
	/**
	 * Sums the answers of whichever questionnaires are present, so a leg with none gives 0.
	 */
	public int getNumberOfUserAnswers()
	{
		int n = 0;
		if (questionnaire04_TM != null) n += questionnaire04_TM.getNumberOfUserAnswers();
		if (questionnaire05_UG != null) n += questionnaire05_UG.getNumberOfUserAnswers();
		if (questionnaire06_T2 != null) n += questionnaire06_T2.getNumberOfUserAnswers();
		
		return n;
	}
	
	
	/**
	 * Tells if current leg has all required answers
	 */
	public Boolean hasAllRequiredAnswers()
	{
		// === Verify origin and destination fields === 
		if (travelOriginCountry == null || travelOriginCountry.length() == 0) return false;
		if (travelOriginArea == null || travelOriginArea.length() == 0) return false;
		if (travelOriginCity == null || travelOriginCity.length() == 0) return false;
		if (travelDestinationCountry == null || travelDestinationCountry.length() == 0) return false;
		if (travelDestinationArea == null || travelDestinationArea.length() == 0) return false;
		if (travelDestinationCity == null || travelDestinationCity.length() == 0) return false;
		
		
		// === Verify questionnaires answers === 
		if (questionnaire04_TM != null &&
			questionnaire04_TM.hasAllRequiredAnswers() == false) return false;
		
		// A missing questionnaire does not fail the check, only a present one lacking required
		// answers does, so a leg with all six places filled and no questionnaires returns true.
		if (questionnaire05_UG != null &&
			questionnaire05_UG.hasAllRequiredAnswers() == false) return false;
		
		if (questionnaire06_T2 != null &&
			questionnaire06_T2.hasAllRequiredAnswers() == false) return false;

		
		return true;
	}

	/**
	 * Tells if current leg has all required answers for questionnaires only.
	 * Origin and destination fields will be ignored.
	 */
	public Boolean hasAllRequiredAnswersInQuestionnairesOnly()
	{
		// === Verify questionnaires answers === 
		if (questionnaire04_TM != null &&
			questionnaire04_TM.hasAllRequiredAnswers() == false) return false;
		
		if (questionnaire05_UG != null &&
			questionnaire05_UG.hasAllRequiredAnswers() == false) return false;
		
		if (questionnaire06_T2 != null &&
			questionnaire06_T2.hasAllRequiredAnswers() == false) return false;

		
		// Place fields are not looked at, so a leg with empty places and no questionnaires also
		// returns true here.
		return true;
	}

	
	public Boolean hasOrigin()
	{
		// The else-if chain stops at the first null or empty field; the result is true only when
		// all three origin fields are non-empty.
		Boolean hasOrigin = true;
		
		// === Verify origin fields === 
		if (travelOriginCountry == null || travelOriginCountry.length() == 0) hasOrigin=false;
		else if (travelOriginArea == null || travelOriginArea.length() == 0) hasOrigin=false;
		else if (travelOriginCity == null || travelOriginCity.length() == 0) hasOrigin=false;
		
		return hasOrigin;
	}
	
	public Boolean hasDestination()
	{
		Boolean hasDestination = true;
		
		// === Verify destination fields === 
		if (travelDestinationCountry == null || travelDestinationCountry.length() == 0) hasDestination=false;
		else if (travelDestinationArea == null || travelDestinationArea.length() == 0) hasDestination=false;
		else if (travelDestinationCity == null || travelDestinationCity.length() == 0) hasDestination=false;
		
		return hasDestination;
	}
	
	/**
	 * This and the next three helpers delegate to the current transportType, which must not be
	 * null.
	 */
	public int transportImageResId()
	{
		return transportType.getImageResId();
	}

	public String transportString()
	{
		return transportType.toCode();
	}
	
	public String transportName()
	{
		return transportType.getName();
	}
	public int transportNameId()
	{
		return transportType.getNameId();
	}
	
	
	public String toXmlString(Boolean includeHeader, int depth, Boolean questionnaireAnswersOnly)
	{
		return toXmlString(this, includeHeader, depth, questionnaireAnswersOnly);
	}

	/**
	 * Writes aLeg rather than this, so any leg can be written through any instance; the tag names
	 * match those loadFromXmlElement and the SAX annotations read.
	 */
	public String toXmlString(MetpexLeg aLeg, Boolean includeHeader, int depth, Boolean questionnaireAnswersOnly)
	{
		SBXmlBuilder xml = new SBXmlBuilder();
		
		// prefixSpaces sets the leading spaces for every line, and each xml.depth step adds one
		// nesting level.
		xml.prefixSpaces = depth;
		
		if (includeHeader)
        	xml.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
		
		xml.addLine("<leg>");
		xml.depth++;

		// With questionnaireAnswersOnly true only the questionnaires block is written, and the
		// same flag is passed to each questionnaire.
		if (!questionnaireAnswersOnly)
		{
			xml.addDate(aLeg.creationDate, "creationdate");

			xml.addText(aLeg.name, "name");
			// Unknown is written as an empty code, which fromCode reads back as Unknown.
			xml.addString(aLeg.transportType.toCode(), "transporttype");

			xml.addText(aLeg.travelOriginCountry, "originCountry");
			xml.addText(aLeg.travelOriginArea, "originArea");
			xml.addText(aLeg.travelOriginCity, "originCity");
			xml.addText(aLeg.travelDestinationCountry, "destinationCountry");
			xml.addText(aLeg.travelDestinationArea, "destinationArea");
			xml.addText(aLeg.travelDestinationCity, "destinationCity");
			xml.addDate(aLeg.travelStartDate, "startdate");
			if (aLeg.routeFile != null) xml.addString(aLeg.routeFile, "routeFile");
		}

		// The questionnaires element is written even when no questionnaire is set, giving an empty
		// block.
		xml.addLine("<questionnaires>");
		xml.depth++;

		// Questionnaires are written in the fixed order 04_TM, 05_UG, 06_T2, each indented four
		// spaces per current nesting level, e.g. 8 spaces when xml.depth is 2.
		if (aLeg.questionnaire04_TM != null)
			xml.addXmlString(aLeg.questionnaire04_TM.toXmlString(false, xml.depth * 4, questionnaireAnswersOnly));
		if (aLeg.questionnaire05_UG != null)
			xml.addXmlString(aLeg.questionnaire05_UG.toXmlString(false, xml.depth * 4, questionnaireAnswersOnly));
		if (aLeg.questionnaire06_T2 != null)
			xml.addXmlString(aLeg.questionnaire06_T2.toXmlString(false, xml.depth * 4, questionnaireAnswersOnly));

		// Each decrement must match its earlier increment so closing tags line up with their
		// opening tags.
		xml.depth--;
		xml.addLine("</questionnaires>");

		xml.depth--;
		xml.addLine("</leg>");
		
		return xml.toString();
	}

	
	
	/**
	 * Returns a new leg filled from aLegElement, or null if loading reports failure.
	 */
	public static MetpexLeg fromXmlElement(Element aLegElement)
	{
		MetpexLeg leg = new MetpexLeg();
		if (leg.loadFromXmlElement(aLegElement) == false) return null;
		return leg;
	}
	
	public Boolean loadFromXmlElement(Element aLegElement)
	{
        // Uses the same 14-digit format as the SAX annotations; how an absent or malformed date
        // comes out is decided by SbUtils.parseDate.
        creationDate = SbUtils.parseDate(XmlUtils.getValue(aLegElement, "creationdate"), "yyyyMMddHHmmss");
        name = XmlUtils.getValue(aLegElement, "name");
		// fromCode needs a non-null code, so the element is expected to carry a transporttype tag.
		transportType = TransportType.fromCode(XmlUtils.getValue(aLegElement, "transporttype"));
		travelOriginCountry = XmlUtils.getValue(aLegElement, "originCountry");
		travelOriginArea = XmlUtils.getValue(aLegElement, "originArea");
		travelOriginCity = XmlUtils.getValue(aLegElement, "originCity");
		travelDestinationCountry = XmlUtils.getValue(aLegElement, "destinationCountry");
		travelDestinationArea = XmlUtils.getValue(aLegElement, "destinationArea");
		travelDestinationCity = XmlUtils.getValue(aLegElement, "destinationCity");
		
		travelStartDate = SbUtils.parseDate(XmlUtils.getValue(aLegElement, "startdate"), "yyyyMMddHHmmss");

		
		// Only questionnaire elements inside a questionnaires child are read, and the
		// questionnaires collection itself is not filled here.
		NodeList questionnaireNodeList = XmlUtils.getElementsInPath(aLegElement, "questionnaires", "questionnaire");
		
		// Load all questionnaires
		
		MetpexSurvey questionnaire;

		
		// Pointers are assigned but never cleared first, so loading into a leg that already had
		// questionnaires keeps any whose group the new XML lacks, and a later questionnaire of one
		// group replaces an earlier one.
		for (int i = 0; i < questionnaireNodeList.getLength(); i++) 
		{ 
			questionnaire = MetpexSurvey.surveyFromXmlElement((Element)questionnaireNodeList.item(i));

			// Questionnaires of any other group are parsed but not kept.
			switch (questionnaire.variableGroup)
			{
				case Group04TM :
					questionnaire04_TM = questionnaire;
					break;
				case Group05UG :
					questionnaire05_UG = questionnaire;
					break;
				case Group06T2 :
					questionnaire06_T2 = questionnaire;
					break;
			}
		}
		
		
		// Always reports success once the element has been read; the failure cases are checked in
		// loadFromXmlString.
		return true;
	}
	
	
	public Boolean loadFromXmlString(String xml)
	{
		// Returns false for null input, for text that does not parse, or when no leg element is
		// found; only the first leg element is loaded.
		if (xml == null) return false;
		
		Document xmlDoc = XmlUtils.getDomElement(xml);
		if (xmlDoc == null) return false;
		
		Element legElement;
		legElement = XmlUtils.getFirstElement(xmlDoc, "leg");
		if (legElement == null) return false;
		
		return loadFromXmlElement(legElement);
	}
	
	/**
	 * Returns null in exactly the cases where loadFromXmlString returns false.
	 */
	public static MetpexLeg fromXmlString(String xml)
	{
		MetpexLeg leg = new MetpexLeg();
		if (leg.loadFromXmlString(xml) == false) return null;
		return leg;
	}
	
	@Override
	public void onCollectionSetByXmlParser(String tag, Object value)
	{
		// The base handler runs first; for the questionnaires tag the three pointers are then
		// looked up by group from the questionnaires field, which must already be set by then.
		super.onCollectionSetByXmlParser(tag, value);
		
        if (tag.equals("questionnaires"))
        {
			questionnaire04_TM = questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group04TM);
			questionnaire05_UG = questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group05UG);
			questionnaire06_T2 = questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group06T2);
        }
        
	}

	@Override
	public void setValueFromXml(String tag, String value)
	{
		// The base class handles the tag first; for transporttype the code is then converted, so
		// an unrecognised code gives Unknown.
		super.setValueFromXml(tag, value);
		
        if (tag.equals("transporttype"))
        {
        	transportType = TransportType.fromCode(value);
        }
        
	}


}
