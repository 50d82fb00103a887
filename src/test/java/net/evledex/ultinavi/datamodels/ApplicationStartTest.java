/*
 * Checks application start-up, first as the test runner creates the application and then when
 * onCreate is called again on the same instance. It covers the storage folders, the empty map
 * configs, the Free edition and its limits, the default macro file and the empty credentials. It
 * also checks that favourites and credentials saved before a restart are read back. A second test
 * checks that loading favourites stops at the free limit of five.
 */
package net.evledex.ultinavi.datamodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.inapp.InAppProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

	/**
	 * Calls onCreate again on the existing application object, so sbNaviApplication's static state
	 * is rebuilt from the files written earlier in the test.
	 */
	private static void restart() {
		((sbNaviApplication) RuntimeEnvironment.getApplication()).onCreate();
	}

	@Test
	public void firstStartMakesFoldersFreeEditionAndMacroPresetAndARestartKeepsWhatWasSaved() {
		// Each of the five folders must exist under the storage root after the first start.
		File root = sbNaviApplication.getStorageDirFile();
		for (String dir : new String[] { "Maps", "Voices", "Recordings", "EvledexData", "Social" })
			assertTrue(dir, new File(root, dir).isDirectory());
		assertEquals(0, sbNaviApplication.mapConfigs.size());

		assertEquals(InAppProduct.AppVersionType.Free, sbNaviApplication.appVersion());
		assertEquals(1, sbNaviApplication.featureLimits.maxNumOfMacros());
		assertEquals(5, sbNaviApplication.featureLimits.maxNumOfFavourites());

		assertTrue(new File(root, "macros.xml").isFile());
		assertEquals(1, sbNaviApplication.userMacros.size());
		assertEquals(UserMacrosCollection.getStandardCruiseLowMacro().name, sbNaviApplication.userMacros.get(0).name);

		// A fresh LoginCredentials whose email is still null after loading shows that no
		// credentials were stored on the first start.
		LoginCredentials nobody = new LoginCredentials();
		sbNaviApplication.loadEvledexCredentials(nobody);
		assertNull(nobody.email);

		sbNaviApplication.favourites.add("Home", "Athens", 37.9838, 23.7275);
		sbNaviApplication.favourites.saveToDefaultFile();
		sbNaviApplication.saveEvledexCredentials("driver@mail.example", "secret");
		restart();

		FavouriteItem home = sbNaviApplication.favourites.itemAt(0);
		assertEquals("Home", home.name);
		assertEquals(23.7275, home.longitude, 1e-6);
		LoginCredentials saved = new LoginCredentials();
		sbNaviApplication.loadEvledexCredentials(saved);
		assertEquals("driver@mail.example", saved.email);
		assertEquals("secret", saved.password);
		// The edition is still Free after the restart.
		assertEquals(InAppProduct.AppVersionType.Free, sbNaviApplication.appVersion());
	}

	@Test
	public void theFreeEditionLoadsNoMoreFavouritesThanItsLimit() {
		// Seven favourites are saved, at latitudes 37.0 to 37.6. After the restart only five are
		// loaded, which matches maxNumOfFavourites from the first test.
		for (int i = 0; i < 7; i++)
			sbNaviApplication.favourites.add("Place " + i, "Region", 37 + i / 10.0, 23);
		sbNaviApplication.favourites.saveToDefaultFile();
		restart();
		assertEquals(5, sbNaviApplication.favourites.size());
	}
}
