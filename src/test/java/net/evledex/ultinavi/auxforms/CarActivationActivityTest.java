/*
 * Checks licence activation when the server refuses. An empty code is turned down with a message,
 * and a typed code gets the server's refusal. Afterwards the edition is still Free, no licence is
 * stored and the form is ready for another try.
 */
package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import net.evledex.Screen;
import net.evledex.stubs.StandInServers;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.LicenseDetails;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarActivationActivityTest {

	@Test
	public void theLicenceServerRefusesTheCodeAndTheEditionStaysFree() {
		StandInServers.startWebService();
		CarActivationActivity a = Robolectric.buildActivity(CarActivationActivity.class).setup().get();
		Screen.pressButton(a, R.id.button_activate);
		// The empty field is answered at once, with no wait for the server.
		assertEquals("Please type-in a valid license code", Screen.dialogMessage());

		((EditText) a.findViewById(R.id.edit_licensecode)).setText("ABCD-1234");
		Screen.pressButton(a, R.id.button_activate);
		Screen.await("the licence server's answer", () -> "Activation Failed".equals(String.valueOf(shadowOf(Screen.dialog()).getTitle())));
		assertEquals("This licence code cannot be activated", Screen.dialogMessage());

		assertEquals(InAppProduct.AppVersionType.Free, sbNaviApplication.appVersion());
		// Reloading the saved edition shows the refusal was not written to storage either.
		sbNaviApplication.loadAppVersionInfo();
		assertEquals(InAppProduct.AppVersionType.Free, sbNaviApplication.appVersion());
		LicenseDetails licence = new LicenseDetails();
		sbNaviApplication.loadLicenseDetails(licence);
		assertNull(licence.licenseCode);
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_activate).getVisibility());
		// The code field is emptied after the refusal.
		assertEquals("", ((EditText) a.findViewById(R.id.edit_licensecode)).getText().toString());
	}
}
