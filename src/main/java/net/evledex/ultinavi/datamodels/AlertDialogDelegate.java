package net.evledex.ultinavi.datamodels;

import android.content.DialogInterface;

/** Told when a box shown by sbNaviApplication.showAlertBox is closed. */
public interface AlertDialogDelegate {
	void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText);
}
