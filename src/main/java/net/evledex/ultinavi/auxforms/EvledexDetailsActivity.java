/*
 * Builds a cascading radio-selection form from a category object handed over through
 * ParametersPasser: main types at the root, subtypes beneath them, and left/right or name-field
 * sections beneath those where the data flags them. After the form is built and on each cascade
 * change, the selected indexes are read into the poi fields and then turned into the res fields.
 * The Save button is shown only while a main type ID results. checkSelectedCascades must run
 * before checkResult, because checkResult reads the oMainType, oSubType and poiDirection values
 * that checkSelectedCascades sets.
 */
package net.evledex.ultinavi.auxforms;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.EvledexDataCategory;
import net.evledex.ultinavi.datamodels.EvledexDataMainType;
import net.evledex.ultinavi.datamodels.EvledexDataSubType;

public class EvledexDetailsActivity extends TableViewActivity {

	private EvledexDetailsActivity self = this;
	private EvledexDataCategory loadedCategory = null;
	private MapIcon loadedPin = null;
	private GroupedTableDataSection rootSection = null;

	private EvledexDataMainType oMainType = null;
	private EvledexDataSubType oSubType = null;
	/**
	 * Holds the last value reported by any text field in the form; one value is kept no matter
	 * which main type or subtype the field belongs to.
	 */
	private String categoryText = null;

	/**
	 * Selected indexes read from the form; checkSelectedCascades sets them to -1 when the matching
	 * level has no selection.
	 */
	private int poiMainType;
	private int poiSubType;
	private int poiDirection;

	/**
	 * Result values built by checkResult; a resMainType of 0 means the answer is still incomplete.
	 */
	int resMainType = 0;
	int resSubType = 0;
	int resDirection = 0;
	boolean resHasText = false;
	String resInfoText = null;
	boolean resAnswerWasGiven = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		outAnimation = R.anim.push_out_to_right;
		// Both objects are looked up by key in the shared ParametersPasser, so the caller must
		// store them under these keys before starting this activity; loadedCategory is used
		// immediately below.
		loadedCategory = (EvledexDataCategory)ParametersPasser.globalInstance().get("EvledexDetailsActivity.loadedCategory");
		loadedPin = (MapIcon)ParametersPasser.globalInstance().get("EvledexDetailsActivity.loadedPin");
		
		setButtonLeftText("Cancel");
		setButtonRightText("Save");
		setMainTitle(loadedCategory.name.text);
		
		// Create a root section
		
		rootSection = tableData.addSection(String.format("Select type of %s", loadedCategory.name.text), " ", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
		
		// The root section cascades only when there is more than one main type to pick from.
		rootSection.setIsCascading(loadedCategory.mainTypes.count() > 1);
		
		// Check the number of items
		
		int totalSubItems = 0;
		// These counts cover every main type in the category, so the per-subtype section settings
		// below depend on the whole category, not just on their own main type.
		int totalSubItemsWithSide = 0;
		for (EvledexDataMainType oMainType : loadedCategory.mainTypes) {
			for (EvledexDataSubType oSubType : oMainType.subTypes) {
				totalSubItems++;
				if (oSubType.hasSide)
					totalSubItemsWithSide++;
			}
		}
		
		// For example, 3 main types keep the root section expanded after a pick, and so does any
		// category with no subtypes at all.
		rootSection.setPreventCollapsingWhenSelected(loadedCategory.mainTypes.count() < 4 || totalSubItems==0);
		
		for (EvledexDataMainType oMainType : loadedCategory.mainTypes) {
			GroupedTableDataItem oRadioItem = rootSection.addRadioSelection(oMainType.name.text, null, oMainType.imageResourceID);
			// With a single main type it is preselected, so the user starts directly at the level
			// below it.
			if (loadedCategory.mainTypes.count()==1)
				rootSection.setSelectedIndex(0);
			
			// Cascade subtypes, if any
			
			if (oMainType.subTypes.count() > 0) {
				GroupedTableDataSection oIntermediateSection = oRadioItem.addCascadedSection(String.format("Select type of %s", oMainType.name.text), " ", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
				// Cascading is switched on when any subtype in the whole category has a side; the
				// hasText branch below can also switch it on.
				oIntermediateSection.setIsCascading(totalSubItemsWithSide > 0);
				oIntermediateSection.setPreventCollapsingWhenSelected(oMainType.subTypes.count() < 4 || totalSubItemsWithSide == 0);

				for (EvledexDataSubType oSubType : oMainType.subTypes) {
					GroupedTableDataItem oRadioSubItem = oIntermediateSection.addRadioSelection(oSubType.name.text, null, oSubType.imageResourceID);
					if (oSubType.hasSide) {
						// Add left/right option
						addLeftRightCascades(oRadioSubItem);
					}

					if (oSubType.hasText) {
						// Create a field for names or description
						oIntermediateSection.setIsCascading(true);
						GroupedTableDataSection oTextSection = oRadioSubItem.addCascadedSection(String.format("Name of %s", oSubType.name.text), " ", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
						oTextSection.addTextField("name", null, 0);
					}
				}
			}
			else {
				if (oMainType.hasSide) {
					rootSection.setIsCascading(true);
					addLeftRightCascades(oRadioItem);
				}

				if (oMainType.hasText) {
					// Create a field for names or description
					
					rootSection.setIsCascading(true);
					GroupedTableDataSection oIntermediateSection = oRadioItem.addCascadedSection(String.format("Name of %s", oMainType.name.text), " ", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal); 
					oIntermediateSection.addTextField("name", null, 0);
				}
			}
		}
		
		checkIfAnswerWasGiven();
	}
	
	private void addLeftRightCascades(GroupedTableDataItem parent) {
		GroupedTableDataSection oIntermediateSection = parent.addCascadedSection("Select Orientation", " ", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
		oIntermediateSection.addRadioSelection("Left", null, R.drawable.icon_poi_arrow_left);
		oIntermediateSection.addRadioSelection("Right",null, R.drawable.icon_poi_arrow_right);
	}	
	@Override
	public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item, String textValue) {
		super.OnGroupedTableDataForTextFieldSetValue(section, item, textValue);
		categoryText = textValue;
	}
	
	private void checkSelectedCascades() {
		// Capture last choices
		
		oMainType = null;
		oSubType = null;

		// Check main type
		
		poiMainType = rootSection.mSelectedIndex;
		poiSubType = -1;
		poiDirection = -1;
		
		if (poiMainType < 0)
			return;
		else
			oMainType = loadedCategory.mainTypes.itemAt(poiMainType);
		// Form items were added in the same order as mainTypes, so the same index picks both the
		// data object and its form item.
		GroupedTableDataItem oMainTypeItem = rootSection.itemAt(poiMainType);

		if (oMainType.subTypes.count() > 0) {
			// Check if a sub-type has been selected
			
			poiSubType = oMainTypeItem.cascadedSection().mSelectedIndex;
			if (poiSubType >= 0) {
				oSubType = oMainType.subTypes.itemAt(poiSubType);
				GroupedTableDataItem oSubTypeItem = oMainTypeItem.cascadedSection().itemAt(poiSubType); 
				
				if (oSubType.hasSide) {
					// Check if left/right has been selected
					
					poiDirection = oSubTypeItem.cascadedSection().mSelectedIndex;
				}
			}
		}
		else if (oMainType.hasSide) {
			// Check left/right for main-type instead
			
			poiDirection = oMainTypeItem.cascadedSection().mSelectedIndex;
		}
	}

	/**
	 * Any missing required choice sets resMainType back to 0, which hides Save. For example, a
	 * chosen subtype with hasSide but no direction picked gives poiDirection -1 and so resMainType
	 * 0, even though resSubType is already set.
	 */
	private void checkResult() {
		resMainType = 0;
		resSubType = 0;
		resDirection = 0;
		resHasText = false;
		resInfoText = null;
		resAnswerWasGiven = false;

		if (oMainType == null)
			return;
		
		resMainType = oMainType.itemID;
		
		if (oMainType.subTypes.count() > 0) {
			if (oSubType == null) {
				resMainType = 0;
				return;
			}
			resSubType = oSubType.itemID;

			if (oSubType.hasSide) {
				if (poiDirection >= 0)
					resDirection = poiDirection;
				else
					resMainType = 0;
			} 
			
			if (oSubType.hasText) {
				resHasText = true;
				resInfoText = categoryText;
			}
		}
		else {
			resSubType = 0;

			if (oMainType.hasSide) {
				if (poiDirection >= 0)
					resDirection = poiDirection;
				else
					resMainType = 0;				
			}
			
			if (oMainType.hasText) {
				resHasText = true;
				resInfoText = categoryText;
			}
		}

		// Leading and trailing whitespace is removed only when the text is not empty.
		if (SbUtils.stringIsNotEmpty(resInfoText))
			resInfoText = resInfoText.trim();

	}
	
	private void checkIfAnswerWasGiven() {
		checkSelectedCascades();
		checkResult();
		
		resAnswerWasGiven   = resMainType > 0;  // We need at least a main-type

		if (resAnswerWasGiven) {
			buttonRight.setVisibility(View.VISIBLE);
		} else {
			buttonRight.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void OnGroupedTableDataCascadeChanged(GroupedTableDataSection section, GroupedTableDataItem selectedRadio, int index) {
		checkIfAnswerWasGiven();
		// While the answer is incomplete, a new cascade level may have appeared below, so the view
		// scrolls down to it.
		if (!resAnswerWasGiven) {
			// Scroll to bottom, something might have changed
			scrollToBottom();
		}
	}
	@Override
	public void rightButtonPressed() {
		// The result is computed again here, so the saved values match the current selections
		// rather than the last cascade event.
		checkIfAnswerWasGiven();
		// A required name that is missing blocks the save and leaves the activity open.
		if (resHasText && !SbUtils.stringIsNotEmpty(resInfoText)) {
			Toast.makeText(this, "Please fill-in the required text", Toast.LENGTH_SHORT).show();
		}
		else {
			// The caller reads these extras by these key names from the returned result.
			resultData.putExtra("resAnswerWasGiven", resAnswerWasGiven);
			resultData.putExtra("resMainType", resMainType);
			resultData.putExtra("resSubType", resSubType);
			resultData.putExtra("resDirection", resDirection);
			resultData.putExtra("resHasText", resHasText);
			resultData.putExtra("resInfoText", resInfoText);

			super.rightButtonPressed();
		}
	};

}
