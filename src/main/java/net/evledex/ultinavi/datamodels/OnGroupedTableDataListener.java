/*
 * Callbacks from a grouped table: item clicks and right-button clicks, a text field's new value,
 * slider, check and cascade changes, deletes, and radio changes with the old index.
 * OnGroupedTableDataGetValueForRadioSelection differs from the rest, since the listener supplies a
 * section's radio value instead of receiving one.
 */
package net.evledex.ultinavi.datamodels;

public interface OnGroupedTableDataListener {
	void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item);

	void OnGroupedTableDataSectionItemRightButtonClick(GroupedTableDataSection section, GroupedTableDataItem item);

	void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item, String value);

	void OnGroupedTableDataSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item);

	void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem item);

	void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item);

	void OnGroupedTableDataSectionRadioChanged(GroupedTableDataSection section, GroupedTableDataItem item, int oldIndex);

	void OnGroupedTableDataCascadeChanged(GroupedTableDataSection section, GroupedTableDataItem item, int value);

	int OnGroupedTableDataGetValueForRadioSelection(GroupedTableDataSection section);
}
