package net.evledex.surveys;

import net.evledex.Screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.evledex.stubs.StandInServers;
import net.evledex.stubs.web.WebServiceStandIn;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.datamodels.CountriesCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The surveys screens against the survey service and web service stand-ins, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class MetpexJourneysTest {

	/** A new survey user: no journeys, no profile answers, no consent, no servers and no country chosen. */
	@Before
	public void startServersAsANewSurveyUser() {
		StandInServers.startWebService();
		// Emptied so that savedJourney can require exactly one journey file.
		for (File f : MetpexJourneysCollection.metpexDir().listFiles())
			f.delete();
		// Survey settings are cleared and saved, so no answers, servers, country or consent carry
		// over from an earlier test.
		UserSettings.metpexUPAnswers().clear();
		UserSettings.clearMetpexSelectedServers();
		UserSettings.setMetpexCountry(null);
		UserSettings.setMetpexConsentAge(false);
		UserSettings.setMetpexConsentAgree(false);
		UserSettings.saveSettings();
	}

	/** The surveys screen, opened online: it fetches the survey servers and the newest profile questionnaire. */
	private static MetpexJourneysActivity openJourneys() {
		MetpexJourneysActivity journeys = Robolectric.buildActivity(MetpexJourneysActivity.class).setup().get();
		Screen.await("the survey servers and the profile questionnaire", () ->
				journeys.findViewById(R.id.button_settings).getVisibility() == View.VISIBLE
				&& MetpexSurvey.questionnaire_UP_local().version == 2);
		return journeys;
	}

	/** Survey settings: both servers, Greece, the profile answered and consent given. */
	private static void fillInSettings(MetpexJourneysActivity journeys) {
		Screen.pressButton(journeys, R.id.button_settings);
		MetpexSettingsActivity settings = Screen.opened(journeys, MetpexSettingsActivity.class);
		Screen.check(settings, "Athens surveys (Language: el)");
		Screen.check(settings, "Lisbon surveys (Language: pt)");
		// Until a country is chosen the row shows the empty-country text; the picker index comes
		// from the sorted countries collection, so it matches the order of the list shown.
		Screen.tap(settings, settings.getString(R.string.metpex_leg_country_empty));
		Screen.pick(CountriesCollection.sortedInstance().indexForCode("GR"));
		Screen.tap(settings, "Male");
		Screen.tap(settings, "Bus");
		Screen.slide(settings, "3. How good is your health (1 to 5)? *", 5);
		Screen.type(settings, "4. Occupation", "...", "Teacher");
		Screen.tap(settings, settings.getString(R.string.metpex_settings_consent_age));
		Screen.tap(settings, settings.getString(R.string.metpex_settings_consent_agree));
		Screen.pressButton(settings, R.id.button_right);
		// The screen finishing is the sign that Save accepted the settings.
		assertTrue(settings.isFinishing());
	}

	/** "Add a new journey": the server and campaign, then the consent statement. */
	private static MetpexServerSelectorActivity pickCampaign(MetpexJourneysActivity journeys, String server, String campaign) {
		Screen.tap(journeys, journeys.getString(R.string.metpex_list_addnewjourney));
		MetpexServerSelectorActivity selector = Screen.opened(journeys, MetpexServerSelectorActivity.class);
		Screen.tap(selector, server);
		// A server's campaigns arrive only after it is tapped, so the test waits until the
		// campaign's name is on screen.
		Screen.await("the campaigns of " + server, () -> Screen.texts(selector).contains(campaign));
		Screen.tap(selector, campaign);
		return selector;
	}

	/** A new journey of the "Athens buses" campaign, its consent given and its three questionnaires answered. */
	private static MetpexJourneysActivity newJourney() {
		MetpexJourneysActivity journeys = openJourneys();
		fillInSettings(journeys);
		// Returning the selector's result to the journeys screen is what brings up the consent
		// statement.
		Screen.back(journeys, pickCampaign(journeys, "Athens surveys", "Athens buses"));
		Screen.await("the consent statement", () -> Screen.dialog() != null && Screen.dialog().findViewById(R.id.checkbox_agree) != null);
		((CheckBox) Screen.dialog().findViewById(R.id.checkbox_agree)).setChecked(true);
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// The questionnaires screen is started only after the consent is handled, so the test
		// waits for that start.
		Screen.await("the journey's questionnaires", () -> shadowOf(journeys).peekNextStartedActivity() != null);
		MetpexQuestionnairesActivity questions = Screen.opened(journeys, MetpexQuestionnairesActivity.class);
		// Three pages: "Weekly", then "Work", then a slider and comments. The slider at 4 is read
		// back as userAnswerIndex 3, and "Weekly" as index 2.
		Screen.tap(questions, "Weekly");
		Screen.pressButton(questions, R.id.button_next);
		Screen.tap(questions, "Work");
		Screen.pressButton(questions, R.id.button_next);
		Screen.slide(questions, "1. How satisfied are you with the journey overall (1 to 5)? *", 4);
		Screen.type(questions, "2. Comments", "...", "Crowded at 8");
		// The right button saves; going back then returns the journeys screen with the new row.
		Screen.pressButton(questions, R.id.button_right);
		Screen.back(journeys, questions);
		return journeys;
	}

	/** The one journey file of the surveys folder, read back with the SAX parser. */
	private static MetpexJourney savedJourney() {
		File[] files = MetpexJourneysCollection.metpexDir().listFiles();
		// Only one file is possible because the folder is emptied before each test.
		assertEquals(1, files.length);
		MetpexJourney journey = new MetpexJourney();
		assertTrue(journey.loadFromXml(files[0]));
		return journey;
	}

	@Test
	public void aServerAndOneOfItsCampaignsArePickedFromTheSurveyService() {
		MetpexJourneysActivity journeys = openJourneys();
		assertEquals("Athens surveys", MetpexServersCDS.localServers.itemWithID("athens").Name);
		fillInSettings(journeys);
		// Selected by the second check in fillInSettings.
		assertTrue(UserSettings.getMetpexSelectedServer("lisbon"));
		assertEquals("GR", UserSettings.metpexCountry());

		MetpexServerSelectorActivity selector = pickCampaign(journeys, "Athens surveys", "Athens metro");
		assertTrue(selector.isFinishing());
		// The selector hands back the server ID, campaign key and campaign name as extras of its
		// result.
		Intent picked = shadowOf(selector).getResultIntent();
		assertEquals("athens", picked.getStringExtra("selectedServerID"));
		assertEquals("ATH-METRO", picked.getStringExtra("selectedCampaignKey"));
		assertEquals("Athens metro", picked.getStringExtra("selectedCampaignName"));
	}

	@Test
	public void aNewJourneyIsRefusedWithoutConsentThenAnsweredSavedToItsFileAndReadBack() {
		MetpexJourneysActivity journeys = openJourneys();
		// No consent has been given yet, so adding a journey only shows the no-consent message and
		// starts no screen.
		Screen.tap(journeys, journeys.getString(R.string.metpex_list_addnewjourney));
		assertEquals(journeys.getString(R.string.metpex_message_nouserconsent), Screen.dialogMessage());
		assertNull(shadowOf(journeys).peekNextStartedActivity());

		journeys = newJourney();
		// The leading "* " stays on the row while the journey is incomplete; it is gone once a leg
		// is added.
		assertTrue(Screen.texts(journeys).contains("* Athens buses Survey"));

		MetpexJourney journey = savedJourney();
		assertEquals("Athens buses Survey", journey.name);
		assertEquals("athens", journey.serverID);
		assertEquals("ATH-BUS", journey.campaignKey);
		assertEquals(2, journey.questionnaire00_UP.itemWithKey("UP-1-gender").userAnswerIndex);
		assertEquals("Teacher", journey.questionnaire00_UP.itemWithKey("UP-1-occupation").userAnswerText);
		// The campaign key is copied into the journey's first questionnaire as well.
		assertEquals("ATH-BUS", journey.questionnaire01_BL.campaignKey);
		assertEquals(2, journey.questionnaire01_BL.itemWithKey("often").userAnswerIndex);
		assertTrue(journey.questionnaire02_UM.itemWithKey("why").itemWithKey("work").userChecked);
		assertFalse(journey.questionnaire02_UM.itemWithKey("why").itemWithKey("leisure").userChecked);
		assertEquals(3, journey.questionnaire03_T1.itemWithKey("overall").userAnswerIndex);
		assertEquals("Crowded at 8", journey.questionnaire03_T1.itemWithKey("comments").userAnswerText);
		assertEquals(0, journey.legs.count());
	}

	@Test
	public void aLegWithItsQuestionnairesAndRecordedRouteCompletesTheJourneyWhichIsThenSubmitted() throws Exception {
		MetpexJourneysActivity journeys = newJourney();
		String id = savedJourney().ID;

		// Without a leg the journey is incomplete: submitting it is refused.
		Screen.check(journeys, "* Athens buses Survey");
		Screen.pressButton(journeys, R.id.button_submit);
		assertEquals(journeys.getString(R.string.metpex_list_msg_notallquestionsanswered), Screen.dialogMessage());
		assertNull(WebServiceStandIn.get().submittedJourney(id));

		Screen.tap(journeys, "* Athens buses Survey");
		EditMetpexJourneyActivity edit = Screen.opened(journeys, EditMetpexJourneyActivity.class);
		Screen.tap(edit, edit.getString(R.string.metpex_journey_addnewleg));
		// The transport type is picked by its position in the picker, its ToOrder value.
		Screen.pick(MetpexLeg.TransportType.PublicTransportRoad.ToOrder());
		Screen.await("the leg's questionnaires", () -> shadowOf(edit).peekNextStartedActivity() != null);
		MetpexQuestionnairesActivity questions = Screen.opened(edit, MetpexQuestionnairesActivity.class);
		Screen.slide(questions, "1. How comfortable was the vehicle (1 to 5)? *", 5);
		Screen.pressButton(questions, R.id.button_next);
		Screen.tap(questions, "Alone");
		Screen.pressButton(questions, R.id.button_next);
		Screen.type(questions, "1. What would you improve on this leg?", "...", "More buses");
		Screen.pressButton(questions, R.id.button_right);
		Screen.back(edit, questions);
		assertTrue(Screen.texts(edit).contains("With Bus"));

		// The leg's recorded route (the app names no route on a leg by itself).
		MetpexJourney journey = (MetpexJourney) ParametersPasser.globalInstance().get("EditMetpexJourneyActivity.journey");
		byte[] route = "20240610 0810 37.9838 23.7275\n".getBytes(StandardCharsets.UTF_8);
		// Written under the recordings folder; the submission must upload these exact bytes.
		Files.write(new File(sbNaviApplication.getRecordingsDirFile(), "20240610_0810.route").toPath(), route);
		journey.legs.itemAt(0).routeFile = "20240610_0810.route";
		Screen.pressButton(edit, R.id.button_right);
		Screen.back(journeys, edit);

		Screen.check(journeys, "Athens buses Survey");
		Screen.pressButton(journeys, R.id.button_submit);
		// The success text with its full stops removed must be a prefix of the shown message.
		Screen.await("the submission", () -> Screen.dialogMessage().startsWith(journeys.getString(R.string.metpex_list_msg_submissionsuccess).replace(".", "")));
		String sent = WebServiceStandIn.get().submittedJourney(id);
		assertTrue(sent.contains("<campaignKey>ATH-BUS</campaignKey>"));
		assertTrue(sent.contains("<transporttype>pt_road</transporttype>"));
		assertTrue(sent.contains("More buses"));
		assertArrayEquals(route, WebServiceStandIn.get().submittedRoute("20240610_0810.route"));
		// After submission the row is listed below the submitted header.
		assertTrue(Screen.texts(journeys).indexOf("Athens buses Survey") > Screen.texts(journeys).indexOf(journeys.getString(R.string.metpex_list_header_submitted)));
	}
}
