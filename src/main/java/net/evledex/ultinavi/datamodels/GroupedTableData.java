/*
 * Holds the ordered sections of a grouped settings table and acts as the hub for their events.
 * Each On... entry point forwards one event to every registered listener in registration order.
 * The radio-selection query is the exception: it asks only the most recently added listener and
 * yields -1 when none is registered. Row counting and section lookup depend on whether the first
 * section is cascading. If it is, the visible sections form a chain that follows each section's
 * selected item into that item's cascaded section; otherwise every section in the list is shown.
 * Items read mShowGroups and dontKnowNotAnswer from here when building rows and slider labels.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

import net.evledex.ultinavi.auxforms.TableViewActivity;

public class GroupedTableData {

	public static enum GroupedTableDataSectionKind { 
		GroupedTableDataSectionKindNormal,
		GroupedTableDataSectionKindRadioSelection
	};

	public static enum GroupedTableDataItemKind { 
		GroupedTableDataItemKindSimple, 
		GroupedTableDataItemKindToggle, 
		GroupedTableDataItemKindRadioSelection,
		GroupedTableDataItemKindSlider,
		GroupedTableDataItemKindTextField,
		GroupedTableDataItemKindOnOffButton
	};

	public int selectedListIndex = -1;
	
	final ArrayList<OnGroupedTableDataListener> mListeners = new ArrayList<OnGroupedTableDataListener>();
	
	public final ArrayList<GroupedTableDataSection> mSectionsList = new ArrayList<GroupedTableDataSection>();		

	/**
	 * Reset to 0 by empty(); nothing else here changes it.
	 */
	public int questionCounter = 0;
	
	/**
	 * When true, item rows get side margins and first, middle, last or only backgrounds; when
	 * false, every row uses the middle background and no margins.
	 */
	public Boolean					mShowGroups = true;
	private Boolean					mDisableUserInteraction = false;
	
	/**
	 * Shown as the label of a survey slider whose stored value is 0; stays null until set.
	 */
	public String dontKnowNotAnswer = null;

	private TableViewActivity		mTableView = null;
	public TableViewActivity getTableView() { return mTableView; }
	public void setTableView(TableViewActivity newView) {
		mTableView = newView;
	}
	
	private int								mTopMargin = 0;
	public int getTopMargin() { return mTopMargin; }
	public void setTopMargin(int newTopMargin) { mTopMargin = newTopMargin; }
	
	public GroupedTableData(TableViewActivity view) {
		this.mTableView = view;
	}
		
	public void addEventListener(OnGroupedTableDataListener listener) {
		mListeners.add(listener);
	}
	
	private void notifyListenersSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		for (OnGroupedTableDataListener l : mListeners) {
			l.OnGroupedTableDataSectionItemClick(section, item);
		}
	}
	
	private void notifyListenersSectionItemRightButtonClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		for (OnGroupedTableDataListener l : mListeners) {
			l.OnGroupedTableDataSectionItemRightButtonClick(section, item);
		}
	}
	
	private void notifyListenersForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item) {
		for (OnGroupedTableDataListener l : mListeners) {
			l.OnGroupedTableDataForTextFieldSetValue(section, item, item.getTextValue());
		}
	}
	
	private void notifyListenersSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		for (OnGroupedTableDataListener l : mListeners) {
			l.OnGroupedTableDataSliderValueChanged(section, item);
		}
	}

	private void notifyListenersSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem item) {
		for (OnGroupedTableDataListener l : mListeners) {
			l.OnGroupedTableDataSectionItemDelete(section, item);
		}
	}
	
	private void notifyListenersSectionItemCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		for (OnGroupedTableDataListener l : mListeners) {
			l.OnGroupedTableDataSectionItemCheckedChanged(section, item);
		}
	}
	
	private void notifyListenersSectionRadioChanged(GroupedTableDataSection section, GroupedTableDataItem selectedItem, int oldIndex) {
		for (OnGroupedTableDataListener l : mListeners) {
			l.OnGroupedTableDataSectionRadioChanged(section, selectedItem, oldIndex);
		}
	}

	private void notifyListenersCascadeChanged(GroupedTableDataSection section, GroupedTableDataItem selectedItem, int oldIndex) {
		for (OnGroupedTableDataListener l : mListeners) {
			l.OnGroupedTableDataCascadeChanged(section, selectedItem, oldIndex);
		}
	}
	
	/**
	 * Earlier listeners are not consulted at all, so only the last one added decides the returned
	 * selection.
	 */
	private int notifyListenersGetValueForRadioSelection(GroupedTableDataSection section) {
		int selection = -1;
		if (mListeners.size() > 0) {
			selection = mListeners.get(mListeners.size()-1).OnGroupedTableDataGetValueForRadioSelection(section);
		}
		return selection; 
	}

	public Boolean getShowGroups() {
		return mShowGroups; 
	}
	public void setShowGroups(Boolean toShow) {
		mShowGroups = toShow;
	}

	public Boolean getDisableUserInteraction() {
		return mDisableUserInteraction;
	}
	public void setDisableUserInteraction(Boolean toDisable) {
		mDisableUserInteraction = toDisable;
	}
	

	public void OnSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		notifyListenersSectionItemClick(section, item);
	}

	public void OnSectionItemRightButtonClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		notifyListenersSectionItemRightButtonClick(section, item);
	}

	public void OnSectionForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item) {
		notifyListenersForTextFieldSetValue(section, item);
	}

	public void OnSectionSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		notifyListenersSliderValueChanged(section, item);
	}
	
	public void OnSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem item) {
		notifyListenersSectionItemDelete(section, item);
	}
	
	public void OnSectionCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		notifyListenersSectionItemCheckedChanged(section, item);
	}
	
	public void OnSectionRadioChanged(GroupedTableDataSection section, GroupedTableDataItem selectedItem, int oldIndex) {
		notifyListenersSectionRadioChanged(section, selectedItem, oldIndex);
	}

	public void OnCascadeChanged(GroupedTableDataSection section, GroupedTableDataItem selectedItem, int oldIndex) {
		notifyListenersCascadeChanged(section, selectedItem, oldIndex);
	}
	
	public int OnGetValueForRadioSelection(GroupedTableDataSection section) {
		return notifyListenersGetValueForRadioSelection(section);
	}
	
	/**
	 * Only the sections and questionCounter are reset; listeners, the table view, the top margin
	 * and the flags are kept, so the same object can be refilled.
	 */
	public void empty() {
		mSectionsList.clear();
		questionCounter = 0;
	}
	
	/**
	 * In cascading mode the count starts at 1 for the first section and adds one for each cascaded
	 * section reached through a selected item. A section whose mSelectedIndex is negative is still
	 * counted but ends the walk, and so does an index for which itemAt yields no item. Example:
	 * the first section selects item 2, and that item's cascaded section B has mSelectedIndex -1,
	 * so the result is 2.
	 */
	public int getNumOfSectionToView() {
		GroupedTableDataSection section = null;
		int sections = 0;
		
		if (mSectionsList.size() > 0) {
			section = mSectionsList.get(0);
		}
		
		if ((section != null) && section.isCascading()) {
			sections = 1;
			while (section != null) {
				GroupedTableDataItem	item = section.itemAt(section.mSelectedIndex);
				if (item != null) { 
					section = item.cascadedSection();
				} else { 
					section = null;
				}
				if (section != null) { 
					sections ++;
				}
				// This section is already counted, but it has no selection to follow, so the chain
				// stops after it.
				if ((section != null) && (section.mSelectedIndex < 0)) {
					section = null;
				}
			}
		} else {
			sections = mSectionsList.size(); 
		}
		
		return sections;
	}
	
	/**
	 * In cascading mode this steps index times along the same selected-item chain that
	 * getNumOfSectionToView counts, and returns null if the chain ends early; index 0 is the first
	 * section. Otherwise it indexes mSectionsList directly, so an index outside the list,
	 * including any index on an empty list, raises IndexOutOfBoundsException.
	 */
	public GroupedTableDataSection getSectionAtIndex(int index) {
		GroupedTableDataSection section = null;
		
		if (mSectionsList.size() > 0) {
			section = mSectionsList.get(0);
		}
		
		if ((section != null) && section.isCascading()) {
			for (int i = 0; (i < index) && (section != null); i++) {
				GroupedTableDataItem	item = section.itemAt(section.mSelectedIndex);
				if (item != null) { 
					section = item.cascadedSection();
				} else { 
					section = null;
				}
			}
		} else {
			section = mSectionsList.get(index); 
		}
		
		return section;
	}
	
	/**
	 * Sums rows over the visible sections only; for example, sections with 3 and 2 rows give 5.
	 * This relies on getSectionAtIndex returning a section for every index below
	 * getNumOfSectionToView, which holds because both methods walk the same chain.
	 */
	public int getCount() {
		int numOfSectionToView = getNumOfSectionToView();
		int rows = 0;
		
		for (int i=0; i<numOfSectionToView; i++) {
			GroupedTableDataSection sectionData = getSectionAtIndex(i);
			rows += sectionData.getCount();
		}
		
		return rows;
	}
	
	/**
	 * Looks up a section by its raw list position, ignoring cascading, and returns null instead of
	 * throwing for an out-of-range index.
	 */
	public GroupedTableDataSection getItemAt(int index) {
		GroupedTableDataSection section = null;
		if ((index >= 0) && (index < mSectionsList.size())) {
			section = mSectionsList.get(index);
		}
		return section;
	}
	
	/**
	 * A resource id of 0 or less means no text and becomes null; any other id is resolved to a
	 * string through getAppContext. Every overload ends in the CharSequence form, which appends
	 * the new section to the end of mSectionsList.
	 */
	public GroupedTableDataSection addSection(int titleResId, int footerResId, GroupedTableDataSectionKind kind) {
		String title = (titleResId > 0 ? sbNaviApplication.getAppContext().getString(titleResId) : null);
		String footer = (footerResId > 0 ? sbNaviApplication.getAppContext().getString(footerResId) : null);
		return addSection(title, footer, kind);
	}
	
	public  GroupedTableDataSection addSection(CharSequence title, int footerResId, GroupedTableDataSectionKind kind) {
		String footer = (footerResId > 0 ? sbNaviApplication.getAppContext().getString(footerResId) : null);
		return addSection(title, footer, kind);
	}
	
	public  GroupedTableDataSection addSection(CharSequence title, CharSequence footer, GroupedTableDataSectionKind kind) {
		GroupedTableDataSection section = new GroupedTableDataSection(this, title, footer, kind);
		mSectionsList.add(section);
		return section;
	}

	/**
	 * Only sections held in mSectionsList are walked; text-field items without an attached
	 * EditText are skipped.
	 */
	public void updateUserValues() {
		for (GroupedTableDataSection section : mSectionsList) {
			for (GroupedTableDataItem item : section.mItemsList) {
				
				// Update input from all editable text items
				if (item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindTextField) {
					if (item.textEdit != null) {
						item.textEdit.clearFocus();
					}
				}
				
			}
		}
	}
	
	public GroupedTableDataItem getSelectedItem() {
		GroupedTableDataItem rval = null;
		
		return rval;
	}
	
	public void syncSelectedValues() {
	}
}
