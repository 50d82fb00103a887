/*
 * Edits one MetpexLeg taken from the shared ParametersPasser and shows it as a grouped table with
 * four sections: details, origin, destination and questionnaires. Text-field edits are written
 * straight into the leg. The date, time and country pickers also write into the leg and then
 * redraw the affected rows, and red section headers mark missing origin, destination or
 * questionnaire answers. When the parent journey is submitted, fields cannot be edited, the
 * pickers return without opening and the save button is hidden. Saving with missing answers shows
 * a warning first, and closing that warning still runs the base save handling. The questionnaires
 * row opens MetpexQuestionnairesActivity with the leg's three questionnaires and refreshes its cue
 * when that activity returns.
 */
package net.evledex.surveys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.CountriesCollection;
import net.evledex.ultinavi.datamodels.Country;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class EditMetpexSurveyActivity extends TableViewActivity implements AlertDialogDelegate {

	/**
	 * Alias of the activity that the anonymous listeners and the other methods use to reach the
	 * leg.
	 */
	private EditMetpexSurveyActivity self = this;
	private Resources res;
	private GroupedTableDataSection sectionOrigin;
	private GroupedTableDataSection sectionDestination;
	private GroupedTableDataSection sectionQuestionnaires;
	private GroupedTableDataItem itemTransportType;
	private GroupedTableDataItem itemName;
	private GroupedTableDataItem itemDateTime;
	private GroupedTableDataItem itemOriginCountry;
	private GroupedTableDataItem itemOriginCity;
	private GroupedTableDataItem itemOriginArea;
	private GroupedTableDataItem itemDestinationCountry;
	private GroupedTableDataItem itemDestinationCity;
	private GroupedTableDataItem itemDestinationArea;
	private GroupedTableDataItem itemQuestionnaires;
	/**
	 * Sorted country list; the row positions in the country dialog are indices into this list, so
	 * both must keep the same order.
	 */
	private CountriesCollection countries = null;
	/**
	 * The leg being edited; every change the screen makes is assigned directly to its fields.
	 */
	private MetpexLeg leg = null;
	
	//Dialogs
	Calendar datePickerCalendar = Calendar.getInstance();
	TimePickerDialog.OnTimeSetListener timePickerListener;
	DatePickerDialog.OnDateSetListener datePickerListener;
	/**
	 * Which country is being picked: 1 means origin and 2 means destination, matching the cases in
	 * updateCountryFromLeg.
	 */
	private int selectedCountryWhich = 0;
	/**
	 * Row the user last tapped in the open country dialog; -1 means no tap yet, and the OK handler
	 * then changes nothing.
	 */
	private int selectedCountryIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		this.outAnimation = R.anim.push_out_to_right; 
		
		// The caller must store the leg under this key before starting the activity; if nothing is
		// stored the cast yields null and the next lines throw a NullPointerException.
		this.leg = (MetpexLeg) ParametersPasser.globalInstance().get("EditMetpexSurveyActivity.leg");
				
		this.setButtonLeftText(R.string.metpex_button_cancel);
		// A submitted journey is read-only, so there is no save button to press.
		if (self.leg.parentJourney.submittedFlag) {
			setButtonRightVisible(false);
		} else {
			this.setButtonRightText(R.string.metpex_button_save);
		}
		this.setMainTitle(this.leg.name);
		this.res = getResources();

		// Both countries and res must be set before refreshData, because it resolves country names
		// and flag images through them.
		this.countries = CountriesCollection.sortedInstance();

		
		// The date step changes only the calendar and then chains to the time picker, so the leg
		// changes only once both steps finish; callbacks whose view is not shown are ignored.
		datePickerListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
				if (view.isShown()) {
					datePickerCalendar.set(Calendar.YEAR, selectedYear);
					datePickerCalendar.set(Calendar.MONTH, selectedMonth);
					datePickerCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);

					showSelectTime();
				}
			}
		};
		
		// Completes the pick. For example, a leg starting 3 May 10:15 where the user picks 7 May
		// and then 14:30 ends at 7 May 14:30, with seconds kept from the old value. Cancelling the
		// time dialog leaves the leg unchanged.
		timePickerListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
				if (view.isShown()) {
					datePickerCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
					datePickerCalendar.set(Calendar.MINUTE, selectedMinute);
					self.leg.travelStartDate = datePickerCalendar.getTime();
					updateDate();
				}
			}
		};
		
		refreshData();
	}
	
	/**
	 * Rebuilds every section from an emptied table and reassigns the item fields, so the identity
	 * checks in the click and text handlers match the rows now shown.
	 */
	private void refreshData() {
		//Setup and populate table data
		
		this.tableData.empty();
	
		GroupedTableDataSection section = this.tableData.addSection(R.string.metpex_leg_details, 0,
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		// The transport type is only displayed; the click handler deliberately ignores this row.
		this.itemTransportType = section.addSimpeItem(self.leg.transportNameId(), R.string.metpex_leg_transporttype, self.leg.transportImageResId(), false);
		this.itemName = section.addTextField(R.string.metpex_leg_name, 0, R.drawable.feature_empty);
		this.itemName.setCanEdit(!self.leg.parentJourney.submittedFlag);
		this.itemName.setTextValue(self.leg.name);

		// The start date is shown using the date-time pattern from resources; updateDate rewrites
		// this title in the same format.
		this.itemDateTime = section.addSimpeItem(
				SbUtils.dateString(self.leg.travelStartDate, sbNaviApplication.getAppContext().getString(R.string.metpex_format_datetime)),
				sbNaviApplication.getAppContext().getString(R.string.metpex_leg_dateandtime), R.drawable.feature_empty, true);
	    
		this.sectionOrigin = this.tableData.addSection(R.string.metpex_leg_origin_header, 0,
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		// The header is opaque red while the leg lacks an origin and black once it has one;
		// refreshOriginDestinationCues reapplies the same rule after edits.
		this.sectionOrigin.mTitleColor = self.leg.hasOrigin() ? 0xFF000000 : 0xFFFF0000;
		this.itemOriginCountry = this.sectionOrigin.addSimpeItem(
				countryNameForCode(self.leg.travelOriginCountry),
				sbNaviApplication.getAppContext().getString(R.string.metpex_leg_origin_country), 
				countryFlagIdForCode(self.leg.travelOriginCountry), true);
		this.itemOriginCity = this.sectionOrigin.addTextField(R.string.metpex_leg_origin_city, 0, R.drawable.feature_empty);
		this.itemOriginCity.setCanEdit(!self.leg.parentJourney.submittedFlag);
		this.itemOriginCity.setTextValue(self.leg.travelOriginCity);
		this.itemOriginArea = this.sectionOrigin.addTextField(R.string.metpex_leg_origin_area, 0, R.drawable.feature_empty);
		this.itemOriginArea.setCanEdit(!self.leg.parentJourney.submittedFlag);
		this.itemOriginArea.setTextValue(self.leg.travelOriginArea);
		
		this.sectionDestination = this.tableData.addSection(R.string.metpex_leg_destination_header, 0,
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		this.sectionDestination.mTitleColor = self.leg.hasDestination() ? 0xFF000000 : 0xFFFF0000;
		this.itemDestinationCountry = this.sectionDestination.addSimpeItem(
				countryNameForCode(self.leg.travelDestinationCountry),
				sbNaviApplication.getAppContext().getString(R.string.metpex_leg_destination_country),
				countryFlagIdForCode(self.leg.travelDestinationCountry), true);
		this.itemDestinationCity = this.sectionDestination.addTextField(R.string.metpex_leg_destination_city, 0, R.drawable.feature_empty);
		this.itemDestinationCity.setCanEdit(!self.leg.parentJourney.submittedFlag);
		this.itemDestinationCity.setTextValue(self.leg.travelDestinationCity);
		this.itemDestinationArea = this.sectionDestination.addTextField(R.string.metpex_leg_destination_area, 0, R.drawable.feature_empty);
		this.itemDestinationArea.setCanEdit(!self.leg.parentJourney.submittedFlag);
		this.itemDestinationArea.setTextValue(self.leg.travelDestinationArea);
		
		
		String questionnairesItemTitle = sbNaviApplication.getAppContext().getString(R.string.metpex_leg_questionnaires);
		// Incomplete questionnaires get an asterisk prefix, turning a title such as
		// "Questionnaires" into "* Questionnaires"; refreshItemQuestionnairesTitle repeats this
		// logic.
		if (!self.leg.hasAllRequiredAnswersInQuestionnairesOnly()) {
			questionnairesItemTitle = String.format("* %s", questionnairesItemTitle);
		}
		String questionnairesSectionTitle = sbNaviApplication.getAppContext().getString(R.string.metpex_leg_questionnaires_header);
		String questionnairesSectionFooter = sbNaviApplication.getAppContext().getString(R.string.metpex_leg_questionnaires_footer);
		// Submitted journeys get the general-questionnaires footer text instead of the leg one.
		if (self.leg.parentJourney.submittedFlag) {
			questionnairesSectionFooter = sbNaviApplication.getAppContext().getString(R.string.metpex_journey_generalquestionnaires_footer);
		}
		this.sectionQuestionnaires = this.tableData.addSection(questionnairesSectionTitle, questionnairesSectionFooter, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		this.sectionQuestionnaires.mTitleColor = self.leg.hasAllRequiredAnswersInQuestionnairesOnly() ? 0xFF000000 : 0xFFFF0000;
		this.itemQuestionnaires = this.sectionQuestionnaires.addSimpeItem(questionnairesItemTitle, null, 0, true);
		// This tag is what OnGroupedTableDataSectionItemClick checks before opening the
		// questionnaires screen.
		this.itemQuestionnaires.userData = "questionnaires";
	}
	
	/**
	 * Recomputes both header colours from the leg and redraws only the two header rows, found by
	 * their list positions.
	 */
	private void refreshOriginDestinationCues() {
		this.sectionOrigin.mTitleColor = self.leg.hasOrigin() ? 0xFF000000 : 0xFFFF0000;
		this.sectionDestination.mTitleColor = self.leg.hasDestination() ? 0xFF000000 : 0xFFFF0000;
		
		updateItemAtPosition(sectionOrigin.listViewHeaderIndex);
		updateItemAtPosition(sectionDestination.listViewHeaderIndex);
	}
	
	/**
	 * Called after the questionnaires screen returns, since answers may have changed there; it
	 * updates both the header colour and the asterisk.
	 */
	private void refreshItemQuestionnairesTitle() {
		this.sectionQuestionnaires.mTitleColor = self.leg.hasAllRequiredAnswersInQuestionnairesOnly() ? 0xFF000000 : 0xFFFF0000;
		
		String questionnairesItemTitle = sbNaviApplication.getAppContext().getString(R.string.metpex_leg_questionnaires);
		if (!self.leg.hasAllRequiredAnswersInQuestionnairesOnly()) {
			questionnairesItemTitle = String.format("* %s", questionnairesItemTitle);
		}
		this.itemQuestionnaires.setTitle(questionnairesItemTitle);
		notifyDataSetChanged();
	}
	
	/**
	 * The save button's handler checks completeness before passing control to the base class.
	 */
	public void rightButtonPressed() {
		//Call update methods to keep data consistent
		this.tableData.updateUserValues();
		// Incomplete legs get a warning rather than a block: alert 101 when only the
		// non-questionnaire fields are missing, 102 when questionnaire answers are missing. Either
		// way, alertDialogFinished continues the save.
		if (!self.leg.hasAllRequiredAnswers()) {
			if (self.leg.hasAllRequiredAnswersInQuestionnairesOnly()) {
				sbNaviApplication.showAlertBox(this, R.string.metpex_leg_msg_notallfieldssanswered, R.string.metpex_message_warning, R.string.metpex_button_ok, this, 101);
			} else {
				sbNaviApplication.showAlertBox(this, R.string.metpex_leg_msg_notallquestionsanswered, R.string.metpex_message_warning, R.string.metpex_button_ok, this, 102);
			}
		} else {
			super.rightButtonPressed();
		}

	}
	
	/**
	 * Whichever button closes alert 101 or 102, the base save handling still runs; other alert IDs
	 * are ignored.
	 */
	public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed,
			Boolean NeutralButtonPressed, String userText) {
		if ((alertID==101) || (alertID==102)) {
			super.rightButtonPressed();
		}
		
	}

	/**
	 * An unknown or null code falls back to the localized empty-country label, so the row always
	 * has a title.
	 */
	private String countryNameForCode(String aCode) {
		String result = null;
		Country country = countries.countryForCode(aCode);
		if (country != null) {
			result = country.getName(); 
		} else {
			result = sbNaviApplication.getAppContext().getString(R.string.metpex_leg_country_empty);
		}
		return result;
	}
	
	/**
	 * Turns the flag image name into a drawable id; Resources.getIdentifier returns 0 when no
	 * drawable has that name.
	 */
	private int countryFlagIdForCode(String aCode) {
		return res.getIdentifier(countryFlagForCode(aCode), "drawable", this.getPackageName());
	}

	private String countryFlagForCode(String aCode) {
		String result = null;
		Country country = countries.countryForCode(aCode);
		if (country != null) {
			result = country.getFlagImageName(); 
		} else {
			// Fallback drawable name used for legs without a known country.
			result = "country_empty";
		}
		return result;
	}
	
	/**
	 * Request 200 is the questionnaires screen. If it returns no data, the questionnaires count as
	 * complete and no warning appears. The title is refreshed whatever the result code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 200) {
			if(resultCode == Activity.RESULT_OK) {
       			boolean questionnairesAreComplete = true;
	    		if (data != null) {
	    			questionnairesAreComplete = data.getBooleanExtra("questionnairesAreComplete", true);
	    		}
	    		if (!questionnairesAreComplete) {
	    			sbNaviApplication.showAlertBox(this, R.string.metpex_settings_msg_notallquestionsanswered, R.string.metpex_message_warning, R.string.metpex_button_ok);
				}
			}
			refreshItemQuestionnairesTitle();
			
		}
	}

	/**
	 * Rows are matched by object identity against the fields set in refreshData, after the base
	 * class has handled the click.
	 */
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section,
			GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemClick(section, item);

		if (item != null) {
			if (item == this.itemTransportType) {
				//Transport type cannot be modified, so we do nothing.
			} else if (item == this.itemDateTime) {
				showSelectDate();
			} else if (item == this.itemOriginCountry) {
				showSelectCountry(1);
			} else if (item == this.itemDestinationCountry) {
				showSelectCountry(2);
			} else if (section == this.sectionQuestionnaires) {
				// The section check alone is not enough; the row must also carry the
				// "questionnaires" string tag set in refreshData.
				if (item.userData != null && item.userData.getClass().equals(String.class) && ((String)item.userData).equals("questionnaires")) {
					Intent myIntent = new Intent(this, MetpexQuestionnairesActivity.class);
					myIntent.putExtra("startedModal", false);
					// Incomplete questionnaires are allowed here, and the screen is read-only for
					// a submitted journey.
					myIntent.putExtra("allowIncompleteQuestionnaires", true);
					myIntent.putExtra("readOnly", self.leg.parentJourney.submittedFlag);
		
					// The three questionnaires are passed through the shared ParametersPasser in
					// this fixed order, under the key that activity reads.
					ArrayList<MetpexSurvey> questionnaires = new ArrayList<MetpexSurvey>();
					questionnaires.add(self.leg.questionnaire04_TM);
					questionnaires.add(self.leg.questionnaire05_UG);
					questionnaires.add(self.leg.questionnaire06_T2);
					ParametersPasser.globalInstance().put("MetpexQuestionnairesActivity.questionnaires", questionnaires);
					self.startActivityForResult(myIntent, 200);
				}
			}
		}
	}

	
	/**
	 * Copies each edited text field back into the matching leg field. Only origin and destination
	 * edits can change the header cues, so the name edit skips the refresh.
	 */
	public void OnGroupedTableDataForTextFieldSetValue(
			GroupedTableDataSection section, GroupedTableDataItem item,
			String newValue) {
		super.OnGroupedTableDataForTextFieldSetValue(section, item, newValue);
		
		if (item != null) {
			if (item == this.itemName) {
				self.leg.name = newValue;
			} else if (item == this.itemOriginArea) {
				self.leg.travelOriginArea = newValue;
				refreshOriginDestinationCues();
			} else if (item == this.itemOriginCity) {
				self.leg.travelOriginCity = newValue;
				refreshOriginDestinationCues();
			} else if (item == this.itemDestinationArea) {
				self.leg.travelDestinationArea = newValue;
				refreshOriginDestinationCues();
			} else if (item == this.itemDestinationCity) {
				self.leg.travelDestinationCity = newValue;
				refreshOriginDestinationCues();
			}
		}
	}
	
	/**
	 * Rewrites only the date row's title from the leg and redraws the table.
	 */
	private void updateDate() {
		this.itemDateTime.mTitle = SbUtils.dateString(self.leg.travelStartDate, sbNaviApplication.getAppContext().getString(R.string.metpex_format_datetime));
		notifyDataSetChanged();
	}

	/**
	 * which follows the showSelectCountry convention; any other value updates no row but still
	 * refreshes the cues.
	 */
	private void updateCountryFromLeg(int which) {
		switch (which) {
			case 1:  
				this.itemOriginCountry.mTitle = countryNameForCode(self.leg.travelOriginCountry);
				this.itemOriginCountry.mFeatureImageId = countryFlagIdForCode(self.leg.travelOriginCountry);
				break;
			case 2:  
				this.itemDestinationCountry.mTitle = countryNameForCode(self.leg.travelDestinationCountry);
				this.itemDestinationCountry.mFeatureImageId = countryFlagIdForCode(self.leg.travelDestinationCountry);
				break;	    		    		
		}
		
		refreshOriginDestinationCues();
		notifyDataSetChanged();
	}
	
	private void showSelectTime() {
		if (self.leg.parentJourney.submittedFlag) {
			return;
		}
		
		// The final argument requests a 24-hour clock.
		new TimePickerDialog(
			    this, timePickerListener,
			    datePickerCalendar.get(Calendar.HOUR_OF_DAY),
			    datePickerCalendar.get(Calendar.MINUTE),
			    true).show();		
	}	

	private void showSelectDate() {
		if (self.leg.parentJourney.submittedFlag) {
			return;
		}
		
		// Reseeds from the leg each time, so the dialog opens on the leg's current date rather
		// than on an earlier pick that was never finished.
		datePickerCalendar.setTime(self.leg.travelStartDate);
		new DatePickerDialog(this, datePickerListener, 
				datePickerCalendar.get(Calendar.YEAR),
				datePickerCalendar.get(Calendar.MONTH),
				datePickerCalendar.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	private void showSelectCountry(int which) {
		if (self.leg.parentJourney.submittedFlag) {
			return;
		}
		
		this.selectedCountryWhich = which;
		// Reset so that pressing OK without tapping a row keeps the current country.
		this.selectedCountryIndex = -1;
		int checkedCountryIndex = -1;
		int countryCount = countries.count();
		Country countryItem;
		String flagFilename;
		int flagImageId; 
		ArrayList<SelectionListItem> listItems = new ArrayList<SelectionListItem>();
		
		switch (this.selectedCountryWhich) {
			case 1: 
				checkedCountryIndex = countries.indexForCode(self.leg.travelOriginCountry);
				break;
			case 2: 
				checkedCountryIndex = countries.indexForCode(self.leg.travelDestinationCountry);
				break;
		}
	    
		// Rows are built in countries order, so the dialog position that comes back equals the
		// index into countries.
		for (int x = 0; x < countryCount; x++) {
			countryItem = countries.itemAt(x); 
	    	flagFilename = countryItem.getFlagImageName(); 
	    	flagImageId = res.getIdentifier(flagFilename, "drawable", this.getPackageName());
	    	listItems.add(new SelectionListItem(countryItem.getName(), flagImageId));
		}	    
	    
	    AlertDialog.Builder countryOptionsDialog = new AlertDialog.Builder(this);
	    countryOptionsDialog.setTitle("select a language");
	    
	    countryOptionsDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // Applies the stored code only if the user tapped a row, then refreshes the name,
	            // flag and header cues.
	            if (selectedCountryIndex >= 0) {
	            	switch (selectedCountryWhich) {
	            		case 1:  self.leg.travelOriginCountry = countries.itemAt(selectedCountryIndex).getCode(); break;
	            		case 2:  self.leg.travelDestinationCountry = countries.itemAt(selectedCountryIndex).getCode(); break;
	            	}
	            	updateCountryFromLeg(selectedCountryWhich);
	            }
	        }
	    });
	    
	    countryOptionsDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {}
	    });    
	

	    // Tapping a row only records its index; nothing changes until OK is pressed.
	    countryOptionsDialog.setSingleChoiceItems(SelectionListItem.getListAdapter(this, listItems), checkedCountryIndex, 
	    		new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	selectedCountryIndex = which;
		        }
	    });
	
		AlertDialog alert = countryOptionsDialog.create();
		alert.show();
	
	}

}
