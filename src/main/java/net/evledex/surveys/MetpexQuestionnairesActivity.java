/*
 * Lets the user page through a list of surveys one at a time in a grouped table and saves them
 * only once the required answers are present. The survey list comes from a global parameter store
 * under a fixed key. Only the active page index is kept across recreation, through the saved-state
 * bundle. Each page change first copies the widget values into every survey, then clears the table
 * and rebuilds it from the newly active survey. Table change callbacks go to every survey in the
 * list, not only the one on screen.
 */
package net.evledex.surveys;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class MetpexQuestionnairesActivity extends TableViewActivity implements AlertDialogDelegate {
	/**
	 * Alias for this, so the anonymous click listeners below reach the activity's own fields
	 * without qualifying the outer class.
	 */
	protected final MetpexQuestionnairesActivity self = this;

	/**
	 * Bundle key under which onSaveInstanceState stores the page index and onCreate reads it back.
	 */
	static final String STATE_ACTIVEQUESTIONNAIREINDEX = "activeQuestionnaireIndex";

	private TextView textFooterLabel;
	private ImageButton buttonPrev;
	private ImageButton buttonNext;
	
	/**
	 * Filled in onCreate from the global parameter store; its size is cached once in
	 * numOfQuestionnaires.
	 */
	private ArrayList<MetpexSurvey> questionnaires;
	private int numOfQuestionnaires;
	/**
	 * Zero-based index into questionnaires; the footer label shows it plus one.
	 */
	private int activeQuestionnaireIndex;
	
	/**
	 * Read from the calling intent's extras in onCreate; each is false when the caller leaves the
	 * extra out.
	 */
	public Boolean startedModal;
	public Boolean readOnly;
	public Boolean allowIncompleteQuestionnaires;

	/**
	 * Set by rightButtonPressed and returned to the caller as the questionnairesAreComplete result
	 * extra.
	 */
	public Boolean questionnairesAreComplete;
	
	
	public MetpexQuestionnairesActivity() {
		super();
		self.questionnaires = null;
		self.activeQuestionnaireIndex = 0;

		self.startedModal = false;
		self.readOnly = false;
		self.allowIncompleteQuestionnaires = false;
		self.questionnairesAreComplete = false;
	}
	
	private void findAllViewsById() {
		self.textFooterLabel = (TextView)findViewById(R.id.text_footer_label);
		self.buttonPrev      = (ImageButton)findViewById(R.id.button_prev);
		self.buttonNext      = (ImageButton)findViewById(R.id.button_next);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	  // Only the page index is stored here; the answers themselves are not put in the bundle.
	  savedInstanceState.putInt(MetpexQuestionnairesActivity.STATE_ACTIVEQUESTIONNAIREINDEX, self.activeQuestionnaireIndex);
	  super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The footer layout is installed before findAllViewsById looks up the page label and the
		// arrow buttons.
		self.setFooter(R.layout.activity_metpex_questionnaires_footer);
		
		self.startedModal = callingIntent.getBooleanExtra("startedModal", false);
		self.readOnly = callingIntent.getBooleanExtra("readOnly", false);
		self.allowIncompleteQuestionnaires = callingIntent.getBooleanExtra("allowIncompleteQuestionnaires", false);

		// Only non-modal starts slide in from the right; outAnimation is stored on the base
		// activity for the exit.
		if (!self.startedModal) {
			self.overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
			self.outAnimation = R.anim.push_out_to_right;
		}

		setButtonLeftText(R.string.metpex_button_cancel);
		self.setMainTitle(R.string.title_activity_metpex_questionnaires);

		// In read-only mode the save button is hidden, so cancel is the only way out.
		if (self.readOnly) {
			self.setButtonRightVisible(false);
		} else {
			self.setButtonRightVisible(true);
			setButtonRightText(R.string.metpex_button_save);
		}
		
		self.findAllViewsById();
		self.buttonPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Together with the check in the next listener, this keeps the index within 0 to
				// numOfQuestionnaires-1 even if a disabled button still gets a click.
				if(self.activeQuestionnaireIndex > 0) {
					self.activeQuestionnaireIndex--;
					self.loadCurrentQuestionnaire();
				}
			}
		});
		self.buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(self.activeQuestionnaireIndex < self.numOfQuestionnaires-1) {
					self.activeQuestionnaireIndex++;
					self.loadCurrentQuestionnaire();
				}
			}
		});

		// Unchecked cast: the caller must have stored an ArrayList of MetpexSurvey under this key
		// before starting the activity.
		self.questionnaires = (ArrayList<MetpexSurvey>) ParametersPasser.globalInstance().get("MetpexQuestionnairesActivity.questionnaires");
		self.numOfQuestionnaires = self.questionnaires.size();
		// A restored index is not checked against the list size here; loadCurrentQuestionnaire
		// leaves the table empty if it is out of range.
		if (savedInstanceState != null)
			self.activeQuestionnaireIndex = savedInstanceState.getInt(MetpexQuestionnairesActivity.STATE_ACTIVEQUESTIONNAIREINDEX);
		else
			self.activeQuestionnaireIndex = 0;

		// Read-only mode blocks input at the table level, so the survey rows need no per-item
		// locking.
		self.tableData.setDisableUserInteraction(self.readOnly);
		self.tableData.dontKnowNotAnswer = sbNaviApplication.getAppContext().getString(R.string.metpex_dontknow_noanswer);
		
		self.loadCurrentQuestionnaire();
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the hidden arrow's space, so the footer does not shift
	 * while paging.
	 */
	private int getVisibility(Boolean f) {
		return f ? View.VISIBLE : View.INVISIBLE;
	}
	
	/**
	 * With 3 surveys and index 2, prev is shown and enabled while next is hidden and disabled;
	 * with a single survey both are hidden.
	 */
	private void enableButtons() {
		self.buttonPrev.setEnabled(self.activeQuestionnaireIndex > 0);
		self.buttonPrev.setVisibility(getVisibility(self.activeQuestionnaireIndex > 0));
		self.buttonNext.setEnabled(self.activeQuestionnaireIndex < self.numOfQuestionnaires-1);
		self.buttonNext.setVisibility(getVisibility(self.activeQuestionnaireIndex < self.numOfQuestionnaires-1));
	}
	
	private void loadCurrentQuestionnaire() {
		self.enableButtons();
		
		// The widget values must be pulled into the table data and accepted by every survey before
		// tableData.empty() runs, otherwise edits on the page being left would be lost.
		tableData.updateUserValues();
		for (MetpexSurvey survey : self.questionnaires) {
			survey.acceptUserAnswers();	
		}
		
		tableData.empty();
		// With an empty list or an out-of-range index, the table stays empty and the footer label
		// is not updated.
		if(self.activeQuestionnaireIndex >= self.numOfQuestionnaires) return;
		MetpexSurvey questionnaire = self.questionnaires.get(self.activeQuestionnaireIndex);
		// For example, index 1 of 3 surveys gives "2", the localized word for "of", then "3".
		self.textFooterLabel.setText(String.format("%d %s %d", self.activeQuestionnaireIndex+1, sbNaviApplication.getAppContext().getString(R.string.metpex_word_of), self.numOfQuestionnaires));			

		questionnaire.buildGUI(tableData);
		questionnaire.addMandatoryNote(tableData, this);

		self.reloadData();
		self.scrollToTop();
	}
	
	@Override
	public void alertDialogFinished(DialogInterface alertDialog, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {
		switch (alertID) {
			// Only ID 200, raised by leftButtonPressed, is handled; only the positive button runs
			// the base cancel, and any other answer keeps the user on the screen.
			case 200: // discard changes
				if (PositiveButtonPressed)
					super.leftButtonPressed();
				break;
		}
	}

	
	@Override
	public void leftButtonPressed() {
		// The prompt strings are fixed English text; the answer comes back through
		// alertDialogFinished with ID 200.
		sbNaviApplication.showAlertBox(self, "Are you sure you want to discard changes?", "Confirmation", "Discard Changes", "Cancel", null, false, null, self, 200);
	}

	@Override
	public void rightButtonPressed() {
		// Same flush as when paging, so the edits on the page being shown count toward the check.
		tableData.updateUserValues();
		self.questionnairesAreComplete = true;
		for (MetpexSurvey survey : self.questionnaires) {
			survey.acceptUserAnswers();
			// The &= means a single survey that lacks required answers makes the result false; for
			// example, surveys complete, incomplete, complete give false.
			self.questionnairesAreComplete &= survey.gotAllRequiredAnswers();	
		}

		// With allowIncompleteQuestionnaires set, saving goes ahead even when incomplete, and the
		// caller receives false in the extra.
		if (self.questionnairesAreComplete || self.allowIncompleteQuestionnaires) {
			self.resultData.putExtra("questionnairesAreComplete", self.questionnairesAreComplete);
			super.rightButtonPressed();
		} else {
			// This warning has no delegate and uses ID 0, so closing it just leaves the user on
			// the current page.
			sbNaviApplication.showAlertBox(self,
				sbNaviApplication.getAppContext().getString(R.string.metpex_settings_msg_notallquestionsanswered),
				sbNaviApplication.getAppContext().getString(R.string.metpex_message_warning),
				sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok), null, null, false,	null, null, 0);			
		}
	}
	
	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemCheckedChanged(section, item);

		// Every survey receives the event, whichever one is on screen.
		for (MetpexSurvey survey : self.questionnaires) {
			survey.GUICheckedChanged(section, item);	
		}
	}

	@Override
	public void OnGroupedTableDataSectionRadioChanged(GroupedTableDataSection section, GroupedTableDataItem itemSelected, int numSelected) {
		super.OnGroupedTableDataSectionRadioChanged(section, itemSelected, numSelected);

		for (MetpexSurvey survey : self.questionnaires) {
			survey.GUIRadioSelection(section, numSelected);	
		}
	}
	
	@Override
	public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item, String newString) {
		super.OnGroupedTableDataForTextFieldSetValue(section, item, newString);

		for (MetpexSurvey survey : self.questionnaires) {
			survey.GUITextFieldChanged(section, item, newString);	
		}
	}
	
	@Override
	public void OnGroupedTableDataSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSliderValueChanged(section, item);

		for (MetpexSurvey survey : self.questionnaires) {
			survey.GUISliderValueChanged(section, item);	
		}
	}
}
