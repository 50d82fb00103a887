/*
 * Holds one answer option of a survey question and can be loaded either by annotation-driven SAX
 * parsing or from a DOM element through fromXmlElement, and written back as XML. Each user value
 * is kept twice: the committed userAnswerIndex and userChecked, which are serialized, and temp
 * copies that the GUI edits. resetUserAnswers copies the committed values into the temps, and
 * acceptUserAnswers copies the temps back. Both load paths end with resetUserAnswers, so the temps
 * start out equal to the loaded values.
 */
package net.evledex.surveys;

import net.evledex.surveys.MetpexSurveyQuestion.QuestionType;
import net.evledex.ultinavi.classes.MultilingualString;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlBooleanAsInt;
import net.evledex.xmlparser.SaxXmlInclude;
import net.evledex.xmlparser.SaxXmlIntDefault;
import net.evledex.xmlparser.SaxXmlObject;
import net.evledex.xmlparser.SaxXmlTag;

import org.w3c.dom.Element;

@SaxXmlObject( "answer" )
public class MetpexSurveyAnswer extends SaxXmlBase {

	@SaxXmlTag( "key" ) public String key;
	@SaxXmlTag( "identifier" ) public String identifier;
	@SaxXmlTag( "text" ) @SaxXmlInclude public MultilingualString text;
	
	/**
	 * -1 means no index is chosen; it is also the value used when the tag is missing.
	 */
	@SaxXmlIntDefault(-1) @SaxXmlTag( "useranswerindex" ) public int userAnswerIndex = -1;
	@SaxXmlBooleanAsInt   @SaxXmlTag( "userchecked" )     public Boolean userChecked;
	
	public int tempUserAnswerIndex;
	public Boolean tempUserChecked;

	
	public GroupedTableDataItem dataItem;

	public MetpexSurveyAnswer() {
		super();
		// The second constructor does not call reset, which leaves tempUserAnswerIndex at 0 and
		// both Boolean fields null there.
		reset();
	}
	
	public MetpexSurveyAnswer( MultilingualString text_, String ansId, String ansKey ) {
		super();
		this.key = ansKey;
		this.identifier = ansId;
		this.text = text_;
	}
	
	public void reset() {
		this.key = null;
		this.identifier = null;
		this.text = null;
		this.tempUserAnswerIndex = -1;
		this.userAnswerIndex = -1;
		this.tempUserChecked = this.userChecked = false;		
	}
	
	public void resetUserAnswers() {
		this.tempUserAnswerIndex = userAnswerIndex;
		this.tempUserChecked = userChecked;
	}
	
	public void acceptUserAnswers() {
		this.userAnswerIndex = tempUserAnswerIndex;
		this.userChecked = tempUserChecked;
	}
	
	public void copyTextsFrom( MetpexSurveyAnswer otherAnswer ) {
		if ( otherAnswer == null ) return;
		this.text.copyTextsFrom( otherAnswer.text );
	}

	public static MetpexSurveyAnswer fromXmlElement( Element ea ) {
		
		MetpexSurveyAnswer ret = new MetpexSurveyAnswer();
		
		if ( ea == null ) return null;

		ret.key = XmlUtils.getValue( ea, "key" );
		ret.identifier = XmlUtils.getValue( ea, "identifier" );
		ret.text = MultilingualString.fromXmlElement( XmlUtils.getFirstElement( ea, "text" ) ); 
		
		// Missing or unparsable values fall back to false and -1.
		ret.userChecked = SbUtils.parseBooleanFromInteger( XmlUtils.getValue( ea, "userchecked" ), false);
		ret.userAnswerIndex = SbUtils.parseInteger( XmlUtils.getValue( ea, "useranswerindex" ), -1);
		// Copies the loaded values into the temps, as handleXmlReadComplete does for the SAX path.
		ret.resetUserAnswers();

		return ret;
	}
	
	public static String toXmlString( MetpexSurveyAnswer ans, int prefixSpaces, Boolean answersOnly, QuestionType qstType ) {
		
		SBXmlBuilder sb = new SBXmlBuilder();
		sb.prefixSpaces = prefixSpaces;

		sb.addLine( "<answer>" );
		sb.depth++;

			sb.addString( ans.key, "key" );
			sb.addString( ans.identifier, "identifier" );

			// With answersOnly, the texts are left out, while key and identifier are still
			// written.
			if ( ! answersOnly ) {
				sb.addMultilingualString( ans.text, "text" );
			}

			// Only the value that fits the question type is written; other types write neither.
			// Boolean.TRUE.equals turns a null userChecked into false.
			if ( qstType == QuestionType.Checkbox) {
				sb.addBoolean( Boolean.TRUE.equals( ans.userChecked ), "userchecked" );
			} else if ( qstType == QuestionType.MultiNumeric) {
				sb.addInteger( ans.userAnswerIndex, "useranswerindex" );
			}


			sb.depth--;
		sb.addLine( "</answer>" );

		return sb.toString();
	}

	public String toXmlString( int prefixSpaces, Boolean answersOnly, QuestionType qstType ) {
		return MetpexSurveyAnswer.toXmlString( this, prefixSpaces, answersOnly, qstType );
	}
	
	// sync the temporary answers once the parser has filled the fields
	@Override
	public void handleXmlReadComplete() {
		this.resetUserAnswers();
	}

}
