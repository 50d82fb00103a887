/*
 * Lists the user macros from the application-wide collection, lets the user delete one or open
 * MacroEditActivity on it, and writes the collection to the default file only on Save. On a fresh
 * start the collection is reloaded from file. Deletions and saved edits set mIsDirty. Cancel with
 * pending changes asks for confirmation and, on discard, reloads from file so in-memory changes
 * are dropped.
 */
package net.evledex.ultinavi.auxforms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.UserMacrosCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class MacrosListActivity extends TableViewActivity implements AlertDialogDelegate {
	/**
	 * Shared collection that deletions and saved edits change in memory directly, which is why
	 * discarding has to reload it from file.
	 */
	UserMacrosCollection macros = sbNaviApplication.userMacros;
	
	GroupedTableDataSection secMacros;
	GroupedTableDataItem item;
	
	/**
	 * Set by a deletion or by an editor result carrying "didSaveChanges", and kept across
	 * recreation through the bundle.
	 */
	private boolean mIsDirty = false;
	
	private boolean isDirty() {
		return mIsDirty;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.overridePendingTransition(R.anim.pull_in_from_right,R.anim.hold);
		outAnimation = R.anim.push_out_to_right;

		setButtonLeftText("Cancel");
		setButtonRightText("Save");
		setMainTitle("User Macros");

		// On recreation the collection is not reloaded, so unsaved changes still held in it are
		// kept along with the dirty flag.
		if (savedInstanceState != null) {
			mIsDirty = savedInstanceState.getBoolean("mIsDirty", false);
		}
		else {
			macros.loadFromDefaultFile();
		}
		
		secMacros = tableData.addSection("User defined macros", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		refreshMacros();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mIsDirty", mIsDirty);
	}
	
	@Override
	public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {
		// Reloading from file undoes both deletions and edits that MacroEditActivity copied into
		// the macro objects, then the screen closes.
		if (alertID == 100) {
			if (PositiveButtonPressed) {
				macros.loadFromDefaultFile();
				super.leftButtonPressed();
			}
		}
	}
	
	@Override
	public void leftButtonPressed() {
		if (isDirty()) {
			sbNaviApplication.showAlertBox(this,
				"Are you sure you want to discard changes?", "Confirmation",
				"Discard Changes", "Cancel", null, false, null, this, 100);
		}
		else {
			super.leftButtonPressed();
		}
	}

	@Override
	public void rightButtonPressed() {
		if (isDirty()) {
			doSaveChanges();
			resultData.putExtra("didSaveChanges", true);
		}
		super.rightButtonPressed();
	}
	
	private void doSaveChanges() {
		macros.saveToDefaultFile();
	}
	
	/**
	 * Rebuilds the section from scratch; each row's userData holds its macro so the delete and
	 * click handlers can find it, and reloadData redraws the table.
	 */
	private void refreshMacros() {
		secMacros.empty();
		for (int f=0; f<macros.count(); f++) {
			UserMacro m = macros.itemAt(f);
			item = secMacros.addSimpeItem(m.name, m.locationToString(), 0, true);
			item.setCanDelete(true);
			item.userData = m;
		}
		reloadData();
	}
	
	@Override
	public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem clickedItem) {
		super.OnGroupedTableDataSectionItemDelete(section, clickedItem);
		// Acts only on rows whose userData is exactly UserMacro (getClass equality, so subclasses
		// are excluded).
		if (clickedItem != null && clickedItem.userData != null ) {
			if (clickedItem.userData.getClass().equals(UserMacro.class)) {
				UserMacro m = (UserMacro)clickedItem.userData;
				macros.remove(m);
				mIsDirty = true;
				refreshMacros();
			}
		}
	}

	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem clickedItem) {
		super.OnGroupedTableDataSectionItemClick(section, clickedItem);
		if (clickedItem != null && clickedItem.userData != null ) {
			if (clickedItem.userData.getClass().equals(UserMacro.class)) {
				UserMacro m = (UserMacro)clickedItem.userData;
				Intent intent = new Intent(this, MacroEditActivity.class);
				ParametersPasser.globalInstance().put("MacroEditActivity.macroItem", m);
				// The macro is stored in ParametersPasser before starting the editor, which reads
				// it in onCreate; the request code is the absolute class hash, and
				// onActivityResult recomputes the same value to match.
				startActivityForResult(intent, java.lang.Math.abs(MacroEditActivity.class.hashCode()));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == java.lang.Math.abs(MacroEditActivity.class.hashCode())) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// Only a result with "didSaveChanges" marks the list dirty; the editor has
					// already written into the macro, so refreshing shows its new name and
					// location.
					if (data.getBooleanExtra("didSaveChanges", false)) {
						mIsDirty = true;
						refreshMacros();
					}
				}
			}
		}
	}

}
