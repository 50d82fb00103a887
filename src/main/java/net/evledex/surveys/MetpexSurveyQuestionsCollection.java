package net.evledex.surveys;

import net.evledex.xmlparser.SaxXmlCollectionBase;
import net.evledex.xmlparser.SaxXmlObject;

/**
 * The questions of a questionnaire, read from its "questions" element.
 */
@SaxXmlObject("questions")
public class MetpexSurveyQuestionsCollection extends SaxXmlCollectionBase<MetpexSurveyQuestion> {
	private static final long serialVersionUID = 1L;
}
