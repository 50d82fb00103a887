/*
 * Models one survey journey as XML-backed state. Annotated fields are filled by the SAX parser in
 * loadFromXml, or read element by element from a DOM tree in loadFromXmlSlow, and toXmlString
 * writes them back out. After the parser fills a collection, onCollectionSetByXmlParser copies the
 * questionnaires into the four named fields and links each leg back to this journey. On first use,
 * save picks a random ID and a file in the surveys directory and keeps that file, so later saves
 * and deleteFile act on the same path. Answer counts and completeness checks combine the
 * questionnaires with the legs.
 */
package net.evledex.surveys;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.Date;

import net.evledex.crypto.AESCryptography;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlBooleanAsInt;
import net.evledex.xmlparser.SaxXmlDateFormat;
import net.evledex.xmlparser.SaxXmlObject;
import net.evledex.xmlparser.SaxXmlParser;
import net.evledex.xmlparser.SaxXmlTag;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;


@SaxXmlObject("journey")
public class MetpexJourney extends SaxXmlBase{
	
	/**
	 * File this journey was last loaded from or saved to; null until save or a successful load,
	 * and cleared again by reset.
	 */
	private File mLoadedXmlFile = null;
	/**
	 * Reward units written as scusearned: 20 for each counted user answer, so 7 answers give 140.
	 */
	public static final int SCUS_EARNED_PER_ANSWER = 20;

	@SaxXmlTag("id")
	public String ID = null;
	
	@SaxXmlTag("name")
	public String name = null;
	
	@SaxXmlDateFormat("yyyyMMddHHmmss")
	@SaxXmlTag("creationdate")
	public Date creationDate = null;
	
	@SaxXmlBooleanAsInt
	@SaxXmlTag("submittedflag")
	public Boolean submittedFlag = false;
	
	@SaxXmlDateFormat("yyyyMMddHHmmss")
	@SaxXmlTag("submissiondate")
	public Date submissionDate = null;
	
	//Identifier for UltiNavi 
	public static final String UltiNavi_Android_appID = "ultinavi.android";
	public static final String UltiNavi_Android_appName = "UltiNavi for Android";
	
	@SaxXmlTag("appID")
	public String appID = UltiNavi_Android_appID;
	
	@SaxXmlTag("appName")
	public String appName = UltiNavi_Android_appName;

	@SaxXmlTag("serverID")
	public String serverID = null;
	
	@SaxXmlTag("campaignKey")
	public String campaignKey = null;

	@SaxXmlTag("campaignName")
	public String campaignName = null;
	
	@SaxXmlTag("langID")
	public String langID = null;
	
	@SaxXmlTag("interviewerIdentifier")
	public String interviewerID = null;
	
	@SaxXmlTag("username")
	public String evledexUserName = null;
	
	@SaxXmlBooleanAsInt
	@SaxXmlTag("interviewerMode")
	public Boolean 	interviewerMode = false;
	

	/**
	 * These four questionnaires also sit in the questionnaires collection filled by the SAX
	 * parser; after parsing, each field is picked out of it by variable group.
	 */
	public MetpexSurvey 	questionnaire00_UP;
	public MetpexSurvey 	questionnaire01_BL;
	public MetpexSurvey 	questionnaire02_UM;
	public MetpexSurvey 	questionnaire03_T1;
	
	public MetpexSurveysCollection questionnaires;
	public MetpexLegsCollection legs;
	
	/**
	 * Sets defaults and a fresh empty legs collection, then reset clears the identity and
	 * interviewer fields again; the questionnaire fields stay null.
	 */
	public  MetpexJourney(){
	    submittedFlag = false;
	    submissionDate = null;		
	    appID = UltiNavi_Android_appID;
	    appName = UltiNavi_Android_appName;
	    
	    serverID = null;
	    campaignKey = null;
	    campaignName = null;
	    langID = null;
		interviewerID = null;
		evledexUserName = null;
		interviewerMode = false;
		legs = new MetpexLegsCollection();
		
	    reset();
    }
	
	public MetpexJourney(String aID, String aName, Date aCreationDate, Boolean aSubmittedFlag, Date aSubmissionDate){
		// The default constructor runs first, so its reset cannot wipe the values assigned below.
		this();
		ID = aID;
		name = aName;
		creationDate = aCreationDate;
		submittedFlag = aSubmittedFlag; 
		submissionDate = aSubmissionDate;
	}
	
	
	/**
	 * Clears identity, dates, submission state, interviewer fields and the file link; appID,
	 * appName, serverID, the campaign fields, langID, questionnaires and legs keep their values.
	 */
	public void reset(){
		ID = null;
		name = null;
		creationDate = null;
		submittedFlag = false; 
		submissionDate = null;
		interviewerID = null;
		evledexUserName = null;
		interviewerMode = false;
		mLoadedXmlFile = null;
	}
	
	public File loadedXmlFile(){
		return mLoadedXmlFile;
	}
	
	public String loadedXmlFileName(){
		if(mLoadedXmlFile == null)
			return "(null)";
		
		return mLoadedXmlFile.getName();
	}
	
	/**
	 * Sums the answers from the UM and T1 questionnaires and from every leg; UP and BL answers are
	 * not counted, and a null questionnaire adds zero.
	 */
	public int getNumberOfUserAnswers(){
		int quantity = 0;
		
		if(questionnaire02_UM != null)
			quantity += questionnaire02_UM.getNumberOfUserAnswers();

		if(questionnaire03_T1 != null)
			quantity += questionnaire03_T1.getNumberOfUserAnswers();
		
		for (MetpexLeg leg : legs) {
			quantity += leg.getNumberOfUserAnswers();
		}
		
		return quantity;
	}
	
	public Boolean hasAllGeneralQuestionnairesAnswers(){
		if(	this.questionnaire01_BL.hasAllRequiredAnswers() == false)			// BL
			return false;
		if(	this.questionnaire02_UM.hasAllRequiredAnswers() == false)			// UM
			return false;
		if(	this.questionnaire03_T1.hasAllRequiredAnswers() == false) 			// T1
			return false;
		
		return true;
	}
	
	/**
	 * Complete only when each UM or T1 questionnaire that is present is complete and there is at
	 * least one leg, every one of them complete; zero legs always gives false.
	 */
	public Boolean hasAllRequiredAnswers(){
		if(questionnaire02_UM != null)
			if(questionnaire02_UM.hasAllRequiredAnswers() == false) 			// UM
				return false;
		
		if(questionnaire03_T1 != null)
			if(questionnaire03_T1.hasAllRequiredAnswers() == false) 			// T1
				return false;
		
		if(legs.count() == 0)return false;

		for (MetpexLeg leg : legs) {
			if(leg.hasAllRequiredAnswers() == false)return false;             // one or more question for one or more legs
		}
		
		return true;
	}
	
	
	/**
	 * Same rule as hasAllRequiredAnswers, but each leg is judged by its own questionnaires-only
	 * check.
	 */
	public Boolean hasAllRequiredAnswersInQuestionnairesOnly(){
		if(questionnaire02_UM != null)
			if(questionnaire02_UM.hasAllRequiredAnswers() == false) 			// UM
				return false;
		
		if(questionnaire03_T1 != null)
			if(questionnaire03_T1.hasAllRequiredAnswers() == false) 			// T1
				return false;
		
		if(legs.count() == 0)return false;

		for (MetpexLeg leg : legs) {
			if(leg.hasAllRequiredAnswersInQuestionnairesOnly() == false) return false;             // one or more question for one or more legs
		}
		
		return true;
	}

	
	/**
	 * Deletes the file on disk but keeps the reference, so a later save writes to the same path
	 * again.
	 */
	public void deleteFile(){
		if(mLoadedXmlFile != null)
			if(mLoadedXmlFile.exists())mLoadedXmlFile.delete();
	}

	/**
	 * When aIsPrivate is true, every journey-level field, including the evledex block, is left out.
	 * Only the questionnaires and legs are written, and the flag is passed on to them so they can
	 * trim their own output. saveToXml always writes the full form.
	 */
	public String toXmlString(Boolean aIsPrivate) {
		SBXmlBuilder xml = new SBXmlBuilder();
		xml.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
		xml.addLine("<journey>");
		xml.depth++;
			if(aIsPrivate == false){
				xml.addString(ID, "id");
				xml.addDate(creationDate, "creationdate");
				xml.addText(name, "name");
				xml.addBoolean(submittedFlag, "submittedflag");
				xml.addDate(submissionDate,"submissiondate");
				xml.addBoolean(interviewerMode, "interviewerMode");
				
				xml.addString(serverID, "serverID");
				xml.addString(campaignKey, "campaignKey");
				xml.addString(campaignName, "campaignName");
				xml.addString(langID, "langID");
				
				xml.addString(appID, "appID");
				xml.addString(appName, "appName");
				
				// The interviewer element is left out when the value is null or empty.
				if(interviewerID != null && interviewerID.length() > 0)
					xml.addString(interviewerID, "interviewerIdentifier");
	
				if(evledexUserName != null && evledexUserName.length() > 0){
					xml.addLine("<evledex>");
					xml.depth++;
						xml.addString(evledexUserName, "username");
						xml.addInteger( (SCUS_EARNED_PER_ANSWER * this.getNumberOfUserAnswers()), "scusearned");
					xml.depth--;
					xml.addLine("</evledex>");
				}
			}
			xml.addLine("<questionnaires>");
			xml.depth++;
			// Child output is indented by four spaces per current depth so it lines up inside the
			// questionnaires element, and the private flag is passed on to each questionnaire.
			if(questionnaire00_UP != null)xml.addXmlString(questionnaire00_UP.toXmlString(false, xml.depth*4, aIsPrivate)); // general questionnaires
			if(questionnaire01_BL != null)xml.addXmlString(questionnaire01_BL.toXmlString(false, xml.depth*4, aIsPrivate)); // general questionnaires
			if(questionnaire02_UM != null)xml.addXmlString(questionnaire02_UM.toXmlString(false, xml.depth*4, aIsPrivate)); // general questionnaires
			if(questionnaire03_T1 != null)xml.addXmlString(questionnaire03_T1.toXmlString(false, xml.depth*4, aIsPrivate)); // general questionnaires
			xml.depth--;
			xml.addLine("</questionnaires>");
			
			xml.addLine("<legs>");
			xml.depth++;
		    for (MetpexLeg leg : legs) {xml.addXmlString(leg.toXmlString(false, xml.depth*4, aIsPrivate)); }
		    xml.depth--;
			xml.addLine("</legs>");
		xml.depth--;
		xml.addLine("</journey>");
		xml.addLine("");
		
		return xml.toString();
	}
	
	public String saveToXml(File aXmlFile){
		// Always writes the full, non-private form; returns the writer's message, or a fixed text
		// when no file is given.
		if(aXmlFile != null)return SbUtils.writeToFile(aXmlFile, toXmlString(false)); 
		else return "destination file was (null)";
	}

	
	/**
	 * Returns null when no step produced a message, otherwise the messages joined by newlines.
	 */
	public String save(){
		String results = "";
		
		if(mLoadedXmlFile == null){
			if(ID == null){
				// Twenty random bytes give a 27-character Base64 string; replacing '/' and '+'
				// leaves only letters and digits, so the ID can be used as a file name without '/'
				// acting as a path separator.
				ID = Base64.encodeToString(AESCryptography.randomDataOfLength(20), Base64.NO_PADDING | Base64.NO_WRAP);
				ID = ID.replace('/', 'A');
				ID = ID.replace('+', 'B');
				ID = ID.replace('=', 'C');
				ID = ID.replace('\n', 'D');
				ID = ID.replace('\r', 'E');
			}
			if(ID == null)results += "ID is (null)\n";
			
			String filename = String.format("%s.xml", ID);
			// The file is placed in the shared surveys directory and kept, so every later save
			// overwrites that same file.
			mLoadedXmlFile = new File(net.evledex.surveys.MetpexJourneysCollection.metpexDir(), filename);
		}
		
		if(mLoadedXmlFile == null)results += "LoadedXmlFile is (null)\n";

		// Save Journey
		String ok = saveToXml(mLoadedXmlFile);
		
		if(ok != null) results += ok + "\n";
		
		if(results.length() == 0)results = null;
		
		return results;
	}


	/**
	 * Binds the SAX parser's root to this instance so the annotated fields are filled in place;
	 * the file link is set only when parsing succeeds, and the setup and parse times are logged.
	 */
	public Boolean loadFromXml(File aXmlFile) {
		reset();
		
		long msTimeStart = System.currentTimeMillis();

		SaxXmlParser xmlParser = new SaxXmlParser(MetpexJourney.class);
		xmlParser.root.object = this;
		
		long init = System.currentTimeMillis() - msTimeStart;
		msTimeStart = System.currentTimeMillis();
		
		
		Boolean ok = xmlParser.parseFile(aXmlFile);
		
		if(ok){
			mLoadedXmlFile = new File(aXmlFile.getAbsolutePath()); 
		}
		
		long parse = System.currentTimeMillis() - msTimeStart;
		Log.i("Journey.loadFromXml", String.format("init: %dms\nparse: %dms", init, parse));
		
		return ok;
	}
	
	/**
	 * Alternative loader that walks a DOM tree and reads each element by name; it returns false
	 * only when the document cannot be built, otherwise true.
	 */
	public Boolean loadFromXmlSlow(File aXmlFile) {
		reset();

		Document doc = XmlUtils.getDomElement(SbUtils.readFromFile(aXmlFile));
		if(doc == null) return false;
		
		Element journeyNode = XmlUtils.getFirstElement(doc, "journey");

		ID = XmlUtils.getValue(journeyNode, "id");

		appID = XmlUtils.getValue(journeyNode, "appID");
		appName = XmlUtils.getValue(journeyNode, "appName");
		
		String interviewerModeString = XmlUtils.getValue(journeyNode, "interviewerMode");
		// Any value other than "0" counts as true; the submitted flag below is read the same way.
		interviewerMode = (interviewerModeString.equals("0") == false);
		
		serverID = XmlUtils.getValue(journeyNode, "serverID");
		campaignKey = XmlUtils.getValue(journeyNode, "campaignKey");
		campaignName = XmlUtils.getValue(journeyNode, "campaignName");
		langID = XmlUtils.getValue(journeyNode, "langID");
		
		creationDate = SbUtils.parseDate(XmlUtils.getValue(journeyNode, "creationdate"), "yyyyMMddHHmmss");
		name = XmlUtils.getValue(journeyNode, "name");
		String submittedFlagString = XmlUtils.getValue(journeyNode, "submittedflag");
		submittedFlag = (submittedFlagString.equals("0") == false); 
		submissionDate = SbUtils.parseDate(XmlUtils.getValue(journeyNode, "submissiondate"), "yyyyMMddHHmmss");
		
		NodeList questionnairesElementsNodes = XmlUtils.getElementsInPath(journeyNode, "questionnaires", "questionnaire");
		for (int i = 0; i < questionnairesElementsNodes.getLength(); i++) {
			Element questionnaireRootNode = (Element)questionnairesElementsNodes.item(i);
			MetpexSurvey question = MetpexSurvey.surveyFromXmlElement(questionnaireRootNode);
			
			// Questionnaires go into fields by their variable group; any other group is dropped.
			switch(question.variableGroup){
				case Group00UP:	questionnaire00_UP = question; break;
				case Group01BL:	questionnaire01_BL = question; break;
				case Group02UM:	questionnaire02_UM = question; break;
				case Group03T1:	questionnaire03_T1 = question; break;
				default:break;
			}
		}	

		// Legs are emptied first because reset leaves them in place, so reloading does not append
		// to legs from an earlier load.
		legs.empty();
		NodeList legsElementsNodes = XmlUtils.getElementsInPath(journeyNode, "legs", "leg");
		for (int i = 0; i < legsElementsNodes.getLength(); i++) {
			Element legRootNode = (Element)legsElementsNodes.item(i);
			MetpexLeg leg = MetpexLeg.fromXmlElement(legRootNode);
			legs.add(leg);
		}	
		
		mLoadedXmlFile = new File(aXmlFile.getAbsolutePath()); 

        return true;
	}

	
	@Override
	public void onCollectionSetByXmlParser(String collectionTagName, Object collection) {
		super.onCollectionSetByXmlParser(collectionTagName, collection);
		
		if(collectionTagName.equals("questionnaires")){
			questionnaire00_UP = questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group00UP);
			questionnaire01_BL = questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group01BL);
			questionnaire02_UM = questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group02UM);
			questionnaire03_T1 = questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group03T1);
		}else if(collectionTagName.equals("legs")){
			legs.parentJourney = this;
			
			for (MetpexLeg leg : legs) {
				leg.parentJourney = this;
			}
		}
	}

	
}
