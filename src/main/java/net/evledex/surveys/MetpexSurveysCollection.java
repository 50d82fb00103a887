/*
 * Holds the surveys parsed from a "questionnaires" element; getByVariableGroup returns the first
 * survey whose group is the same instance, or null.
 */
package net.evledex.surveys;

import net.evledex.xmlparser.SaxXmlCollectionBase;
import net.evledex.xmlparser.SaxXmlObject;

@SaxXmlObject("questionnaires")
public class MetpexSurveysCollection extends SaxXmlCollectionBase<MetpexSurvey> {
	private static final long serialVersionUID = 4681557039162029403L;

	public MetpexSurvey getByVariableGroup(MetpexSurvey.VariableGroup vg) {
		for (MetpexSurvey survey : this)
			if (survey.variableGroup == vg)
				return survey;
		return null;
	}

}
