package net.evledex.ultinavi.auxforms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Ends the app: started on a fresh task, it finishes that task and takes it out of the recent apps. */
public class ExitActivity extends Activity {

	public static void exitApplicationAnRemoveFromRecent(Activity from) {
		Intent intent = new Intent(from, ExitActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		from.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishAndRemoveTask();
	}
}
