package net.evledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.GroupedTableDataAdapter;
import net.evledex.ultinavi.datamodels.GroupedTableDataAdapter.ListItemViewHolder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A user's hands on the table screens: rows are found by their visible text, then tapped, typed into or slid. */
public final class Screen {

	private Screen() {
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run until the condition holds (background HTTP work included), at most 20 s. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static ListView list(Activity a) {
		return a.findViewById(R.id.list_view);
	}

	/** The texts of the table, one per list position (section headers, rows and footers). */
	public static List<String> texts(Activity a) {
		ListView list = list(a);
		GroupedTableDataAdapter adapter = (GroupedTableDataAdapter) list.getAdapter();
		List<String> texts = new ArrayList<>();
		View row = null, header = null; // recycled, as the list does, since inflating is slow here
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemFromListViewIndex(i).type == GroupedTableDataAdapter.DataItemType.Row)
				texts.add(title(row = adapter.getView(i, row, list)));
			else
				texts.add(title(header = adapter.getView(i, header, list)));
		}
		return texts;
	}

	private static String title(View v) {
		return String.valueOf(((ListItemViewHolder) v.getTag()).textView_Title.getText());
	}

	/** The list position of the first line with that text, below the line {@code after} (null: from the top). */
	public static int position(Activity a, String after, String text) {
		List<String> texts = texts(a);
		for (int i = after == null ? 0 : texts.indexOf(after); i >= 0 && i < texts.size(); i++)
			if (texts.get(i).equals(text)) return i;
		throw new AssertionError("no line \"" + text + "\" below \"" + after + "\" in " + texts);
	}

	/** Scrolls the line at that position into view. */
	public static ListItemViewHolder show(Activity a, int position) {
		ListView list = list(a);
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return (ListItemViewHolder) list.getChildAt(position - list.getFirstVisiblePosition()).getTag();
	}

	public static void tap(Activity a, String after, String text) {
		show(a, position(a, after, text)).tableRow_container.performClick();
		idle();
	}

	public static void tap(Activity a, String text) {
		tap(a, null, text);
	}

	/** Taps the check box at the right of the row. */
	public static void check(Activity a, String text) {
		show(a, position(a, null, text)).imageRightButton.performClick();
		idle();
	}

	/** Types into the text field of the row {@code field} below the line {@code after}; the field takes it when it loses focus. */
	public static void type(Activity a, String after, String field, String text) {
		ListItemViewHolder h = show(a, position(a, after, field));
		h.textItem.requestFocus();
		h.textItem.setText(text);
		h.textItem.clearFocus();
		idle();
	}

	/** Drags the slider on the line below {@code label} to that step (0 is "don't know / no answer"). */
	public static void slide(Activity a, String label, int step) {
		SeekBar bar = show(a, position(a, null, label) + 1).sliderItem;
		bar.setProgress(step);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, step, true);
		idle();
	}

	public static void pressButton(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** The screen that {@code from} started, set up with the intent it was started with. */
	public static <T extends Activity> T opened(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
		shadowOf(from).getNextStartedActivity();
		T a = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return a;
	}

	/** The finished screen {@code done} hands its result back to {@code caller}, which started it for a result. */
	public static void back(Activity caller, Activity done) {
		assertTrue(done.isFinishing());
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static String dialogMessage() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	public static void dialogButton(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Picks the item at that index of the dialog's list and presses OK. */
	public static void pick(int index) {
		shadowOf(dialog()).clickOnItem(index);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
	}
}
