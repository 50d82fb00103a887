package net.evledex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.evledex.Screen;
import net.evledex.stubs.StandInServers;
import net.evledex.ultinavi.OpenGLView;
import net.evledex.ultinavi.auxforms.SplashActivity;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a user does, in its host: the stand-in servers, then the launcher
 * activity, following the activities that the app starts itself; it prints the screen it lands on.
 * The app's files and settings are kept in target/start-state between runs, so a second run
 * starts with what the first one installed. Not part of the plain test run (the README's start
 * command runs it).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private static final Path STATE = Path.of("target", "start-state");
	private static final long SETTLE_MILLIS = 3000;

	@Test
	public void start() throws Exception {
		StandInServers.startWebService();
		StandInServers.startMqttBroker();
		StandInServers.startFtpServer();
		File data = RuntimeEnvironment.getApplication().getDataDir();
		copy(STATE, data.toPath());
		UserSettings.loadSettings();
		((sbNaviApplication) RuntimeEnvironment.getApplication()).onCreate();

		Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
		List<String> path = new ArrayList<>();
		path.add(current.getClass().getSimpleName());
		long settledAt = System.currentTimeMillis() + SETTLE_MILLIS;
		while (System.currentTimeMillis() < settledAt) {
			Screen.idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() == null) {
				path.add("(system screen " + next.getAction() + ")");
			} else if (next != null) {
				current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				path.add(current.getClass().getSimpleName());
				settledAt = System.currentTimeMillis() + SETTLE_MILLIS;
			}
			Thread.sleep(50);
		}

		StringBuilder out = new StringBuilder("Started: ").append(String.join(" -> ", path)).append('\n');
		out.append("Screen: ").append(current.getClass().getName()).append('\n');
		describe(current.getWindow().getDecorView(), out);
		System.out.print(out);
		Files.createDirectories(STATE.getParent());
		Files.writeString(Path.of("target", "start-screen.txt"), out);
		copy(data.toPath(), STATE);
	}

	/** The visible texts and buttons, in the order of the view tree; a table's rows as its lines. */
	private static void describe(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof ListView && ((ListView) v).getAdapter() != null && v.getId() == net.evledex.ultinavi.R.id.list_view) {
			for (String line : Screen.texts((Activity) v.getContext())) {
				if (!line.isEmpty()) out.append("  | ").append(line).append('\n');
			}
			return;
		}
		if (v instanceof OpenGLView) {
			// Robolectric has no GL thread: its first calls, as a device's would make them, then the view's centre.
			((OpenGLView) v).renderer.onSurfaceCreated(null, null);
			((OpenGLView) v).renderer.onSurfaceChanged(null, v.getWidth(), v.getHeight());
			float[] view = new float[2];
			JNIBridge.getCurrentValues(view);
			out.append(String.format(Locale.ROOT, "  (map centred on %.4f, %.4f)%n", view[0], view[1]));
		}
		if (v instanceof ImageButton && v.getId() != View.NO_ID) {
			out.append("  [").append(v.getResources().getResourceEntryName(v.getId())).append("]\n");
		}
		if (v instanceof TextView) {
			String text = String.valueOf(((TextView) v).getText()).trim();
			if (!text.isEmpty()) out.append(v instanceof Button ? "  [" + text + "]" : "  " + text).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		if (!Files.isDirectory(from)) return;
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
