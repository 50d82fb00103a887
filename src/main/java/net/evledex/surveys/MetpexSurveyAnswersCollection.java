package net.evledex.surveys;

import net.evledex.xmlparser.SaxXmlCollectionBase;
import net.evledex.xmlparser.SaxXmlObject;

/**
 * The answers of a question, read from its "answers" element, whose attributes (min,
 * enableotheroption, suppressDKNA) stay in xmlAttributes.
 */
@SaxXmlObject("answers")
public class MetpexSurveyAnswersCollection extends SaxXmlCollectionBase<MetpexSurveyAnswer> {
	private static final long serialVersionUID = 1L;
}
