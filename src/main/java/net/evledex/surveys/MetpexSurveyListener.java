package net.evledex.surveys;

/**
 * Told when a MetpexSurvey finished loading a questionnaire from the web.
 */
public interface MetpexSurveyListener {

	enum SurveyDelegateFinishStatus {
		SurveyDelegateFinishStatusSuccess,
		SurveyDelegateFinishStatusFailure
	}

	void surveryFinished(MetpexSurvey survey, SurveyDelegateFinishStatus result);
}
