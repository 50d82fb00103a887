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

/** The leg details screen: places of the leg, its questionnaires, and a warning for missing answers. */
@RunWith(RobolectricTestRunner.class)
public class MetpexLegDetailsTest {

	private static MetpexSurvey questionnaire(MetpexSurvey.VariableGroup group) {
		MetpexSurvey q = MetpexSurvey.surveyFromAssetFile("METPEX/Questionnaires/metpex_questionnaire_UP.xml");
		q.variableGroup = group;
		return q;
	}

	@Test
	public void theLegsPlacesAreEditedAndMissingAnswersAreWarnedOfBeforeTheScreenCloses() {
		MetpexJourney journey = new MetpexJourney("legdetails", "Evening", new Date(), false, null);
		MetpexLeg leg = journey.legs.add("By bus", new Date(), MetpexLeg.TransportType.PublicTransportRoad);
		leg.travelOriginCountry = "GR";
		leg.travelOriginCity = "Athens";
		leg.travelOriginArea = "Kypseli";
		leg.questionnaire04_TM = questionnaire(MetpexSurvey.VariableGroup.Group04TM);
		leg.questionnaire05_UG = questionnaire(MetpexSurvey.VariableGroup.Group05UG);
		leg.questionnaire06_T2 = questionnaire(MetpexSurvey.VariableGroup.Group06T2);
		journey.save();
		// As the journeys list has it: read back from its file.
		journey = new MetpexJourney();
		journey.loadFromXml(new File(MetpexJourneysCollection.metpexDir(), "legdetails.xml"));
		leg = journey.legs.itemAt(0);
		ParametersPasser.globalInstance().put("EditMetpexSurveyActivity.leg", leg);
		EditMetpexSurveyActivity screen = Robolectric.buildActivity(EditMetpexSurveyActivity.class).setup().get();
		assertTrue(Screen.texts(screen).contains("* " + screen.getString(R.string.metpex_leg_questionnaires)));

		Screen.tap(screen, screen.getString(R.string.metpex_leg_destination_header), screen.getString(R.string.metpex_leg_country_empty));
		Screen.pick(CountriesCollection.sortedInstance().indexForCode("GR"));
		Screen.type(screen, null, screen.getString(R.string.metpex_leg_destination_city), "Piraeus");
		assertEquals("GR", leg.travelDestinationCountry);
		assertEquals("Piraeus", leg.travelDestinationCity);
		assertFalse(leg.hasDestination());

		Screen.tap(screen, "* " + screen.getString(R.string.metpex_leg_questionnaires));
		MetpexQuestionnairesActivity questions = Screen.opened(screen, MetpexQuestionnairesActivity.class);
		assertEquals("1 " + questions.getString(R.string.metpex_word_of) + " 3", String.valueOf(((TextView) questions.findViewById(R.id.text_footer_label)).getText()));

		Screen.pressButton(screen, R.id.button_right);
		assertEquals(screen.getString(R.string.metpex_leg_msg_notallquestionsanswered), Screen.dialogMessage());
		assertFalse(screen.isFinishing());
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}
}
