/*
 * Lists the user's stored survey journeys in an active and a submitted section, builds new
 * journeys by downloading questionnaires from a chosen server, and uploads checked journeys
 * grouped by server. A new journey passes consent, profile and server checks, then either fetches
 * the UP, BL, UM and T1 questionnaires in a chain (interviewer mode) or shows the server's consent
 * statement before fetching BL, UM and T1. Each questionnaire reply starts the next request, and
 * the last one opens the questionnaire screen, whose result is saved as a journey. Submission
 * sends one server batch per call and starts the next batch from the finish callback. The selected
 * server and campaign fields, the questionnaire fields, the shared progress dialog and
 * progressStep carry state between these asynchronous steps.
 */
package net.evledex.surveys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.HttpRequest;
import net.evledex.protocols.HttpRequestParams;
import net.evledex.protocols.HttpRequestResult;
import net.evledex.protocols.HttpRequestResultListener;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.MultilingualString;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * The activity is the delegate of the server list loader, the four questionnaire clients, the web
 * profile survey, the signed protocol and the plain HTTP request, so every asynchronous result
 * comes back through one of its callbacks.
 */
public class MetpexJourneysActivity extends TableViewActivity implements MetpexServersCDSListener, MetpexWSClientListener, MetpexSurveyListener, EvledexHttpProtocolDelegate, HttpRequestResultListener {
	/**
	 * Filled one by one by the questionnaire chain and read when the questionnaire screen returns
	 * with request code 200; questionnaire_00_UP stays null outside interviewer mode.
	 */
	MetpexSurvey questionnaire_00_UP;
	/**
	 * Downloaded in onCreate when online; its result arrives in surveryFinished and may replace
	 * the cached local profile questionnaire.
	 */
	MetpexSurvey questionnaire_00_UP_web;
	MetpexSurvey questionnaire_01_BL;
	MetpexSurvey questionnaire_02_UM;
	MetpexSurvey questionnaire_03_T1;

	private GroupedTableDataSection sectionCall;
	private GroupedTableDataSection sectionSurveysActive;
	private GroupedTableDataSection sectionSurveysSubmitted;
	private GroupedTableDataItem itemCall;

	/**
	 * Raw XML of the last reply from each questionnaire client, kept beside the parsed surveys.
	 */
	String xml00_UP;
	String xml01_BL;
	String xml02_UM;
	String xml03_T1;

	private Button buttonSubmit;
	private ImageButton buttonSettings;
	private Button buttonEdit;
	/**
	 * Each client is bound to one variable group in onCreate, and metpexWSClientReturnedXml tells
	 * the replies apart by comparing these references.
	 */
	private MetpexWSClient wsClient_00_UP;
	private MetpexWSClient wsClient_01_BL;
	private MetpexWSClient wsClient_02_UM;
	private MetpexWSClient wsClient_03_T1;
	/**
	 * Filled by initCrypto before the protocol object is built from it.
	 */
	private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
	private EvledexHttpProtocol evledexProtocol = null;
	private String evledexUserEmailAddress = null;
	private HttpRequest httpRequest = null;

	/**
	 * One progress dialog is shared by every network step; each connect method and
	 * prepareHttpSubmission replace it, and the result callbacks dismiss it.
	 */
	private ProgressDialog HUD = null;
	private MetpexServersCDS metpexServers;
	/**
	 * Set from the selector result (request 100) or, in interviewer mode, from UserSettings; the
	 * connect methods resolve selectedServer from selectedServerID.
	 */
	public MetpexServer selectedServer;
	public String selectedServerID;
	public String selectedCampaignKey;
	public String selectedCampaignName;

	/**
	 * Pending batches keyed by server ID; submitNextJourneysBatch removes a batch as soon as it
	 * sends it, so an empty map means nothing is left to send.
	 */
	private HashMap<String, ArrayList<MetpexJourney>> mJourneysToSubmit = new HashMap<String, ArrayList<MetpexJourney>>();

	/**
	 * The batch whose call is currently in progress.
	 */
	private ArrayList<MetpexJourney> mJourneysBeingSubmitted = new ArrayList<MetpexJourney>();

	/**
	 * Total SCUs of the batch in flight, recomputed by submitJourneys and reported by
	 * processSubmitJourneysResult.
	 */
	int scusEarned;
	
	/**
	 * Creates the signed protocol with a fixed service point, which submitJourneys overwrites per
	 * server before each call, and keeps the stored login e-mail for when the settings allow
	 * sending it.
	 */
	private void initCrypto() {
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		evledexProtocol = new EvledexHttpProtocol("https://surveys.example/service/metpexservice.php",
				cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
		evledexProtocol.delegate = this;
		LoginCredentials credentials = new LoginCredentials();
		sbNaviApplication.loadEvledexCredentials(credentials);
		evledexUserEmailAddress = credentials.email;
	}

	private void findAllViewsById() {
		buttonEdit = (Button)findViewById(R.id.button_edit);
		buttonSettings = (ImageButton)findViewById(R.id.button_settings);
		buttonSubmit = (Button)findViewById(R.id.button_submit);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		outAnimation = R.anim.push_out_to_right;

		setHeader(R.layout.activity_surveys_header);
		setFooter(R.layout.activity_metpex_journeys_footer);

		setButtonLeftVisible(false);
		setButtonRightText(R.string.metpex_button_done);
		setMainTitle(R.string.title_activity_metpex_journeys);

		findAllViewsById();

		// The edit button gets a listener with an empty body and is then hidden.
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		buttonEdit.setVisibility(View.INVISIBLE);

		buttonSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMetpexSettingsActivity();
			}
		});

		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitPressed();
			}
		});

		initCrypto();
		wsClient_00_UP = new MetpexWSClient();
		wsClient_00_UP.variableGroup = MetpexSurvey.VariableGroup.Group00UP;
		wsClient_00_UP.delegate = this;

		wsClient_01_BL = new MetpexWSClient();
		wsClient_01_BL.variableGroup = MetpexSurvey.VariableGroup.Group01BL;
		wsClient_01_BL.delegate = this;

		wsClient_02_UM = new MetpexWSClient();
		wsClient_02_UM.variableGroup = MetpexSurvey.VariableGroup.Group02UM;
		wsClient_02_UM.delegate = this;

		wsClient_03_T1 = new MetpexWSClient();
		wsClient_03_T1.variableGroup = MetpexSurvey.VariableGroup.Group03T1;
		wsClient_03_T1.delegate = this;
		
		sectionSurveysActive = tableData.addSection(
				R.string.metpex_list_header,
				R.string.metpex_list_footer,
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		sectionSurveysSubmitted = tableData.addSection(
				R.string.metpex_list_header_submitted,
				0,
				GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

		MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
		// Journeys are read from storage only on a fresh start; after recreation the shared
		// collection's current content is shown as it is.
		if (savedInstanceState == null) {
			journeys.loadJourneys();
		}
		refreshJourneys();

		// load servers
		metpexServers = new MetpexServersCDS();
		metpexServers.delegate = this;

		// load questionnaire 00 UP
		questionnaire_00_UP_web = new MetpexSurvey();
		questionnaire_00_UP_web.delegate = this;
		// Refreshing the local profile questionnaire from the cache applies any update that
		// surveryFinished wrote on an earlier run.
		MetpexSurvey survey = MetpexSurvey.questionnaire_UP_local();
		survey.updateFromCache();

		SbUtils.ConnectivityStatus status = SbUtils.isOnline();
		// Any status other than Offline starts both downloads; when offline, the settings button
		// stays usable and no server list or profile update is fetched.
		if (status != SbUtils.ConnectivityStatus.Offline) {
			// hide settings button
			buttonSettings.setEnabled(false);
			buttonSettings.setVisibility(View.INVISIBLE);

			// start the loading
			metpexServers.loadFromCDS();
			// The profile questionnaire URL is the admin base plus the local questionnaire key and
			// ".xml".
			String url = String.format("%s%s.xml", "https://surveys.example/admin/questionnaires/", MetpexSurvey.questionnaire_UP_local().key);
			questionnaire_00_UP_web.loadFromWeb(url);
		}
	}

	private void showMetpexSettingsActivity() {
		Intent intent = new Intent(this, MetpexSettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Rebuilds both sections from the shared collection; each call empties them first, so repeated
	 * calls don't duplicate rows.
	 */
	private void refreshJourneys() {
		sectionSurveysActive.empty();
		sectionSurveysSubmitted.empty();
		
		MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
		for (MetpexJourney journey : journeys) {
			Boolean canDelete = true;
			String title = journey.name;
			String subtitle;
			int titleColor = Color.BLACK;
			GroupedTableDataSection section;
			// A journey missing required answers gets a "* " prefix and a red title in either
			// section.
			if (!journey.hasAllRequiredAnswers()) {
				title = String.format("* %s", title);
				titleColor = Color.rgb(255, 68, 68);
			}
			if (journey.submittedFlag) {
				section = sectionSurveysSubmitted;
				// Submitted rows show the submission date and the SCUs earned, which is
				// SCUS_EARNED_PER_ANSWER times the answer count; with 4 answers the text shows 4
				// times that constant.
				subtitle = String.format("%s [%s]",
						SbUtils.dateString(journey.submissionDate, "dd/MM/yyyy HH:mm"),
						getString(R.string.metpex_msg_scusearned)
						.replace("%NUMOFSCUS%", String.format("%d", MetpexJourney.SCUS_EARNED_PER_ANSWER*journey.getNumberOfUserAnswers())));
			}
			else {
				// Active rows show the creation date and the campaign name instead.
				section = sectionSurveysActive;
				subtitle = String.format("%s [%s]",
						SbUtils.dateString(journey.creationDate, "dd/MM/yyyy HH:mm"),
						journey.campaignName);
			}
			int imageIconResource = R.drawable.feature_empty;
			if (journey.submittedFlag) {
				imageIconResource = R.drawable.check_mark_green;
			}
			GroupedTableDataItem item = section.addSimpeItem(
					title,
					subtitle,
					imageIconResource, true);
			item.mTitleColor = titleColor;
			item.userData = journey;
			item.setCanDelete(canDelete);
			// Only unsubmitted journeys get a check box, and checking by tapping the row is turned
			// off for them.
			if (!journey.submittedFlag) {
				item.setCanBeChecked(true);
				item.setCanBeCheckedByRow(false);
			}
		}

		Context context = sbNaviApplication.getAppContext();
		// The last active row is the add entry; its userData "new" is what
		// OnGroupedTableDataSectionItemClick looks for.
		GroupedTableDataItem item = sectionSurveysActive.addSimpeItem(
				context.getString(R.string.metpex_list_addnewjourney),
				null,
				R.drawable.add_new_icon, false);
		item.mTypeface = Typeface.BOLD_ITALIC;
		item.mTitleColor = Color.rgb(0x77, 0x77, 0x77);
		item.userData = "new";

		// The rebuilt rows may change how many journeys are checked, so the submit button state is
		// recomputed.
		updateButtons();
	}
	
	private void updateButtons() {
		buttonSubmit.setEnabled(getNumOfCheckedJourneys() > 0);
	}
	
	/**
	 * Only the active section is counted, since submitted journeys are never made checkable.
	 */
	private int getNumOfCheckedJourneys() {
		int count = 0;
		
		for (GroupedTableDataItem item : sectionSurveysActive.mItemsList) {
			if (item.getChecked()) {
				count++;
			}
		}
		
		return count;
	}
	
	@Override
	public void OnGroupedTableDataSectionItemClick(
			GroupedTableDataSection section,
			GroupedTableDataItem item) {

		super.OnGroupedTableDataSectionItemClick(section, item);

		// act only if item != null & item.userData != null
		if (item == null || item.userData == null) {
			return;
		}

		// editing a metpex journey
		if (item.userData.getClass().equals(MetpexJourney.class)) {
			MetpexJourney journey = (MetpexJourney)item.userData;
			ParametersPasser.globalInstance().put("EditMetpexJourneyActivity.journey", journey);
			Intent intent = new Intent(this, EditMetpexJourneyActivity.class);
			// Request 300 reloads the list in onActivityResult whatever the result code.
			startActivityForResult(intent, 300);
		}

		// adding a new metpex journey
		else if (item.userData.getClass().equals(String.class) &&
				(((String)item.userData).equals("new"))) {

			// check consent.
			if (!UserSettings.metpexConsentIsOK()) {
				sbNaviApplication.showAlertBox(
						this,
						sbNaviApplication.getAppContext().getString(R.string.metpex_message_nouserconsent),
						sbNaviApplication.getAppContext().getString(R.string.metpex_message_warning),
						sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
						null, null, false, null, null, 0);
				return;
			}

			// check user profile completeness
			MetpexSurvey.questionnaire_UP_local().setValuesFromDictionary(UserSettings.metpexUPAnswers());
			if (!MetpexSurvey.questionnaire_UP_local().gotAllRequiredAnswers()) {
				sbNaviApplication.showAlertBox(
						this,
						sbNaviApplication.getAppContext().getString(R.string.metpex_message_notallupquestionsanswered),
						sbNaviApplication.getAppContext().getString(R.string.metpex_message_warning),
						sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
						null, null, false, null, null, 0);
				return;
			}

			// check default server
			int selectedServerCount = 0;
			String serverID = null;
			for (MetpexServer server : MetpexServersCDS.localServers) {
				if (UserSettings.getMetpexSelectedServer(server.ID)) {
					serverID = server.ID;
					selectedServerCount++;
				}
			}
			if (selectedServerCount <= 0) {
				sbNaviApplication.showAlertBox(
						this,
						sbNaviApplication.getAppContext().getString(R.string.metpex_message_noserverwasselected),
						sbNaviApplication.getAppContext().getString(R.string.metpex_message_warning),
						sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
						null, null, false, null, null, 0);
				return;
			}

			// check default campaign
			if (UserSettings.metpexCampaignID().length() > 0 && selectedServerCount == 1) {
				// open the interviewer mode
				selectedServerID = serverID;
				selectedCampaignKey = UserSettings.metpexCampaignID();
				// The campaign ID doubles as the display name, so the new journey is named "<ID>
				// Survey".
				selectedCampaignName = UserSettings.metpexCampaignID();
				runOnUiThread(new connectToServerForQuestionnairesInterviewerModeRunner());

			} else {
				// if we reach here it means we have to choose a server
				// and optionally a campaign.
				Intent intent = new Intent(this, MetpexServerSelectorActivity.class);
				// Request 100 returns the chosen server and campaign, which lead to the consent
				// statement step.
				startActivityForResult(intent, 100);
			}
		}
	}

	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged(
			GroupedTableDataSection section,
			GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemCheckedChanged(section, item);
		// Checking or unchecking a journey can change whether submit is allowed.
		updateButtons();
	}

	@Override
	public void OnGroupedTableDataSectionItemDelete(
			GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemDelete(section, item);
		
		// Only journey rows are deleted; the add row carries a String and is left alone.
		if (section == sectionSurveysActive || section == sectionSurveysSubmitted) {
			if (item != null && item.userData != null & item.userData.getClass().equals(MetpexJourney.class)) {
				MetpexJourney journey = (MetpexJourney)item.userData;
				// After the file is removed, the collection is reloaded from storage so the table
				// matches what is on disk.
				journey.deleteFile();
				MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
				journeys.loadJourneys();
				refreshJourneys();
				reloadData();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 100 leads to the consent statement; a cancelled selector ends the flow.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				selectedServerID = data.getStringExtra("selectedServerID");
				selectedCampaignKey = data.getStringExtra("selectedCampaignKey");
				selectedCampaignName = data.getStringExtra("selectedCampaignName");
				
				runOnUiThread(new connectToServerForPIStatementRunner());
			}
		}
		else if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				String name = String.format("%s Survey", selectedCampaignName);
				MetpexJourney journey = new MetpexJourney(null, name, new Date(), false, null);
				// The campaign key comes from the UM questionnaire reply, not from the selection.
				journey.campaignKey = questionnaire_02_UM.campaignKey;
				journey.campaignName = selectedCampaignName;
				journey.langID = UserSettings.langageCodeString();
				journey.serverID = selectedServer.ID;
				// A downloaded profile questionnaire exists only in interviewer mode; otherwise
				// the journey takes the local profile questionnaire filled with the user's saved
				// answers.
				if (questionnaire_00_UP != null) {
					journey.questionnaire00_UP = questionnaire_00_UP;
					journey.interviewerMode = true;
				}
				else {
					MetpexSurvey.questionnaire_UP_local().updateFromCache();
					MetpexSurvey.questionnaire_UP_local().setGUIValues(UserSettings.metpexUPAnswers());
					journey.questionnaire00_UP = MetpexSurvey.questionnaire_UP_local();
					journey.interviewerMode = false;
				}
				journey.questionnaire01_BL = questionnaire_01_BL;
				journey.questionnaire02_UM = questionnaire_02_UM;
				journey.questionnaire03_T1 = questionnaire_03_T1;
				// A save error is shown, but the list is still reloaded, so it shows whatever was
				// written.
				String error = journey.save();
				if (error != null) {
					sbNaviApplication.showAlertBox(
							this,
							"Error saving the new survey to xml file:\n\n" + error,
							"Error",
							"OK"
							);
				}

				// refresh the list
				MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
				journeys.loadJourneys();
				refreshJourneys();
				reloadData();
			}
		}
		else if (requestCode == 300) {
			// refresh the list
			MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
			journeys.loadJourneys();
			refreshJourneys();
			reloadData();
		}
	}

	/**
	 * Runs when the server list download ends; the settings button hidden in onCreate is made
	 * usable again.
	 */
	@Override
	public void metpexServersCDSfinished(MetpexServersCDS servers, MetpexServersCDSListener.MetpexServersCDSDelegateFinishStatus result) {
		// show settings button
		buttonSettings.setEnabled(true);
		buttonSettings.setVisibility(View.VISIBLE);

		// show update result
		MetpexServersCDS oldList = MetpexServersCDS.localServers;
		MetpexServersCDS newList = metpexServers;
		// The downloaded list is compared with the local one, and the counts of added, deleted and
		// updated servers are shown only when something changed.
		MetpexServerUpdateResult updateResult = oldList.checkNewServers(newList);
		if (updateResult.hasAnyChange()) {
			sbNaviApplication.showAlertBox(
					this,
					String.format("%s: %d\n%s: %d\n%s: %d",
							getString(R.string.metpex_servers_update_added),
							updateResult.numOfNew,
							getString(R.string.metpex_servers_update_deleted),
							updateResult.numOfDeleted,
							getString(R.string.metpex_servers_update_updated),
							updateResult.numOfUpdated
							),
							sbNaviApplication.getAppContext().getString(R.string.metpex_servers_update_header),
							sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
							null, null, false, null, null, 0
					);
		}

		// save to file & reload from file to dematerialize
		newList.saveToFile(MetpexServersCDS.localServersFile);
		oldList.loadFromFile(MetpexServersCDS.localServersFile);
	}

	/**
	 * Wrappers that let the connect methods be posted with runOnUiThread, which runs them at once
	 * when called on the UI thread.
	 */
	class connectToServerForQuestionnairesInterviewerModeRunner implements Runnable {
		@Override
		public void run() {
			connectToServerForQuestionnairesInterviewerMode();
		}
	}
	
	class connectToServerForQuestionnairesRunner implements Runnable {
		@Override
		public void run() {
			connectToServerForQuestionnaires();
		}
	}
	
	class connectToServerForPIStatementRunner implements Runnable {
		@Override
		public void run() {
			connectToServerForPIStatement();
		}
	}

	/**
	 * Counts finished steps for the horizontal dialog: interviewer mode goes 1 (shown), then 2 to
	 * 5 for UP, BL, UM and T1, matching max 5; the normal chain goes 1 to 4, matching max 4.
	 */
	private int progressStep = 0;

	/**
	 * Returns without any dialog when the ID isn't in the local server list.
	 */
	private void connectToServerForQuestionnairesInterviewerMode() {
		selectedServer = MetpexServersCDS.localServers.itemWithID(selectedServerID);
		if (selectedServer == null) return;

		HUD = null;
		HUD = new ProgressDialog(this);
		HUD.setTitle(R.string.metpex_list_retrieving);
		HUD.setIndeterminate(false);
		HUD.setCancelable(false);
		HUD.setCanceledOnTouchOutside(false);
		HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressStep = 0;
		HUD.setMax(5);

		HUD.show();
		++progressStep;
		HUD.setProgress(progressStep);

		// The profile questionnaire is requested without a campaign key or identifier; its reply
		// starts BL with the selected key as campaign identifier.
		wsClient_00_UP.servicePoint = selectedServer.questionnaireURI;
		wsClient_00_UP.campaignKey = null;
		wsClient_00_UP.campaignIdentifier = null;
		wsClient_00_UP.getQuestionnaire();
	}

	/**
	 * Asks the server for its consent statement for the selected campaign; the reply arrives in
	 * processHttpRequestResult.
	 */
	private void connectToServerForPIStatement() {
		selectedServer = MetpexServersCDS.localServers.itemWithID(selectedServerID);
		if (selectedServer == null) return;
		
		HUD = null;
		HUD = new ProgressDialog(this);
		HUD.setTitle(R.string.metpex_list_retrieving);
		HUD.setIndeterminate(true);
		HUD.setCancelable(false);
		HUD.setCanceledOnTouchOutside(false);
		HUD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		HUD.show();

		httpRequest = new HttpRequest();
		httpRequest.delegate = this;

		HttpRequestParams params = new HttpRequestParams();
		params.url = selectedServer.pistatementURI;
		params.addParam("campaignkey", selectedCampaignKey);

		httpRequest.execute(params);
	}

	//
	// HttpRequestResultListener implementation
	//
	@Override
	public void processHttpRequestResult(HttpRequestResult result) {
		// The spinner is closed before any outcome is shown.
		HUD.dismiss();

		if (result.success) {
			// The body is parsed as a multilingual string, and the text in the user's language is
			// rendered as HTML.
			MultilingualString consent = MultilingualString.fromXmlString(result.httpBody);

			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.dialog_consent, null);
			final CheckBox checkboxAgree = (CheckBox)dialogView.findViewById(R.id.checkbox_agree);
			TextView textView = (TextView)dialogView.findViewById(R.id.textview_body);

			String html = consent.getTextInUserLanguage();
			// From API level N the two-argument fromHtml is used; older systems use the
			// single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
			} else {
				textView.setText(Html.fromHtml(html));
			}

			// now present the consent in a dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this,
							android.R.style.Theme_DeviceDefault_Light_Dialog));
			builder.setTitle(sbNaviApplication.getAppContext().getString(R.string.metpex_settings_consent_title));
			builder.setView(dialogView);
			// The dialog has only this button, so the questionnaires are fetched only when the
			// agree box is checked; otherwise a warning is shown and the user must start from the
			// add row again.
			builder.setPositiveButton ("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (checkboxAgree.isChecked()) {
						// user agreement has been confirmed.
						// now get the questionnaires.
						runOnUiThread(new connectToServerForQuestionnairesRunner());
					}
					else {
						// warn the user.
						sbNaviApplication.showAlertBox(
								MetpexJourneysActivity.this,
								R.string.metpex_settings_msg_nouserconsent,
								R.string.metpex_message_warning,
								R.string.metpex_button_ok);
					}
				}
			});
			AlertDialog dlg = builder.create();
			dlg.show();
		}
		else {
			sbNaviApplication.showAlertBox(
					this,
					sbNaviApplication.getAppContext().getString(R.string.metpex_message_error),
					sbNaviApplication.getAppContext().getString(R.string.metpex_message_connectionerror),
					sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok));
		}
	}

	/**
	 * Normal mode skips the profile questionnaire and starts at BL with the selected key as
	 * campaign key.
	 */
	private void connectToServerForQuestionnaires() {
		selectedServer = MetpexServersCDS.localServers.itemWithID(selectedServerID);
		if (selectedServer == null) return;
		
		HUD = null;
		HUD = new ProgressDialog(this);
		HUD.setTitle(R.string.metpex_list_retrieving);
		HUD.setIndeterminate(false);
		HUD.setCancelable(false);
		HUD.setCanceledOnTouchOutside(false);
		HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressStep = 0;
		HUD.setMax(4);

		HUD.show();
		++progressStep;
		HUD.setProgress(progressStep);

		// Clearing the field makes request 200 attach the local profile questionnaire and mark the
		// journey as not interviewer mode.
		questionnaire_00_UP = null;

		wsClient_01_BL.servicePoint = selectedServer.questionnaireURI;
		wsClient_01_BL.campaignIdentifier = null;
		wsClient_01_BL.campaignKey = selectedCampaignKey;
		wsClient_01_BL.getQuestionnaire();
	}

	//
	// MetpexWSClientListener implementation
	//
	@Override
	public void metpexWSClientReturnedXml(MetpexWSClient wsClient, String xmlString) {
		// A null reply or one starting with "ERROR" closes the dialog and ends the chain; nothing
		// further is requested.
		if (xmlString == null) {
			HUD.dismiss();
			sbNaviApplication.showAlertBox(
					this,
					sbNaviApplication.getAppContext().getString(R.string.metpex_list_msg_errorconnectingtometpex),
					sbNaviApplication.getAppContext().getString(R.string.metpex_message_error),
					sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
					null, null, false, null, null, 0);
		}
		else if (xmlString.startsWith("ERROR")) {
			HUD.dismiss();
			sbNaviApplication.showAlertBox(
					this,
					xmlString,
					sbNaviApplication.getAppContext().getString(R.string.metpex_message_connectionerror),
					sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
					null, null, false, null, null, 0);
		}
		else {
			// Replies are told apart by client identity, and each branch resets and starts the
			// next client, so the order is fixed: UP, BL, UM, T1.
			if (wsClient == wsClient_00_UP) {
				HUD.setProgress(++progressStep);
				xml00_UP = new String(xmlString);
				questionnaire_00_UP = MetpexSurvey.surveyFromXmlString(xml00_UP);
				wsClient_01_BL.reset();
				wsClient_01_BL.servicePoint = selectedServer.questionnaireURI;
				wsClient_01_BL.campaignIdentifier = selectedCampaignKey;
				wsClient_01_BL.getQuestionnaire();
			}
			else if (wsClient == wsClient_01_BL) {
				HUD.setProgress(++progressStep);
				xml01_BL = new String(xmlString);
				questionnaire_01_BL = MetpexSurvey.surveyFromXmlString(xml01_BL);
				wsClient_02_UM.reset();
				wsClient_02_UM.servicePoint = selectedServer.questionnaireURI;
				// UM and T1 use the campaign key parsed from the BL reply rather than
				// selectedCampaignKey.
				wsClient_02_UM.campaignKey = questionnaire_01_BL.campaignKey;
				wsClient_02_UM.getQuestionnaire();
			}
			else if (wsClient == wsClient_02_UM) {
				HUD.setProgress(++progressStep);
				xml02_UM = new String(xmlString);
				questionnaire_02_UM = MetpexSurvey.surveyFromXmlString(xml02_UM);
				wsClient_03_T1.reset();
				wsClient_03_T1.servicePoint = selectedServer.questionnaireURI;
				wsClient_03_T1.campaignKey = questionnaire_01_BL.campaignKey;
				wsClient_03_T1.getQuestionnaire();
			}
			else if (wsClient == wsClient_03_T1) {
				HUD.setProgress(++progressStep);
				xml03_T1 = new String(xmlString);
				questionnaire_03_T1 = MetpexSurvey.surveyFromXmlString(xml03_T1);
				HUD.dismiss();
				
				// got all parts
				// present users with the introduction.
				Intent intent = new Intent(this, MetpexQuestionnairesActivity.class);
				intent.putExtra("startedModal", true); 
				intent.putExtra("allowIncompleteQuestionnaires", true);
				// The profile questionnaire is listed first only when it was downloaded, so the
				// list holds three or four surveys.
				ArrayList<MetpexSurvey> array = new ArrayList<MetpexSurvey>();
				if (questionnaire_00_UP != null) {
					array.add(questionnaire_00_UP);
				}
				array.add(questionnaire_01_BL);
				array.add(questionnaire_02_UM);
				array.add(questionnaire_03_T1);
				ParametersPasser.globalInstance().put("MetpexQuestionnairesActivity.questionnaires", array);
				startActivityForResult(intent, 200);
			}
		}
	}

	//
	// MetpexSurveyListener implementation.
	//

	@Override
	public void surveryFinished(MetpexSurvey survey, MetpexSurveyListener.SurveyDelegateFinishStatus result) {
		// Only a successful download is handled; any other status is ignored.
		switch (result) {
		case SurveyDelegateFinishStatusSuccess:
			// An update is written only when the web version beats both the local one and any
			// update file already saved: with local 3 and web 5, an update file at version 5
			// blocks the write while one at version 4 is replaced.
			if (survey.version > MetpexSurvey.questionnaire_UP_local().version) {
				Boolean shouldUpdate = true;
				File updateFile = survey.getUpdateFile();
				if (updateFile.exists()) {
					MetpexSurvey oldUpdateSurvey =MetpexSurvey.surveyFromXmlString(SbUtils.readFromFile(updateFile));
					if (survey.version <= oldUpdateSurvey.version) {
						shouldUpdate = false;
					}
				}
				if (shouldUpdate) {
					String xmlString = survey.toXmlString(true, 0, false);
					SbUtils.writeToFile(updateFile, xmlString);
					// The local questionnaire is refreshed right away so later profile checks use
					// the new version.
					MetpexSurvey.questionnaire_UP_local().updateFromCache();
					sbNaviApplication.showAlertBox(
							this,
							sbNaviApplication.getAppContext().getString(R.string.metpex_userprofile_update_text),
							sbNaviApplication.getAppContext().getString(R.string.metpex_userprofile_update_header),
							sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
							null, null, false, null, null, 0
							);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends one server's batch per call; HashMap iteration picks which server goes first, and an
	 * empty map ends the submission.
	 */
	private void submitNextJourneysBatch() {
		Iterator<String> iter = mJourneysToSubmit.keySet().iterator();
		if (iter.hasNext()) {
			String serverID = iter.next();
			ArrayList<MetpexJourney> journeys = mJourneysToSubmit.get(serverID);
			// Kept so the success handler knows which journeys to save.
			mJourneysBeingSubmitted = journeys;
			submitJourneys(serverID, journeys);
			mJourneysToSubmit.remove(serverID);
		}
	}

	private void submitPressed() {
		// check consent.
		if (!UserSettings.metpexConsentIsOK()) {
			sbNaviApplication.showAlertBox(
					this,
					R.string.metpex_message_nouserconsent,
					R.string.metpex_message_warning,
					R.string.metpex_button_ok);
			return;
		}

		// Submission is all-or-nothing: if any checked journey lacks required answers, nothing is
		// marked or sent.
		Boolean canSubmit = true;

		// check that all required questions are answered.
		for (GroupedTableDataItem item : sectionSurveysActive.mItemsList) {
			if (item.getChecked() &&
					item.userData != null &&
					item.userData.getClass().equals(MetpexJourney.class)) {

				MetpexJourney journey = (MetpexJourney)item.userData;
				if (!journey.hasAllRequiredAnswers()) {
					canSubmit = false;
				}
			}
		}

		// if we can submit, prepare the journeys' batches for each server.
		if (canSubmit) {
			mJourneysToSubmit.clear();
			for (GroupedTableDataItem item : sectionSurveysActive.mItemsList) {
				if (item.getChecked() && item.userData != null && item.userData.getClass().equals(MetpexJourney.class)) {
					MetpexJourney journey = (MetpexJourney)item.userData;
					// Journeys are marked submitted, dated and stamped with the app identity in
					// memory before sending; they are written to storage only after a successful
					// reply.
					journey.submittedFlag = true;
					journey.submissionDate = new Date();
					journey.appID = "ultinavi.android";
					journey.appName = "UltiNavi for Android";
					ArrayList<MetpexJourney> journeys;
					// Journeys are grouped by their own server ID, so checked journeys from two
					// servers become two calls.
					if (mJourneysToSubmit.containsKey(journey.serverID)) {
						journeys = mJourneysToSubmit.get(journey.serverID);
					}
					else {
						journeys = new ArrayList<MetpexJourney>();
						mJourneysToSubmit.put(journey.serverID, journeys);
					}
					journeys.add(journey);
				}
			}
			
			// start submitting the first batch.
			submitNextJourneysBatch();
		}
		else {
			sbNaviApplication.showAlertBox(
					this,
					R.string.metpex_list_msg_notallquestionsanswered,
					R.string.metpex_message_warning,
					R.string.metpex_button_ok);
		}
	}

	/**
	 * Indexed parameters get a 0-based suffix, for example journeyID0, journeyXml0, journeyID1,
	 * journeyXml1 for two journeys.
	 */
	static final String paramNameNumOfJourneys = "numOfJourneys";
	static final String paramNameJourneyID = "journeyID";
	static final String paramNameJourneyXml = "journeyXml";
	
	static final String paramNameNumOfRoutes = "numOfRoutes";
	static final String paramNameRouteName = "journeyRouteName";
	static final String paramNameRouteData = "journeyRouteData";
	
	static final String paramNameDevicePublicKey = "devicePublicKey";
	
	private String getSubmissionEvledexUserName() {
		// The stored login e-mail is sent only when the settings allow using those credentials;
		// otherwise the name is null.
		return (UserSettings.metpexUseEvledexCredentials() ? evledexUserEmailAddress : null);
	}
	
	/**
	 * Builds the parameter set for one server and starts the call; serverID has to be in the local
	 * server list for its service point to be found.
	 */
	private void submitJourneys(String serverID, ArrayList<MetpexJourney> journeys) {
		// configure http call
		MetpexServer server = MetpexServersCDS.localServers.itemWithID(serverID);
		evledexProtocol.setServicePoint(server.serviceURI);
		evledexProtocol.clearParameters();

		// add number of journeys to transmit
		evledexProtocol.addParameter(paramNameNumOfJourneys, journeys.size());
		
		// route files are looked up in the recordings directory.
		File recordingsDir = sbNaviApplication.getRecordingsDirFile();

		String interviewerID = UserSettings.metpexInterviewerID();
		String userName = getSubmissionEvledexUserName();
		
		// add journey data
		int i = 0;
		scusEarned = 0;
		for (MetpexJourney journey : journeys) {
			// actually update the interviewer ID and user name
			// with the current content of UserSettings.
			journey.evledexUserName = userName;
			journey.interviewerID = interviewerID;
			scusEarned += MetpexJourney.SCUS_EARNED_PER_ANSWER*journey.getNumberOfUserAnswers();
			evledexProtocol.addParameter(String.format("%s%d", paramNameJourneyID, i), journey.ID);
			evledexProtocol.addParameter(String.format("%s%d", paramNameJourneyXml, i), journey.toXmlString(false));
			++i;
		}
		
		// add all relevant routes files
		HashMap<String,File> routeFiles = new HashMap<String, File>();
		// Route files are gathered across all legs of the batch, kept only if they exist in the
		// recordings directory, and deduplicated by file name: two journeys naming the same file
		// send it once and count 1 route.
		for (MetpexJourney journey : journeys) {
			for (MetpexLeg leg : journey.legs) {
				if (leg.routeFile != null && leg.routeFile.length() > 0) {
					File file = new File(recordingsDir, leg.routeFile);
					if (file.exists() && !routeFiles.containsKey(leg.routeFile)) {
						routeFiles.put(leg.routeFile, file);
					}
				}
			}
		}
		evledexProtocol.addParameter(paramNameNumOfRoutes, routeFiles.size());
		i = 0;
		// Route indexes follow the map's iteration order, so name and data with the same index
		// always belong to the same file.
		for (Map.Entry<String, File> mapEntry : routeFiles.entrySet()) {
			String routeName = mapEntry.getKey();
			File routeFile = mapEntry.getValue();
			byte[] routeData = SbUtils.readFileToBytes(routeFile);
			evledexProtocol.addParameter(String.format("%s%d", paramNameRouteName, i), routeName);
			evledexProtocol.addParameter(String.format("%s%d", paramNameRouteData, i), routeData);
			++i;
		}

		prepareHttpSubmission(
				EvledexHttpProtocol.EvledexHttpProtocolVerb.MetpexSubmitJourneys,
				sbNaviApplication.getDeviceID(),
				true);
	}
	
	private void prepareHttpSubmission(
			EvledexHttpProtocol.EvledexHttpProtocolVerb theVerb,
			String deviceID,
			Boolean sendPublicKey) {
		// Indeterminate and not cancelable; it is closed in evledexHttpProtocolFinished.
		HUD = ProgressDialog.show(this, "Surveys Submission", "submitting ...", true, false);
		// The result arrives in evledexHttpProtocolFinished.
		evledexProtocol.sendCallWithVerb(theVerb, deviceID, sendPublicKey);
	}


	@Override
	public void evledexHttpProtocolFinished(
			EvledexHttpProtocol protocol,
			EvledexHttpProtocol.EvledexHttpProtocolVerb theVerb,
			EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) {
		// Only a successful submit call starts the next batch; on a Failure status the remaining
		// batches stay in mJourneysToSubmit until submitPressed clears the map.
		Boolean dismissHud = true;
		switch (status) {
		case Success:
			switch (theVerb) {
			case MetpexSubmitJourneys:
				// processSubmitJourneysResult returns true on every path shown, so the old dialog
				// is closed here before the next batch opens its own.
				if (processSubmitJourneysResult(protocol)) {
					HUD.dismiss();
				}
				// Skipping the final dismiss keeps the dialog that submitNextJourneysBatch may
				// have just opened for the next batch.
				dismissHud = false;
				submitNextJourneysBatch();
				break;
			default:
				break;
			}
			break;
		case Failure:
			sbNaviApplication.showAlertBox(this, protocol.errorMessage, "Error", "OK", null, null, false, null, null, 0);
			break;
		default:
			break;
		}
		if (dismissHud) {
			HUD.dismiss();
		}
	}

	/**
	 * Reports the server's answer to one batch and reloads the list from storage, whatever the
	 * outcome.
	 */
	private Boolean processSubmitJourneysResult(
			EvledexHttpProtocol protocol) {

		Boolean dismissHud = true;

		switch (protocol.responseStatus) {

		case Failure:
			sbNaviApplication.showAlertBox(
					this,
					protocol.protocolErrorMessage,
					"Submission Error",
					"OK",
					null, null, false, null, null, 0
					);
			break;

		case NetworkError:
			sbNaviApplication.showAlertBox(
					this,
					String.format(Locale.US, "error message:\n%s", protocol.protocolErrorMessage),
					"NETWORK ERROR",
					"OK",
					null, null, false, null, null, 0
					);
			break;

		case Success:
			// successful submission.
			// clear the submitter data of the submitted journeys.
			for (MetpexJourney journey : mJourneysBeingSubmitted) {
				journey.evledexUserName = null;
				journey.interviewerID = null;
				journey.save();
			}
			// With 3 answers per journey over two journeys, scusEarned is 6 times
			// SCUS_EARNED_PER_ANSWER, and that number replaces %NUMOFSCUS% in the message.
			if (scusEarned > 0) {
				sbNaviApplication.showAlertBox(
						this,
						sbNaviApplication.getAppContext().getString(R.string.metpex_list_msg_submissionsuccess_scusearned)
						.replace("%NUMOFSCUS%", String.format("%d", scusEarned)),
						sbNaviApplication.getAppContext().getString(R.string.metpex_message_success),
						sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok)
						);
			}
			else {
				sbNaviApplication.showAlertBox(
						this,
						R.string.metpex_list_msg_submissionsuccess,
						R.string.metpex_message_success,
						R.string.metpex_button_ok);
			}
			break;

		default:
			sbNaviApplication.showAlertBox(
					this,
					String.format(Locale.US, "error message:\n%s", protocol.protocolErrorMessage),
					"UNSPECIFIED ERROR",
					"OK",
					null, null, false, null, null, 0
					);
			break;
		}

		// refresh list
		MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
		journeys.loadJourneys();
		refreshJourneys();
		reloadData();

		return dismissHud;
	}
}
