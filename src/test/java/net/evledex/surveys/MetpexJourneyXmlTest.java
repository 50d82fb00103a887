/*
 * Checks the shipped profile questionnaire asset and the journey XML round trip. A journey with an
 * answered profile and one leg is saved, read back by loadFromXml into a fresh object and compared
 * field by field, then found again through the shared journeys collection, which scans the same
 * folder. answeredProfile gives both tests, and the leg, the same answered survey.
 */
package net.evledex.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import net.evledex.surveys.MetpexSurveyQuestion.QuestionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetpexJourneyXmlTest {

	/**
	 * Answers go by question key: a checkbox option as "question:option" with true, radio and
	 * numeric questions as an index, a text question as its string. After loading, 2 and 4 come
	 * back as userAnswerIndex 2 and 4.
	 */
	private static MetpexSurvey answeredProfile() {
		MetpexSurvey up = MetpexSurvey.surveyFromAssetFile("METPEX/Questionnaires/metpex_questionnaire_UP.xml");
		HashMap<String, Object> answers = new HashMap<String, Object>();
		answers.put("UP-1-gender", 2);
		answers.put("UP-1-modes:bus", true);
		answers.put("UP-1-health", 4);
		answers.put("UP-1-occupation", "Bus driver");
		up.setValuesFromDictionary(answers);
		return up;
	}

	@Test
	public void theShippedProfileQuestionnaireHasOneQuestionOfEachKindAndWantsAnswers() {
		MetpexSurvey up = MetpexSurvey.surveyFromAssetFile("METPEX/Questionnaires/metpex_questionnaire_UP.xml");
		assertEquals(MetpexSurvey.VariableGroup.Group00UP, up.variableGroup);
		assertEquals(QuestionType.Radio, up.itemAt(0).type);
		assertEquals(QuestionType.Checkbox, up.itemAt(1).type);
		assertEquals(QuestionType.Numeric, up.itemAt(2).type);
		assertEquals(QuestionType.Text, up.itemAt(3).type);
		// As loaded from the asset nothing is answered, so the required answers are not met; the
		// same asset answered by the helper meets them.
		assertFalse(up.gotAllRequiredAnswers());
		assertTrue(answeredProfile().gotAllRequiredAnswers());
	}

	@Test
	public void aJourneySavedToItsFileIsReadBackBySaxWithItsLegsAndAnswers() {
		MetpexJourney journey = new MetpexJourney(null, "Morning trip", new Date(1700000000000L), false, null);
		journey.serverID = "gr";
		journey.campaignKey = "C1";
		journey.questionnaire00_UP = answeredProfile();
		MetpexLeg leg = journey.legs.add("By bus", new Date(1700000100000L), MetpexLeg.TransportType.PublicTransportRoad);
		leg.travelOriginCity = "Athens";
		leg.routeFile = "20240610_0810.route";
		// The leg's questionnaire is the answered profile retagged Group04TM, so the check of the
		// read-back leg shows that each questionnaire keeps its own variable group.
		MetpexSurvey tm = answeredProfile();
		tm.variableGroup = MetpexSurvey.VariableGroup.Group04TM;
		leg.questionnaire04_TM = tm;
		// save reports success by returning null.
		assertNull(journey.save());

		// The file is placed in metpexDir, the folder loadJourneys scans below.
		File file = journey.loadedXmlFile();
		assertEquals(MetpexJourneysCollection.metpexDir(), file.getParentFile());
		MetpexJourney back = new MetpexJourney();
		assertTrue(back.loadFromXml(file));

		assertEquals(journey.ID, back.ID);
		assertEquals("Morning trip", back.name);
		assertEquals(journey.creationDate, back.creationDate);
		assertEquals("C1", back.campaignKey);
		assertFalse(back.submittedFlag);
		MetpexSurvey up = back.questionnaire00_UP;
		assertEquals("UP-1", up.key);
		assertEquals("Gender", up.itemAt(0).text.getText());
		assertEquals(2, up.itemAt(0).userAnswerIndex);
		assertTrue(up.itemAt(1).itemWithKey("bus").userChecked);
		assertFalse(up.itemAt(1).itemWithKey("car").userChecked);
		// The minimum of 1 comes from the asset's definition, not from the answers, so the
		// question definitions survive the round trip too.
		assertEquals(1, up.itemAt(1).minimumRequiredAnswers);
		assertEquals(4, up.itemAt(2).userAnswerIndex);
		assertEquals("Bus driver", up.itemAt(3).userAnswerText);
		assertTrue(up.gotAllRequiredAnswers());

		assertEquals(1, back.legs.count());
		MetpexLeg legBack = back.legs.itemAt(0);
		// The loaded leg points back to the new journey object, not to the one that was saved.
		assertEquals(back, legBack.parentJourney);
		assertEquals("By bus", legBack.name);
		assertEquals(MetpexLeg.TransportType.PublicTransportRoad, legBack.transportType);
		assertEquals("Athens", legBack.travelOriginCity);
		assertEquals("20240610_0810.route", legBack.routeFile);
		assertEquals(MetpexSurvey.VariableGroup.Group04TM, legBack.questionnaire04_TM.variableGroup);
		assertEquals(4, legBack.questionnaire04_TM.itemAt(2).userAnswerIndex);

		MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
		journeys.loadJourneys();
		// The same ID is found through the shared collection after it reloads from disk.
		assertEquals(journey.ID, journeys.itemWithID(journey.ID).ID);
	}
}
