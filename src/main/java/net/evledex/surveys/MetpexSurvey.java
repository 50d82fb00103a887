/*
 * Models one questionnaire as an ordered list of questions, loaded from XML and shown as a
 * GroupedTableData form. XML arrives through the DOM path in loadFromXmlElement or through the SAX
 * base class via setValueFromXml, and toXmlString writes it back. Answers sit in two sets of
 * fields on questions and answers: the GUI callbacks write only the temp* fields, and isGUIDirty
 * compares those with the committed fields. getValuesFromGUI, setGUIValues and
 * setValuesFromDictionary exchange the committed fields with a flat map keyed by "question",
 * "question:answer" or "question:otherText". Surveys can also be fetched over HTTP, with the
 * result reported to delegate, or have their texts refreshed from a cached file.
 */
package net.evledex.surveys;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import net.evledex.protocols.HttpRequest;
import net.evledex.protocols.HttpRequestParams;
import net.evledex.protocols.HttpRequestResult;
import net.evledex.protocols.HttpRequestResultListener;
import net.evledex.surveys.MetpexSurveyListener.SurveyDelegateFinishStatus;
import net.evledex.surveys.MetpexSurveyQuestion.QuestionType;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.MultilingualString;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataSectionKind;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlCustomHandler;
import net.evledex.xmlparser.SaxXmlInclude;
import net.evledex.xmlparser.SaxXmlObject;
import net.evledex.xmlparser.SaxXmlTag;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The SAX base class maps the "questionnaire" element onto this class using the field annotations
 * below. As HttpRequestResultListener, it receives the asynchronous result started by loadFromWeb.
 */
@SaxXmlObject("questionnaire")
public class MetpexSurvey extends SaxXmlBase implements HttpRequestResultListener {

	public static final String servicePoint = "https://www.survey-service.example/service/metpexservice.php";
	public static final String staticQuestionnairesWebDir = "https://www.survey-service.example/admin/questionnaires/";
	
	/**
	 * Notified with success or failure by processHttpRequestResult. If it is null, the load
	 * finishes silently.
	 */
	public MetpexSurveyListener delegate = null;
	/**
	 * List order sets the display order, the question numbering in buildGUI, and the order of
	 * questions in the XML output.
	 */
	public MetpexSurveyQuestionsCollection questionsList = new MetpexSurveyQuestionsCollection();
	public String httpBody;

	@SaxXmlTag(value = "key")
	public String key = null;
	@SaxXmlTag(value = "campaignKey")
	public String campaignKey = null;
	/**
	 * Marked for custom handling because the XML holds a two-letter code, not the enum name.
	 * setValueFromXml converts it.
	 */
	@SaxXmlCustomHandler
	@SaxXmlTag(value="variableGroup")
	public VariableGroup variableGroup = VariableGroup.GroupUnknown;
	@SaxXmlTag(value = "lat")
	public double lat = 0.0;
	@SaxXmlTag(value = "lon")
	public double lon = 0.0;
	@SaxXmlTag(value = "routefile")
	public String routeFile = null;
	@SaxXmlTag(value = "identifier")
	public String identifier = null;
	@SaxXmlTag(value = "name") @SaxXmlInclude
	public MultilingualString name = null;
	@SaxXmlTag(value = "version")
	public int version = 0;
	private ByteArrayOutputStream httpData = null;
	private HttpRequest httpRequest = null;

	
	/**
	 * Clears the questions and the header fields listed here, but leaves identifier, name and
	 * variableGroup unchanged. Call it before reloading, because loadFromXmlElement appends to
	 * questionsList.
	 */
	public void empty(){
		questionsList.clear();
		key = null;
		campaignKey = null;
		routeFile = null;
		lat = 0.0;
		lon = 0.0;
		version = 0;
	}
	
	public int count(){
		return questionsList.size();
	}
	
	/**
	 * Returns null for any index outside 0..count()-1 instead of throwing.
	 */
	public MetpexSurveyQuestion itemAt(int idx){
		if (idx < 0 || idx >= count()) return null;
		
		return questionsList.get(idx);
	}
	
	/**
	 * Linear search that returns the first question whose key matches, or null when none does.
	 */
	public MetpexSurveyQuestion itemWithKey(String key){
		for (MetpexSurveyQuestion q: questionsList){
			if (q.key.equals(key)) return q;
		}
		return null;
	}
	
	public MetpexSurveyQuestion addQuestion(MultilingualString text, String key){
		MetpexSurveyQuestion q;
		
		q = new MetpexSurveyQuestion(text, key);
		questionsList.add(q);
		return q;
	}
	
	
	/**
	 * Counts questions whose hasAnswer() is true, whatever their type.
	 */
	public int getNumberOfUserAnswers(){	
		int cnt = 0;
		
		for (MetpexSurveyQuestion q: questionsList){
			if (q.hasAnswer()) cnt++;
		}

		return cnt;
	}
	
	/**
	 * Stops at the first question without an answer. An empty survey yields true.
	 */
	public Boolean hasAllRequiredAnswers(){
		Boolean flag = true;
		
		for (MetpexSurveyQuestion q: questionsList){
			if (!q.hasAnswer()){
				flag = false;
				break;
			}
		}
		
		return flag;
	}
	
	/**
	 * Checkbox and MultiNumeric questions keep their state on each answer (userChecked,
	 * userAnswerIndex), so those answers are reset as well as the question.
	 */
	public void resetUserAnswers(){
		for (MetpexSurveyQuestion q: questionsList){
		
			q.resetUserAnswers();
			
			if (q.type == QuestionType.Checkbox || q.type == QuestionType.MultiNumeric){
				for (MetpexSurveyAnswer a: q.answersList){
					a.resetUserAnswers();
				}
			}
		}
	}
	
	/**
	 * Same per-answer walk as resetUserAnswers, for the same two question types.
	 */
	public void acceptUserAnswers(){
		for (MetpexSurveyQuestion q: questionsList){
			
			q.acceptUserAnswers();
			if (q.type == QuestionType.Checkbox || q.type == QuestionType.MultiNumeric){
				for (MetpexSurveyAnswer a: q.answersList){
					a.acceptUserAnswers();
				}
			}
		}
	}

	/**
	 * Same test as hasAllRequiredAnswers: false as soon as one question lacks an answer.
	 */
	public Boolean gotAllRequiredAnswers(){
		Boolean flag = true;
		
		for (MetpexSurveyQuestion q: questionsList){
			if (!q.hasAnswer()){
				flag = false;
				break;
			}
		}
		
		return flag;
	}

	
	/**
	 * Its row carries null userData, which marks it as the "do not want to tell" choice. buildGUI
	 * adds it before the real answers, so it becomes radio row 0.
	 */
	public void addDoNotWantToTellAnswer(GroupedTableDataSection ds, Context context){
		GroupedTableDataItem ai;
		
		ai = ds.addRadioSelection(context.getString(R.string.metpex_settings_notell), null, 0);
		ai.userData = null;
	}
	
	//
	//----------------------- GUI -----------------------
	// 
	public void buildGUI(GroupedTableData gtd){
		// Appends one title section with the survey name, then sections for each question in list
		// order. Each question stores its section and items in dataSection and dataItem, which
		// setGUIValues needs later. Numbering comes from gtd.questionCounter, which lives on gtd,
		// so several surveys built into one gtd continue a single numbering.
		GroupedTableDataSection ds;
		Context context = sbNaviApplication.getAppContext();

		gtd.addSection(name.getTextInUserLanguage(), null, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		
		String sectionTitle;
		String questionTitle;
		// Opaque ARGB colour used for the optional header sections above a question.
		int fontColorBlue = 0xFF5080C0;
		
		for (MetpexSurveyQuestion q: questionsList){

			sectionTitle = q.headerAbove.getTextInUserLanguage();
			if (sectionTitle != null && sectionTitle.length() > 0){
				ds = gtd.addSection(sectionTitle, null, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
				ds.mTitleTypefaceStyle = Typeface.BOLD;
				ds.mTitleColor = fontColorBlue;
			}
			
			// Example: questionCounter 2, text "Age", minimumRequiredAnswers 1 gives "3. Age *".
			// With no minimum, the asterisk is left off.
			questionTitle = String.format("%d. %s%s",
					gtd.questionCounter + 1,
					q.text.getTextInUserLanguage(),
					q.minimumRequiredAnswers > 0?" *":"");
			
			q.resetUserAnswers();
			switch (q.type){
			
			case Radio: {
				ds = gtd.addSection(questionTitle, q.explain.getTextInUserLanguage(),GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
				ds.userData = q;

				q.dataSection = ds;
				// userAnswerIndex counts the not-tell row as 0, so answers are 1..n. When
				// suppressDKNA omits that row, every GUI row sits one lower; for example, stored 1
				// becomes selected row 0.
				ds.setSelectedIndex(q.userAnswerIndex);
				if (q.suppressDKNA){
					ds.setSelectedIndex(ds.getSelectedIndex() - 1);
				}
				
				ds.mTitleColor = Color.BLACK;
				// A red title flags a question that has no answer yet. The same rule is applied in
				// each case below.
				if (!q.hasAnswer()) ds.mTitleColor = Color.RED;
				
				if (!q.suppressDKNA){
					addDoNotWantToTellAnswer(ds, context);
				}
				
				for (MetpexSurveyAnswer a: q.answersList){
					GroupedTableDataItem ai;
					ai = ds.addRadioSelection(a.text.getTextInUserLanguage(), null, 0);
					ai.userData = a;
					a.dataItem = ai;
				}

				// The "other" radio row comes right after the n real answers, at stored index n+1.
				// That is why the code elsewhere treats userAnswerIndex > answersList.size() as
				// "other chosen"; for example, with 3 answers, index 4 means other.
				if (q.enableOtherOption){
					GroupedTableDataItem ai1;
					
					ai1 = ds.addRadioSelection(context.getString(R.string.metpex_word_other), null, 0);
					ai1.userData = "other";
					
					// A free-text field follows the "other" row and is tied to the question
					// itself, so GUITextFieldChanged stores its text on the question.
					ai1 = ds.addTextField("...", null, 0);
					ai1.userData = q;
					ai1.mTextSingleLine = false;
					ai1.mTextMaxLines = 4;
					ai1.setTextValue(q.userAnswerText);
					
					q.dataItem = ai1;
				}

				break;
			}
			case Text: {
				ds = gtd.addSection(questionTitle, q.explain.getTextInUserLanguage(),GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
				ds.userData = q;

				q.dataSection = ds;
				ds.mTitleColor = Color.BLACK;

				GroupedTableDataItem ai;

				ai = ds.addTextField("...", null, 0);
				ai.userData = q;
				ai.setTextValue(q.userAnswerText);

				ai.mTextSingleLine = false;
				ai.mTextMaxLines = 4;
				
				q.dataItem = ai;
				
				if (!q.hasAnswer()) ds.mTitleColor = Color.RED;

				break;
			}

			case Checkbox: {
				ds = gtd.addSection(questionTitle, q.explain.getTextInUserLanguage(),GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
				ds.userData = q;
				q.dataSection = ds;
				ds.mTitleColor = Color.BLACK;

				for (MetpexSurveyAnswer a: q.answersList){
					a.resetUserAnswers();
					
					GroupedTableDataItem ai;
					// Each checkbox row carries its answer in userData, which GUICheckedChanged
					// reads back.
					ai = ds.addSimpeItem(a.text.getTextInUserLanguage(), null, 0, false);
					ai.setCanBeChecked(true);
					ai.setCanBeCheckedByRow(true);
					ai.userData = a;
					ai.setChecked(a.userChecked);
					a.dataItem = ai;
				}
				if (!q.hasAnswer()) ds.mTitleColor = Color.RED;
				
				break;
			}

			case Numeric: {
				ds = gtd.addSection(questionTitle, q.explain.getTextInUserLanguage(),GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
				ds.userData = q;
				q.dataSection = ds;
				ds.mTitleColor = Color.BLACK;

				GroupedTableDataItem ai;
				
				// One slider holds the question's value. mSuppressDKNA is passed so the slider can
				// treat 0 the way the slider callbacks do.
				ai = ds.addSlider("", null, 0);
				ai.userData = q;
				ai.setIntValue(q.userAnswerIndex);
				ai.mSuppressDKNA = q.suppressDKNA;

				q.dataItem = ai;
				
				if (!q.hasAnswer()) ds.mTitleColor = Color.RED;
				break;
			}
				
			case MultiNumeric: {
				ds = gtd.addSection(questionTitle, q.explain.getTextInUserLanguage(),GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
				ds.userData = q;
				q.dataSection = ds;
				ds.mTitleColor = Color.BLACK;

				for (MetpexSurveyAnswer a: q.answersList){
					GroupedTableDataItem ai;

					a.resetUserAnswers();
					// An unchecked label row shows the answer text above its slider. Only the
					// slider carries the answer as userData.
					ds.addSimpeItem(a.text.getTextInUserLanguage(),null, 0, false);
					ai = ds.addSlider("", null, 0);
					ai.userData = a;
					ai.setIntValue(a.userAnswerIndex);
					ai.mSuppressDKNA = q.suppressDKNA;
					a.dataItem = ai;
				}
				if (!q.hasAnswer()) ds.mTitleColor = Color.RED;
				
				break;
			}
			}
			// Counted once per question, whatever its type, so numbering follows list order.
			gtd.questionCounter++;
		}
	}
	
	/**
	 * Adds the note as its own section at the point of the call.
	 */
	public void addMandatoryNote(GroupedTableData gtd, Context context){
		gtd.addSection(context.getString(R.string.metpex_msg_mandatoryquestions), null,GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
	}
	
	//
	//----------------------- SETVALUES -----------------------
	//
	public void setValuesFromDictionary(HashMap<String, Object> dict){
		// Loads committed answers from a map shaped like the output of getValuesFromGUI, without
		// touching any widgets. Values must be Integer for Radio and numeric types, String for
		// text, and Boolean for checkboxes, or the casts throw. Missing keys give defaults: Radio
		// -1, Numeric 0, Text null, Checkbox false.
		Object obj;
		Integer ansidx;
		
		for (MetpexSurveyQuestion q: questionsList){
			
			obj = dict.get(q.key);
			
			switch (q.type){
			case Radio:
				ansidx = -1;
				if (obj != null) ansidx = (Integer)obj;
				q.userAnswerIndex = ansidx;
				
				if (q.enableOtherOption){
					String str;
					
					obj = dict.get(String.format("%s:otherText", q.key));
					str = null;
					if (obj != null) str = (String)obj;

					// Saved other-text is kept only when the stored index points past the real
					// answers, at the "other" row. Otherwise it is cleared.
					if (q.userAnswerIndex > q.answersList.size()){
						q.userAnswerText = str;
					} else {
						q.userAnswerText = null;
					}
				}
				break;
				
			case Text:
				String str;
				
				str = null;
				if (obj != null) str = (String)obj;
				q.userAnswerText = str;
				break;
				
			case Checkbox:
				Boolean bo;
				
				for (MetpexSurveyAnswer a: q.answersList){
					
					bo = false;
					obj = dict.get(String.format("%s:%s", q.key, a.key));
					if (obj != null) bo = (Boolean)obj;
					a.userChecked = bo;
					
					a.resetUserAnswers();	
				}
				break;
				
			// Numeric defaults to 0 here, while a missing Radio answer becomes -1.
			case Numeric:
				ansidx = 0;
				if (obj != null) ansidx = (Integer)obj;
				q.userAnswerIndex = ansidx;
				break;
				
			case MultiNumeric:
				for (MetpexSurveyAnswer a: q.answersList){
					
					obj = dict.get(String.format("%s:%s", q.key, a.key));
					a.userAnswerIndex = 0;
					if (obj != null) a.userAnswerIndex = (Integer)obj;
					a.resetUserAnswers();	
				}
				break;
			}
			// Runs after the committed fields of this question have been assigned.
			q.resetUserAnswers();
		}
	}
	
	public void setGUIValues(HashMap<String, Object> params){
		Object obj;
		
		for (MetpexSurveyQuestion q: questionsList){
			
			// dataSection and dataItem are null until buildGUI has run. The null checks then limit
			// this method to updating the model, as setValuesFromDictionary does.
			GroupedTableDataSection ds = q.dataSection;
			obj = params.get(q.key);
			
			switch (q.type){
			case Radio:
				int ansidx;

				ansidx = -1;
				if (obj != null) ansidx = (Integer)obj;
				q.userAnswerIndex = ansidx;
				q.resetUserAnswers();
				
				// Converts the stored index to a GUI row with the same -1 shift that buildGUI uses
				// when the not-tell row is absent.
				if (ds != null) ds.setSelectedIndex(q.suppressDKNA ? q.userAnswerIndex - 1 : q.userAnswerIndex);
				
				if (q.enableOtherOption){
					String str;
					
					obj = params.get(String.format("%s:otherText", q.key));
					str = null;
					if (obj != null) str = (String)obj;
					
					// Same "other" rule as setValuesFromDictionary. The text field is then
					// refreshed, with null when other is not chosen.
					if (q.userAnswerIndex > q.answersList.size()){
						q.userAnswerText = str;
					} else {
						q.userAnswerText = null;
					}
					q.resetUserAnswers();
					if (q.dataItem != null) q.dataItem.setTextValue(q.userAnswerText);
				}
				break;
				
			case Text:	{
				String str;
				
				str = null;
				if (obj != null) str = (String)obj;
				q.userAnswerText = str;
				q.resetUserAnswers();
				if (q.dataItem != null) q.dataItem.setTextValue(q.userAnswerText);
				break;
			}
			case Checkbox:	{
				Boolean bo;

				for (MetpexSurveyAnswer a: q.answersList){
					GroupedTableDataItem item;
					
					item = a.dataItem;
					bo = false;
					obj = params.get(String.format("%s:%s", q.key, a.key));
					if (obj != null) bo = (Boolean)obj;
					a.userChecked = bo;
					a.resetUserAnswers();
					if (item != null) item.setChecked(a.userChecked);
				}
				break;
			}
			case Numeric: {
				int ans;
				
				ans = 0;
				if (obj != null) ans = (Integer)obj;
				q.userAnswerIndex = ans;
				q.resetUserAnswers();
				if (q.dataItem != null) q.dataItem.setIntValue(q.userAnswerIndex);
				break;
			}
			case MultiNumeric:
				for (MetpexSurveyAnswer a: q.answersList){
					GroupedTableDataItem item;
					int idx;
					
					item = a.dataItem;
					obj = params.get(String.format("%s:%s", q.key, a.key));
					idx = 0;
					if (obj != null) idx = (Integer)obj;
					a.userAnswerIndex = idx;
					a.resetUserAnswers();
					if (item != null) item.setIntValue(a.userAnswerIndex);
				}
				break;
			}
		}
	}
	
	//
	//----------------------- GETVALUES -----------------------
	//
	public HashMap<String, Object> getValuesFromGUI(){
		HashMap<String, Object> dict = new HashMap<String, Object>();
		
		for (MetpexSurveyQuestion q: questionsList){
			switch (q.type){
			case Radio:
				int ansidx;

				ansidx = q.userAnswerIndex;
				dict.put(q.key, ansidx);
				
				if (q.enableOtherOption){
					String str;
					
					str = String.format("%s:otherText", q.key);
					// Other-text is always written when the option exists: the text, or "" when it
					// is null or when a real answer is selected.
					if (ansidx > q.answersList.size()){
						String otherText = q.userAnswerText != null?q.userAnswerText:"";
						dict.put(str, otherText);
					} else {
						dict.put(str, "");
					}
				}
				break;
				
			case Text:
				String str;
				
				// Null text is written as "", so the map never holds null strings.
				str = q.userAnswerText != null?q.userAnswerText:"";
				dict.put(q.key, str);
				break;
				
			case Checkbox:
				Boolean bo;
				
				for (MetpexSurveyAnswer a: q.answersList){
					bo = a.userChecked;
					dict.put(String.format("%s:%s", q.key, a.key), bo);
				}
				break;
				
			case Numeric: {
				Integer ans;

				ans = q.userAnswerIndex;
				// With suppressDKNA, a slider value of 0 is reported as -1, matching what
				// GUISliderValueChanged stores.
				if (q.suppressDKNA){
					if (ans == 0) ans = -1;
				}
				dict.put(q.key, ans);
				break;
			}
				
			case MultiNumeric: {
				for (MetpexSurveyAnswer a: q.answersList){
					Integer ans;
					
					ans = a.userAnswerIndex;
					if (q.suppressDKNA){
						if (ans == 0) ans = -1;
					}
					dict.put(String.format("%s:%s", q.key, a.key), ans);
				}
				break;
				}
			}
		}

		return dict;
	}
	
	/**
	 * Returns true at the first difference between the committed and temp fields of any question
	 * or answer. Otherwise it returns false.
	 */
	public Boolean isGUIDirty(){
		Boolean flag = false;

		for (MetpexSurveyQuestion q: questionsList){
			switch (q.type){
			case Radio:

				// The text comparison is null-safe in both directions, so null and "" count as
				// different.
				if (q.userAnswerIndex != q.tempUserAnswerIndex) return true;
				if (q.enableOtherOption && (q.userAnswerText == null ? q.tempUserAnswerText != null : !q.userAnswerText.equals(q.tempUserAnswerText))) return true;
				break;
				
			case Text:
				if (q.userAnswerText == null ? q.tempUserAnswerText != null : !q.userAnswerText.equals(q.tempUserAnswerText)) return true;
				break;
				
			case Checkbox:
				for (MetpexSurveyAnswer a: q.answersList){
					if (a.userChecked != a.tempUserChecked) return true;
				}
				break;

			case Numeric:
				if (q.userAnswerIndex != q.tempUserAnswerIndex) return true;
				break;
				
			case MultiNumeric:
				for (MetpexSurveyAnswer a: q.answersList){
					if (a.userAnswerIndex != a.tempUserAnswerIndex) return true;
				}
				break;
			}
		}
		
		return flag;
	}
	
	/**
	 * Handles only Checkbox questions. It stores the row's checked state in the answer's temp
	 * field.
	 */
	public void GUICheckedChanged(GroupedTableDataSection section, GroupedTableDataItem dataItem){
		if (section.userData == null) return;
		// The exact-class test rejects subclasses. The contains check ignores sections that belong
		// to another survey built into the same table.
		if (!section.userData.getClass().equals(MetpexSurveyQuestion.class)) return;
		
		MetpexSurveyQuestion q = (MetpexSurveyQuestion)section.userData;
		if (!this.questionsList.contains(q)) return;
		
		if (!dataItem.userData.getClass().equals(MetpexSurveyAnswer.class)) return;
		MetpexSurveyAnswer a = (MetpexSurveyAnswer)dataItem.userData;
		
		switch (q.type){
		case Checkbox: {
			a.tempUserChecked = dataItem.getChecked();
			break;
		}
		}

	}
	
	/**
	 * selectedIndex is the GUI row. It is turned back into stored numbering by adding 1 when the
	 * not-tell row is absent; for example, row 0 becomes 1, the first answer.
	 */
	public void GUIRadioSelection(GroupedTableDataSection section, int selectedIndex){
		if (section.userData == null) return;
		if (!section.userData.getClass().equals(MetpexSurveyQuestion.class)) return;
		
		MetpexSurveyQuestion q = (MetpexSurveyQuestion)section.userData;
		if (!this.questionsList.contains(q)) return;

		q.tempUserAnswerIndex = selectedIndex;
		if (q.suppressDKNA) q.tempUserAnswerIndex++;
	}
	
	/**
	 * Numeric sliders write to the question, and MultiNumeric sliders write to the answer stored
	 * in the slider's userData.
	 */
	public void GUISliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem dataItem){
		if (section.userData == null) return;
		if (!section.userData.getClass().equals(MetpexSurveyQuestion.class)) return;
		
		MetpexSurveyQuestion q = (MetpexSurveyQuestion)section.userData;
		if (!questionsList.contains(q)) return;

		switch (q.type){
		case Numeric: {
			q.tempUserAnswerIndex = dataItem.getIntValue(); 
			// With suppressDKNA, 0 is stored as -1 so that it does not count as a value.
			if (q.suppressDKNA && q.tempUserAnswerIndex == 0){
				q.tempUserAnswerIndex = -1;
			}
			break;
		}
		case MultiNumeric: {
			if (!dataItem.userData.getClass().equals(MetpexSurveyAnswer.class)) return; 

			MetpexSurveyAnswer a = (MetpexSurveyAnswer)dataItem.userData;
			a.tempUserAnswerIndex = dataItem.getIntValue(); 
			if (q.suppressDKNA && a.tempUserAnswerIndex == 0){
				a.tempUserAnswerIndex = -1;
			}
			break;
		}
		}
	}
	
	/**
	 * Serves both Text questions and the Radio "other" field, since buildGUI tied both text fields
	 * to sections whose userData is the question.
	 */
	public void GUITextFieldChanged(GroupedTableDataSection section, GroupedTableDataItem dataItem, String value){
		if (section.userData == null) return;
		if (!section.userData.getClass().equals(MetpexSurveyQuestion.class)) return;
		
		MetpexSurveyQuestion q = (MetpexSurveyQuestion)section.userData;
		if (!this.questionsList.contains(q)) return;

		q.tempUserAnswerText = value;
	}

	
	/**
	 * Declaration order gives the ordinals used by ToInt and FromInt, so reordering changes those
	 * numbers.
	 */
	public enum  VariableGroup {
	      GroupUnknown,
	      Group00UP,
	      Group01BL,
	      Group02UM,
	      Group03T1,
	      Group04TM,
	      Group05UG,
	      Group06T2,
	      ;

	      public int ToInt() {
	        return ordinal();
	      }

	      /**
	       * Any value outside 0..7 throws, because it indexes values() directly.
	       */
	      public static VariableGroup FromInt(int i) {
	        return VariableGroup.values()[i];
	      }
	      
		  public String toCode(){
			  return MetpexSurvey.VariableGroup.toCode(this);
		  }	  	
	    
		  /**
		   * GroupUnknown, and any constant not listed, gives "?". fromCode turns "?" back into
		   * GroupUnknown, so the round trip holds for every constant.
		   */
		  public static String toCode(MetpexSurvey.VariableGroup variableGroup){
			  String s;
			  
			  switch(variableGroup){
			  default:				s = "?"; break;
			  
			  case Group00UP:		s = "UP"; break;
			  case Group01BL:		s = "BL"; break;
			  case Group02UM:		s = "UM"; break;
			  case Group03T1:		s = "T1"; break;
			  case Group04TM:		s = "TM"; break;
			  case Group05UG:		s = "UG"; break;
			  case Group06T2:		s = "T2"; break;
			  }
			  
			  return s;
		  }
		  
		  
		  /**
		   * Unrecognised codes give GroupUnknown. code must not be null, since equals is called on
		   * it.
		   */
		  public static MetpexSurvey.VariableGroup fromCode(String code){
			  MetpexSurvey.VariableGroup vg;
		  
			  vg = VariableGroup.GroupUnknown;
			  if (code.equals("UP")) vg = VariableGroup.Group00UP;
			  else if (code.equals("BL")) vg = VariableGroup.Group01BL;
			  else if (code.equals("UM")) vg = VariableGroup.Group02UM;
			  else if (code.equals("T1")) vg = VariableGroup.Group03T1;
			  else if (code.equals("TM")) vg = VariableGroup.Group04TM;
			  else if (code.equals("UG")) vg = VariableGroup.Group05UG;
			  else if (code.equals("T2")) vg = VariableGroup.Group06T2;
			 
			  return vg;
		  }
	  }

	
	//
	//----------------------- Functies voor Xml verwerken -----------------------
	//
	public String toXmlString(Boolean addXmlHeader, int prefixSpaces, Boolean answersOnly){
		return MetpexSurvey.toXmlString(this, addXmlHeader, prefixSpaces, answersOnly);
	}
	
	
	/**
	 * Writes the fixed fields, then the questions, one nesting level deeper each. answersOnly
	 * leaves out the descriptive fields and is passed on to each question.
	 */
	public static String toXmlString(MetpexSurvey q, Boolean addXmlHeader, int prefixSpaces, Boolean answersOnly){
		SBXmlBuilder xml = new SBXmlBuilder();
		xml.prefixSpaces = prefixSpaces;
		
		if (addXmlHeader) xml.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
		xml.addLine("<questionnaire>");
		xml.depth++;
		xml.addString(q.key, "key");
		xml.addString(q.campaignKey, "campaignKey");
		xml.addString(q.identifier, "identifier");
		xml.addInteger(q.version, "version");
		if (!answersOnly){
			xml.addString(q.variableGroup.toCode(), "variableGroup");
			xml.addMultilingualString(q.name, "name");
			xml.addDouble(q.lat, "lat");
			xml.addDouble(q.lon, "lon");
			xml.addString(q.routeFile, "routefile");
		}
		xml.addLine("<questions>");
		xml.depth++;
		for (MetpexSurveyQuestion question: q.questionsList){
			// Questions sit at depth 2, so each starts at 8 + prefixSpaces spaces.
			xml.addXmlString(question.toXmlString(xml.depth * 4 + prefixSpaces, answersOnly));
		}
		xml.depth--;
		xml.addLine("</questions>");

		xml.depth--;
		xml.addLine("</questionnaire>");
		
		return xml.toString();
	}
	
	
	/**
	 * Returns null when loadFromXmlElement reports failure.
	 */
	public static MetpexSurvey surveyFromXmlElement(Element elem){
		MetpexSurvey q = new MetpexSurvey();
		if (!q.loadFromXmlElement(elem)) return null;

		return q;
	}
	
	/**
	 * Fields missing from the element get defaults through the Sb parsers: version 0, lat and lon
	 * 0.0. Questions are appended, not replaced.
	 */
	public Boolean loadFromXmlElement(Element elem){
		String val;
		NodeList nodes;
		
		this.key = XmlUtils.getValue(elem, "key");
		this.campaignKey = XmlUtils.getValue(elem, "campaignKey");
		this.identifier = XmlUtils.getValue(elem, "identifier");
		
		val = XmlUtils.getValue(elem, "version");
		this.version = SbUtils.parseInteger(val, 0);
		
		val = XmlUtils.getValue(elem, "variableGroup");
		this.variableGroup = VariableGroup.fromCode(val); 
		
		this.name = MultilingualString.fromXmlElement(XmlUtils.getFirstElement(elem, "name"));
		
		this.routeFile = XmlUtils.getValue(elem, "routefile");
		
		val = XmlUtils.getValue(elem, "lat");
		this.lat = SbUtils.parseDouble(val, 0.0);
		val = XmlUtils.getValue(elem, "lon");
		this.lon = SbUtils.parseDouble(val, 0.0);
		
		// The only failure is a missing questions/question path. By then the header fields have
		// already been overwritten.
		nodes = XmlUtils.getElementsInPath(elem, "questions", "question");
		if (nodes == null) return false;

		MetpexSurveyQuestion q;
		int i, count;
		
		count = nodes.getLength();
		for (i = 0; i < count; i++){
			elem = (Element)nodes.item(i);
			q = MetpexSurveyQuestion.fromXmlElement(elem);
			// Questions that fail to parse are skipped, so the list can be shorter than the XML.
			if (q != null) this.questionsList.add(q);
		}
		
		return true;
	}
	
	/**
	 * Fails on a null string, a parse failure, or a missing questionnaire element.
	 */
	public Boolean loadFromXmlString(String xmlString){
		if (xmlString == null) return false;
		
		Document doc = XmlUtils.getDomElement(xmlString);
		if (doc == null) return false;
		
		Element questionnaireElement = XmlUtils.getFirstElement(doc, "questionnaire");
		if (questionnaireElement == null) return false;
		
		return loadFromXmlElement(questionnaireElement);
	}
	
	public static MetpexSurvey surveyFromXmlString(String xmlString){
		MetpexSurvey q = new MetpexSurvey();
		if (!q.loadFromXmlString(xmlString)) return null;

		return q;
	}
	
	
	public static MetpexSurvey surveyFromAssetFile(String fileName){
		String xml;
		
		xml = SbUtils.readFromAssets(fileName);
		return surveyFromXmlString(xml);
	}
	
	/**
	 * Asynchronous: the result comes back in processHttpRequestResult. Set delegate before calling
	 * to be notified. The loaded questions are appended to this survey.
	 */
	public void loadFromWeb(String url){
		httpData = null;
		httpData = new ByteArrayOutputStream();
		httpBody = null;
		httpRequest = null;
		
		HttpRequestParams params;

		// Each call creates a new request with this survey as its listener.
		httpRequest = new HttpRequest();
		httpRequest.delegate = this;
		
		params = new HttpRequestParams();
		params.url = url;

		httpRequest.execute(params);
	}
	
	@Override
	public void processHttpRequestResult(HttpRequestResult result) {

		// The status passed to the delegate is success only when the request succeeded and the
		// body was loaded by loadFromXmlString.
		if (result.success && loadFromXmlString(result.httpBody)){

			if (delegate != null){
				delegate.surveryFinished(this, SurveyDelegateFinishStatus.SurveyDelegateFinishStatusSuccess); 
			}
		} else {
			if (delegate != null){
				delegate.surveryFinished(this, SurveyDelegateFinishStatus.SurveyDelegateFinishStatusFailure); 
			}
		}

	}
	
	/**
	 * Copies name texts and version. Each question takes texts from the source question with the
	 * same key. Questions found only in the source are not added, and unmatched local questions
	 * keep their texts.
	 */
	public void copyTextsFrom(MetpexSurvey source){
		if (source == null) return;
		
		// name must already be non-null here, unlike source, which is checked.
		name.copyTextsFrom(source.name);
		version = source.version;

		for (MetpexSurveyQuestion q: this.questionsList){
			MetpexSurveyQuestion targetQuestion;

			targetQuestion = source.itemWithKey(q.key);
			if (targetQuestion != null) q.copyTextsFrom(targetQuestion);
		}
	}
	
	/**
	 * Example: key "UP" gives "UP.xml" in the journeys cache directory.
	 */
	public File getUpdateFile(){
		return new File(MetpexJourneysCollection.metpexCacheDir(), String.format("%s.xml", this.key));
	}

	/**
	 * Does nothing when the file is absent. A file that fails to parse yields null, which
	 * copyTextsFrom ignores. Only texts and version change; the question structure stays as
	 * loaded.
	 */
	public void updateFromCache(){
		MetpexSurvey q;
		File file;

		file = getUpdateFile();
		if (!file.exists()) return;
		q = MetpexSurvey.surveyFromXmlString(SbUtils.readFromFile(file));
		copyTextsFrom(q);
	}
	

	/**
	 * Cached instance returned by questionnaire_UP_local.
	 */
	static private MetpexSurvey sharedQuestionnaire_UP_local = null;
	
	/**
	 * Lazily built on first call from the bundled asset, with cache texts applied once. Later
	 * calls return the same object.
	 */
	static public MetpexSurvey questionnaire_UP_local(){
		
		if (sharedQuestionnaire_UP_local == null){
			sharedQuestionnaire_UP_local = MetpexSurvey.surveyFromAssetFile("METPEX/Questionnaires/metpex_questionnaire_UP.xml"); 
			sharedQuestionnaire_UP_local.updateFromCache();
		}
		return sharedQuestionnaire_UP_local;
	}
	
	
	/**
	 * Called by the SAX base class for each field. The base handling runs first; variableGroup is
	 * then set from its two-letter code.
	 */
	@Override
	public void setValueFromXml(String field, String value){

		super.setValueFromXml(field, value);
		
		if (field.equals("variableGroup")){
			this.variableGroup = VariableGroup.fromCode(value);
		}
	}
}
