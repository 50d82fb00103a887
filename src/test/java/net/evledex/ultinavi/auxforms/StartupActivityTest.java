/*
 * Tests the first-run screen with no maps installed. With Wi-Fi and mobile both down it shows a
 * retry prompt and installs nothing. Once Wi-Fi is connected, Retry downloads and unpacks the
 * world map, removes the download file, starts the maps list with the Startup reason and finishes.
 * setWifi sets the connectivity shadow to the state the screen reads.
 */
package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import net.evledex.Screen;
import net.evledex.stubs.StandInServers;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	private static void setWifi(NetworkInfo.DetailedState state) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only CONNECTED counts as up. Any other detailed state is reported as State.DISCONNECTED
		// with no active network.
		boolean up = state == NetworkInfo.DetailedState.CONNECTED;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Mobile is always reported down, so Wi-Fi alone decides whether the screen sees a
		// connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// No active network is reported while Wi-Fi is down.
		shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
	}

	@Test
	public void offlineTheFirstRunPromptsToRetryAndOnlineItInstallsTheWorldMap() throws Exception {
		StandInServers.startWebService();
		// The network is set offline before the activity is built, because the prompt is already
		// shown right after setup.
		setWifi(NetworkInfo.DetailedState.DISCONNECTED);
		StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertEquals("There is no network connectivity to download your first map. Please connect to the Internet and press Retry.",
				((TextView) a.findViewById(R.id.textView_message)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_retry).getVisibility());
		assertEquals(0, sbNaviApplication.mapConfigs.size());

		setWifi(NetworkInfo.DetailedState.CONNECTED);
		Screen.pressButton(a, R.id.button_retry);
		// The download runs after Retry, so the test waits until the next screen has been started.
		Screen.await("the maps list screen", () -> shadowOf(a).peekNextStartedActivity() != null);

		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MapsListActivity.class.getName(), next.getComponent().getClassName());
		// The start reason travels as the enum's ordinal in "start_reason".
		assertEquals(MapsListActivity.StartReason.Startup.ordinal(), next.getIntExtra("start_reason", -1));
		assertTrue(a.isFinishing());
		assertEquals(1, sbNaviApplication.mapConfigs.size());
		assertTrue(sbNaviApplication.mapConfigs.itemAt(0).isWorldMap());
		assertTrue(new File(sbNaviApplication.getStorageMapsDirFile(), "ww/ww.map").isFile());
		// After unpacking into ww/ww.map, the downloaded file no longer exists.
		assertFalse(sbNaviApplication.getDownloadMapFile().exists());
	}
}
