/*
 * Exercises the leg details screen opened from a journey's leg row. Journeys are built in memory
 * from the profile asset, saved, and read back into a fresh object handed over through
 * ParametersPasser, as the journeys list does. The tests check that destination edits reach the
 * leg, that unanswered questionnaires bring a warning that keeps the screen open, that a cancelled
 * leg drops only its own edits, and that saving a leg while a deletion is unsaved leaves the
 * journey's file alone.
 */
package net.evledex.surveys;

import net.evledex.Screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.datamodels.CountriesCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The leg details screen, opened from its journey's leg row: places of the leg, its questionnaires, a warning for missing answers, and the journey saved on return. */
@RunWith(RobolectricTestRunner.class)
public class MetpexLegDetailsTest {

	/**
	 * Every questionnaire is a fresh copy of the profile asset retagged to the group, so all of
	 * them start unanswered.
	 */
	private static MetpexSurvey questionnaire(MetpexSurvey.VariableGroup group) {
		MetpexSurvey q = MetpexSurvey.surveyFromAssetFile("METPEX/Questionnaires/metpex_questionnaire_UP.xml");
		q.variableGroup = group;
		return q;
	}

	/** A journey with its general questionnaires and, for each name, a bus leg with its own questionnaires. */
	private static MetpexJourney journey(String id, String... legNames) {
		MetpexJourney journey = new MetpexJourney(id, "Evening", new Date(), false, null);
		journey.questionnaire00_UP = questionnaire(MetpexSurvey.VariableGroup.Group00UP);
		journey.questionnaire01_BL = questionnaire(MetpexSurvey.VariableGroup.Group01BL);
		journey.questionnaire02_UM = questionnaire(MetpexSurvey.VariableGroup.Group02UM);
		journey.questionnaire03_T1 = questionnaire(MetpexSurvey.VariableGroup.Group03T1);
		for (String name : legNames) {
			MetpexLeg leg = journey.legs.add(name, new Date(), MetpexLeg.TransportType.PublicTransportRoad);
			leg.questionnaire04_TM = questionnaire(MetpexSurvey.VariableGroup.Group04TM);
			leg.questionnaire05_UG = questionnaire(MetpexSurvey.VariableGroup.Group05UG);
			leg.questionnaire06_T2 = questionnaire(MetpexSurvey.VariableGroup.Group06T2);
		}
		return journey;
	}

	/** Saves the journey and opens it on its screen as the journeys list does: read back from its file. */
	private static EditMetpexJourneyActivity open(MetpexJourney journey, File file) {
		// The screen gets the object read back from the file, not the one built here, so tests
		// fetch the leg again from ParametersPasser.
		journey.save();
		MetpexJourney read = new MetpexJourney();
		read.loadFromXml(file);
		ParametersPasser.globalInstance().put("EditMetpexJourneyActivity.journey", read);
		return Robolectric.buildActivity(EditMetpexJourneyActivity.class).setup().get();
	}

	@Test
	public void theLegsPlacesAreEditedAndMissingAnswersAreWarnedOfBeforeTheScreenCloses() {
		MetpexJourney journey = journey("legdetails", "By bus");
		MetpexLeg leg = journey.legs.itemAt(0);
		leg.travelOriginCountry = "GR";
		leg.travelOriginCity = "Athens";
		leg.travelOriginArea = "Kypseli";
		File file = new File(MetpexJourneysCollection.metpexDir(), "legdetails.xml");
		EditMetpexJourneyActivity edit = open(journey, file);
		Screen.tap(edit, "* By bus");
		EditMetpexSurveyActivity screen = Screen.opened(edit, EditMetpexSurveyActivity.class);
		// The leg set up above belongs to the built object; the screen edits this one.
		leg = ((MetpexJourney) ParametersPasser.globalInstance().get("EditMetpexJourneyActivity.journey")).legs.itemAt(0);
		// The "* " prefix marks the questionnaires row while its answers are missing.
		assertTrue(Screen.texts(screen).contains("* " + screen.getString(R.string.metpex_leg_questionnaires)));

		// The tap is narrowed to the row after the destination header, so the origin's country row
		// is not hit.
		Screen.tap(screen, screen.getString(R.string.metpex_leg_destination_header), screen.getString(R.string.metpex_leg_country_empty));
		Screen.pick(CountriesCollection.sortedInstance().indexForCode("GR"));
		Screen.type(screen, null, screen.getString(R.string.metpex_leg_destination_city), "Piraeus");
		assertEquals("GR", leg.travelDestinationCountry);
		assertEquals("Piraeus", leg.travelDestinationCity);
		// With only a destination country and city, hasDestination is still false.
		assertFalse(leg.hasDestination());

		Screen.tap(screen, "* " + screen.getString(R.string.metpex_leg_questionnaires));
		MetpexQuestionnairesActivity questions = Screen.opened(screen, MetpexQuestionnairesActivity.class);
		// The footer reads "1 of 3": the leg's three questionnaires, TM, UG and T2, are its pages.
		assertEquals("1 " + questions.getString(R.string.metpex_word_of) + " 3", String.valueOf(((TextView) questions.findViewById(R.id.text_footer_label)).getText()));

		Screen.pressButton(screen, R.id.button_right);
		// Saving with unanswered questionnaires warns first and the screen stays open; the
		// positive button then lets it close.
		assertEquals(screen.getString(R.string.metpex_leg_msg_notallquestionsanswered), Screen.dialogMessage());
		assertFalse(screen.isFinishing());
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		Screen.back(edit, screen);
		MetpexJourney saved = new MetpexJourney();
		saved.loadFromXml(file);
		// A fresh read of the file shows the destination was written when the screen returned.
		assertEquals("Piraeus", saved.legs.itemAt(0).travelDestinationCity);
	}

	@Test
	public void aLegOpenedAfterAnUnsavedDeletionLeavesThatDeletionToTheJourneysOwnSave() {
		File file = new File(MetpexJourneysCollection.metpexDir(), "legdeleted.xml");
		EditMetpexJourneyActivity edit = open(journey("legdeleted", "By bus", "On foot"), file);
		MetpexJourney journey = (MetpexJourney) ParametersPasser.globalInstance().get("EditMetpexJourneyActivity.journey");
		// A long press on the "On foot" row followed by the positive button deletes that leg in
		// memory only.
		Screen.show(edit, Screen.position(edit, null, "* On foot")).tableRow_container.performLongClick();
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);

		// A cancelled leg drops its own edits only: the deletion stays.
		Screen.tap(edit, "* By bus");
		EditMetpexSurveyActivity screen = Screen.opened(edit, EditMetpexSurveyActivity.class);
		Screen.type(screen, null, screen.getString(R.string.metpex_leg_destination_city), "Piraeus");
		// The left button cancels the leg screen.
		Screen.pressButton(screen, R.id.button_left);
		Screen.back(edit, screen);
		// The deletion stays in the shared journey while the typed city is dropped.
		assertEquals(1, journey.legs.count());
		assertFalse("Piraeus".equals(journey.legs.itemAt(0).travelDestinationCity));

		// A saved leg does not write the journey, whose Save is still to come.
		Screen.tap(edit, "* By bus");
		screen = Screen.opened(edit, EditMetpexSurveyActivity.class);
		Screen.pressButton(screen, R.id.button_right);
		// Confirms the missing-answers warning so the leg screen closes with its edits kept.
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		Screen.back(edit, screen);
		MetpexJourney saved = new MetpexJourney();
		saved.loadFromXml(file);
		// The file still holds both legs: the deletion waits for the journey's own Save.
		assertEquals(2, saved.legs.count());
	}
}
