/*
 * Builds a grouped table screen with three sections: a refresh row, one checkable row per source
 * in the shared LDAsourcesCollection, and a transparency slider. While resumed, the screen is the
 * collection's delegate, so its start and finish refresh callbacks update row subtitles and the
 * refresh button. Checking a source row sets it active in the collection straight away. Save
 * writes the selected source ID and the slider value to UserSettings and saves them. Cancel with
 * unsaved differences asks before reloading settings. Tapping a source row opens
 * LDASourceActivity, and the rows are rebuilt when it returns RESULT_OK.
 */
package net.evledex.lda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;

/**
 * Main activity panel for LDA management
 *<p>
 * Lets the user refresh data, select the active source and
 * set the transparency of the LDA overlays.
 *
 */
public class LDAMainActivity extends TableViewActivity implements LDAsourcesCollectionListener {

	/**
	 * Source whose row is checked, or null when none is; getSelectedSourceID turns it into the ID
	 * that isDirty compares and Save stores.
	 */
	private LDAsource selectedSource = null;
	/**
	 * Sections and items are kept as fields so the click and callback handlers can tell which
	 * section or row was touched.
	 */
	GroupedTableDataSection secRefresh;
	GroupedTableDataItem itemRefresh;

	GroupedTableDataSection secSources;

	GroupedTableDataSection secTransparency;
	GroupedTableDataItem itemTransparency;

	/**
	 * True while a refresh is running; it stops a second refresh from starting and picks the
	 * refresh row's title and icon.
	 */
	private Boolean refreshingFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		outAnimation = R.anim.push_out_to_right;

		setButtonLeftText("Cancel");
		setButtonRightText("Save");
		
		setMainTitle(R.string.title_activity_lda_main);

		// Create tableview elements
		
		secRefresh = tableData.addSection("Refresh Data", "press the button above to refresh LDA data", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemRefresh = secRefresh.addSimpeItem("Refresh", null, R.drawable.icon_refresh, false);
		
		secSources = tableData.addSection("Available LDA Sources", "select the active LDA source. Tap on a source for more details.", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		
		secTransparency = tableData.addSection("Transparency", "move the slider to select the transparency of the LDA overlays", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		// The slider is created at 0, then set to the saved transparency, with a top value of 100.
		itemTransparency = secTransparency.addSlider(null, null, 0);
		itemTransparency.setIntValue(UserSettings.ldaLayerTransparency());
		itemTransparency.mSliderIsForSurveys = false;
		itemTransparency.mSliderMaxValue = 100;

		// The initial selection comes from the collection's active source, so a source made active
		// earlier shows as selected.
		selectedSource = LDAsourcesCollection.sharedInstance().activeSource();

        // A download may still be running from an earlier visit, so the button starts in its
        // waiting state if any source is receiving.
        this.refreshingFlag = LDAsourcesCollection.sharedInstance().isReceivingAny();
        updateRefershButton();
		
		// Must run after secSources exists, since it fills that section.
		refreshSources();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen is the delegate only while resumed; onPause clears it so refresh callbacks do
		// not update a paused screen.
		LDAsourcesCollection.sharedInstance().delegate = this;
		// Downloads may have finished while paused, so the rows and button are brought up to date.
		refreshSources();
		this.refreshingFlag = LDAsourcesCollection.sharedInstance().isReceivingAny();
		updateRefershButton();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LDAsourcesCollection.sharedInstance().delegate = null;
	}
	
	/** force display of sources */
	void refreshSources() {
		// The section is cleared first so repeated calls rebuild the rows instead of appending
		// duplicates.
		secSources.empty(); 
		LDAsourcesCollection collection = LDAsourcesCollection.sharedInstance();
		
		for (LDAsource source : collection) {
			// The subtitle is the summary, a colon, then the active channel summary; while the
			// source is receiving, the channel part becomes "refreshing ...".
			String description = String.format("%s: %s", source.summary, source.getActiveChannelSummary());
			if (source.isReceiving()) {
				description = String.format("%s: refreshing ...", source.summary);
			}
			GroupedTableDataItem item = secSources.addSimpeItem(source.name, description, 0, false);
			item.setCanBeChecked(true);
			// Checked by identity with the collection's active source, so only the active source's
			// row starts checked.
			item.setChecked(collection.activeSource() == source);
			// userData links the row back to its source for the click, check and callback
			// handlers.
			item.userData = source;
		}
	}

	private Boolean isDirty() {
		Boolean isDirty = false;

		// The source ID is checked first and the transparency second; either difference from the
		// saved settings counts as unsaved.
		if (!this.getSelectedSourceID().equals(UserSettings.activeLdaSourceID())) {
			isDirty = true;
		} else if (UserSettings.ldaLayerTransparency() != itemTransparency.getIntValue()) {
			isDirty = true;
		}
		
		return isDirty;
	}
	
	private void reallyCancelledSave()
	{
		// Reloading discards the in-memory setting changes before the screen closes through the
		// base class.
		UserSettings.loadSettings(); // reverts settings
		super.leftButtonPressed();
	}

	@Override
	public void leftButtonPressed() {
		Boolean canLeave = true;
		if (this.isDirty()) {
			// The dialog does not block, so leaving is deferred: Discard leaves through
			// reallyCancelledSave, and the negative button only closes the dialog.
			canLeave = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
            builder.setMessage("Do you want to discard unsaved changes?");
			builder.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					reallyCancelledSave();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.show();
		}
		if (canLeave) {
			super.leftButtonPressed();
		}
	}

	@Override
	public void rightButtonPressed() {
		tableData.updateUserValues();

		// Both values are set before the single saveSettings call, and only then does the base
		// class close the screen.
		UserSettings.setLdaLayerTransparency(itemTransparency.getIntValue());
		UserSettings.setActiveLdaSourceID(this.getSelectedSourceID());

		UserSettings.saveSettings();
		super.rightButtonPressed();
	}
	
	private String getSelectedSourceID() {
		String ID = "";
		if (this.selectedSource != null) {
			ID = this.selectedSource.ID;
		}
		return ID;
	}

	/**
	 * Swaps the title and icon to match refreshingFlag, then redraws the table so the change
	 * shows.
	 */
	private void updateRefershButton() {
		if (this.refreshingFlag) {
			itemRefresh.setTitle("Refreshing LDA data ...");
			itemRefresh.setFeatureImageId(R.drawable.icon_waitrefresh);
		} else {
			itemRefresh.setTitle("Refresh");
			itemRefresh.setFeatureImageId(R.drawable.icon_refresh);
		}
		notifyDataSetChanged();
	}

	@Override
	public void OnGroupedTableDataSectionItemClick( GroupedTableDataSection datasection, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemClick(datasection, item);
		
		if (datasection.equals(secSources)) {
			if (item != null) {
				// Exact class match: only rows whose userData is an LDAsource open the detail
				// screen.
				if ((item.userData != null) && (item.userData.getClass().equals(LDAsource.class))) {
					LDAsource source = (LDAsource) item.userData;
					Intent i = new Intent(this, LDASourceActivity.class);
					// The detail screen reads the source back under this same key in its onCreate,
					// so the two keys must match.
					ParametersPasser.globalInstance().put("LDASourceActivity.source", source);
					// The request code comes from the detail class's hash made non-negative;
					// onActivityResult recomputes the same expression to recognise the reply.
					this.startActivityForResult(i, Math.abs(LDASourceActivity.class.hashCode()));		
				}
			}
		}
			
		else if (datasection.equals(secRefresh)) {
			if (item.equals(itemRefresh)) {
				// A tap during a running refresh is ignored.
				if (!this.refreshingFlag) {
					// The flag and button are updated before refresh() is called, so the waiting
					// state shows at once.
					this.refreshingFlag = true;
					updateRefershButton();
					// Refresh LDA sources
					LDAsourcesCollection.sharedInstance().refresh();
				}
			}
		}
	}

	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged(
			GroupedTableDataSection datasection,
			GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemCheckedChanged(datasection, item);
		
		if (datasection == secSources) {
			if (item != null) {
				if ((item.userData != null) && (item.userData.getClass().equals(LDAsource.class))) {
					LDAsource source = (LDAsource) item.userData;
					// Checking a row selects its source; unchecking it leaves no source selected,
					// and null is then passed on as the active source.
					if (item.mChecked) {
						selectedSource = source;
					} else {
						selectedSource = null;
					}

					// The collection's active source changes now, before Save, while the saved ID
					// changes only when Save is pressed.
					LDAsourcesCollection.sharedInstance().setActiveSource(selectedSource);
					
					// The rows are rebuilt so the checks of other rows follow the single new
					// active source.
					this.refreshSources();
					this.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void ldaSourcesCollectionDidStartRefresh(LDAsourcesCollection ldaSources, LDAsource source) {
		// update subtitle for refreshed source
		for (GroupedTableDataItem item : secSources.mItemsList) {
			// Only the first row whose source equals the one being refreshed is updated, and the
			// loop stops there.
			if ((item.userData != null) && (item.userData.getClass().equals(LDAsource.class))) {
				LDAsource item_source = (LDAsource) item.userData;
				if (item_source.equals(source)) {
					String description = String.format("%s: refreshing ...", source.summary);
					item.setSubtitle(description);
					this.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Override
	public void ldaSourcesCollectionDidFinishRefresh(LDAsourcesCollection ldaSources, LDAsource source, Boolean success) {
		// update subtitle for refreshed source
		for (GroupedTableDataItem item : secSources.mItemsList) {
			if ((item.userData != null) && (item.userData.getClass().equals(LDAsource.class))) {
				LDAsource item_source = (LDAsource) item.userData;
				if (item_source.equals(source)) {
					String description = String.format("%s: %s", source.summary, source.getActiveChannelSummary());
					item.setSubtitle(description);
					// With two sources refreshing, the first to finish leaves the button waiting;
					// it resets only when no source is still receiving.
					if (!LDAsourcesCollection.sharedInstance().isReceivingAny()) {
						// No more async downloads running, reset button to normal
						this.refreshingFlag = false;
						this.updateRefershButton();
					}
					this.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Math.abs(LDASourceActivity.class.hashCode())) {
			// The detail screen changes a source's channel only on Save, so the rows are redrawn
			// only for RESULT_OK.
			if (resultCode == RESULT_OK) {
				this.refreshSources();
				this.notifyDataSetChanged();
			}
		}
	}

}
