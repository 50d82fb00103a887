/*
 * Edits a user macro end to end. Clicking the "Cruise Low" row starts MacroEditActivity for a
 * result, and the form is built from that intent and changed. Its result is then handed back to
 * the list, and the list's save writes macros.xml. After the application's onCreate runs again,
 * the single macro must come back with both the changed fields and the untouched ones.
 */
package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import net.evledex.TestMaps;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MacrosListActivityTest {

	@Test
	public void aMacroEditedOnItsFormAndSavedOnTheListIsKeptInMacrosXml() {
		// Opened from the settings screen without extras.
		MacrosListActivity list = Robolectric.buildActivity(MacrosListActivity.class).setup().get();
		TestMaps.row(list, "Cruise Low").findViewById(R.id.tableRow_container).performClick();
		// getNextStartedActivityForResult keeps the request intent, which receiveResult below
		// needs in order to route the reply to the list.
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(MacroEditActivity.class.getName(), edit.getComponent().getClassName());

		MacroEditActivity form = Robolectric.buildActivity(MacroEditActivity.class, edit).setup().get();
		TestMaps.typeIntoFirstField(form, "City Drive");
		// Selects the "User Defined" row, which the reloaded macro reports as
		// MacroItemLocationMode.UserDefined.
		TestMaps.row(form, "User Defined").findViewById(R.id.tableRow_container).performClick();
		TestMaps.row(form, "Value").findViewById(R.id.toggle_item).performClick(); // tracking value off
		TestMaps.row(form, "Enabled", 1).findViewById(R.id.toggle_item).performClick(); // tilt off
		form.findViewById(R.id.button_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The list and form are built separately, so the form's result intent is passed to the
		// list by hand, as the system would do on return.
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		// The list's right button saves and finishes the list, and only after that is the file
		// read.
		list.findViewById(R.id.button_right).performClick();
		assertTrue(list.isFinishing());

		String xml = SbUtils.readFileToString(new File(sbNaviApplication.getStorageDirFile(), "macros.xml").getPath());
		assertTrue(xml, xml.contains("City Drive"));
		((sbNaviApplication) RuntimeEnvironment.getApplication()).onCreate();
		// After the reload exactly one macro is present, named as it was typed.
		assertEquals(1, sbNaviApplication.userMacros.size());
		UserMacro m = sbNaviApplication.userMacros.get(0);
		assertEquals("City Drive", m.name);
		assertEquals(UserMacro.MacroItemLocationMode.UserDefined, m.locationMode);
		// trackFlag stays true while trackValue turns false, so the Value toggle changes only the
		// value. Tilt's Enabled toggle clears tiltFlag but keeps tiltValue at 43, and zoom, left
		// alone, keeps its flag and 17.
		assertTrue(m.trackFlag);
		assertFalse(m.trackValue);
		assertFalse(m.tiltFlag);
		assertEquals(43.0, m.tiltValue, 0);
		assertTrue(m.zoomFlag);
		assertEquals(17.0, m.zoomValue, 0);
	}
}
