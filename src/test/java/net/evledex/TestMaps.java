package net.evledex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/** Test maps from stubs/data/maps, and the small waits and list clicks the screen tests share. */
public final class TestMaps {
	private TestMaps() {
	}

	/** Installs stubs/data/maps/&lt;id&gt;.zip as a map and makes it the active one. */
	public static void install(String id) {
		File dir = new File(sbNaviApplication.getStorageMapsDirFile(), id);
		dir.mkdirs();
		SbUtils.unzipFileToDirectory(new File("stubs/data/maps/" + id + ".zip"), dir);
		sbNaviApplication.mapConfigs.readAvailableConfigs();
		sbNaviApplication.mapConfigs.setActiveConfig(id);
	}

	/** Idles the main looper until the condition holds (AsyncTasks run on their own threads). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The row of a table screen's list whose title is the given text, as its adapter draws it. */
	public static View row(Activity activity, String title) {
		return row(activity, title, 0);
	}

	/** The nth (from 0) row of that title, for titles that several sections repeat. */
	public static View row(Activity activity, String title, int nth) {
		return row(activity, R.id.textView_Title, title, nth);
	}

	/** The row whose subtitle is the given text. */
	public static View rowWithSubtitle(Activity activity, String subtitle) {
		return row(activity, R.id.textView_Subtitle, subtitle, 0);
	}

	private static View row(Activity activity, int textId, String text, int nth) {
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) v.findViewById(textId);
			if (v.findViewById(R.id.tableRow_container) != null && t != null && text.equals(t.getText().toString())
					&& nth-- == 0)
				return v;
		}
		throw new AssertionError("no row " + text);
	}

	/** Types into the screen's first text field as a user does: it takes the focus and gets the text. */
	public static void typeIntoFirstField(Activity activity, String text) {
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			EditText field = (EditText) list.getChildAt(i).findViewById(R.id.text_item);
			if (field != null && field.getVisibility() == View.VISIBLE) {
				field.requestFocus();
				field.setText(text);
				return;
			}
		}
		throw new AssertionError("no text field");
	}
}
