/*
 * Robolectric tests of the EVLEDEX data screen. The first test signs up and logs in, then records
 * a route from three GPS fixes fed through the main screen. It checks that the route is listed
 * with its point count, uploads it, and confirms that the server received the recorded bytes and
 * that the row now shows the upload date. The second test opens the edit screen of the data file.
 * It checks that e-mailing is refused by default and that, once a Gold license is activated, it
 * hands the file being recorded to an e-mail intent.
 */
package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.evledex.Screen;
import net.evledex.TestMaps;
import net.evledex.stubs.StandInServers;
import net.evledex.stubs.web.WebServiceStandIn;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.EvledexRecorderRoute;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvledexDataActivityTest {

	/**
	 * Polls through Screen.await until the current dialog has exactly this title. String.valueOf
	 * turns a null title into the text "null", so the check never throws while no box is up.
	 */
	private static void awaitBox(String title) {
		Screen.await(title, () -> Screen.dialog() != null && title.equals(String.valueOf(shadowOf(Screen.dialog()).getTitle())));
	}

	/** Signs up and logs in on the account screen (and registers the device), as the upload needs. */
	private static void signUpAndLogIn(String email, String password) {
		// The first press of the login button signs up and the second logs in. Between them the
		// e-mail and password are typed again, and each box awaited below is dismissed with its
		// positive button before waiting on the next.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Choosing the sign-up radio first is what makes the first press lead to the "Sign-up
		// successful" box rather than a login.
		login.findViewById(R.id.radio_signup).performClick();
		((EditText) login.findViewById(R.id.edit_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		((EditText) login.findViewById(R.id.edit_nickname)).setText("Driver");
		Screen.pressButton(login, R.id.button_login);
		awaitBox("Sign-up successful");
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		((EditText) login.findViewById(R.id.edit_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		Screen.pressButton(login, R.id.button_login);
		// A new account's first login asks to register the device before it confirms the login, so
		// the boxes are awaited in that order.
		awaitBox("Register your device");
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		awaitBox("Login successful");
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aRouteRecordedFromFedFixesIsListedUploadedAndMarkedUploaded() throws Exception {
		// Started before sign-up, because both the account screen and the upload below reach this
		// web service.
		StandInServers.startWebService();
		// System.nanoTime gives each run its own address, so sign-up always meets a new account
		// and uploads("SBROUTE", email) counts only this run's files.
		String email = "recorder" + System.nanoTime() + "@mail.example";
		signUpAndLogIn(email, "secret1");
		// startGps brings up the main screen with GPS, and gpsFix later goes through it. The
		// returned activity is not needed here.
		TestMaps.startGps();
		// Opened from the main screen's menu without extras (MainActivity.showEvledexDataActivity).
		EvledexDataActivity screen = Robolectric.buildActivity(EvledexDataActivity.class).setup().get();
		// Record is pressed before any fix and stop after the last one, so the route holds all
		// three fixes and exactly one recording file exists.
		screen.findViewById(R.id.button_record).performClick();
		// The main screen hands every GPS fix to the route recorder.
		TestMaps.gpsFix(37.9755, 23.7275, 12f, 80);
		// The middle fix is the one checked below: its second and third arguments come back as
		// points.get(1)'s longitude 23.7292 and speed 13, which shows that points keep the order
		// they were fed.
		TestMaps.gpsFix(37.9758, 23.7292, 13f, 80);
		TestMaps.gpsFix(37.9760, 23.7310, 11f, 80);
		screen.findViewById(R.id.button_stop).performClick();

		EvledexRecorderRoute[] routes = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles();
		// A count of one shows that getRecordingFiles holds the route only, not the data file that
		// is also listed on the screen.
		assertEquals(1, routes.length);
		TracePointsCollection points = routes[0].getGPSPoints();
		assertEquals(3, points.size());
		assertEquals(23.7292, points.get(1).loc.getLongitude(), 1e-9);
		assertEquals(13f, points.get(1).loc.getSpeed(), 0);
		// The row of the route (the data file being recorded, listed first, may carry the same date label).
		View row = TestMaps.rowWithSubtitle(screen, "3 points - not uploaded");
		assertEquals(routes[0].label(), ((TextView) row.findViewById(R.id.textView_Title)).getText().toString());
		// The bytes are read before the upload, so the comparison below checks that the server got
		// the file exactly as recorded.
		byte[] recorded = Files.readAllBytes(new File(routes[0].filePath).toPath());

		// Clicking the row container selects the route, and the upload button acts on the
		// selection, as the "1 selected files" question confirms.
		row.findViewById(R.id.tableRow_container).performClick();
		screen.findViewById(R.id.button_upload).performClick();
		assertTrue(Screen.dialogMessage(), Screen.dialogMessage().startsWith("Are you sure you want to upload the 1 selected files"));
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		awaitBox("Upload completed");
		assertEquals("Sucessfully uploaded 1 of 1 EVLEDEX files.", Screen.dialogMessage());

		// Uploads are looked up by kind and account e-mail, and the one received must match the
		// recorded bytes byte for byte.
		List<byte[]> received = WebServiceStandIn.get().uploads("SBROUTE", email);
		assertEquals(1, received.size());
		assertArrayEquals(recorded, received.get(0));
		// The recording files are fetched again instead of reusing routes[0], so the uploaded flag
		// and date come from what the recorder holds after the upload.
		EvledexRecorderRoute uploaded = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles()[0];
		assertTrue(uploaded.hasBeenUploaded);
		// The result is not kept; the lookup serves to find the row whose subtitle now carries the
		// upload date in dd/MM/yyyy HH:mm:ss form.
		TestMaps.rowWithSubtitle(screen, "3 points - uploaded on " + SbUtils.dateString(uploaded.uploadDate, "dd/MM/yyyy HH:mm:ss"));
	}

	@Test
	public void theEditScreenOfADataFileEmailsTheFileInAGoldEdition() {
		EvledexDataActivity screen = Robolectric.buildActivity(EvledexDataActivity.class).setup().get();
		// Nothing is recorded in this test, so the data file's row reads "0 points - not
		// uploaded".
		TestMaps.rowWithSubtitle(screen, "0 points - not uploaded").findViewById(R.id.tableRow_container).performClick();
		screen.findViewById(R.id.button_edit).performClick();
		// The edit screen is built from the intent the data screen started, so it receives the
		// same extras a real launch would.
		TraceEditActivity edit = Robolectric.buildActivity(TraceEditActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.button_email).performClick();
		// In the default edition the e-mail button only shows this refusal and starts nothing.
		assertEquals("This feature is available only in Gold edition or higher.", Screen.dialogMessage());

		// The license is activated on the same edit screen without rebuilding it, and the next
		// press then starts an activity.
		sbNaviApplication.licenseWasActivated(InAppProduct.AppVersionType.Gold);
		edit.findViewById(R.id.button_email).performClick();
		// The started intent wraps the e-mail intent in EXTRA_INTENT, as a chooser does. The first
		// stream Uri must point at the file the data recorder is writing now.
		Intent email = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		List<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(sbNaviApplication.evledexDataRecorder.getCurrentFile().filePath, files.get(0).getPath());
	}
}
