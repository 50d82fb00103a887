/*
 * Edits the name and region of a favourite handed in through ParametersPasser, showing them as
 * text fields in a grouped table and the coordinates as degree strings. onCreate makes editedItem
 * a working copy of favItem, or rebuilds it from the saved bundle. The text-field callback and
 * copyFromControls keep that copy current, and isDirty compares it with favItem. Cancel asks for
 * confirmation through alert 100 when there are changes. Save writes the copy back into favItem
 * only when it is dirty, and always returns the edited values in resultData.
 */
package net.evledex.ultinavi.auxforms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class FavouriteEditActivity extends TableViewActivity implements
		AlertDialogDelegate {

	/**
	 * The favourite fetched from ParametersPasser; doSaveChanges writes into this same object, so
	 * a save changes the passed instance itself rather than a copy.
	 */
	private FavouriteItem favItem = null;
	/**
	 * Working copy that the form edits; favItem stays untouched until a dirty save.
	 */
	private FavouriteItem editedItem = null;

	private boolean mNewMode = false;

	private GroupedTableDataSection secName;
	private GroupedTableDataItem itemName;
	private GroupedTableDataSection secRegion;
	private GroupedTableDataItem itemRegion;
	private GroupedTableDataSection secLocation;
	private GroupedTableDataItem item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent iCall = getIntent();
		// Echoed into resultData so the result tells which kind of edit finished.
		mNewMode = iCall.getBooleanExtra("newmode", false);
		resultData.putExtra("newmode", mNewMode);

		favItem = (FavouriteItem) (ParametersPasser.globalInstance()
				.get("FavouriteEditActivity.favItem"));

		// Only editing an existing item slides in from the right, with a matching exit animation.
		if (!mNewMode) {

			overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
			outAnimation = R.anim.push_out_to_right;

		}

		editedItem = new FavouriteItem();

		// Only name and region go into the bundle; the coordinates are re-read from favItem
		// because this form never changes them.
		if (savedInstanceState != null) {

			editedItem.name = savedInstanceState.getString("editedItem.name");
			editedItem.region = savedInstanceState.getString("editedItem.region");
			editedItem.latitude = favItem.latitude;
			editedItem.longitude = favItem.longitude;

		} else {

			editedItem.copyFrom(favItem);
			
		}

		this.setButtonLeftText("Cancel");
		this.setButtonRightText("Save");

		this.setMainTitle(editedItem.name);

		secName = tableData.addSection("Name", null,
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemName = secName.addTextField("Name", null, 0);
		itemName.setTextValue(editedItem.name);

		secRegion = tableData.addSection("Region", null,
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemRegion = secRegion.addTextField("Region", null, 0);
		itemRegion.setTextValue(editedItem.region);

		secLocation = tableData
				.addSection("Location", null,
						GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		item = secLocation.addSimpeItem(
				SbUtils.decimalCoor2Degrees(editedItem.latitude), "Latitude",
				0, false);
		item = secLocation.addSimpeItem(
				SbUtils.decimalCoor2Degrees(editedItem.longitude),
				"Langitude", 0, false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Collects the current text before saving it, so a rotation keeps what was typed.
		tableData.updateUserValues();
		copyFromControls();

		outState.putString("editedItem.name", editedItem.name);
		outState.putString("editedItem.region", editedItem.region);

	}

	private void copyFromControls() {

		editedItem.name = itemName.getTextValue();
		editedItem.region = itemRegion.getTextValue();

	}

	@Override
	public void OnGroupedTableDataForTextFieldSetValue(
			GroupedTableDataSection section, GroupedTableDataItem field,
			String textValue) {
		super.OnGroupedTableDataForTextFieldSetValue(section, field, textValue);

		if (field == itemName) {

			editedItem.name = itemName.getTextValue();

		} else if (field == itemRegion) {

			editedItem.region = itemRegion.getTextValue();

		}

	}

	/**
	 * Only name and region are compared, since they are the only values copied back from the
	 * controls.
	 */
	private boolean isDirty() {

		if (!editedItem.name.equals(favItem.name))
			return true;

		if (!editedItem.region.equals(favItem.region))
			return true;

		return false;
	}

	@Override
	public void leftButtonPressed() {

		tableData.updateUserValues();
		copyFromControls();

		// Alert ID 100 ties the answer to alertDialogFinished; only the positive button leaves the
		// screen.
		if (isDirty()) {

			sbNaviApplication.showAlertBox(this,
					"Are you sure you want to discard changes?",
					"Confirmation", "Discard Changes", "Cancel", null, false,
					null, this, 100);

		} else {

			super.leftButtonPressed();

		}

	}

	@Override
	public void rightButtonPressed() {

		tableData.updateUserValues();
		copyFromControls();

		if (isDirty()) {

			doSaveChanges();

			// return data to calling activity
			resultData.putExtra("didSaveChanges", true);
		}

		// Sent even when nothing changed, so the result always carries the current values;
		// didSaveChanges is present only after a dirty save.
		resultData.putExtra("editedItem.name", editedItem.name);
		resultData.putExtra("editedItem.region", editedItem.region);
		resultData.putExtra("editedItem.latitude", editedItem.latitude);
		resultData.putExtra("editedItem.longitude", editedItem.longitude);

		super.rightButtonPressed();

	}

	@Override
	public void alertDialogFinished(DialogInterface alert, int alertID,
			Boolean PositiveButtonPressed, Boolean NeutralButtonPressed,
			String userText) {

		if (alertID == 100) {

			// Any other answer keeps the form open with the edits intact.
			if (PositiveButtonPressed) {

				// go back without saving changes
				super.leftButtonPressed();

			}

		}

	}

	private void doSaveChanges() {

		favItem.copyFrom(editedItem);

	}

}
