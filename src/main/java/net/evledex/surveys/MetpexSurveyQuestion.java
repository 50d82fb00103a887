/*
 * Models one survey question: its type, texts, list of answers, the user's committed answer and a
 * scratch copy of that answer. It is filled either by the annotation-driven SAX parser or by the
 * DOM path in fromXmlElement. The SAX parser calls setValueFromXml for each tag,
 * onCollectionSetByXmlParser when the answers collection is set, and handleXmlReadComplete at the
 * end. Both paths finish by copying the committed answer into the temp fields, so edits go to the
 * temp fields until acceptUserAnswers commits them. toXmlString writes the same tag and attribute
 * names back out.
 */
package net.evledex.surveys;

import net.evledex.ultinavi.classes.MultilingualString;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlCustomHandler;
import net.evledex.xmlparser.SaxXmlInclude;
import net.evledex.xmlparser.SaxXmlIntDefault;
import net.evledex.xmlparser.SaxXmlObject;
import net.evledex.xmlparser.SaxXmlTag;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SaxXmlObject("question")
public class MetpexSurveyQuestion extends SaxXmlBase {

	/**
	 * Each type maps to a lower-case code used in the XML "type" tag. Unknown has the code "", and
	 * null or unrecognised codes read back as Unknown, so fromCode(toCode(t)) returns t for every
	 * value.
	 */
	public enum QuestionType {
		Unknown,
		Radio,
		Combo,
		Checkbox,
		Numeric,
		Text,
		MultiNumeric;

		public String toCode() {
			switch(this) {
			case Radio: return "radio";
			case Combo: return "combo";
			case Checkbox: return "checkbox";
			case Numeric: return "numeric";
			case MultiNumeric: return "multinumeric";
			case Text: return "text";
			default: return "";
			}
		}

		public static QuestionType fromCode(String typeString) {
			if (typeString==null) return Unknown;
			if (typeString.equals("radio")) return Radio;
			if (typeString.equals("combo")) return Combo;
			if (typeString.equals("checkbox")) return Checkbox;
			if (typeString.equals("numeric")) return Numeric;
			if (typeString.equals("multinumeric")) return MultiNumeric;
			if (typeString.equals("text")) return Text;
			return Unknown;
		}

	}

	@SaxXmlTag("key") public String key = null;
	/**
	 * The type tag gets custom handling: setValueFromXml turns the tag text into a QuestionType
	 * through fromCode.
	 */
	@SaxXmlCustomHandler @SaxXmlTag("type") public QuestionType type = QuestionType.Unknown;
	@SaxXmlTag("serialno") public String serialno = null;
	@SaxXmlTag("identifier") public String identifier = null;

	@SaxXmlInclude @SaxXmlTag("text") public MultilingualString text = null;
	@SaxXmlInclude @SaxXmlTag("explain") public MultilingualString explain = null;
	@SaxXmlInclude @SaxXmlTag("headerabove") public MultilingualString headerAbove = null;
	/**
	 * Any negative index means no answer was chosen; hasAnswer and getUserAnswer both test for <
	 * 0.
	 */
	@SaxXmlIntDefault(-1) @SaxXmlTag("useranswerindex") public int userAnswerIndex = -1;
	@SaxXmlTag("useranswertext") public String userAnswerText = null;
	/**
	 * Read from the "min" attribute of the answers element, not from a tag. For Checkbox and
	 * MultiNumeric it is the number of answers needed, and for Text it is the minimum text length.
	 * Any value below 1 makes hasAnswer return true.
	 */
	public int minimumRequiredAnswers = 0;
	public Boolean suppressDKNA = false;
	public Boolean enableOtherOption = false;

	public MetpexSurveyAnswersCollection answersList = new MetpexSurveyAnswersCollection();

	public GroupedTableDataSection dataSection = null;
	public GroupedTableDataItem dataItem = null;

	/**
	 * Scratch copy of the committed answer: resetUserAnswers loads it from
	 * userAnswerIndex/userAnswerText and acceptUserAnswers writes it back.
	 */
	public int tempUserAnswerIndex = -1;
	public String tempUserAnswerText = null;



	public MetpexSurveyQuestion() {
		reset();
	}

	/**
	 * Does not call reset, so every other field keeps its declared initial value and the answer
	 * list starts empty.
	 */
	public MetpexSurveyQuestion(MultilingualString questionText, String questionKey) {
		key = questionKey;
		text = questionText;
	}

	/**
	 * Leaves serialno, identifier, dataSection and dataItem untouched, and empties the answer
	 * list.
	 */
	public void reset() {
		key = null;
		text = null;
		explain = null;
		headerAbove = null;
		tempUserAnswerIndex = -1;
		userAnswerIndex = -1;
		tempUserAnswerText = null;
		userAnswerText = null;
		minimumRequiredAnswers = 0;
		suppressDKNA = false;
		enableOtherOption = false;
		type = QuestionType.Unknown;
		empty();
	}

	public void empty() {
		answersList.clear();
	}

	public int count() {
		return answersList.size();
	}

	/**
	 * Returns null for an index outside 0..count()-1 instead of throwing.
	 */
	public MetpexSurveyAnswer itemAt(int index) {
		if (index>=0 && index<count())
			return answersList.get(index);
		else
			return null;
	}

	/**
	 * Linear scan that returns the first answer whose key equals the argument, or null if none
	 * does.
	 */
	public MetpexSurveyAnswer itemWithKey(String key) {
		for (MetpexSurveyAnswer item : answersList)
			if (item.key.equals(key))
				return item;
		return null;
	}

	public MetpexSurveyAnswer addAnswer(MultilingualString answerText, String aIdentifier, String answerKey) {
		MetpexSurveyAnswer answer = new MetpexSurveyAnswer(answerText, aIdentifier, answerKey);
		this.answersList.add(answer);
		return answer;
	}

	/**
	 * Checks whether the committed answer meets minimumRequiredAnswers for the question's type.
	 * For example, a Checkbox with min 2 and one checked answer gives false, and Unknown always
	 * gives true.
	 */
	public Boolean hasAnswer() {
		if (minimumRequiredAnswers < 1)
			return true;

		switch (type) {
			case Radio: return (userAnswerIndex<0)?false:true;
			case Combo: return (userAnswerIndex<0)?false:true;
			// Only answers whose userChecked is Boolean.TRUE are counted, so a null flag counts as
			// unchecked.
			case Checkbox:
				int numCheckedAnswers = 0;
				for (MetpexSurveyAnswer answer : answersList) {
					if (Boolean.TRUE.equals(answer.userChecked))
						numCheckedAnswers++;
				}
				return (numCheckedAnswers<minimumRequiredAnswers)?false:true;
			case Numeric: return (userAnswerIndex<0)?false:true;
			// A MultiNumeric answer counts as filled when its own userAnswerIndex is 0 or more.
			case MultiNumeric:
				int numNumericAnswers = 0;
				for (MetpexSurveyAnswer answer : answersList) {
					if (answer.userAnswerIndex>=0)
						numNumericAnswers++;
				}
				return (numNumericAnswers<minimumRequiredAnswers)?false:true;
			// Compares character count, not answer count: with min 3, "ab" gives false and "abc"
			// gives true.
			case Text: return (userAnswerText==null || userAnswerText.length()<minimumRequiredAnswers)?false:true;
			default: return true;
		}
	}

	/**
	 * Only Radio and Combo have a single chosen answer; this returns that answer's text, and null
	 * for any other type or when nothing is chosen.
	 */
	public String getUserAnswer() {
		switch (type) {
			case Radio:
				if (userAnswerIndex>=0)
					return itemAt(userAnswerIndex).text.getText();
				else
					return null;
			case Combo:
				if (userAnswerIndex>=0)
					return itemAt(userAnswerIndex).text.getText();
				else
					return null;
			default: return null;
		}
	}

	/**
	 * Discards unsaved edits by copying the committed values into the temp fields.
	 */
	public void resetUserAnswers() {
		tempUserAnswerIndex = userAnswerIndex;
		tempUserAnswerText = userAnswerText;
	}

	public void acceptUserAnswers() {
		userAnswerIndex = tempUserAnswerIndex;
		userAnswerText = tempUserAnswerText;
	}


	/**
	 * Answers are matched by key, so answers missing from otherQuestion keep their texts. Type,
	 * key and user answers are not changed.
	 */
	public void copyTextsFrom(MetpexSurveyQuestion otherQuestion) {
		if (otherQuestion == null)
			return;

		text.copyTextsFrom(otherQuestion.text);
		explain.copyTextsFrom(otherQuestion.explain);
		headerAbove.copyTextsFrom(otherQuestion.headerAbove);
		suppressDKNA = otherQuestion.suppressDKNA;
		enableOtherOption = otherQuestion.enableOtherOption;

		for (MetpexSurveyAnswer answer : answersList) {
			MetpexSurveyAnswer otherAnswer = otherQuestion.itemWithKey(answer.key);
			if (otherAnswer!=null)
				answer.copyTextsFrom(otherAnswer);
		}
	}




	/// XML SERIALIZING
	
	public static MetpexSurveyQuestion fromXmlElement(Element elQuestion) {
		NodeList nodes;
		Element el;

		// The DOM path below sets the same fields as the SAX path, using the same tag names and
		// defaults.
		MetpexSurveyQuestion newQuestion = new MetpexSurveyQuestion();
		if (elQuestion == null)
			return null;

		newQuestion.key = XmlUtils.getValue(elQuestion, "key");
		newQuestion.type = QuestionType.fromCode(XmlUtils.getValue(elQuestion, "type"));
		newQuestion.serialno = XmlUtils.getValue(elQuestion, "serialno");
		newQuestion.identifier = XmlUtils.getValue(elQuestion, "identifier");
		newQuestion.text = MultilingualString.fromXmlElement(XmlUtils.getFirstElement(elQuestion, "text"));
		newQuestion.explain = MultilingualString.fromXmlElement(XmlUtils.getFirstElement(elQuestion, "explain"));
		newQuestion.headerAbove = MultilingualString.fromXmlElement(XmlUtils.getFirstElement(elQuestion, "headerabove"));
		newQuestion.userAnswerIndex = SbUtils.parseInteger(XmlUtils.getValue(elQuestion, "useranswerindex"), -1);
		newQuestion.userAnswerText = XmlUtils.getValue(elQuestion, "useranswertext");
		// Starts the temp fields equal to the parsed values, like handleXmlReadComplete does for
		// the SAX path.
		newQuestion.resetUserAnswers();

		el = XmlUtils.getFirstElement(elQuestion, "answers");
		// A question without an answers element is rejected entirely.
		if (el==null) return null;
		// A missing "min" gives 0, and each flag is true only when its attribute matches "true".
		// These are the defaults that toXmlString relies on when it omits the attributes.
		newQuestion.minimumRequiredAnswers = SbUtils.parseInteger(el.getAttribute("min"), 0);
		newQuestion.enableOtherOption = SbUtils.parseBooleanFromString(el.getAttribute("enableotheroption"), "true", false);
		newQuestion.suppressDKNA = SbUtils.parseBooleanFromString(el.getAttribute("suppressDKNA"), "true", false);

		// getElementsByTagName matches answer elements at any depth below answers. Answers that
		// parse to null are skipped.
		nodes = el.getElementsByTagName("answer");
		if (nodes==null) return null;
		for (int i = 0, max = nodes.getLength(); i < max; i++) {
		    MetpexSurveyAnswer answer = MetpexSurveyAnswer.fromXmlElement((Element)nodes.item(i));
			if (answer != null)
				newQuestion.answersList.add(answer);
		}

		return newQuestion;
	}

	/**
	 * With answersOnly, only type and the three texts are omitted; key, identifier, serialno and
	 * the user answer are still written.
	 */
	public static String toXmlString(MetpexSurveyQuestion qst, int prefixSpaces, Boolean answersOnly) {
		SBXmlBuilder xml = new SBXmlBuilder();
		xml.prefixSpaces = prefixSpaces;
		xml.addLine("<question>");
		xml.depth++;

		xml.addString(qst.key, "key");
		xml.addString(qst.identifier, "identifier");
		xml.addString(qst.serialno, "serialno");
		if (!answersOnly) {
			xml.addString(qst.type.toCode(), "type");
			xml.addMultilingualString(qst.text, "text");
			xml.addMultilingualString(qst.explain, "explain");
			xml.addMultilingualString(qst.headerAbove, "headerabove");
		}
		xml.addInteger(qst.userAnswerIndex, "useranswerindex");
		xml.addText(qst.userAnswerText, "useranswertext");

		// Attributes are written only when they differ from the parse defaults, so a question with
		// min 0 and both flags false round-trips as a bare answers tag.
		xml.addLine(String.format("<answers%s%s%s>",
			(qst.minimumRequiredAnswers>0)?String.format(" min=\"%d\"", qst.minimumRequiredAnswers):"",
			(qst.enableOtherOption)?" enableotheroption=\"true\"":"",
			(qst.suppressDKNA)?" suppressDKNA=\"true\"":""
		));
		xml.depth++;
		// Each answer is indented by depth*4 + prefixSpaces spaces; for example, depth 2 with
		// prefixSpaces 2 gives 10.
		for (MetpexSurveyAnswer answer : qst.answersList)
			xml.addXmlString(answer.toXmlString(xml.depth*4 + prefixSpaces, answersOnly, qst.type));
		xml.depth--;
		xml.addLine("</answers>");

		xml.depth--;
		xml.addLine("</question>");
		return xml.toString();
	}

	public String toXmlString(int prefixSpaces, Boolean answersOnly) {
		return toXmlString(this, prefixSpaces, answersOnly);
	}


	@Override
	public void setValueFromXml(String tag, String value) {
		// The superclass handles the generic tags first; the type tag's string is then replaced by
		// its enum value.
		super.setValueFromXml(tag, value);
		if (tag.equals("type"))
			type = QuestionType.fromCode(value);
	}

	@Override
	public void handleXmlReadComplete() {
		this.resetUserAnswers();
	}

	@Override
	public void onCollectionSetByXmlParser(String tag, Object object) {
		super.onCollectionSetByXmlParser(tag, object);

		// Attributes of the answers element end up in answersList.xmlAttributes and are copied
		// here with the same defaults as fromXmlElement.
		if (tag.equals("answers")) {
			minimumRequiredAnswers = SbUtils.parseInteger(answersList.xmlAttributes.get("min"), 0);
			enableOtherOption = SbUtils.parseBooleanFromString(answersList.xmlAttributes.get("enableotheroption"), "true", false);
			suppressDKNA = SbUtils.parseBooleanFromString(answersList.xmlAttributes.get("suppressDKNA"), "true", false);
		}
	}

}
