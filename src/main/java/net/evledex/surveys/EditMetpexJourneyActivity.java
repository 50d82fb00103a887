/*
 * Edits one survey journey taken from the shared ParametersPasser. It shows the journey as a
 * grouped table of campaign, editable name, general questionnaires, legs and submission status,
 * and refreshData rebuilds that table from the journey after every change. Each row carries a
 * userData tag that the click handler uses to open a leg's screen, open the general
 * questionnaires, or show the transport picker for a new leg. Adding a leg runs three web-service
 * requests in a fixed chain, each started from the previous reply, then shows the fetched
 * questionnaires and creates the leg when that screen returns OK. The isDirty flag decides whether
 * results from child screens save the journey at once or wait for Save, and whether Cancel asks
 * before discarding.
 */
package net.evledex.surveys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Acts as delegate for its three web-service clients and for its own alert boxes. Alert ids 101,
 * 102 and 200 are a separate namespace from the activity request codes 100, 200 and 300, even
 * though 200 appears in both.
 */
public class EditMetpexJourneyActivity
extends TableViewActivity
implements MetpexWSClientListener, AlertDialogDelegate {

	/**
	 * Alias of this; the code uses self.journey and journey interchangeably.
	 */
	final EditMetpexJourneyActivity self = this;
	
	private MetpexJourney journey = null;
	public MetpexServer selectedServer;
	GroupedTableDataSection sectionQuestionnaires, sectionLegs;
	GroupedTableDataItem itemName;
	/**
	 * Both flags are recomputed on every refreshData, and the click handler reads them to gate
	 * adding legs and to open the general questionnaires read-only.
	 */
	Boolean journeyHasAllGeneralQuestionnairesAnswers = false, generalQuestionnairesAreReadOnly = false;
	/**
	 * Set when the typed name differs at Cancel, or when a leg is deleted or added. While it is
	 * true, results from child screens are not saved on their own, and Cancel asks for
	 * confirmation.
	 */
	Boolean isDirty = false;
	/**
	 * The leg open in its own screen and that leg as it was, put back when the screen is cancelled.
	 */
	MetpexLeg openedLeg;
	String openedLegXml;
	
	/**
	 * The three clients are used in this order: 04_TM, then 05_UG, then 06_T2. The XML and parsed
	 * surveys are kept in the fields below until request 300 returns and attaches them to a new
	 * leg.
	 */
	MetpexWSClient wsClient_04_TM, wsClient_05_UG, wsClient_06_T2;
	MetpexSurvey questionnaire04_TM, questionnaire05_UG, questionnaire06_T2;
	String xml04_TM, xml05_UG, xml06_T2;
	/**
	 * -1 means no transport row is picked, so OK in the picker then does nothing.
	 */
	private int selectedTransportIndex;
	private ProgressDialog HUD = null;
	/**
	 * Counts HUD steps against a maximum of 4. Showing the HUD makes it 1, and each of the three
	 * replies adds one, so it reaches 4 at the last reply, just before dismissal.
	 */
	private int progressStep = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		this.outAnimation = R.anim.push_out_to_right;
        
        // The caller must put the journey under this key before starting the activity, because
        // everything below dereferences it.
        journey = (MetpexJourney) ParametersPasser.globalInstance().get("EditMetpexJourneyActivity.journey");
        
        setButtonLeftText(R.string.metpex_button_cancel);
        // A submitted journey gets no Save button, and refreshData also locks the name and leg
        // rows.
        if (this.self.journey.submittedFlag) {
        	setButtonRightVisible(false);
        } else {
        	setButtonRightText(R.string.metpex_button_save);
        }
        setMainTitle(journey.name);
		
		// Set up wsClients
		
		wsClient_04_TM = new MetpexWSClient();
		// Each client has its own variable group and this activity as delegate. All three replies
		// come back to metpexWSClientReturnedXml, which tells them apart by object identity.
		wsClient_04_TM.variableGroup = MetpexSurvey.VariableGroup.Group04TM;
		wsClient_04_TM.delegate = this;
		
		wsClient_05_UG = new MetpexWSClient();
		wsClient_05_UG.variableGroup = MetpexSurvey.VariableGroup.Group05UG;
		wsClient_05_UG.delegate = this;
		
		wsClient_06_T2 = new MetpexWSClient();
		wsClient_06_T2.variableGroup = MetpexSurvey.VariableGroup.Group06T2;
		wsClient_06_T2.delegate = this;
		
		// Init table data
        
        refreshData();
	}
    
    /**
     * Clears and rebuilds every section from the journey. Callers that change the leg list also
     * call reloadData afterwards to redraw.
     */
    private void refreshData() {
    	GroupedTableDataItem item;
    	// A name typed but not saved yet stays on the rebuilt screen.
    	tableData.updateUserValues();
    	// itemName is still null on the first call from onCreate, so the stored journey name is
    	// used then.
    	String typedName = itemName != null ? itemName.getTextValue() : journey.name;

    	// Empty list
    	
    	tableData.empty();

    	// Build grouped data
    	
		// Section 1: Campaign ***********************************************

		tableData.addSection(
				sbNaviApplication.getAppContext().getString(R.string.metpex_campaing),
				journey.campaignName,
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal
				);
    	
		// Section 2: Journey ***********************************************
		
		GroupedTableDataSection section = tableData.addSection(
				sbNaviApplication.getAppContext().getString(R.string.metpex_journey_name),
				null,
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal
				);
		itemName = section.addTextField(
				sbNaviApplication.getAppContext().getString(R.string.metpex_journey_name),
				null,
				0
				);
		// The name can be edited only while the journey is unsubmitted.
		itemName.setCanEdit(! self.journey.submittedFlag);
		itemName.setTextValue(typedName);
		
		// Section 3: Questionnaires (g)

		journeyHasAllGeneralQuestionnairesAnswers = journey.hasAllGeneralQuestionnairesAnswers();
		generalQuestionnairesAreReadOnly = false;
		
		// Footer choice: with answers missing, the footer asks for them. With all answers and at
		// least one leg, the questionnaires become read-only. With all answers and no legs, they
		// can still be edited. New-leg requests send the answers of 00_UP, 01_BL and 03_T1 to the
		// server.
		int questionnairesFooter = R.string.metpex_journey_generalquestionnaires_footer_answer;
		if (journeyHasAllGeneralQuestionnairesAnswers) {
			if (journey.legs.count() > 0) {
				generalQuestionnairesAreReadOnly = true;
				questionnairesFooter = R.string.metpex_journey_generalquestionnaires_footer;
			} else {
				questionnairesFooter = R.string.metpex_journey_generalquestionnaires_footer_edit;
			}
		}
		
		int questionnairesTitle = R.string.metpex_journey_generalquestionnaires;;
		if (! journeyHasAllGeneralQuestionnairesAnswers) {
			questionnairesTitle = R.string.metpex_journey_generalquestionnaires_answer;
		}
		
		sectionQuestionnaires = tableData.addSection(
				sbNaviApplication.getAppContext().getString(R.string.metpex_journey_generalquestionnaires_header),
				sbNaviApplication.getAppContext().getString(questionnairesFooter),
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal
				);

		if (! journeyHasAllGeneralQuestionnairesAnswers) {
			// Colors the section subtitle to flag the missing general answers.
			sectionQuestionnaires.mSubtitleColor = 0xffff4444;
		}
		 
		item = sectionQuestionnaires.addSimpeItem(
				sbNaviApplication.getAppContext().getString(questionnairesTitle),
				null,
				0,
				true
				);
		// The click handler matches this exact string tag to open the general questionnaires.
		item.userData = "questionnaires";
		
		// Section 4: Legs
		
		int legFooter = R.string.metpex_journey_legs_footer;
		if (self.journey.submittedFlag) {
			legFooter = R.string.metpex_journey_generalquestionnaires_footer;
		}
		sectionLegs = tableData.addSection(
				R.string.metpex_journey_legs,
				legFooter,
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal
				);
		
		// Add legs' elements
		
		for (MetpexLeg leg : journey.legs) {
			String legName = leg.name;
			String subtitleText = SbUtils.dateString(leg.travelStartDate, sbNaviApplication.getAppContext().getString(R.string.metpex_format_datetime));
			// An incomplete leg is listed with a "* " prefix, for example "Bus" becomes "* Bus".
			if (! leg.hasAllRequiredAnswers()) {
				legName = String.format("* %s", legName);
			}
			item = sectionLegs.addSimpeItem(
					legName,
					subtitleText,
					leg.transportImageResId(),
					true
					);
			// A MetpexLeg in userData marks a real leg row, which is distinct from the
			// string-tagged "new" row below.
			item.userData = leg;
			item.setCanDelete(! self.journey.submittedFlag);
			item.setCanMove(! self.journey.submittedFlag);
		}
		// The add-leg row exists only for unsubmitted journeys, so clicking "new" is impossible
		// once the journey is submitted.
		if (! self.journey.submittedFlag) {
			item = sectionLegs.addSimpeItem(
					sbNaviApplication.getAppContext().getString(R.string.metpex_journey_addnewleg),
					null,
					R.drawable.add_new_icon,
					false
					);
			item.mTypeface = Typeface.BOLD_ITALIC;
			item.mTitleColor = 0xff777777;
			item.userData = "new";
		}
		
		// Section 5: Submission status
		
		section = tableData.addSection(
				sbNaviApplication.getAppContext().getString(R.string.metpex_journey_sumbissionstatus),
				null,
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal
				);
		
		if (journey.submittedFlag) {
			item = section.addSimpeItem(
					sbNaviApplication.getAppContext().getString(R.string.metpex_journey_sumbitted),
					String.format(
							"%s %s",
							sbNaviApplication.getAppContext().getString(R.string.metpex_journey_sumbittedon),
							SbUtils.dateString(journey.submissionDate, sbNaviApplication.getAppContext().getString(R.string.metpex_format_datetime))
							),
					R.drawable.check_mark_green,
					false
					);
			item.mCanBeClicked = false;
			// The earned amount is the answer count times SCUS_EARNED_PER_ANSWER, written in place
			// of %NUMOFSCUS%. For 12 answers it shows 12 times that constant.
			item = section.addSimpeItem(
					sbNaviApplication.getAppContext().getString(R.string.metpex_msg_scusearned).replace(
							"%NUMOFSCUS%",
							String.format("%d", journey.getNumberOfUserAnswers() * MetpexJourney.SCUS_EARNED_PER_ANSWER)
							),
					null,
					R.drawable.sack_of_scus,
					false
					);
			item.mCanBeClicked = false;
		} else {
			item = section.addSimpeItem(
					sbNaviApplication.getAppContext().getString(R.string.metpex_journey_notsumbitted),
					null,
					R.drawable.feature_empty,
					false
					);
			item.mCanBeClicked = false;
		}
		
		// Final tasks
		
		tableData.syncSelectedValues();
		
		updateButtons();		
    }

    private void updateButtons() {
	
    }
    
    /**
     * Retitles the existing leg rows in place with the same "* " rule as refreshData, without
     * rebuilding the table. Rows whose userData is not exactly a MetpexLeg, such as the "new" row,
     * are skipped.
     */
    private void refreshJourneysTitles() {
    	for (GroupedTableDataItem item : sectionLegs.mItemsList) {
    		if (item.userData != null && item.userData.getClass().equals(MetpexLeg.class)) {
    			MetpexLeg leg = (MetpexLeg) item.userData;
    			String legName = leg.name;
    			if (! leg.hasAllRequiredAnswers()) {
    				legName = String.format("* %s", legName);
    			}
    			item.setTitle(legName);
    		}
    	}
    	notifyDataSetChanged();
    }
    
    @Override 
    public void leftButtonPressed() {
    	// Pulls the text typed in the field into itemName before the comparison below.
    	tableData.updateUserValues();
    	if (! journey.name.equals(itemName.getTextValue())) {
    		isDirty = true;
    	}
    	// isDirty stays true even if the user then chooses Cancel in the confirmation.
    	if (isDirty) {
			// Alert id 200 is answered in alertDialogFinished. Only the positive "Discard Changes"
			// button closes the screen.
			sbNaviApplication.showAlertBox(
					this,
					"Are you sure you want to discard changes?",
					"Confirmation",
					"Discard Changes",
					"Cancel",
					null,
					false,
					null,
					this,
					200
					);
    	} else {
    		super.leftButtonPressed();
    	}
    }
    
    @Override 
    public void rightButtonPressed() {
    	tableData.updateUserValues();
    	// The name and journey are saved before the completeness check, so the warnings below
    	// never block saving.
    	journey.name = itemName.getTextValue();
    	journey.save();
    	// Answers missing only in legs give warning 101, and missing general answers give 102.
    	// Either way the screen closes once the alert is dismissed.
    	if (! journey.hasAllRequiredAnswers()) {
    		if (journey.hasAllRequiredAnswersInQuestionnairesOnly()) {
    			sbNaviApplication.showAlertBox(
    					this,
    					R.string.metpex_journey_msg_notallfieldssanswered,
    					R.string.metpex_message_warning,
    					R.string.metpex_button_ok,
    					this,
    					101
    					);
    		} else {
    			sbNaviApplication.showAlertBox(
    					this,
    					R.string.metpex_journey_msg_notallquestionsanswered,
    					R.string.metpex_message_warning,
    					R.string.metpex_button_ok,
    					this,
    					102
    					);
    		}
    	} else {
    		super.rightButtonPressed();
    	}
    }
    
	@Override
	public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {
		switch (alertID) {
		// Any button on the warnings continues closing the screen, because the journey was already
		// saved.
		case 101:case 102:
			super.rightButtonPressed();
			break;
		case 200:
			if (PositiveButtonPressed) {
				super.leftButtonPressed();
			}
			break;
		}
	}

    @Override
    public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
    	super.OnGroupedTableDataSectionItemClick(section, item);
		// Leg rows open the leg screen as request 100, and the "new" row adds a leg. The
		// questionnaires row opens request 200.
		if ( section == this.sectionLegs ) {
			if ( (item != null) && (item.userData != null) ) {
				if (item.userData.getClass().equals(MetpexLeg.class)) {
					// A leg row opens the leg's own screen, which reaches its questionnaires (read-only
					// once the journey is submitted).
					openedLeg = (MetpexLeg) item.userData;
					// The snapshot is taken before the leg screen starts, so onActivityResult can
					// restore it on cancel.
					openedLegXml = openedLeg.toXmlString(true, 0, false);
	        		ParametersPasser.globalInstance().put("EditMetpexSurveyActivity.leg", item.userData);
	        		this.startActivityForResult(new Intent(this, EditMetpexSurveyActivity.class), 100);
				} else if (item.userData.getClass().equals(String.class)) {
					if (((String)item.userData).equals("new")) {
						// Checks run in order: user consent first, then the general answers. Only
						// when both pass does the transport picker appear.
						if (! UserSettings.metpexConsentIsOK()) {
							sbNaviApplication.showAlertBox(
									this,
									R.string.metpex_message_nouserconsent,
									R.string.metpex_message_warning,
									R.string.metpex_button_ok
									);
						} else if (! journeyHasAllGeneralQuestionnairesAnswers) {
							sbNaviApplication.showAlertBox(
									this,
									R.string.metpex_settings_msg_notallquestionsanswered,
									R.string.metpex_message_warning,
									R.string.metpex_button_ok
									);
						} else {
							showTransportPicker();
						}
					}
				}
			}
		} else if ( (section == this.sectionQuestionnaires) && (item != null && item.userData != null) ) {
			if (item.userData.getClass().equals(String.class)) {
				if (((String)item.userData).equals("questionnaires")) {
					Intent intent = new Intent(this, MetpexQuestionnairesActivity.class);
					intent.putExtra("startedModal", false);
					intent.putExtra("allowIncompleteQuestionnaires", true);
					// readOnly is only ever set to true here. When the condition is false, the
					// extra is left out rather than set to false.
					if (generalQuestionnairesAreReadOnly) {
						intent.putExtra("readOnly", true);
					}
	        		ArrayList<MetpexSurvey> questionnairesArray =  new ArrayList<MetpexSurvey>();
	        		// 00_UP is included only in interviewer mode, ahead of 01_BL, 02_UM and 03_T1.
	        		if (journey.interviewerMode) {
	        			questionnairesArray.add(journey.questionnaire00_UP);
	        		}
	        		questionnairesArray.add(journey.questionnaire01_BL);
	        		questionnairesArray.add(journey.questionnaire02_UM);
	        		questionnairesArray.add(journey.questionnaire03_T1);
	        		ParametersPasser.globalInstance().put("MetpexQuestionnairesActivity.questionnaires", questionnairesArray);
	        		this.startActivityForResult(intent, 200);
				}
			}

		}
    }
        
	@Override
    public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemDelete(section, item);
        // Deleting marks the journey dirty without saving. The table is rebuilt and redrawn
        // because the leg list changed.
        if ( section == this.sectionLegs ) {
    		if ( (item != null) && (item.userData != null) ) {
    			isDirty = true;
    			// The cast relies on only leg rows being marked deletable, in refreshData.
    			MetpexLeg leg = (MetpexLeg)item.userData;
    			journey.legs.deleteItem(leg);
    			refreshData();
    			reloadData();
    		}
        }
    }
	
    /**
     * Lists one row per transport type in FromOrder index order, so a picked row index maps
     * straight back to its type.
     */
    private void showTransportPicker() {
    	
    	// Reset so that an earlier pick does not carry over when the dialog is shown again.
    	selectedTransportIndex = -1;
    	
    	int count = MetpexLeg.TransportType.count();
    	ArrayList<SelectionListItem> listItems = new ArrayList<SelectionListItem>();
    	for (int i=0; i < count; i++) {
    		MetpexLeg.TransportType transportType = MetpexLeg.TransportType.FromOrder(i);
    		listItems.add(
    				new SelectionListItem(
    						transportType.getName(),
    						transportType.getImageResId()
    						));
    	}
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.metpex_leg_transportmode);
        builder.setPositiveButton(R.string.metpex_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// OK with no row picked leaves the journey unchanged.
            	if (selectedTransportIndex >= 0) {
            		MetpexLeg.TransportType transportType = MetpexLeg.TransportType.FromOrder(selectedTransportIndex);
            		getNewLegWithTransportType(transportType);
            	}
            	
            }
        });
        builder.setNegativeButton(R.string.metpex_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });        
        
    	builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this, listItems), -1, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			selectedTransportIndex = which;
    		}
    	});
   		AlertDialog dialog = builder.create();
   		dialog.show();
    }
    
	private void getNewLegWithTransportType(MetpexLeg.TransportType transportType) {
		// If the journey's server is not among the local servers, the method returns without a
		// message and no request starts.
		selectedServer = MetpexServersCDS.localServers.itemWithID(journey.serverID);
		if (null == selectedServer) {
			return;
		} else {
			
			HUD = null;
			HUD = new ProgressDialog(this);
			HUD.setTitle(R.string.metpex_list_retrieving);
			HUD.setIndeterminate(false);
			HUD.setCancelable(false);
			HUD.setCanceledOnTouchOutside(false);
			HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressStep = 0;
			// Four steps: one on show, then one per reply of the three requests.
			HUD.setMax(4);
			HUD.show();
			HUD.setProgress(++progressStep);
			
			// Only the first request starts here. The others are started from
			// metpexWSClientReturnedXml as each reply arrives.
			wsClient_04_TM.reset();
			wsClient_04_TM.servicePoint = selectedServer.questionnaireURI;
			wsClient_04_TM.targetTransportType = transportType;
			wsClient_04_TM.campaignKey = journey.campaignKey;
			wsClient_04_TM.getQuestionnaire();
		}
	}
    
	@Override
	public void metpexWSClientReturnedXml(MetpexWSClient client, String xmlString) {
		
		// A null reply or one starting with "ERROR" dismisses the HUD and shows an alert. No
		// further client is started, so the chain stops there.
		if (xmlString == null) {
			HUD.dismiss();
			sbNaviApplication.showAlertBox(
					this,
					sbNaviApplication.getAppContext().getString(R.string.metpex_list_msg_errorconnectingtometpex),
					sbNaviApplication.getAppContext().getString(R.string.metpex_message_error),
					sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
					null,
					null,
					false,
					null,
					null,
					0
					);
			
		} else if (xmlString.startsWith("ERROR")) {
	    	
			HUD.dismiss();
			sbNaviApplication.showAlertBox(
					this,
					xmlString,
					sbNaviApplication.getAppContext().getString(R.string.metpex_message_connectionerror),
					sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
					null,
					null,
					false,
					null,
					null,
					0
					);
			
		} else {
			
			// The 04_TM reply triggers 05_UG, which sends the 00_UP and 01_BL answers as previous
			// answers.
			if (client == wsClient_04_TM) {
				HUD.setProgress(++progressStep);
				xml04_TM = new String(xmlString);
				questionnaire04_TM = MetpexSurvey.surveyFromXmlString(xml04_TM);
				wsClient_05_UG.reset();
				wsClient_05_UG.servicePoint = selectedServer.questionnaireURI;
				wsClient_05_UG.campaignKey = journey.campaignKey;
				wsClient_05_UG.previousAnswers = journey.questionnaire00_UP.toXmlString(true, 0, true);
				wsClient_05_UG.previousAnswers2 = journey.questionnaire01_BL.toXmlString(true, 0, true);
				wsClient_05_UG.getQuestionnaire();
			} else if (client == wsClient_05_UG) {
				HUD.setProgress(++progressStep);
				xml05_UG = new String(xmlString);
				questionnaire05_UG = MetpexSurvey.surveyFromXmlString(xml05_UG);
				wsClient_06_T2.reset();
				wsClient_06_T2.servicePoint = selectedServer.questionnaireURI;
				wsClient_06_T2.campaignKey = journey.campaignKey;
				wsClient_06_T2.targetTransportType = wsClient_04_TM.targetTransportType;
				// 06_T2 needs the key of the parsed 05_UG survey and the transport type picked for
				// 04_TM, so it can only start after 05_UG is parsed.
				wsClient_06_T2.userGroupQuestionnaireKey = questionnaire05_UG.key;
				wsClient_06_T2.previousAnswers = journey.questionnaire03_T1.toXmlString(true, 0, true);
				wsClient_06_T2.getQuestionnaire();
			} else if (client == wsClient_06_T2) {
				HUD.setProgress(++progressStep);
				xml06_T2 = new String(xmlString);
				questionnaire06_T2 = MetpexSurvey.surveyFromXmlString(xml06_T2);
				// Last step: the HUD is at 4, and the three surveys are shown modally as request
				// 300.
				HUD.dismiss();
				Intent intent = new Intent(this, MetpexQuestionnairesActivity.class);
				intent.putExtra("startedModal", true);
				intent.putExtra("allowIncompleteQuestionnaires", true);
        		ArrayList<MetpexSurvey> questionnairesArray =  new ArrayList<MetpexSurvey>();
        		questionnairesArray.add(questionnaire04_TM);
        		questionnairesArray.add(questionnaire05_UG);
        		questionnairesArray.add(questionnaire06_T2);
        		ParametersPasser.globalInstance().put("MetpexQuestionnairesActivity.questionnaires", questionnairesArray);
        		this.startActivityForResult(intent, 300);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Request codes: 100 is an existing leg's screen, 200 is the general
		// questionnaires, and 300 is a new leg. Without unsaved changes the journey is saved on OK
		// and reloaded from its stored file on cancel, to drop edits made in the leg or
		// questionnaire screen. Unsaved changes wait for the journey's Save, and a cancelled leg
		// is put back as it was.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				if (! isDirty) {
					journey.save();
				}
			} else if (! isDirty) {
				journey.loadFromXml(journey.loadedXmlFile());
			} else {
				openedLeg.loadFromXmlString(openedLegXml);
			}
			// Rebuilds so the "* " markers and questionnaire footers reflect the answers now held
			// in memory.
			refreshData();

		} else if (requestCode == 200) {
			if (resultCode == RESULT_OK) {
				if (! isDirty) {
					journey.save();
				}
			} else if (! isDirty) {
				journey.loadFromXml(journey.loadedXmlFile());
			}
			refreshData();

		} else if (requestCode == 300) {
			if (RESULT_OK == resultCode) {
				
	    		// The transport type is read back from the first client, where
	    		// getNewLegWithTransportType stored it.
	    		MetpexLeg.TransportType transportType = wsClient_04_TM.targetTransportType;
				String legName = transportType.getName();
				String prefix = sbNaviApplication.getAppContext().getString(R.string.metpex_journey_with);
				// The generic prefix is used by default and Pedestrian gets its own. With an empty
				// prefix, the name is just the transport name. For example, a prefix "With" and
				// type "Bus" give "With Bus".
				switch (transportType) {
				case Pedestrian:
					prefix = sbNaviApplication.getAppContext().getString(R.string.metpex_journey_withpedestrians);
					break;
				}
				if (prefix.length() > 0) {
					legName = String.format("%s %s", prefix, legName);
				}				
				
				// The new leg is dated now.
				MetpexLeg leg = journey.legs.add(legName, new Date(), transportType);
				leg.travelOriginCountry = UserSettings.metpexCountry();
				leg.travelOriginCity = "My City";
				leg.travelOriginArea = "My Area";
				leg.travelDestinationCountry = UserSettings.metpexCountry();
				leg.travelDestinationCity = "My City";
				leg.travelDestinationArea = "My Area";
				// The leg takes the three surveys answered in the screen that just returned.
				leg.questionnaire04_TM = questionnaire04_TM;
				leg.questionnaire05_UG = questionnaire05_UG;
				leg.questionnaire06_T2 = questionnaire06_T2;
				
				// The new leg is not saved until the journey's Save, and Cancel will ask before
				// discarding it.
				isDirty = true;
				refreshData();
				reloadData();
				
				if (intent != null) {
					// A missing extra defaults to true, so no warning is shown.
					Boolean questionnairesAreComplete = intent.getBooleanExtra("questionnairesAreComplete", true);
					if (! questionnairesAreComplete) {
						sbNaviApplication.showAlertBox(
								this,
								R.string.metpex_settings_msg_notallquestionsanswered,
								R.string.metpex_message_warning,
								R.string.metpex_button_ok
								);
					}
				}
			}
		}
	}
}
