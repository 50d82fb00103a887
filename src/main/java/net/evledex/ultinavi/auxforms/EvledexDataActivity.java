/*
 * Shows a grouped table with a weather radio group, one section per evledex data category and a
 * list of recorded trace and data files, and drives recording, replay, editing, deletion, email
 * and upload of those files from a footer toolbar. Toolbar handlers ask for confirmation through
 * sbNaviApplication.showAlertBox with a numeric alert ID, and alertDialogFinished switches on that
 * ID to do the work. The highlighted file is kept in selectedRoute or selectedData by the
 * item-click handler, while checked rows are re-read from sectionRecordings each time they are
 * needed. Uploads run one file at a time: uploadEvledexFiles sets up the shared counters and the
 * progress dialog, uploadEvledexFile sends one request, and evledexHttpProtocolFinished advances
 * the index and sends the next until the queue is done. In data mode, chosen by an intent extra,
 * the weather section and the trace recordings are left out, and recorded points use the
 * coordinates passed in the intent.
 */
package net.evledex.ultinavi.auxforms;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolResponseStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexRecorderBase;
import net.evledex.ultinavi.classes.EvledexRecorderData;
import net.evledex.ultinavi.classes.EvledexRecorderRoute;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.EvledexDataCategory;
import net.evledex.ultinavi.datamodels.EvledexDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Touch/selectable activity for the Evledex Data index.
 */
public class EvledexDataActivity
		extends TableViewActivity
		implements AlertDialogDelegate, EvledexHttpProtocolDelegate {

	/**
	 * Lets the anonymous click listeners in onCreate reach this activity's members and pass it as
	 * a context.
	 */
	private EvledexDataActivity				self						= this;

	/**
	 * Reassigned for every row that updateRecordingsList adds, so after a rebuild it refers only
	 * to the last row added.
	 */
	private GroupedTableDataItem			itemRecordings;
	/**
	 * The click handler clears both of these and then sets at most one. Deletes, check-all and a
	 * saved edit reset both to null, and the play button also sets selectedRoute.
	 */
	private EvledexRecorderRoute				selectedRoute				= null;
	private EvledexRecorderData				selectedData				= null;

	/**
	 * Filled by initCrypto from the application, after which its two algorithms configure
	 * evledexProtocol.
	 */
	private CryptoAlgorithmsPair			cryptoAlgos					= new CryptoAlgorithmsPair();
	private EvledexHttpProtocol				evledexProtocol				= null;
	/**
	 * Loaded once in initCrypto. A null email makes the upload confirmation (alert 200) show a
	 * login warning instead of uploading.
	 */
	private String							evledexUserEmailAddress		= null;
	private String							evledexUserPassword			= null;

	/**
	 * Parameter names for each upload request: the credentials come first, then the file bytes
	 * under the route or data name, chosen by the file's class.
	 */
	private static final String paramNameEmail = "email";
	private static final String paramNamePassword = "password";
	private static final String paramNameEvledexData = "sbdata";
	private static final String paramNameEvledexRoute = "sbroute";

	/**
	 * Created anew for each upload job. uploadEvledexFile advances it and
	 * evledexHttpProtocolFinished dismisses it when processing stops.
	 */
	private ProgressDialog		HUD										= null;
	/**
	 * Queue of the running upload job. Its indices are the keys of uploadErrors and the values of
	 * currentUploadRouteIndex, and uploadJobFinished sets it back to null.
	 */
	private ArrayList<EvledexRecorderBase>	filesForUpload									= null;
	private	HashMap<Integer, String>		uploadErrors									= new HashMap<Integer, String>();
	/**
	 * Index into filesForUpload of the file whose request is in flight. A finished job leaves it
	 * at -1.
	 */
	private int						currentUploadRouteIndex							= 0;
	private int						numOfSuccessfulUploads							= 0;

	/**
	 * Created only outside data mode, so in data mode it stays null and the radio handlers'
	 * identity checks never match it.
	 */
	private GroupedTableDataSection				secWeather;

	private GroupedTableDataSection				secHazards;
	private GroupedTableDataSection				secMapData;

	/**
	 * Emptied and refilled by every updateRecordingsList call. All the check counters, the
	 * multi-delete and check-all walk its mItemsList.
	 */
	private GroupedTableDataSection				sectionRecordings;
	
	private	ImageButton				mButtonRec;
	private	ImageButton				mButtonStop;
	private	ImageButton				mButtonPlay;

	private	ImageButton				mButtonEdit;
	private	ImageButton				mButtonDelete;
	private	ImageButton				mButtonDownload;
	private	ImageButton				mButtonUpload;
	private	ImageButton				mButtonEmail;
	private	ImageButton				mButtonCheck;

	/**
	 * Read from the intent in onCreate. The two coordinates are only read when this is true and
	 * otherwise stay 0.0.
	 */
	private	boolean					mEvledexDataMode								= false;
	private	double					mEvledexDataModeLatitude						= 0.0;
	private	double					mEvledexDataModeLongitude					= 0.0;

	/**
	 * inits the Crypto algorithms (used with upload/download functions)
	 */
	private void initCrypto()
	{
		// Must fill cryptoAlgos before its fields are read by the protocol constructor below.
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		evledexProtocol = new EvledexHttpProtocol("https://navi-service.example/webservice/",
				cryptoAlgos.encryptionAlgorithm,
				cryptoAlgos.signingAlgorithm);
		// Protocol results come back through evledexHttpProtocolFinished.
		evledexProtocol.delegate = this;

		// The stored account is copied into the two fields that every upload request sends as
		// parameters.
		LoginCredentials sbCreds = new LoginCredentials();
		sbNaviApplication.loadEvledexCredentials(sbCreds);
		evledexUserEmailAddress = sbCreds.email;
		evledexUserPassword = sbCreds.password;
	}

	/**
	 * Looks up the buttons of the footer toolbar.
	 */
	private void findViewsById()
	{
		mButtonRec = (ImageButton)findViewById(R.id.button_record);
		mButtonStop = (ImageButton)findViewById(R.id.button_stop);
		mButtonPlay = (ImageButton)findViewById(R.id.button_play);
		
		mButtonEdit = (ImageButton)findViewById(R.id.button_edit);
		mButtonDelete = (ImageButton)findViewById(R.id.button_delete);
		mButtonDownload = (ImageButton)findViewById(R.id.button_download);
		mButtonUpload = (ImageButton)findViewById(R.id.button_upload);
		mButtonEmail = (ImageButton)findViewById(R.id.button_email);
		mButtonCheck = (ImageButton)findViewById(R.id.button_check);
	}

	/**
	 *	Creates elements in the grouped table data. Assigns functions to the buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Sets up the toolbar, the table sections and the protocol. Recordings are listed last
		// because updateRecordingsList needs sectionRecordings to exist.
		super.onCreate(savedInstanceState);

		// The footer layout has to be in place before findViewsById, because the toolbar buttons
		// are looked up inside it.
		setFooter(R.layout.activity_evledex_data_footer);

		Intent intent = getIntent();
		// The mode is written back into resultData so that whoever receives the result can tell
		// which mode it came from.
		mEvledexDataMode = intent.getBooleanExtra("sboingdatamode", false);
		resultData.putExtra("sboingdatamode", mEvledexDataMode);
		if (mEvledexDataMode == true)
		{
			mEvledexDataModeLatitude = intent.getDoubleExtra("evledexDataModeLatitude", 0.0);
			mEvledexDataModeLongitude = intent.getDoubleExtra("evledexDataModeLongitude", 0.0);
		}
			
		// Normal mode offers Cancel/Update. Data mode hides the left button, so
		// leftButtonPressed's discard prompt cannot be reached from that button there.
		if (mEvledexDataMode == false)
		{
			setButtonLeftText("Cancel");
			setButtonRightText("Update");
			setMainTitle("evledex data");
		}
		else
		{
			setButtonLeftVisible(false);
			setButtonRightText("Done");
			setMainTitle("Add EVLEDEX Info");
		}
		
		findViewsById();
		
		mButtonRec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recorderRecord();
			}
		});
		mButtonStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recorderStop();
			}
		});
		mButtonPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GroupedTableDataItem	currItem = null;
				// Replay needs a highlighted row whose userData class is exactly
				// EvledexRecorderRoute. A data file or a category row falls through to the toast.
				currItem = self.getSelectedItem();
				
				if ((currItem != null) && (currItem.userData.getClass().equals(EvledexRecorderRoute.class)))
				{
					selectedRoute = (EvledexRecorderRoute)currItem.userData;

					// Replay starts only when the route recorder is idle and this route is not
					// being recorded. Otherwise the click does nothing and shows no message.
					if (	  (sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateIdle) 
							&&(selectedRoute.recordingNow == false)
							)
					{
						// Any replay already running is stopped before the replayer is pointed at
						// the new trace and started.
						if (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle)
							sbNaviApplication.routeReplayer.stop();
						sbNaviApplication.routeReplayer.sourceType = RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceTraceRecording;
						sbNaviApplication.routeReplayer.trace = selectedRoute;
						sbNaviApplication.routeReplayer.start();

						// Closes through the base handler, skipping the settings save in this
						// class's rightButtonPressed.
						self.superRightButtonPressed();
					}
				}
				else
				{
					Toast.makeText(sbNaviApplication.getAppContext(),  
								String.format("Select a trace recording first!"), 
								Toast.LENGTH_LONG).show();
				}
			}
		});
		
		mButtonEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editSelectedRoute();
			}
		});
		mButtonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				routesDelete();
			}
		});
		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(self, "not implemented", Toast.LENGTH_SHORT).show();
			}
		});
		mButtonUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				routesUpload();
			}
		});
		mButtonEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				routesEmail();
			}
		});
		mButtonCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				routesCheck();
			}
		});

		// Init Crypto stuff here //
		initCrypto();

		/// weather conditions section
		// Here we add a Section (GroupedTableDataSection) to the tableData object.
		// The section has type "GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection".
		if (mEvledexDataMode == false)
		{
			// Each item's position in this section is matched against
			// UserSettings.WeatherConditions through ordinal() in OnGetValueForRadioSelection and
			// FromInt(groupID) in OnGroupedTableDataSectionRadioChanged, so reordering these four
			// changes which setting each one stands for.
			secWeather = tableData.addSection("WEATHER CONDITIONS", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
			// Here we add Items in the previously added sections.
			secWeather.addRadioSelection("Sunshine", null, R.drawable.icon_sun);
			secWeather.addRadioSelection("Raining", null, R.drawable.icon_rain);
			secWeather.addRadioSelection("Snowing", null, R.drawable.icon_snow);
			secWeather.addRadioSelection("Dangerous Driving Conditions", null, R.drawable.icon_danger);
		}
		
		/// evledex data sections //
		for (EvledexDataSection aSection : sbNaviApplication.evledexDataSections)
		{
			GroupedTableDataSection tblsec = null;
			// Each application data section becomes an upper-case table section with one row per
			// category.
			tblsec = tableData.addSection(aSection.name.text.toUpperCase(), null, 
										  GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
			GroupedTableDataItem		currItem = null;
			for (EvledexDataCategory aCat : aSection.categories)
			{
				currItem = tblsec.addSimpeItem(aCat.name.text, null, aCat.imageResourceID, true);
				// The category stored as userData is what OnGroupedTableDataSectionItemClick uses
				// to open EvledexDetailsActivity.
				currItem.userData = aCat;
			}
		}
		
		/// evledex files
		sectionRecordings = tableData.addSection("EVLEDEX DATA FILES", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);		
		updateRecordingsList();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true lets the menu built by the base class be shown.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/** 
	 * Updates the list of recorded routes and data points here
	 */
	private void updateRecordingsList()
	{
		//	Rebuild the recording list //
		sectionRecordings.empty();

		//	Add the currently recording data file //
		sbNaviApplication.evledexDataRecorder.forceRereadCurrentFile();	// we need to force reread to get changes
		// The current data file is always the first row. Its subtitle always says "not uploaded",
		// and it can be checked and deleted like any stored data file.
		EvledexRecorderData rd = sbNaviApplication.evledexDataRecorder.getCurrentFile();
		// Adds the current data file's row, showing its point count in the subtitle.
		itemRecordings = sectionRecordings.addSimpeItem(rd.label(), String.format("%d points - %s", rd.numOfPoints, "not uploaded"), R.drawable.icon_evledex_data, false);
		itemRecordings.userData = rd;
		itemRecordings.setCanDelete(true);
		itemRecordings.setCanBeChecked(true);
		itemRecordings.setKeepSelection(true);
		
		if (mEvledexDataMode == false)
		{
			//	Add the trace recordings; count those not being recorded right now //
			int numOfRouteFiles = 0;
			// First pass: counts the finished route files, leaving out the one the recorder is
			// writing or has paused. For example, 3 files with one recording gives 2.
			EvledexRecorderRoute[] rf = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles();
			for (EvledexRecorderRoute aRoute : rf)
			{
				// The recorder's file path is matched to a route by suffix (endsWith) against that
				// route's recordFile.
				if (sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording)
					if (sbNaviApplication.evledexRoutesRecorder.recordFile.endsWith(aRoute.recordFile))
						continue;
				if (sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStatePaused)
					if (sbNaviApplication.evledexRoutesRecorder.recordFile.endsWith(aRoute.recordFile))
						continue;
				numOfRouteFiles++;
			}
			for (EvledexRecorderRoute aRoute : rf)
			{
				// Defaults for a finished route: no icon (0), and the flags are set further down.
				String subtext = null;
				int iconResID = 0;
				boolean canDelete = false;
				boolean canBeChecked = false;

				// The route being recorded shows a record icon and can be neither checked nor
				// deleted, so the check counters, check-all and multi-delete all skip it.
				if (sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording)
					if (sbNaviApplication.evledexRoutesRecorder.recordFile.endsWith(aRoute.recordFile))
					{
						iconResID = R.drawable.icon_record;
						subtext = "currently recording ...";
						canBeChecked = canDelete = false;
					}
				
				// Only reached when the recording case above did not match, so a single route is
				// never labelled both recording and paused.
				if (subtext == null)
				{
					if (sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStatePaused)
					if (sbNaviApplication.evledexRoutesRecorder.recordFile.endsWith(aRoute.recordFile))
					{
						iconResID = R.drawable.icon_recordpaused;
						subtext = "recording paused ...";
						canBeChecked = canDelete = false;
					}
				}
				
				if (subtext == null)
				{
					// Finished routes get checkboxes only when there are at least two of them. A
					// lone finished route can still be highlighted and deleted, but not checked.
					canBeChecked = (numOfRouteFiles > 1);
					canDelete = true;
					if (aRoute.hasBeenUploaded)
					{
						// The upload date is shown as day/month/year with a 24-hour time.
						String uploadDateString = SbUtils.dateString(aRoute.uploadDate, "dd/MM/yyyy HH:mm:ss");
						subtext = String.format("%d points - uploaded on %s", aRoute.numOfPoints, uploadDateString);
					}
					else
					{
						subtext = String.format("%d points - not uploaded", aRoute.numOfPoints);
					}
				}
				
				itemRecordings = sectionRecordings.addSimpeItem(aRoute.label(), subtext, iconResID, false);
				itemRecordings.setCanBeChecked(canBeChecked);
				itemRecordings.setCanDelete(canDelete);
				itemRecordings.setKeepSelection(true);
				itemRecordings.userData = aRoute;
			}
		}		
		
		//	Add evledex data recordings //
		EvledexRecorderData[] rf = sbNaviApplication.evledexDataRecorder.getRecordingFiles();
		for (EvledexRecorderData aData : rf)
		{
			// Subtitle shows the point count and either the upload date or "not uploaded",
			// following hasBeenUploaded.
			itemRecordings = sectionRecordings.addSimpeItem(aData.label(), (aData.hasBeenUploaded ? String.format("%d points - uploaded on %s", aData.numOfPoints, SbUtils.dateString(aData.uploadDate, "dd/MM/yyyy HH:mm:ss")) : String.format("%d points - not uploaded", aData.numOfPoints)), R.drawable.icon_evledex_data_gray, false);
			itemRecordings.setCanBeChecked(true);
			itemRecordings.setCanDelete(true);
			itemRecordings.setKeepSelection(true);
			itemRecordings.userData = aData;
		}
		// Update the STOP/PAUSE buttons
		updateRecordButtons();
		// ReloadData //
		reloadData();
	}

	/**
	 * Updates the main buttons
	 */
	private void updateRecordButtons()
	{
		getNumOfCheckableRoutes();
		getNumOfCheckedRoutes();
		getNumOfCheckedData();
		getNumOfCheckedUploadableRoutes();
		getNumOfCheckedUploadableData();

		// The record button image shows the action that recorderRecord will take next: pause while
		// recording, resume while paused, record while idle.
		switch (sbNaviApplication.evledexRoutesRecorder.state())
		{
		case EvledexRecorderStateRecording:
			mButtonRec.setImageResource(R.drawable.button_pause);
			break;
		case EvledexRecorderStatePaused:
			mButtonRec.setImageResource(R.drawable.button_grey_resumerec);
			break;
		case EvledexRecorderStateIdle:
			mButtonRec.setImageResource(R.drawable.button_grey_rec);
			break;
		}
	}

	/**
	 * 
	 * @return	the number of checked data
	 */
	private int getNumOfCheckedData()
	{
		// Counts rows whose userData class is exactly EvledexRecorderData and that are both
		// checkable and checked. The current data file's row is included.
		int numOfCheckedData = 0;
		for (GroupedTableDataItem i : sectionRecordings.mItemsList)
			if (i.userData.getClass().equals(EvledexRecorderData.class))			
				if (i.CanBeChecked() == true && i.mChecked == true)
					numOfCheckedData++;
		return numOfCheckedData;
	}
	
	/**
	 * 
	 * @return	the number of checked routes
	 */
	private int getNumOfCheckedRoutes()
	{
		// Same count as getNumOfCheckedData, but for rows holding an EvledexRecorderRoute. Rows
		// for the route being recorded are not checkable, so they never count.
		int numOfCheckedRoutes = 0;
		for (GroupedTableDataItem i : sectionRecordings.mItemsList)
			if (i.userData.getClass().equals(EvledexRecorderRoute.class))			
				if (i.CanBeChecked() == true && i.mChecked == true)
					numOfCheckedRoutes++;
		return numOfCheckedRoutes;
	}
	
	/**
	 * 
	 * @return	the number of checked data
	 */
	private int getNumOfCheckedUploadableData()
	{
		// Like getNumOfCheckedData, but leaves out files already marked hasBeenUploaded.
		int numOfCheckedData = 0;
		for (GroupedTableDataItem i : sectionRecordings.mItemsList)
			if (i.userData.getClass().equals(EvledexRecorderData.class))			
				if (i.CanBeChecked() == true && i.mChecked == true)
				{
					EvledexRecorderData sdInfo = (EvledexRecorderData)i.userData;
					if (!sdInfo.hasBeenUploaded)
						numOfCheckedData++;
				}
		return numOfCheckedData;
	}
	
	
	/**
	 * 
	 * @return	the number of checked routes
	 */
	private int getNumOfCheckedUploadableRoutes()
	{
		// Like getNumOfCheckedRoutes, but leaves out routes already marked hasBeenUploaded.
		int numOfCheckedRoutes = 0;
		for (GroupedTableDataItem i : sectionRecordings.mItemsList)
			if (i.userData.getClass().equals(EvledexRecorderRoute.class))			
				if (i.CanBeChecked() == true && i.mChecked == true)
				{
					EvledexRecorderRoute sdInfo = (EvledexRecorderRoute)i.userData;
					if (!sdInfo.hasBeenUploaded)
						numOfCheckedRoutes++;
				}
		return numOfCheckedRoutes;
	}
	
	

	/**
	 * 
	 * @return	the number of checkable routes and data files
	 */
	private int getNumOfCheckableRoutes()
	{
		// Counts checkable rows of both kinds, routes and data files. routesCheck compares this
		// total with the checked total of both kinds.
		int numOfCheckable = 0;
		for (GroupedTableDataItem i : sectionRecordings.mItemsList)
		{
			if (i.userData.getClass().equals(EvledexRecorderRoute.class))
			{
				if (i.CanBeChecked() == true)
				{
					numOfCheckable++;
				}
			}
			else if (i.userData.getClass().equals(EvledexRecorderData.class))
			{
				if (i.CanBeChecked() == true)
				{
					numOfCheckable++;
				}
			}
		}
		return numOfCheckable;
	}

	/**
	 * 
	 * @return	the checked routes
	 */
	private ArrayList<EvledexRecorderRoute> getCheckedRoutes()
	{
		// Returns the checked routes in list order, whether or not they have been uploaded. The
		// email flow uses it.
		ArrayList<EvledexRecorderRoute> tempData = new ArrayList<EvledexRecorderRoute>();
		for (GroupedTableDataItem i : sectionRecordings.mItemsList)
			if (i.userData.getClass().equals(EvledexRecorderRoute.class))			
				if (i.CanBeChecked() == true && i.mChecked == true)
					tempData.add((EvledexRecorderRoute)i.userData);
		return tempData;
	}

	/**
	 * 
	 * @return	the checked data files that have not been uploaded yet
	 */
	private ArrayList<EvledexRecorderData> getCheckedUploadableData()
	{
		// Returns the checked data files not yet uploaded, in list order. Upload adds these after
		// the routes.
		ArrayList<EvledexRecorderData> tempData = new ArrayList<EvledexRecorderData>();
		for (GroupedTableDataItem i : sectionRecordings.mItemsList)
			if (i.userData.getClass().equals(EvledexRecorderData.class))			
				if (i.CanBeChecked() == true && i.mChecked == true)
				{
					EvledexRecorderData sdInfo = (EvledexRecorderData)i.userData;
					if (!sdInfo.hasBeenUploaded)
						tempData.add((EvledexRecorderData)i.userData);
				}
		return tempData;
	}
	

	/**
	 * 
	 * @return	the checked routes that have not been uploaded yet
	 */
	private ArrayList<EvledexRecorderRoute> getCheckedUploadableRoutes()
	{
		// Returns the checked routes not yet uploaded, in list order.
		ArrayList<EvledexRecorderRoute> tempData = new ArrayList<EvledexRecorderRoute>();
		for (GroupedTableDataItem i : sectionRecordings.mItemsList)
			if (i.userData.getClass().equals(EvledexRecorderRoute.class))			
				if (i.CanBeChecked() == true && i.mChecked == true)
				{
					EvledexRecorderRoute sdInfo = (EvledexRecorderRoute)i.userData;
					if (!sdInfo.hasBeenUploaded)
						tempData.add((EvledexRecorderRoute)i.userData);
				}
		return tempData;
	}
	

	/**
	 * Method called by some alerts
	 * @param	alert the dialogInterface class
	 * @param	alertID the ID of the alert
	 * @param	PositiveButtonPressed the PositiveButton was pressed
	 * @param	NeutralButtonPressed the NeutralButtonPressed was pressed
	 * @param	userText the userText
	 */
	public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText)
	{
		// Each case matches the alert ID given to the showAlertBox call that opened the dialog:
		// 100 from leftButtonPressed, 200 from routesUpload, 300 and 400 from routesDelete, and
		// 600 from routesEmail.
		switch (alertID)
		{
		//	Confirm discarding unsaved changes //
		case 100:
			// Discarding reloads the saved settings before closing, so in-memory weather changes
			// are dropped.
			if (PositiveButtonPressed)
				reallyCancelledSave();
			break;

		//	Upload confirm //
		case 200:
			if (!PositiveButtonPressed) break;
			
			//	Do the upload //
			{
				// Credentials are only checked once the user has confirmed, so the login warning
				// replaces the upload.
				if (evledexUserEmailAddress == null)
				{
					sbNaviApplication.showAlertBox(this, "You must login with your evledex account in order to upload your data. Go to Settings and select 'User account'", "Warning", "OK");
					break;
				}
				//	Check which traces and/or data were selected to upload //
				{
					// Routes are queued before data files. Progress and the error list follow this
					// order, because the errors are keyed by queue position.
					ArrayList<EvledexRecorderRoute> crl = getCheckedUploadableRoutes();
					ArrayList<EvledexRecorderData> cdl = getCheckedUploadableData();
					ArrayList<EvledexRecorderBase> filesToUpload = new ArrayList<EvledexRecorderBase>();
					for (EvledexRecorderRoute i : crl)
					{
						filesToUpload.add(i);
					}
					for (EvledexRecorderData i : cdl)
					{
						filesToUpload.add(i);
					}
					// With nothing uploadable checked, the highlighted file is used if it has not
					// been uploaded. A highlighted route takes priority over highlighted data.
					if ((filesToUpload.size() == 0) && (selectedRoute != null) && (selectedRoute.hasBeenUploaded == false))
						filesToUpload.add(selectedRoute);
					else if ((filesToUpload.size() == 0) && (selectedData != null) && (selectedData.hasBeenUploaded == false))
						filesToUpload.add(selectedData);
					if (filesToUpload.size() > 0)
						uploadEvledexFiles(filesToUpload);
					else
					{
						sbNaviApplication.showAlertBox(this, "Select a trace or EVLEDEX data file first", "Warning", "OK");
					}
				}
			}
			break;

		//	Delete confirm (single route/data file) //
		case 400:
			if (!PositiveButtonPressed) break;
			// Deletes the highlighted file only. Removing a data file also calls
			// cacheSubmittedEdges after the recording is gone.
			if ((selectedRoute != null) || (selectedData != null))
			{
				if (selectedRoute != null)	sbNaviApplication.evledexRoutesRecorder.deleteRecording(selectedRoute.recordFile);
				else if (selectedData != null)
				{
					sbNaviApplication.evledexDataRecorder.deleteRecording(selectedData.recordFile);
					sbNaviApplication.reverseOneWaysDetector.cacheSubmittedEdges();
				}
				// Clearing the table selection and both selection fields before the rebuild keeps
				// later actions from acting on a row that no longer exists.
				tableData.selectedListIndex = -1;
				selectedRoute = null;
				selectedData = null;
				updateRecordingsList();
				reloadData();
			}
			break;

			// delete multiple confirm
		case 300:
			if (!PositiveButtonPressed) break;

			// Deletes every checked file of either kind. The list is rebuilt only after the loop,
			// so the loop walks the rows as they were when the user confirmed.
			for (GroupedTableDataItem i : sectionRecordings.mItemsList)
				if (i.userData.getClass().equals(EvledexRecorderRoute.class))			
				{
					if (i.CanBeChecked() == true && i.mChecked == true)
					{
						EvledexRecorderRoute rtInfo = (EvledexRecorderRoute)i.userData;
						sbNaviApplication.evledexRoutesRecorder.deleteRecording(rtInfo.recordFile);
					}					
				}
				else if (i.userData.getClass().equals(EvledexRecorderData.class))			
				{
					if (i.CanBeChecked() == true && i.mChecked == true)
					{
						EvledexRecorderData dtInfo = (EvledexRecorderData)i.userData;
						sbNaviApplication.evledexDataRecorder.deleteRecording(dtInfo.recordFile);
						sbNaviApplication.reverseOneWaysDetector.cacheSubmittedEdges();
					}
				}

			tableData.selectedListIndex = -1;
			selectedRoute = null;
			selectedData = null;
			updateRecordingsList();
			reloadData();
			break;
			
		//	Email routes //
		case 600:
			if (PositiveButtonPressed)
			{
				// Emails the checked routes, or the highlighted route when none is checked. With
				// neither, nothing is sent.
				ArrayList<EvledexRecorderRoute> cl = getCheckedRoutes();
				if (cl.size() == 0 && selectedRoute != null)
					cl.add(selectedRoute);
				if (cl.size() > 0)
					emailRoutes(cl);
			}
			break;
		}//switch
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Both child screens are matched by the Math.abs hash codes of their classes, the same
		// values passed to startActivityForResult.
		super.onActivityResult(requestCode, resultCode, data);
		// The request code must be the same Math.abs(hashCode()) value used in
		// startActivityForResult in editSelectedRoute.
		if (requestCode == Math.abs(TraceEditActivity.class.hashCode()))
		{
			// The route handed over in ParametersPasser is removed whatever the editor returned.
			ParametersPasser.globalInstance().remove("TraceEditActivity.originalRoute");
			if (data != null)
			{
				if (data.getBooleanExtra("didSaveChanges", false) == true)
				{
					// A saved edit changes the file contents, so the selection is cleared and the
					// list rebuilt to show fresh point counts.
					tableData.selectedListIndex = -1;
					selectedRoute = null;
					selectedData = null;
					updateRecordingsList();
					reloadData();
				}
				String action = data.getStringExtra("action");
				if ((action != null) && action.equals("showOnMap"))
				{
					double lat, lon;
					// 9999.0 marks a missing coordinate. For example, a result without
					// selectedPointLon gives lon 9999.0, and nothing is forwarded.
					lat = data.getDoubleExtra("selectedPointLat", 9999.0);
					lon = data.getDoubleExtra("selectedPointLon", 9999.0);
					if (lat < 9999.0 && lon < 9999.0)
					{
						resultData.putExtra("action", "showEvledexPointOnMap");
						resultData.putExtra("selectedPointLat", lat);
						resultData.putExtra("selectedPointLon", lon);

						// The base handler is called directly, so this activity closes with
						// resultData carrying the map action and skips its own settings save.
						super.rightButtonPressed();
					}
				}
			}
		}
		else if (requestCode == Math.abs(EvledexDetailsActivity.class.hashCode()))
		{
			// Both keys put in OnGroupedTableDataSectionItemClick are removed whatever the details screen returned.
			ParametersPasser.globalInstance().remove("EvledexDetailsActivity.loadedCategory");
			ParametersPasser.globalInstance().remove("EvledexDetailsActivity.loadedPin");
			if (data != null && data.getBooleanExtra("resAnswerWasGiven", false) == true)
			{
				//	Read the response from the EvledexDetailsActivity //
				int resMainType = data.getIntExtra("resMainType", 0);
				int resSubType = data.getIntExtra("resSubType", 0);
				int resDirection = data.getIntExtra("resDirection", 0);
				data.getBooleanExtra("resHasText", false);
				String resInfoText = data.getStringExtra("resInfoText");
				if (resMainType > 0)
				{
					Location currLocation;
					// Normal mode uses the best current fix, which can be null and ends in the
					// toast below. Data mode builds a GPS-provider fix at the intent coordinates,
					// stamped with the current time.
					if (mEvledexDataMode == false)
						currLocation = sbNaviApplication.locationListener.getCurrentBestLocation();
					else
					{
						currLocation = new Location(LocationManager.GPS_PROVIDER);
						currLocation.setTime((new Date()).getTime());
						currLocation.setLatitude(mEvledexDataModeLatitude);
						currLocation.setLongitude(mEvledexDataModeLongitude);
					}
					
					if (currLocation != null)
					{
						// A non-empty info text records an info point; otherwise a plain point of
						// interest with the same type, subtype and direction is recorded.
						if (SbUtils.stringIsNotEmpty(resInfoText))
							sbNaviApplication.evledexDataRecorder.recordInfoPoint(currLocation, resMainType, resSubType, resDirection, resInfoText);
						else
							sbNaviApplication.evledexDataRecorder.recordPointOfInterest(currLocation, resMainType, resSubType, resDirection);
						// Rebuilding the list refreshes the current data file's row with its new
						// point count.
						updateRecordingsList();
						reloadData();
					}
					else
					{
						Toast.makeText(this, "no valid GPS location", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(this, "Invalid selection", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	
	/**
	 *	Starts, pauses or resumes the route recording (record button)
	 */
	private void recorderRecord()
	{
		// Recording and pausing toggle each other, and idle starts recording. Only recorderStop
		// returns the recorder to idle.
		switch (sbNaviApplication.evledexRoutesRecorder.state())
		{
		case EvledexRecorderStateRecording:
			sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStatePaused);
			break;
		case EvledexRecorderStatePaused:
			sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording);
			break;
		case EvledexRecorderStateIdle:
			sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording);
			break;
		}
		updateRecordingsList();
		reloadData();
	}
	/**
	 * Stops the recording of the route (stop button)
	 */
	private void recorderStop()
	{
		// Pressing stop while idle does nothing. Otherwise the recorder goes idle and the list is
		// rebuilt, which updates the record button image.
		if (sbNaviApplication.evledexRoutesRecorder.state() != EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateIdle)
		{
			sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateIdle);
			updateRecordingsList();
			reloadData();
		}
	}



	/**
	 *	Edit selected route or data file (edit button)
	 */
	private void editSelectedRoute()
	{
		//	Show route editor //
		if ((selectedRoute != null) && ( selectedRoute.recordingNow == false))
		{
			Intent intent = new Intent(self, TraceEditActivity.class);
			ParametersPasser.globalInstance().put("TraceEditActivity.originalRoute", selectedRoute);
			startActivityForResult(intent, Math.abs(TraceEditActivity.class.hashCode()));
		}
		else if (selectedData != null)
		{
			Intent intent = new Intent(self, TraceEditActivity.class);
			ParametersPasser.globalInstance().put("TraceEditActivity.originalRoute", selectedData);
			startActivityForResult(intent, Math.abs(TraceEditActivity.class.hashCode()));
		}
	}
	/**
	 * Deletes the checked or selected files (delete button)
	 */
	private void routesDelete()
	{
		// Checked files take priority over the highlighted one. For example, 2 routes and 1 data
		// file checked asks to delete "the 3 selected files" (alert 300).
		int numOfCheckableRoutes = getNumOfCheckableRoutes();
		int numOfCheckedRoutes = getNumOfCheckedRoutes();
		int numOfCheckedData = getNumOfCheckedData();
		//	If 'some' routes are checked, delete all of them //
		if ((numOfCheckableRoutes > 0 ) && (numOfCheckedRoutes + numOfCheckedData > 0))
		{
			int toDelete = numOfCheckedRoutes + numOfCheckedData;
			sbNaviApplication.showAlertBox(this, String.format("Are you sure you want to delete the %d selected files?", toDelete), "Confirmation", "Delete", "Cancel", null, false, null, self, 300);
		}
		//	Otherwise see if we have a selected item to delete //
		else if ((selectedRoute != null) || (selectedData != null))
		{
			sbNaviApplication.showAlertBox(this, "Are you sure you want to delete the selected file?", "Confirmation", "Delete", "Cancel", null, false, null, self, 400);
		}
		else
		{
			sbNaviApplication.showAlertBox(this, "Select a trace or EVLEDEX data file first", "Warning", "OK");
		}
	}
	/**
	 * Checks all checkable files, or unchecks them if all are already checked (check button)
	 */
	private void routesCheck()
	{
		// Checks every checkable row while fewer than all are checked, and unchecks all when all
		// are. For example, 2 of 4 checked gives all 4 checked, and 4 of 4 gives none.
		int numOfCheckableRoutes = getNumOfCheckableRoutes();
		int numOfCheckedRoutes = getNumOfCheckedRoutes();
		int numOfCheckedData = getNumOfCheckedData();
		int numOfChecked = numOfCheckedRoutes + numOfCheckedData;
		boolean doCheck = (numOfChecked < numOfCheckableRoutes);
		for (GroupedTableDataItem i : sectionRecordings.mItemsList)
		{
			if (i.userData.getClass().equals(EvledexRecorderRoute.class))
			{
				if (i.CanBeChecked() == true)
					i.mChecked = doCheck;
			}
			else if (i.userData.getClass().equals(EvledexRecorderData.class))
			{
				if (i.CanBeChecked() == true)
					i.mChecked = doCheck;
			}
		}
		// Redraws the table for the new check marks. Clearing the highlight makes delete, upload
		// and email act on the checks alone.
		notifyDataSetChanged();
		selectedRoute = null;
		selectedData = null;
	}

	/**
	 * 
	 * @param mRoutesToEmail	the routes to email
	 */
	private void emailRoutes(ArrayList<EvledexRecorderRoute> mRoutesToEmail)
	{
		// An empty list returns at once. Otherwise the subject and body switch between singular
		// and plural wording on the route count.
		if (mRoutesToEmail.size() == 0) return;
		String mySubject;
		String myText;

		if (mRoutesToEmail.size() == 1)
		{
			mySubject = String.format("evledex trace route: '%s'", mRoutesToEmail.get(0).label());
		}
		else
		{
			mySubject = String.format("emailing %d evledex trace routes", mRoutesToEmail.size());
		}

		if (mRoutesToEmail.size() > 1)
			myText = String.format("%d evledex trace route files are attached", mRoutesToEmail.size());
		else
			myText = "A evledex trace route file is attached";


		ArrayList<String> assets = new ArrayList<String>();
		for (EvledexRecorderRoute aRoute : mRoutesToEmail)
		{
			// Each route contributes its file path as one attachment.
			assets.add(new String(aRoute.filePath));
		}

		SbUtils.sendEmailWithMultipleAttachments(this, null, null, null, mySubject, myText, assets);
	}

	/**
	 * Emails the routes
	 */
	private void routesEmail()
	{
		// The count shown in the confirmation falls back to 1 for a highlighted route when none is
		// checked.
		int numOfCheckedRoutes = getNumOfCheckedRoutes();
		if (numOfCheckedRoutes == 0 && selectedRoute != null) numOfCheckedRoutes = 1;

		// Only for gold and up
		if (sbNaviApplication.featureLimits.onlyForGoldOrHigher(true, this))
			return;

		// Offline ends with a warning. Any other status names the connection type in the
		// confirmation, which opens alert 600.
		SbUtils.ConnectivityStatus conStatus = SbUtils.isOnline();
		if (conStatus == SbUtils.ConnectivityStatus.Offline)
		{
			//	No Connection //
			sbNaviApplication.showAlertBox(this, "No Network connectivity found. You cannot email your evledex routes.", "Warning", "OK");
		}
		else
		{
			//	We have Connectivity //
			String connTypeStr;
			switch (conStatus) 
			{
			case WiFi: connTypeStr = "WiFi"; break;
			case Mobile: connTypeStr = "4G/3G/GPRS"; break;
			default: connTypeStr = "the Internet"; break;
			}
			sbNaviApplication.showAlertBox(this, String.format("Are you sure you want to email the %d selected routes via %s?", numOfCheckedRoutes, connTypeStr), "Confirmation", "Yes", "Cancel", null, false, null, this, 600);
		}
	}
	/**
	 * Uploads the routes
	 */
	private void routesUpload()
	{
		// A highlighted, not-yet-uploaded route or data file counts as one uploadable item when
		// nothing of that kind is checked, mirroring the fallback used after confirmation in alert
		// 200.
		getNumOfCheckableRoutes();
		int numOfCheckedData = getNumOfCheckedData();
		int numOfCheckedRoutes = getNumOfCheckedRoutes();
		int numOfCheckedDataUploadable = getNumOfCheckedUploadableData();
		int numOfCheckedRoutesUploadable = getNumOfCheckedUploadableRoutes();

		//	Case where we don't have selected checked uploadable data but we have selected/highlighted a currently selected route //
		if ((numOfCheckedRoutesUploadable == 0) && (selectedRoute != null) && (selectedRoute.hasBeenUploaded == false))
		{
			numOfCheckedRoutes = numOfCheckedRoutesUploadable = 1;
		}
		//	Case where we don't have selected/highlighted a currently selected data file		//
		else if ((numOfCheckedDataUploadable == 0) && (selectedData != null) && (selectedData.hasBeenUploaded == false))
		{
			numOfCheckedRoutes = numOfCheckedRoutesUploadable = 1;
		}


		int uploadableItems = numOfCheckedRoutesUploadable + numOfCheckedDataUploadable;
		int allCheckedItems = numOfCheckedRoutes + numOfCheckedData;
		// Both totals must be positive before the connection is checked and the confirmation
		// (alert 200) is shown with the uploadable count.
		if (uploadableItems > 0 && allCheckedItems > 0)
		{
			SbUtils.ConnectivityStatus conStatus = SbUtils.isOnline();
			if (conStatus == SbUtils.ConnectivityStatus.Offline)
			{
				//	No Connection //
				sbNaviApplication.showAlertBox(this, "No Network connectivity found. You cannot upload your evledex routes.", "Warningn", "OK");
			}
			else
			{
				//	We have Connectivity //
				String connTypeStr;
				switch (conStatus) 
				{
				case WiFi: connTypeStr = "WiFi"; break;
				case Mobile: connTypeStr = "4G/3G/GPRS"; break;
				default: connTypeStr = "the Internet"; break;
				}
				sbNaviApplication.showAlertBox(this, String.format("Are you sure you want to upload the %d selected files via %s?", uploadableItems, connTypeStr), "Confirmation", "Yes", "Cancel", null, false, null, this, 200);
			}
		}
		else
		{
			sbNaviApplication.showAlertBox(this, "No traces and/or data selected to upload.", "Warningn", "OK");
		}
	}

	/**
	 * Discards the unsaved settings and closes the activity
	 */
	private void reallyCancelledSave()
	{
		// Restore settings to what they were before //
		UserSettings.loadSettings();
		// Settings are reloaded first so the base close does not keep unsaved in-memory changes.
		super.leftButtonPressed();
	}



	/**
	 * Button Left is pressed
	 */
	@Override
	public void leftButtonPressed()
	{
		Boolean shouldCallSuper = true;
		
		// With unsaved settings, the discard prompt (alert 100) replaces closing, and closing then
		// happens in reallyCancelledSave.
		if (UserSettings.getDirtyFlag())
		{
			shouldCallSuper = false;
			sbNaviApplication.showAlertBox(this, "Do you want to discard unsaved changes?", "Warning", "Discard", "Cancel", null, false, null, this, 100);
		}
		
		if (shouldCallSuper)
			super.leftButtonPressed();
	}
	
	/**
	 * Runs the base right-button handler without saving settings
	 */
	private void superRightButtonPressed()
	{
		super.rightButtonPressed();
	}
	@Override
	public void rightButtonPressed()
	{
		// Save settings if they were changed //
		if (UserSettings.getDirtyFlag() && (mEvledexDataMode == false))
		{
			UserSettings.saveSettings();
		}
		super.rightButtonPressed();
	}

	
	/**
	 * Delete the selected item
	 */
	@Override
	public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection parentSection, GroupedTableDataItem selectedItem)
	{
		super.OnGroupedTableDataSectionItemDelete(parentSection, selectedItem);
		// Only rows in the recordings section delete files, with no confirmation. Deleting a data
		// file also calls cacheSubmittedEdges, as the confirmed deletes do.
		if ((parentSection.equals(sectionRecordings)) && (selectedItem.userData != null))
		{
			if (selectedItem.userData.getClass().equals(EvledexRecorderRoute.class))
			{
				EvledexRecorderRoute rtInfo = (EvledexRecorderRoute)selectedItem.userData;
				sbNaviApplication.evledexRoutesRecorder.deleteRecording(rtInfo.recordFile);
			}
			else if (selectedItem.userData.getClass().equals(EvledexRecorderData.class))
			{
				EvledexRecorderData dtInfo = (EvledexRecorderData)selectedItem.userData;
				sbNaviApplication.evledexDataRecorder.deleteRecording(dtInfo.recordFile);
				sbNaviApplication.reverseOneWaysDetector.cacheSubmittedEdges();
			}
			selectedData = null;
			selectedRoute = null;
			updateRecordingsList();
			reloadData();
		}
	}

	/**
	 * Be able to select an item
	 */
	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection parentSection, GroupedTableDataItem selectedItem)
	{
		super.OnGroupedTableDataSectionItemClick(parentSection, selectedItem);
		// Both fields are cleared first, so clicking a category or weather row leaves no file
		// highlighted.
		selectedData = null;
		selectedRoute = null;
		if ((parentSection.equals(sectionRecordings)) && (selectedItem.userData != null))
		{
			if (selectedItem.userData.getClass().equals(EvledexRecorderRoute.class))
			{
				selectedRoute = (EvledexRecorderRoute)selectedItem.userData;
			}
			else if (selectedItem.userData.getClass().equals(EvledexRecorderData.class))
			{
				selectedData = (EvledexRecorderData)selectedItem.userData;
			}
		}

		// invoke EvledexDetailsActivity when a evledex data item is clicked
		if (selectedItem.userData != null && selectedItem.userData.getClass().equals(EvledexDataCategory.class))
		{
			//	Show the EvledexRequest activity //
			EvledexDataCategory sdc = (EvledexDataCategory)selectedItem.userData;
			Intent intent = new Intent(this, EvledexDetailsActivity.class);
			ParametersPasser.globalInstance().put("EvledexDetailsActivity.loadedCategory", sdc);
			ParametersPasser.globalInstance().put("EvledexDetailsActivity.loadedPin", null);
			startActivityForResult(intent, Math.abs(EvledexDetailsActivity.class.hashCode()));
		}
	}

	/**
	 * Sets the Radio Selection.
	 */
	@Override
	public void OnGroupedTableDataSectionRadioChanged(GroupedTableDataSection parentSection, GroupedTableDataItem selectedRadio, int groupID)
	{
		super.OnGroupedTableDataSectionRadioChanged(parentSection, selectedRadio, groupID);
		// Compared by identity with secWeather. In data mode that field is null, so no weather
		// setting is changed.
		if (parentSection == secWeather)
		{
			UserSettings.setWeatherConditions(UserSettings.WeatherConditions.FromInt(groupID));
		}
	}

	/**
	 * Get the index to be selected for a section's selected-index.
	 */
	@Override
	public int OnGetValueForRadioSelection(GroupedTableDataSection parentSection)
	{
		//	all possible values are 0,1,...,n //
		if (parentSection == secWeather)
			return UserSettings.getWeatherConditions().ordinal();
		return -1;
	}





	/**
	 * Starts uploading the given files one after another, showing a progress dialog.
	 * @param theFiles	the files to upload
	 */
	private void uploadEvledexFiles(ArrayList<EvledexRecorderBase> theFiles)
	{
		// A null or empty list returns before any dialog is shown or any state is touched.
		if (theFiles == null)					return;
		if (theFiles.size() == 0)				return;

		SbUtils.ConnectivityStatus connStatus = SbUtils.isOnline();
		
		String connTypeStr;
		switch (connStatus) 
		{
		case WiFi: connTypeStr = "WiFi"; break;
		case Mobile: connTypeStr = "4G/3G/GPRS"; break;
		default: connTypeStr = "the Internet"; break;
		}
		//	evledex custom HUD //
		HUD = null;
		HUD = new ProgressDialog(this);
		HUD.setTitle(String.format("uploading via %s ...", connTypeStr));
		HUD.setMessage("uploading ...");
		HUD.setIndeterminate(false);
		HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum is the file count, and each request sets progress to its index plus one. For
		// example, 3 files show 1, 2 and 3 as each request starts.
		HUD.setMax(theFiles.size());
		// The dialog cannot be dismissed by the user, so the table cannot be changed while the
		// queue is being worked through.
		HUD.setCancelable(false);
		HUD.show();

		// Counters are reset before the first request, because the callback adds to them.
		uploadErrors.clear();
		numOfSuccessfulUploads = 0;

		filesForUpload = theFiles;
		currentUploadRouteIndex = 0;
		// Only the first file is sent here. Each later file is sent from
		// evledexHttpProtocolFinished after the previous response arrives.
		uploadEvledexFile(currentUploadRouteIndex);
	}

	private void uploadJobFinished()
	{
		// Builds one bullet line per failed file from its label and the server's error message. It
		// must run before filesForUpload is cleared, because the labels are looked up in it by
		// index.
		StringBuilder	errorsListStr = new StringBuilder();
		if (uploadErrors.size() > 0)
		{
			for (Integer aRouteIndex : uploadErrors.keySet())
			{
				String anError = uploadErrors.get(aRouteIndex);
				errorsListStr.append(String.format("\u2022 [%s] %s\n", filesForUpload.get(aRouteIndex).label(), anError));
			}
		}
		String linkedErrors = null;
		if (errorsListStr.length() > 0)
			linkedErrors = errorsListStr.toString();

		// Success is reported as a share of the queue. For example, 2 of 3 succeeding shows "only
		// 2 of 3" with one error line, while 0 succeeding shows the failure alert with every
		// error.
		if (numOfSuccessfulUploads > 0)
		{
			if (linkedErrors != null)
				sbNaviApplication.showAlertBox(this, String.format("Sucessfully uploaded only %d of %d EVLEDEX files.\nThere were errors for the following files:\n%s", numOfSuccessfulUploads, filesForUpload.size(), linkedErrors), "Upload completed", "OK");
			else
				sbNaviApplication.showAlertBox(this, String.format("Sucessfully uploaded %d of %d EVLEDEX files.", numOfSuccessfulUploads, filesForUpload.size()), "Upload completed", "OK");
		}
		else
		{
			if (linkedErrors != null)
				sbNaviApplication.showAlertBox(this, String.format("Failure uploading the EVLEDEX files.\nThere were errors for the following files:\n%s", linkedErrors), "Upload failure", "OK");
		}
		// Resets the job state so the next uploadEvledexFiles starts clean.
		uploadErrors.clear();
		numOfSuccessfulUploads = 0;
		filesForUpload = null;

		currentUploadRouteIndex = -1;
	}

	private void uploadEvledexFile(int anIndex)
	{
		// The progress bar shows the one-based position of the file being sent.
		HUD.setProgress(anIndex + 1);

		EvledexRecorderBase uploadableItem = filesForUpload.get(anIndex);

		// Parameters are cleared first so each request carries only the credentials and one file
		// payload.
		evledexProtocol.clearParameters();
		evledexProtocol.addParameter(paramNameEmail, evledexUserEmailAddress);
		evledexProtocol.addParameter(paramNamePassword, evledexUserPassword);

		byte[] uploadPayload = null;
		// Only the exact classes EvledexRecorderRoute and EvledexRecorderData select an upload verb.
		// Any other type keeps Echo with an empty parameter name.
		EvledexHttpProtocolVerb verb = EvledexHttpProtocolVerb.Echo;
		String paramName = "";
		uploadPayload = uploadableItem.getFileData();
		// The class is compared exactly, matching the checks used when the list is built and when
		// the upload date is recorded.
		if (uploadableItem.getClass().equals(EvledexRecorderRoute.class))
		{
			verb = EvledexHttpProtocolVerb.UploadRoute;
			paramName = paramNameEvledexRoute;
		}
		else if (uploadableItem.getClass().equals(EvledexRecorderData.class))
		{
			verb = EvledexHttpProtocolVerb.UploadSbData;
			paramName = paramNameEvledexData;
		}
		evledexProtocol.addParameter(paramName, uploadPayload);

		// The call is sent with the device ID, and its result comes back through
		// evledexHttpProtocolFinished.
		evledexProtocol.sendCallWithVerb(verb, sbNaviApplication.getDeviceID(), false);
	}



	public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol, EvledexHttpProtocolVerb theVerb, EvledexHttpProtocolFinishStatus status)
	{
		boolean stopProcessing = false;
		boolean allFilesUploaded = false;

		// A transport Success for an upload verb is then judged by the server's responseStatus. A
		// good response counts the file and calls upload() to record it as uploaded; otherwise the
		// error is stored under the file's index.
		switch (status)
		{
		case Success:
			if (theVerb == EvledexHttpProtocolVerb.UploadRoute || theVerb == EvledexHttpProtocolVerb.UploadSbData)
			{
				if (protocol.responseStatus == EvledexHttpProtocolResponseStatus.Success)
				{
					numOfSuccessfulUploads++;
					EvledexRecorderBase itemToSaveDate = filesForUpload.get(currentUploadRouteIndex);
					if (itemToSaveDate.getClass().equals(EvledexRecorderRoute.class))
						((EvledexRecorderRoute) itemToSaveDate).upload();	// needs upload-date saved //
					else if (itemToSaveDate.getClass().equals(EvledexRecorderData.class))
						((EvledexRecorderData) itemToSaveDate).upload();		// needs upload-date saved //
				}
				else
				{
					uploadErrors.put(currentUploadRouteIndex, protocol.protocolErrorMessage);
				}
				// Moves to the next queued file or, after the last one, marks the job complete so
				// the summary alert is shown.
				currentUploadRouteIndex++;
				if  (currentUploadRouteIndex < filesForUpload.size())
				{
					//	Upload next route //
					uploadEvledexFile(currentUploadRouteIndex);
				}
				else
				{
					//	All Routes uploaded //
					stopProcessing = true;
					allFilesUploaded = true;
				}
			}
			else
			{
				// A successful call for any other verb ends processing with no summary.
				stopProcessing = true;
			}
			break;

		// A transport failure shows the protocol's error message and stops the queue, so later
		// files are not sent.
		case Failure:
			sbNaviApplication.showAlertBox(this, protocol.errorMessage, "Error", "OK", null, null, false, null, null, 0);
			stopProcessing = true;
			break;

		default:
			stopProcessing = true;
			break;
		}

		// A transport Failure or an unknown status also ends up here. It refreshes the list and
		// dismisses the dialog, but it does not call uploadJobFinished. In that case no summary is
		// shown, and the counters stay as they were until the next uploadEvledexFiles resets them.
		if (stopProcessing)
		{
			updateRecordingsList();
			reloadData();
			// The dialog is dismissed only after the list is rebuilt with the new upload dates and
			// before the summary alert is shown.
			HUD.dismiss();
			if (allFilesUploaded)
				uploadJobFinished();
		}
	}


	
};
