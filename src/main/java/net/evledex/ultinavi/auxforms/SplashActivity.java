/*
 * Shows a splash screen while Google Play services' ProviderInstaller updates the security
 * provider asynchronously. After a 600 ms timer it opens MainActivity if any map configurations
 * exist, otherwise StartupActivity, and finishes itself. If the install fails with a
 * user-resolvable error, the Play services error dialog is shown. Returning from that dialog sets
 * a flag so that onPostResume retries the install.
 */
package net.evledex.ultinavi.auxforms;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.util.Timer;
import java.util.TimerTask;

import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class SplashActivity extends Activity implements ProviderInstaller.ProviderInstallListener {

	private Timer splashDelay;
	private static final int ERROR_DIALOG_REQUEST_CODE = 1;
	private boolean retryProviderInstall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ProviderInstaller.installIfNeededAsync(this, this);

		sbNaviApplication.applyDpiMagnification();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);		
		splashDelay = new Timer();
		// TimerTask.run executes on the Timer's own background thread after the 600 ms delay, not
		// on the UI thread.
		splashDelay.schedule(new TimerTask() {
			public void run() {
				startMainActivity();
			}
			}, 600);
	}

	protected void startMainActivity() {
		// An empty mapConfigs list sends the user to StartupActivity instead of MainActivity.
		Class targetActivityClass = (sbNaviApplication.mapConfigs.size() > 0) ? MainActivity.class : StartupActivity.class;
		
		startActivity(new Intent(this, targetActivityClass));
		// Finishing removes the splash screen from the back stack, so Back does not return to it.
		finish();
	}


	@Override
	public void onProviderInstalled() {
		Log.d("Provide","OK");
	}

	@Override
	public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
		Log.d("Provide","Failed");
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		if (availability.isUserResolvableError(errorCode)) {
			// Recoverable error. Show a dialog prompting the user to install/update/enable Google Play services.
			availability.showErrorDialogFragment(
					this,
					errorCode,
					ERROR_DIALOG_REQUEST_CODE,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							onProviderInstallerNotAvailable();
						}
					});
		} else {
			onProviderInstallerNotAvailable();
		}
	}

	private void onProviderInstallerNotAvailable() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
			// Only a result from the Play services error dialog, identified by this request code,
			// triggers a retry.
			retryProviderInstall = true;
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (retryProviderInstall) {
			ProviderInstaller.installIfNeededAsync(this, this);
		}
		// The flag is cleared on every resume, so each return from the dialog causes at most one
		// retry.
		retryProviderInstall = false;
	}
}
