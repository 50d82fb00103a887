/*
 * Builds the survey settings screen as a grouped table and writes its values to UserSettings when
 * the right button is pressed. The table holds a server list with a check state per server, a
 * two-choice credentials radio, a country row that opens a picker, the local user-profile
 * questionnaire, two consent toggles, and campaign and interviewer text fields. onCreate fills
 * every section from UserSettings and from the shared questionnaire object returned by
 * MetpexSurvey.questionnaire_UP_local(). The table callbacks pass each edit on to that
 * questionnaire, and the country, campaign and interviewer values are kept in fields. Cancelling
 * with unsaved changes asks for confirmation, and saving stores everything before it checks for
 * missing answers or consent.
 */
package net.evledex.surveys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.CountriesCollection;
import net.evledex.ultinavi.datamodels.Country;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataSectionKind;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class MetpexSettingsActivity extends TableViewActivity
									implements AlertDialogDelegate 
{
	/**
	 * Sorted country collection; positions in the country picker are positions in this collection,
	 * so a chosen index maps back through itemAt.
	 */
	private CountriesCollection countries = null;
	/**
	 * Row chosen in the open country picker, or -1 while nothing has been tapped in it.
	 */
	private int selectedCountryIndex;
	
	/**
	 * Country code last read from UserSettings by updateCountryFromSettings; saved in
	 * rightButtonPressed and compared with initialCountry in isDirty.
	 */
	private String userCountry;
	/**
	 * Country code as it was when the screen opened. The picker writes UserSettings at once, so
	 * only this snapshot can show that the country changed.
	 */
	private String initialCountry;
	/**
	 * Kept current by OnGroupedTableDataForTextFieldSetValue as the user types; the interviewer ID
	 * below works the same way.
	 */
	private String userCampaignID;
	private String userInterviewerID;
	private String userLanguage;
	
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
    	this.overridePendingTransition( R.anim.pull_in_from_right, R.anim.hold );
        this.outAnimation =  R.anim.push_out_to_right;
        this.setButtonLeftText( R.string.metpex_button_cancel );
        this.setButtonRightText( R.string.metpex_button_save );
        this.setMainTitle( R.string.title_activity_metpex_settings );
        
    	// Must be set before updateCountryFromSettings runs, because that method resolves flag
    	// drawable ids through res.
    	this.res = this.getResources();
    	
    	// Loaded before the country row is built, since countryNameForCode and countryFlagForCode
    	// look codes up here.
    	this.countries = CountriesCollection.sortedInstance();
    	   	
    	GroupedTableDataItem item;
    	
    	// The questionnaire is refreshed before its saved answers are applied and before its GUI
    	// is built further down.
    	MetpexSurvey.questionnaire_UP_local().updateFromCache();
    	
    	tableData.dontKnowNotAnswer = sbNaviApplication.getAppContext().getString( R.string.metpex_dontknow_noanswer );
    	
   		tableData.addSection( R.string.metpex_settings_general_header, 0, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal );

    	
    	// Servers -------------------------------------------------------------
   		
    	this.metpexServers = MetpexServersCDS.localServers;
    	
   		// Each server row stores the server in userData, and the server stores the row in tag. The
   		// item-click handler follows userData, and rightButtonPressed follows tag.
   		this.sectionMetpexServers = tableData.addSection( R.string.metpex_settings_servers_header, R.string.metpex_settings_servers_footer, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal );
   		
   		if ( metpexServers.count() > 0 ) {
   			
   		    for ( MetpexServer server : metpexServers ) {
   		    	
   		    	String title, desc;
   		    	
   		    	// For a server named A with language en, the title reads "A (Language: en)". A
   		    	// country X with 3 campaigns gives the line "X (3 active campaigns)".
   		    	title = String.format("%s (Language: %s)", server.Name, server.Language );
   		    	desc = String.format("%s (%d active campaigns)", server.Country, server.numOfActiveCampaigns );
	    		item = this.sectionMetpexServers.addSimpeItem( title, desc, 0, false );
	    		item.setCanBeChecked( true );
	    		item.setCanBeCheckedByRow( false );
	    		item.userData = server;
	    		server.tag = item;
	    		// The initial check state comes from the setting stored under this server's ID.
	    		item.setChecked( UserSettings.getMetpexSelectedServer( server.ID ) );
	    	}
   		
   		} else {
   			
   			// The placeholder row has no userData, so the server-info branch of the click handler
   			// never fires for it.
   			this.sectionMetpexServers.addSimpeItem( R.string.metpex_settings_servers_empty, 0, 0, false );
   		}	    		
   		
    	// Credentials usage --------------------------------------------------
    	
   		this.sectionUseEvledexCredentials = this.tableData.addSection( R.string.metpex_settings_usesboingcredentials_text, 0, GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection );
   		// Radio index 0 means "no" and index 1 means "yes". The saved boolean becomes an index
   		// here and is turned back with == 1 in rightButtonPressed.
   		this.sectionUseEvledexCredentials.addRadioSelection( sbNaviApplication.getAppContext().getString( R.string.metpex_settings_usesboingcredentials_no ), null, 0 );
   		this.sectionUseEvledexCredentials.addRadioSelection( sbNaviApplication.getAppContext().getString( R.string.metpex_settings_usesboingcredentials_yes ), null, 0 );
   		this.sectionUseEvledexCredentials.setSelectedIndex( UserSettings.metpexUseEvledexCredentials() ? 1 : 0);
    	
    	// Country --------------------------------------------------------------
    	
    	this.sectionCountry = tableData.addSection( R.string.metpex_settings_country_text, R.string.metpex_settings_country_explain, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal );
    	
   		// The row starts with an empty title. It must be stored in itemCountry before
   		// updateCountryFromSettings fills in the name and flag.
   		item = this.sectionCountry.addSimpeItem( "", null, 0, false );
   		this.itemCountry = item;
   		
   		this.updateCountryFromSettings();
   		// The snapshot is taken after the first read, so later picks make isDirty report a change.
   		this.initialCountry = this.userCountry;

   		// Saved answers are loaded into the questionnaire before buildGUI adds its sections, so
   		// the widgets open with the stored values.
   		MetpexSurvey.questionnaire_UP_local().setValuesFromDictionary( UserSettings.metpexUPAnswers() );
   		MetpexSurvey.questionnaire_UP_local().buildGUI( tableData );
   		MetpexSurvey.questionnaire_UP_local().addMandatoryNote( tableData, this );
   		   		
    	// User consent ------------------------------------------------------
   		
   		if ( this.metpexServers.ConsentText != null ) {
   			this.sectionConsent = tableData.addSection( sbNaviApplication.getAppContext().getText( R.string.metpex_settings_consent_title ),
   												 		metpexServers.ConsentText.getTextInUserLanguage(),
   												 		GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal );
   		} else {
	   		this.sectionConsent = tableData.addSection( R.string.metpex_settings_consent_title, 
	   													R.string.metpex_settings_consent_explain, 
	   													GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal );
   		}
   		
   		this.sectionConsentControls = tableData.addSection( null, null, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal );
   		this.itemConsentAge = this.sectionConsentControls.addToggleItem( R.string.metpex_settings_consent_age, 0, 0 );
   		this.itemConsentAgree = this.sectionConsentControls.addToggleItem( R.string.metpex_settings_consent_agree, 0, 0 );
   		// Both toggles start from the saved values, which isDirty compares them against.
   		this.itemConsentAge.setChecked( UserSettings.metpexConsentAge() );
   		this.itemConsentAgree.setChecked( UserSettings.metpexConsentAgree() );
   		   		
    	// Campaign ID ---------------------------------------------------------
   		
   		this.userCampaignID = UserSettings.metpexCampaignID();
   		
   		sectionCampaignID = this.tableData.addSection( R.string.metpex_settings_campaignid_text, R.string.metpex_settings_campaignid_explain, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal );
   		this.itemCampaignID = this.sectionCampaignID.addTextField( sbNaviApplication.getAppContext().getString( R.string.metpex_settings_campaignid_title ), null, 0 );
   		this.itemCampaignID.setTextValue( this.userCampaignID );
   		
    	// Interviewer ID ---------------------------------------------------------
   		
   		this.userInterviewerID = UserSettings.metpexInterviewerID();
   		
   		sectionInterviewerID = this.tableData.addSection( R.string.metpex_settings_interviewerid_text, R.string.metpex_settings_interviewerid_explain, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal );
   		this.itemInterviewerID = this.sectionInterviewerID.addTextField( sbNaviApplication.getAppContext().getString( R.string.metpex_settings_interviewerid_title ), null, 0 );
   		this.itemInterviewerID.setTextValue( this.userInterviewerID );
   		
   		tableData.addSection( " ", null, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal );
   		   		
    }
    
    private Resources res;
    
    private MetpexServersCDS metpexServers;
    
    private GroupedTableDataSection sectionConsent;
    private GroupedTableDataSection sectionConsentControls;
    private GroupedTableDataSection sectionMetpexServers;
    private GroupedTableDataSection sectionUseEvledexCredentials;
    private GroupedTableDataSection sectionCountry;
    private GroupedTableDataSection sectionCampaignID;
    private GroupedTableDataSection sectionLanguage;
    private GroupedTableDataSection sectionInterviewerID;
    
    
    private GroupedTableDataItem itemCountry;
    private GroupedTableDataItem itemLanguage;
    private GroupedTableDataItem itemCampaignID;
    private GroupedTableDataItem itemInterviewerID;
    private GroupedTableDataItem itemConsentAge;
    private GroupedTableDataItem itemConsentAgree;
    
    
    /**
     * Only the questionnaire widgets, the country and the two consent toggles count as unsaved changes.
     */
    private Boolean isDirty() {
    	
    	if ( MetpexSurvey.questionnaire_UP_local().isGUIDirty() ) return true;    	

    	if ( ! TextUtils.equals( this.userCountry, this.initialCountry ) ) return true;

    	if ( itemConsentAge.getChecked() != UserSettings.metpexConsentAge() ) return true;
    	if ( itemConsentAgree.getChecked() != UserSettings.metpexConsentAgree() ) return true;
    	
    	return false;
    }
    
    @Override
    public void leftButtonPressed() {
    	
    	// The dialog does not block. When it is shown, this method returns without leaving, and
    	// leaving happens later from the Discard handler.
    	Boolean canLeave = true;
    	
    	if ( this.isDirty() ) {
    		
    		canLeave = false;
    		
    		AlertDialog.Builder alert_box = new AlertDialog.Builder( this );
        	alert_box.setTitle( "Warning" );
        	alert_box.setMessage( "Do you want to discard unsaved changes?" );
        		
        	alert_box.setPositiveButton( "Discard", new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int whichButton ) {
					// Discard reloads the settings and then closes the screen.
					reallyCancelledSave();
				}});
       			
        	// Cancel only closes the dialog, which keeps the user on the screen.
        	alert_box.setNegativeButton( "Cancel",  new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int whichButton ) { 
				} });
       		
            alert_box.show();
    	} 
    	
		if ( canLeave ) {
			super.leftButtonPressed();
		}
    }
    
    private void reallyCancelledSave() {
    	// The reload drops in-memory changes, including a country the picker already wrote to
    	// UserSettings before Save.
    	UserSettings.loadSettings();
		super.leftButtonPressed();
    }

    @Override
    public void rightButtonPressed() {
    	
    	String alertTitle;
    	String alertMessage;
    	Boolean alertShown = false;
    	
    	// update values in data object
		this.tableData.updateUserValues();
		
    	// Answers are committed first, so the required-answer check that follows looks at the
    	// committed values.
    	MetpexSurvey.questionnaire_UP_local().acceptUserAnswers();
		Boolean allQuestionsAnswered = MetpexSurvey.questionnaire_UP_local().gotAllRequiredAnswers();
    	
		
		// save servers selections
		for ( MetpexServer server : metpexServers ) {
			// An exact class match is required, so a tag of any other class, including a subclass,
			// is skipped.
			if ( server.tag.getClass().equals( GroupedTableDataItem.class ) ) {
				UserSettings.setMetpexSelectedServer( ((GroupedTableDataItem)server.tag).getChecked(), server.ID );
			}
		}
		
		// save user profile data collected by multiservers questionnaire (if any)
		HashMap< String, Object > dict = MetpexSurvey.questionnaire_UP_local().getValuesFromGUI();
		UserSettings.metpexUPAnswers().setFromDictionary( dict );
		
		// Radio index 1 is the "yes" choice added in onCreate.
		UserSettings.setMetpexUseEvledexCredentials( this.sectionUseEvledexCredentials.getSelectedIndex() == 1 );
		UserSettings.setMetpexCountry( this.userCountry );
		UserSettings.setMetpexCampaignID( this.userCampaignID );
		UserSettings.setMetpexInterviewerID( this.userInterviewerID );
		UserSettings.setMetpexConsentAge( this.itemConsentAge.getChecked() );
		UserSettings.setMetpexConsentAgree( this.itemConsentAgree.getChecked() );
		
		// Settings are saved before validation, so missing answers or consent only trigger a
		// warning and never block the save.
		UserSettings.saveSettings();
		
		// check for valid data
		if ( ! allQuestionsAnswered ) {
	    	alertTitle = getString( R.string.metpex_message_warning );
	    	alertMessage = getString( R.string.metpex_settings_msg_notallquestionsanswered );
	    	// This activity is passed as the delegate with id 200, and alertDialogFinished uses
	    	// that id to close the screen.
	    	sbNaviApplication.showAlertBox( this, alertMessage, alertTitle, getString( R.string.metpex_button_ok  ), null, null, false, null, this, 200 );
	    	alertShown = true;
		} else if ( ! this.itemConsentAge.getChecked() || ! this.itemConsentAgree.getChecked()) {
			// consent not given
	    	alertTitle = getString( R.string.metpex_message_warning );
	    	alertMessage = getString( R.string.metpex_settings_msg_nouserconsent );
	    	// Id 100 marks the consent warning for alertDialogFinished.
	    	sbNaviApplication.showAlertBox( this, alertMessage, alertTitle, getString( R.string.metpex_button_ok  ), null, null, false, null, this, 100 );
	    	alertShown = true;
		}
		
		// When a warning is shown, the screen closes from alertDialogFinished instead of here.
		if ( ! alertShown) {
			super.rightButtonPressed();
		}
		
    }
	
	@Override
	public void alertDialogFinished( DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {
		// Either warning id closes the screen whichever button was pressed. The server-info box
		// uses id 0 and no delegate, so it never reaches this.
		if ( ( alertID == 100 ) || ( alertID == 200 ) ) {
			super.rightButtonPressed();
		}
	}   
    
    /**
     * A code the collection does not resolve shows the "empty country" string instead of a name.
     */
    private String countryNameForCode( String code ) {
    	Country c = this.countries.countryForCode(code);
    	if ( c != null ) {
    		return c.getName();
    	} else {
    		return sbNaviApplication.getAppContext().getString( R.string.metpex_leg_country_empty );
    	}
    }
    
    /**
     * When the code is unknown, the fallback drawable name is "country_empty". getIdentifier
     * returns 0 if no drawable with that name exists.
     */
    private String countryFlagForCode( String code ) {
    	Country c = this.countries.countryForCode(code);
    	if ( c != null ) {
    		return c.getFlagImageName();
    	} else {
    		return "country_empty";
    	}
    }
    
    /**
     * Reads the country from UserSettings, not from the dialog, so the picker's OK handler stores
     * the code first and then calls this method.
     */
    private void updateCountryFromSettings() {
    	
    	this.userCountry = UserSettings.metpexCountry();
    	int flagIdentifier = this.res.getIdentifier( this.countryFlagForCode( this.userCountry ), "drawable", this.getPackageName() );
    	
    	this.itemCountry.setTitle( this.countryNameForCode( this.userCountry ) );
    	this.itemCountry.setFeatureImageId( flagIdentifier );
    	// Refreshes the table so the new title and flag appear.
    	this.notifyDataSetChanged();
    }
    
    @Override
    public void OnGroupedTableDataSectionItemClick( GroupedTableDataSection section, GroupedTableDataItem item ) {
    	
    	// The base class handles the click first, and only then do the country and server cases
    	// run.
    	super.OnGroupedTableDataSectionItemClick( section, item );

    	if ( item == this.itemCountry ) {
    		
	    	this.showSelectCountry();
    	
    	} else if ( ( section == this.sectionMetpexServers ) && ( item.userData != null ) && ( item.userData.getClass().equals( MetpexServer.class) ) ) {
    		
    		// Only real server rows get here. The placeholder row has null userData, and the
    		// exact-class check excludes any other payload.
    		final MetpexServer server = (MetpexServer) item.userData;
    		
    		// Shows name, country, language, launch and update dates (formatted dd/MM/yyyy) and
    		// the campaign count, one per line. No delegate and id 0 are passed.
    		sbNaviApplication.showAlertBox( this,
	    			String.format( "%s: %s\n%s: %s\n%s: %s\n%s: %s\n%s: %s\n%s: %d",
	    					sbNaviApplication.getAppContext().getString( R.string.metpex_settings_server_info_name ), server.Name,
	    					sbNaviApplication.getAppContext().getString( R.string.metpex_settings_server_info_country ), server.Country,
	    					sbNaviApplication.getAppContext().getString( R.string.metpex_settings_server_info_language ), server.Language,
	    					sbNaviApplication.getAppContext().getString( R.string.metpex_settings_server_info_datelaunched ), SbUtils.dateString( server.DateLaunched, "dd/MM/yyyy" ),
	    					sbNaviApplication.getAppContext().getString( R.string.metpex_settings_server_info_lastupdate ), SbUtils.dateString( server.LastUpdate, "dd/MM/yyyy" ),
	    					sbNaviApplication.getAppContext().getString( R.string.metpex_settings_server_info_activecampaigns ), server.numOfActiveCampaigns ),
	    			sbNaviApplication.getAppContext().getString( R.string.metpex_settings_server_info_header ), getString( R.string.metpex_button_ok ), null, null, false, null, null, 0 );
    	}
    }
    
    private void showSelectCountry() {
    	
    	// Reset to -1 so that pressing OK without tapping a row leaves the setting unchanged, even
    	// though the current country is highlighted.
    	this.selectedCountryIndex = -1;
    	
        int i;
    	int identifier;
    	Country country;
        
    	int count = this.countries.count();
    	
        final ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
            
        // Position of the saved country in the sorted collection. Items below are built in the
        // same order, so the highlight lands on the right row.
        int defSelection = this.countries.indexForCode( UserSettings.metpexCountry() );
    
        // List position i corresponds to countries.itemAt(i), which the OK handler relies on.
        for ( i = 0; i < count; i++ ) {
    
        	country = this.countries.itemAt(i);
        	identifier = this.res.getIdentifier( country.getFlagImageName(), "drawable", this.getPackageName() );
        	
        	items.add( new SelectionListItem( country.getName(), identifier ) );
        }
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
   	    builder.setTitle( "select a language" );
   	    
   	    builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
   	           public void onClick( DialogInterface dialog, int id ) {
   	               // User OK button
    	        	   if ( selectedCountryIndex >= 0 ) {
    	        		   // Writes the setting immediately, before Save, which is why Discard
    	        		   // reloads settings and why isDirty keeps its own snapshot.
    	        		   UserSettings.setMetpexCountry( countries.itemAt( selectedCountryIndex ).getCode() );
    	        		   updateCountryFromSettings();
   	        	   }
   	           }
   	       });
   	    
   	    builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
   	           public void onClick( DialogInterface dialog, int id ) {
   	               // User cancel button
   	           }
   	       });
   	    
   	    builder.setSingleChoiceItems( SelectionListItem.getListAdapter( this, items ), 
   	    							  defSelection, 
   	    							  new DialogInterface.OnClickListener() {
	        	// item is the tapped position in the list; it is only remembered here and applied
	        	// when OK is pressed.
	        	public void onClick( DialogInterface dialog, int item ) {
	        		// selection change
        		   selectedCountryIndex = item;
	        	}
   	       });
   	    
   	    AlertDialog pickDialog = builder.create();
   	    pickDialog.show();
   	}
    
    @Override
    public void OnGroupedTableDataSectionItemCheckedChanged( GroupedTableDataSection section, GroupedTableDataItem item ) {
    	super.OnGroupedTableDataSectionItemCheckedChanged( section, item );
    	// After the base class handles it, the change is passed on so the questionnaire sees edits
    	// to its own widgets; the radio, text and slider callbacks below do the same.
    	MetpexSurvey.questionnaire_UP_local().GUICheckedChanged( section, item );
    }
    
    @Override
    public void OnGroupedTableDataSectionRadioChanged( GroupedTableDataSection section, 
    												   GroupedTableDataItem     selectedRadio,
    												   int                      radioIndex) {
    	super.OnGroupedTableDataSectionRadioChanged( section, selectedRadio, radioIndex );
    	MetpexSurvey.questionnaire_UP_local().GUIRadioSelection( section, radioIndex );
    }
        
    @Override
    public void OnGroupedTableDataForTextFieldSetValue( GroupedTableDataSection section, GroupedTableDataItem item, String textValue ) {
    	super.OnGroupedTableDataForTextFieldSetValue( section, item, textValue );
    	
    	// Rows are matched by identity with the stored items, so only these two fields update the
    	// ID values; every change still goes to the questionnaire.
    	if ( item == this.itemCampaignID )    this.userCampaignID = textValue;
    	if ( item == this.itemInterviewerID ) this.userInterviewerID = textValue;
    	
    	MetpexSurvey.questionnaire_UP_local().GUITextFieldChanged(section, item, textValue );
    }
    
    @Override
    public void OnGroupedTableDataSliderValueChanged( GroupedTableDataSection section, GroupedTableDataItem item ) {
    	super.OnGroupedTableDataSliderValueChanged( section, item );
    	MetpexSurvey.questionnaire_UP_local().GUISliderValueChanged( section, item );
    }
    
    
 }
