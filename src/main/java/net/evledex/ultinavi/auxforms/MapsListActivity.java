/*
 * Lets the user manage navigation maps and voices on the device. It asks a server for the list of
 * available content through the HTTP protocol object, and compares each entry by ID with the
 * locally installed map and voice configs to mark it as present or outdated. It then shows either
 * a maps view or a voices view in a grouped table. Tapping a row leads through confirmation
 * alerts, told apart by numeric IDs, to a DownloadTask. The finished zip is extracted by a
 * background job into the storage folder, and a tagged main-thread call (501) closes the progress
 * dialog and then either starts the next queued voice or reports success. The flags
 * downloadingFlag, downloadError and mapOrVoiceDownloading, together with mMode, decide what
 * refreshSections builds.
 */
package net.evledex.ultinavi.auxforms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.DownloadTask;
import net.evledex.ultinavi.classes.DownloadTaskParams;
import net.evledex.ultinavi.classes.DownloadTaskProgress;
import net.evledex.ultinavi.classes.DownloadTaskResult;
import net.evledex.ultinavi.classes.DownloadTaskResultListener;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.AvailableMapContinent;
import net.evledex.ultinavi.datamodels.AvailableMapInfo;
import net.evledex.ultinavi.datamodels.AvailableMapsInfoCollection;
import net.evledex.ultinavi.datamodels.AvailableVoiceInfo;
import net.evledex.ultinavi.datamodels.AvailableVoicesInfoCollection;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class MapsListActivity extends TableViewActivity implements EvledexHttpProtocolDelegate, AlertDialogDelegate, DownloadTaskResultListener {
	
	/**
	 * Intent extra whose int value is used in onCreate as an ordinal into StartReason, so callers
	 * must put the ordinal and the enum order must not change.
	 */
	public static final String START_REASON_KEY = "start_reason";
		
	/**
	 * Why the screen was opened; this decides the hint shown on first start, whether the voices
	 * view opens first, and what the Done button does.
	 */
	public enum StartReason {
		AuxForm, 
		Startup, 
		LicenseActivation
	}
		
	/**
	 * Stays AuxForm when the calling intent has no START_REASON_KEY extra.
	 */
	private StartReason startReason = StartReason.AuxForm;
	
	/**
	 * Explicit outer reference used inside anonymous listeners and the inner AsyncTask, where
	 * plain "this" would mean the inner object.
	 */
	private MapsListActivity self=this;
	
	/**
	 * Filled by initCrypto from the application; its signingAlgorithm.hasBeenSubmittedToServer
	 * flag decides whether the device public key goes with the next list request.
	 */
	private CryptoAlgorithmsPair cryptoAlgos=new CryptoAlgorithmsPair();
	private EvledexHttpProtocol evledexProtocol=null;
    
	/**
	 * Both collections are loaded from the same XML string in processMapListResult, and their
	 * local-copy flags are recomputed after every install or delete.
	 */
	private AvailableMapsInfoCollection availableMaps = new AvailableMapsInfoCollection();
	private AvailableVoicesInfoCollection availableVoices = new AvailableVoicesInfoCollection();
	
	/**
	 * True while the maps-list request is in flight. It starts true so the screen shows the
	 * "please wait" placeholder, and while set it makes leftButtonPressed do nothing.
	 */
	Boolean downloadingFlag=true;
	/**
	 * Set together with downloadingFlag before each request and cleared only when a response has
	 * status Success, so any other outcome ends in the Retry view once downloadingFlag drops.
	 */
	Boolean downloadError=false;
	
	/**
	 * True from the start of a map or voice DownloadTask until downloadFinished; alert 300 cancels
	 * the task only while it is set.
	 */
	Boolean mapOrVoiceDownloading=false;
	/**
	 * Incremented in the background unzip job after each successful map extraction.
	 */
	private int numberOfDownloadedMaps=0;
	/**
	 * Incremented after each successful voice extraction; while it is zero, leaving after license
	 * activation asks for confirmation.
	 */
	private int numberOfDownloadedVoices=0;
	
	/**
	 * The download task currently running; a new one is created for every download, and alert 300
	 * cancels it.
	 */
	DownloadTask downloadTask=null;
	/**
	 * Progress dialog shared by both phases: horizontal and cancelable while downloading,
	 * indeterminate while extracting. It is set to null after each dismiss.
	 */
	private ProgressDialog HUD = null;
	
	/**
	 * These section references are rebuilt by refreshSections and stay null when the current mode
	 * or load state does not show them, so helpers such as populateMaps must check them for null.
	 */
	private GroupedTableDataSection secExistingMaps;
	private GroupedTableDataSection secContinents;	
	private GroupedTableDataSection secMaps;
	private GroupedTableDataSection secExistingVoices;
	private GroupedTableDataSection secVoices;	
	private GroupedTableDataSection secDownloadVoices;
	/**
	 * The "Download Voices" row; its userData string "downloadVoices" sends clicks to
	 * downloadSelectedVoices.
	 */
	private GroupedTableDataItem itemDownloadVoices;
	
	/**
	 * Continent whose maps fill secMaps; it is reset to null whenever the maps view is rebuilt.
	 */
	private AvailableMapContinent selectedContinent;
	/**
	 * Queue for batch voice downloads. The head is the voice currently downloading, and it is
	 * removed in the 501 handler before the next one starts.
	 */
	private ArrayList<AvailableVoiceInfo> downloadVoicesList = new ArrayList<AvailableVoiceInfo>();
	
	/**
	 * Makes the setup in onStart run only on the first onStart after onCreate, so returning from
	 * another activity does not refetch the list.
	 */
	Boolean hasStarted=false;
	/**
	 * Set by processMapListResult when it has already sent a new request, so
	 * evledexHttpProtocolFinished keeps the loading placeholder instead of clearing
	 * downloadingFlag.
	 */
	private boolean mapsListResent=false;
	
	RadioGroup mModeViewRadioGroup;
	RadioButton mRadioViewMap, mRadioViewVoices;
	
	// 0 is Maps, 1 is Voices
	private int mMode = -1;
	
	public int getMode() {
		return mMode;
	}

	
	/**
	 * Does nothing when the mode is unchanged. Otherwise m % 2 folds the value into 0 or 1 for
	 * non-negative input, so setMode(3) acts as voices mode; a negative value such as -1 keeps its
	 * sign and matches no case, so only mMode changes. Each case rebuilds the sections for the new
	 * view and scrolls back to the top.
	 */
	public void setMode(int m) {
		if (m != mMode) {
			mMode = m % 2;
			
			switch (mMode) {
			case 0: { // Map View
				setMainTitle("Download Maps");
				refreshSections();
				scrollToTop();	
			}
			break;
			
			case 1: { // Voices View
				setMainTitle("Download Voices");
				refreshSections();
				scrollToTop();
			}
			break;
			
			};
		}		
	}


	/**
	 * Subregions popup kept open until the user confirms alert 100; it is cleared, together with
	 * the pressed map and voice, on every table click.
	 */
	DialogInterface pressedMapDialog=null;
	AvailableMapInfo pressedMapInfo = null;
	AvailableVoiceInfo pressedVoiceInfo = null;
	
	/**
	 * Builds the protocol object from the application's encryption and signing algorithms and
	 * registers this activity as delegate, so results arrive in evledexHttpProtocolFinished.
	 * onCreate runs it before onStart calls getAvailableMaps.
	 */
	private void initCrypto() {
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		evledexProtocol= new EvledexHttpProtocol("https://www.mapservice.example/webservice/",cryptoAlgos.encryptionAlgorithm,cryptoAlgos.signingAlgorithm);
		evledexProtocol.delegate=this;
	}
	
	/**
	 * Turns a server continent key into a display name; unknown keys come back unchanged, for
	 * example "antarctica" returns "antarctica". A null apiName throws, because equals is called
	 * on it.
	 */
	String getContinentName(String apiName) {
		String result = apiName;
		
		if (apiName.equals("africa"))
			result = "Africa";
		else if (apiName.equals("asia"))
			result = "Asia";
		else if (apiName.equals("australia-oceania"))
			result = "Australia - Oceania";
		else if (apiName.equals("central-america"))
			result = "Central America";
		else if (apiName.equals("europe"))
			result = "Europe";
		else if (apiName.equals("france"))
			result = "France - Subregions";
		else if (apiName.equals("germany"))
			result = "Germany - Subregions";
		else if (apiName.equals("great-britain"))
			result = "Great Britain - Subregions";
		else if (apiName.equals("italy"))
			result = "Italy - Subregions";
		else if (apiName.equals("russia"))
			result = "Russian Federation - Subregions";
		else if (apiName.equals("north-america"))
			result = "North America";
		else if (apiName.equals("south-america"))
			result = "South America";
		else if (apiName.equals("us"))
			result = "United States of America";
		else if (apiName.equals("world"))
			result = "World";
		
		return result;
	}
	
	/**
	 * Fills the maps section with the selected continent's maps. It returns early when the maps
	 * view is not built, that is in voices mode or while the list is loading.
	 */
	private void populateMaps() {
		if (secMaps==null || secContinents==null) return;
		
		secMaps.empty();
		
		for (GroupedTableDataItem item : secContinents.mItemsList) {
			// Clears the marker on every continent row so that only the selected continent gets
			// the check mark set below.
			item.rightImageRes=0; 
		}
		
		if (selectedContinent != null) {
			selectedContinent.UIItem.rightImageRes = R.drawable.check_mark_green;
			for (AvailableMapInfo m : selectedContinent) {
				
				int icon=R.drawable.icon_trans;
				int textColor = Color.BLACK;
				String title = m.name;
				AvailableMapInfo userdata=null;
				String subtitle = "";
				
				// The subtitle appears only with a non-empty description, e.g. description
				// "North", version 3 gives "North (ver.3), " followed by the readable size.
				if (m.description != null && m.description.length()>0) {
					subtitle=String.format(Locale.US, "%s (ver.%d), %s", m.description, m.version, SbUtils.humanReadableBytes(m.sizeInBytes));
				}
				// Maps already on the device are greyed and get no userData, so clicks on them
				// stop at the null check in the click handler; missing maps carry their
				// AvailableMapInfo and show the download icon.
				if (m.hasLocalCopy) {
					textColor = 0xff999999;
				} else {
					icon=R.drawable.icon_download;
					userdata=m;
				}
				
				// A map with subregions gets the subregions icon and a count title, e.g. "Germany"
				// with 4 subregions reads "Germany - 4 subregions". This overrides the icon chosen
				// above.
				if (m.subregions.size()>0) {
					icon=R.drawable.icon_subregions_blue;
					title=String.format(Locale.US, "%s - %d subregions", m.name, m.subregions.size());
				}
				
				GroupedTableDataItem item = secMaps.addSimpeItem(title, subtitle, icon, false);
				item.userData = userdata;
				item.setTitleColor(textColor);
			}
		}
		reloadData();
	}
	
	/**
	 * Used only while the server list is loading, so rows come from on-device configs alone; they
	 * are deletable but carry no userData.
	 */
	private void addExistingMap(MapConfig map) {
		GroupedTableDataItem item = secExistingMaps.addSimpeItem(map.country, String.format("%s", map.description),
				R.drawable.icon_trans,
				false);
		item.setCanDelete(true);
	}
	
	private void addExistingVoice(VoiceConfig voice) {
		GroupedTableDataItem item = secExistingVoices.addSimpeItem(voice.name, 
				String.format("%s - %s (ver.%d)",voice.language, voice.country, voice.version),
				R.drawable.icon_trans,
				false);
		item.setCanDelete(true);
	}
	
	/**
	 * Used once the server list is loaded: the row shows a refresh icon and an update hint when
	 * the server version is newer. userData holds the map, so a click opens the update
	 * confirmation and a delete can find its config by ID.
	 */
	private void addExistingMap(AvailableMapInfo map) {
		
		int icon=map.localCopyIsOlder ? R.drawable.icon_refresh : R.drawable.icon_trans;
		String subtitle=map.localCopyIsOlder ? 
				String.format(Locale.US, "press to update to version %d (%s)", map.version, SbUtils.humanReadableBytes(map.sizeInBytes))
				: String.format(Locale.US, "no update available");
		
		GroupedTableDataItem item = secExistingMaps.addSimpeItem(map.name, subtitle, icon, false);
		item.userData = map;
		item.setCanDelete(true);
	}
	
	/**
	 * Voice counterpart of the map row above, e.g. an outdated voice reads "English - US. Press to
	 * update to version 5".
	 */
	private void addExistingVoice(AvailableVoiceInfo voice) {
		
		int icon=voice.localCopyIsOlder ? R.drawable.icon_refresh : R.drawable.icon_trans;
		String subtitle=voice.localCopyIsOlder ? 
				String.format(Locale.US, "%s - %s. Press to update to version %d", voice.language, voice.country, voice.version)
				: String.format(Locale.US, "no update available");
		
		GroupedTableDataItem item = secExistingVoices.addSimpeItem(voice.name, subtitle, icon, false);
		item.userData = voice;
		item.setCanDelete(true);
	}
	
	/**
	 * Adds a row for a voice that can be downloaded. The row is checkable through its checkbox
	 * only, not by tapping the row, because downloadSelectedVoices gathers checked rows whose
	 * userData is an AvailableVoiceInfo.
	 */
	private void addNewVoice(AvailableVoiceInfo voice) {
		
		int icon=R.drawable.icon_trans;
		Object userdata = null;
		int textcolor=Color.BLACK;
		if (voice.hasLocalCopy) {
			userdata=null;
			textcolor=0xff999999;
		} else {
			icon=R.drawable.icon_download;
			userdata=voice;
		}
		
		// E.g. language "English", country "US", version 2 gives "English - US (ver.2)".
		String subtitle=String.format("%s - %s (ver.%d)",voice.language, voice.country, voice.version);
		
		GroupedTableDataItem item = secVoices.addSimpeItem(voice.name, subtitle, icon, false);
		item.userData = userdata;
		item.setCanBeChecked(true);
		item.setCanBeCheckedByRow(false);
		item.setTitleColor(textcolor);
	}
	
	/**
	 * Drops every section reference and rebuilds the table from the flags and mMode. There are
	 * three states: error (request finished and not successful), loading (downloadingFlag set),
	 * and loaded.
	 */
	void refreshSections() {
		// nil all the data sections
		secExistingMaps = null;
		secContinents = null;	
		secMaps = null;
		secExistingVoices = null;
		secVoices = null;	
		secDownloadVoices = null;
		itemDownloadVoices = null;
		
		tableData.empty();
	
		// The error view appears only after a request has finished with a response other than
		// Success.
		if (!downloadingFlag && downloadError) {
			// we can't populate data sections because downloading the list of available maps was not successful
			
			GroupedTableDataSection errSection = null;
			switch (mMode) {
				case 0: errSection = tableData.addSection( "AVAILABLE MAPS", 
			   					"There was an error while retrieving the list of available maps from the server. Press 'retry' to try again.",
			   					GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal); break;
				case 1: errSection = tableData.addSection( "AVAILABLE VOICES", 
			   					"There was an error while retrieving the list of available voices from the server. Press 'retry' to try again.",
			   					GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal); break;
			};
			
			// The Retry row's userData string sends a click to getAvailableMaps in the click
			// handler.
			GroupedTableDataItem errItem=errSection.addSimpeItem("Retry ...",null,0,false);
			errItem.userData = "retryGetMaps";
		} else {
			// populate all data sections		
			
			switch (mMode) {
			
			// AVAILABLE MAPS		
			case 0: {
				secExistingMaps = tableData.addSection( "Downloaded Maps", 
						"Maps already downloaded on your device.\nLong-press to delete a map.",
						GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
				// While loading, the server's info is not known yet, so downloaded maps come from
				// the local MapConfig list and a placeholder section is shown.
				if (downloadingFlag) {
					// populate existing maps
					for (MapConfig mapConfig : sbNaviApplication.mapConfigs) {
						addExistingMap(mapConfig);
					}
					
					GroupedTableDataSection mapsSection = tableData.addSection( "AVAILABLE MAPS", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
					mapsSection.mSubtitle = "downloading list of available maps ...";
					mapsSection.addSimpeItem("please wait ...",null,0,false);
				} else {
					// The continent rows are recreated below, so the previous selection would
					// point at a row that no longer exists; secMaps stays empty until a continent
					// click calls populateMaps.
					selectedContinent = null;
					secContinents = tableData.addSection( "Continents", "Select a Continent from above to reveal the available maps", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
					secMaps = tableData.addSection( "Available Maps", "Maps in the selected Continent", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
					// populate existing maps
					for (AvailableMapContinent continent : availableMaps) {
						for (AvailableMapInfo m : continent) {
							if (m.hasLocalCopy) {
								addExistingMap(m);
							}
							for (AvailableMapInfo childMap : m.subregions) {
								if (childMap.hasLocalCopy) {
									addExistingMap(childMap);
								}								
							}
						}
					}				
					// populate continents
					for (AvailableMapContinent continent : availableMaps) {
						GroupedTableDataItem item=secContinents.addSimpeItem(continent.name, 
								String.format("%d maps", continent.size()),
								0,
								true);
						item.rightImageRes=0;
						item.userData=continent;
						// This back-reference lets populateMaps put the check mark on the selected
						// continent's row.
						continent.UIItem=item;
					}
				}
			}
			break;
			
			// AVAILABLE VOICES
			case 1: {
				// Voices view, built the same way as the maps view: local configs while loading,
				// server data once loaded.
				secExistingVoices = tableData.addSection( "Downloaded Voices", 
						"Voices already downloaded on your device.\nLong-press to delete a voice.",
						GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
				if (downloadingFlag) {
					// populate existing voices
					for (VoiceConfig voiceConfig : sbNaviApplication.voiceConfigs) {
						addExistingVoice(voiceConfig);
					}
					
					GroupedTableDataSection voicesSection = tableData.addSection( "AVAILABLE VOICES", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
					voicesSection.mSubtitle = "downloading list of available voices ...";
					voicesSection.addSimpeItem("please wait ...",null,0,false);
				} else {
					secVoices = tableData.addSection( "Available Voices", "Voices available for download", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
					// Section with no title that holds only the Download button row.
					secDownloadVoices = tableData.addSection( null, "Select a few voices and then press the Download button", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
					itemDownloadVoices=secDownloadVoices.addSimpeItem("Download Voices", null, 0, false);			
					itemDownloadVoices.userData="downloadVoices";
	
					// populate existing voices
					for (AvailableVoiceInfo voice : availableVoices) {
						if (voice.hasLocalCopy) {
							addExistingVoice(voice);
						}
					}				
					// populate voices
					for (AvailableVoiceInfo voice : availableVoices) {
						if (!voice.hasLocalCopy) {
							addNewVoice(voice);		
						}
					}				
				}
			}
			break;
			
			}

		}
		reloadData();
	}
 	
 	/* Life time */
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
		// The extra is an ordinal, e.g. 2 gives LicenseActivation; a value outside the enum throws
		// ArrayIndexOutOfBoundsException.
		if (callingIntent.hasExtra(MapsListActivity.START_REASON_KEY)) {
			startReason=MapsListActivity.StartReason.values()[callingIntent.getIntExtra(MapsListActivity.START_REASON_KEY, 0)];
		}
    	hasStarted=false;
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		outAnimation=R.anim.push_out_to_right;
		setFooter(R.layout.activity_maps_list_footer);
		setButtonLeftVisible(false);
		setButtonRightText("Done");
		setButtonRightVisible(true);		
		setMainTitle("Content Management");
		
		// The protocol object must exist before onStart sends the first list request.
		initCrypto();
		
		mModeViewRadioGroup = (RadioGroup)findViewById(R.id.radiogroup_mode_content);
		mRadioViewMap = (RadioButton)findViewById(R.id.radiogroup_mode_maps);
		mRadioViewVoices = (RadioButton)findViewById(R.id.radiogroup_mode_voices);
		
		// Switching the radio buttons only changes the view mode; the loaded data stays in place.
		mModeViewRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    
		    @Override
		    
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		    	switch (checkedId) {
		    	case R.id.radiogroup_mode_maps: {
		    		setMode(0);
		    	}
		    	break;
		    	
		    	case R.id.radiogroup_mode_voices: {
		    		setMode(1);
		    	}
		    	break;
		    	}
		    }
		});
		
		// rebuild arraylist of map and voice configurations
		sbNaviApplication.mapConfigs.readAvailableConfigs();
		// Both config lists are reread here so that the loading-phase rows and the local-copy
		// checks in processMapListResult reflect what is on disk now.
		sbNaviApplication.voiceConfigs.readAvailableConfigs();
    }
        
    @Override
    protected void onStart() {
    	super.onStart();
    	// On first start: maps mode, then the list request, then a start-specific hint. Checking
    	// the voices radio after setMode(1) fires the listener, whose setMode(1) then does nothing
    	// because the mode already matches.
    	if (!hasStarted) {
    		mMode = 0;
			setMainTitle("Download Maps");
			getAvailableMaps();
    		switch (startReason) {
			case AuxForm:
				break;
			case Startup:
				sbNaviApplication.showAlertBox(
						this, 
						"You can now download a map of your choice. Once downloaded, press Done.", 
						"Startup", null, "OK",
						null, false, null, null, 0);			
				break;
			case LicenseActivation:
				setMode(1);
				mRadioViewVoices.setChecked(true);
				sbNaviApplication.showAlertBox(
						this, 
						"You can now download navigation assistant voices. Once downloaded, press Done.", 
						"Activation", null, "OK",
						null, false, null, null, 0);			
				break;
			}
    	}
    	// Set after the switch so that later onStart calls skip both the request and the hints.
    	hasStarted=true;
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Reapplies the application's DPI scaling after a rotation or other configuration change.
	    sbNaviApplication.applyDpiMagnification();
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    }   
	}
	   
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}
	  
    /**
     * On Yes, calls the superclass rightButtonPressed directly, skipping this class's override so
     * the same confirmation does not open again.
     */
    private void confirmExitFromActivationWithNowVoicesDownloads() {
    	sbNaviApplication.showAlertBox(
				this, 
				"Are you sure you do not want to download any voices now?",  
				"Confirmation", "Yes", "Cancel", null, false, null, new AlertDialogDelegate() {
					@Override
					public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {
						if (PositiveButtonPressed) {
							MapsListActivity.super.rightButtonPressed();	
						}
					}
				}, 0);	
    }
    
    @Override
    public void leftButtonPressed() {
        // Ignored while the list is loading or a download runs. After license activation with no
        // voice downloaded, the user is asked to confirm first.
        if (downloadingFlag || mapOrVoiceDownloading) return;
		if (startReason == StartReason.LicenseActivation && numberOfDownloadedVoices==0) {
			confirmExitFromActivationWithNowVoicesDownloads();
		} else {
			super.leftButtonPressed();	
		}
    }
    
    /* Buttons Handling */    
    
    @Override
    public void rightButtonPressed() {
    	
    	// after license activation ask for confirmation if no voice was downloaded
		if (startReason==MapsListActivity.StartReason.LicenseActivation && numberOfDownloadedVoices==0) {
			confirmExitFromActivationWithNowVoicesDownloads();
			return;
		}
		
		// After the startup flow, the first non-world map is stored as the selected map, if one
		// exists, and the main activity is started before the superclass handles Done. The
		// activity starts even when no such map is found.
		if (startReason==MapsListActivity.StartReason.Startup) {
			// select first non-world map before launching MainActivity
			MapConfig firstMapConfig=sbNaviApplication.mapConfigs.getFirstNonWorldMap();
			if (firstMapConfig!=null) {
				UserSettings.setSelectedMapID(firstMapConfig.configID);
				UserSettings.saveSettings();
			}
			Intent i = new Intent(this, net.evledex.ultinavi.MainActivity.class);
			startActivity(i);
		}
		super.rightButtonPressed();
    }
    
    /* Get Available Maps */

    void getAvailableMaps() {
    	// Sends the device public key only until the signing algorithm is marked as submitted to
    	// the server.
    	if (!cryptoAlgos.signingAlgorithm.hasBeenSubmittedToServer) {
    		getAvailableMaps(true);
    	} else {
    		getAvailableMaps(false);
    	}
    }
    
    void getAvailableMaps(Boolean includeDevicePublicKey) {
    	// Both flags go true so the placeholder shows; downloadError stays true unless the
    	// response status is Success.
    	downloadingFlag=downloadError=true;
    	refreshSections();
		// Clears parameters left over from an earlier call before sending GetMapsList with the
		// device ID.
		evledexProtocol.clearParameters();
		evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.GetMapsList,
				sbNaviApplication.getDeviceID(), includeDevicePublicKey);   	
    }
    
	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol prot, EvledexHttpProtocol.EvledexHttpProtocolVerb theVerb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) {
		// Two levels of status: this is the transport status, while processMapListResult looks at
		// the response status. Every path clears downloadingFlag and rebuilds the view, except
		// when the list request was sent again.
		switch (status) {
		case Success:
			switch (theVerb) {
			// getMapsList
			case GetMapsList:
			{
				mapsListResent=false;
				processMapListResult(prot);
				if (!mapsListResent) {
					downloadingFlag=false;
					refreshSections();
				}
			}
			break;			
			default:
				downloadingFlag=false;
				refreshSections();					
				break;
			}
			break;
		case Failure:
		{
			sbNaviApplication.showAlertBox(this, prot.errorMessage, "Network Error", null, "OK", null, false, null, null, 0); 
			downloadingFlag=false;
			refreshSections();					    					
		}
		break;
		default:
			downloadingFlag=false;
			refreshSections();
			break;
		}
	}
	
	/**
	 * On Success, parses the list XML into maps and voices, then marks each entry by ID against
	 * the local configs. For example, local version 3 and server version 4 give hasLocalCopy true
	 * and localCopyIsOlder true.
	 */
	private void processMapListResult(EvledexHttpProtocol prot) {
		switch (prot.responseStatus) {
		case Success:
		{
			downloadError = false;
			
			String mapsListXml = (String) prot.payload.get("mapsList");
			availableMaps.loadFromXmlString(mapsListXml);
			availableVoices.loadFromXmlString(mapsListXml);
			
			// update hasLocalCopy member according to local copies
			for (AvailableMapContinent continent : availableMaps) {
				for (AvailableMapInfo map : continent) {
					MapConfig existingMap = sbNaviApplication.mapConfigs.itemWithID(map.ID);
					map.hasLocalCopy = (existingMap != null);
					if (map.hasLocalCopy) {
						map.localCopyIsOlder = existingMap.version < map.version;
					}
					
					for (AvailableMapInfo childMap : map.subregions) {
						MapConfig existingChildMap = sbNaviApplication.mapConfigs.itemWithID(childMap.ID);
						childMap.hasLocalCopy = (existingChildMap != null);
						if (childMap.hasLocalCopy) {
							childMap.localCopyIsOlder = existingChildMap.version < childMap.version;
						}
					}
				}
			}
			// update hasLocalCopy member according to local copies
			for (AvailableVoiceInfo voice : availableVoices) {
				VoiceConfig existingVoice = sbNaviApplication.voiceConfigs.itemWithID(voice.ID);
				voice.hasLocalCopy = (existingVoice != null);
				if (voice.hasLocalCopy) {
					voice.localCopyIsOlder = existingVoice.version < voice.version;
				}
			}
		}
		break;

		// The server wants the public key: the request is sent again with it, and mapsListResent
		// tells the caller to keep the loading state.
		case MissingDevicePublicKey:
		{
			mapsListResent=true;
			getAvailableMaps(true);
		}
		break;

		case Failure:
		{
			sbNaviApplication.showAlertBox(this, prot.errorMessage, "Error", null, "OK", null, false, null, null, 0); 
		}
		break;

		case AskIfWantsToAssociateDevice:
		{
			// Prompts for a device nick-name under alert ID 900. The text field is prefilled as
			// manufacturer-model, e.g. "Acme-X1".
			int numOfAssociatedDevices = (Integer) prot.payload.get("numOfAssociatedDevices");
			String userAlertText = String.format(Locale.US, "You have %d registered devices at the moment. If you want to register this device, please enter a device nick-name:", numOfAssociatedDevices);
			String textFieldInitValue = String.format(Locale.US, "%s-%s",android.os.Build.MANUFACTURER, android.os.Build.MODEL);
			sbNaviApplication.showAlertBox(this, userAlertText, "Register your device", "OK", null, "Cancel", true, textFieldInitValue, this, 900); 
		}
		break;
			
		default:
		{
			// Any other response status shows the protocol-level error message.
			sbNaviApplication.showAlertBox(this, String.format(Locale.US, "error message:\n%s", prot.protocolErrorMessage), "UNSPECIFIED ERROR", "OK", null, null, false, null, null, 0);
		}
		break;
		}
	}
	
	/* Create the Maps Popup */
	
	private int getRegionIcon(AvailableMapInfo region) {
		// Icon by state: no local copy gives the download icon, an older local copy the refresh
		// icon, and an up-to-date copy the transparent icon.
		int icon;
		if (region.hasLocalCopy) {
			if (region.localCopyIsOlder) {
				icon=R.drawable.icon_refresh;
			} else {
				icon=R.drawable.icon_trans;
			}
		} else {
			icon=R.drawable.icon_download;
		}
		return icon;
	}

	private int getRegionTextColor(AvailableMapInfo region) {
		// Only up-to-date local copies are greyed; entries that can be downloaded or updated stay
		// black.
		int textColor;
		if (region.hasLocalCopy) {
			if (region.localCopyIsOlder) {
				textColor=Color.BLACK;
			} else {
				textColor=0xff999999;
			}
		} else {
			textColor=Color.BLACK;
		}
		return textColor;		
	}

	private void pressedPopupMap(DialogInterface dialog, SelectionListItem item)
	{
		// Reached from the subregions popup. The disk check covers the archive size plus the map
		// size. The popup and the chosen map are stored so that alert 100 can close the popup
		// before downloading.
		AvailableMapInfo mapinfo = (AvailableMapInfo)item.userData;
		
		String msgTitle = null;
		String msgText = null;
		
		// error feedback and check if enough space available
		if (sbNaviApplication.checkIfThereIsEnoughDiskSpace(mapinfo.sizeInBytes+mapinfo.mapSizeInBytes, true, this)) {
			if (!mapinfo.hasLocalCopy) {
				msgTitle = "Confirmation";
				msgText = String.format(Locale.US, "Are you sure you want to download the map of %s, version %d, %s?",mapinfo.name, mapinfo.version, mapinfo.description);
			} else if (mapinfo.hasLocalCopy && mapinfo.localCopyIsOlder) {
				msgTitle = "Confirmation";
				msgText = String.format(Locale.US, "Are you sure you want to update the map of %s to version %d, %s?",mapinfo.name, mapinfo.version, mapinfo.description);
			} else {
				msgTitle = "Confirmation";
				msgText = String.format(Locale.US, "Are you sure you want to download again the version %d, %s for the map of %s?",mapinfo.version, mapinfo.description, mapinfo.name);
			}
			pressedMapDialog = dialog;
			pressedMapInfo = mapinfo;
			sbNaviApplication.showAlertBox(this, msgText, msgTitle, "OK", null, "Cancel", false, null, this, 100); 
		}
	}
	
	private void showSubregionsPopup(AvailableMapInfo m) {
		
		// A parent with a non-empty URL can be downloaded whole, so its "full map" entry (tag 1)
		// is listed before the subregions (tag 2).
		boolean hasParentMap = (m.url != null && !m.url.isEmpty());
		
		// Final so the selection listener can map the tapped index back to its item.
		final ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
		
		if (hasParentMap) {
			SelectionListItem item = new SelectionListItem(String.format("%s - full map, %s", m.name, SbUtils.humanReadableBytes(m.sizeInBytes)), getRegionIcon(m));
			item.textColor=getRegionTextColor(m);
			item.tag=1;
			item.userData=m;
			items.add(item);					
		}
		
		for (AvailableMapInfo region : m.subregions) {
			SelectionListItem item = new SelectionListItem(String.format("%s, %s", region.name, SbUtils.humanReadableBytes(region.sizeInBytes)), getRegionIcon(region));
			item.textColor=getRegionTextColor(region);
			item.tag=2;
			item.userData=region;
			items.add(item);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(String.format("%s subregions", m.name));

		// negative button
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		// -1 leaves nothing preselected. A tap passes the dialog along, so the popup stays open
		// until the user confirms alert 100.
		builder.setSingleChoiceItems(SelectionListItem.getListAdapterWithoutRadios(this,items), -1,
			new DialogInterface.OnClickListener() {
				@Override
	        	public void onClick(DialogInterface dialog, int item) {
					SelectionListItem item1 = items.get(item);
					pressedPopupMap(dialog, item1);
				}		    	           
		    }
		);
		
		// show
		AlertDialog alert = builder.create();
		alert.show();			
	}
	
    @Override
    public void alertDialogFinished(DialogInterface alert, int alertID, Boolean positiveButtonPressed, Boolean neutralButtonPressed, String userText) {
    	// Dispatches on the alert ID: 100 map download, 200 single voice download, 250 batch voice
    	// download, 300 cancel-download confirmation.
    	switch (alertID) {
    	case 100: { // download/update map
    		// yes/no was pressed
    		if (positiveButtonPressed) { // user pressed yes
    			// The popup exists only for picks from the subregions popup; direct row clicks
    			// leave it null.
    			if (pressedMapDialog!=null) {
    				pressedMapDialog.dismiss();
    				pressedMapDialog = null;
    			}
    			downloadMap(pressedMapInfo);
    		}    		
    	}
    	break;
    	case 200: { // download/update voice
    		// yes/no was pressed
    		if (positiveButtonPressed) { // user pressed yes
    			downloadVoice(pressedVoiceInfo);    			
    		}    		
    	}
    	break;
    	
    	case 250: {
    		if (positiveButtonPressed) {	
    			// Unchecks the selected rows before starting. The queue is non-empty here because
    			// downloadSelectedVoices shows alert 250 only when something is selected, and the
    			// other voices start one by one from the 501 handler.
    			for (GroupedTableDataItem item : secVoices.mItemsList) {
    				if (item.getChecked()) {item.setChecked(false);}
    			}
    			notifyDataSetChanged();
    			
    			// start the first download
    			AvailableVoiceInfo voiceInfo = downloadVoicesList.get(0);
    			downloadVoice(voiceInfo);
    		}
    	}
    	break;
    	case 300: {
    		// Cancelling the progress dialog closed it, so it is shown again before the answer is
    		// acted on. With Yes the running task is cancelled and downloadFinished reports the
    		// outcome.
    		if (HUD!=null) HUD.show();
    		
    		if (mapOrVoiceDownloading) {
    			if (positiveButtonPressed) {
					downloadTask.cancel(true);
    			} 
    		}
    	}
    	}
    }
    
    /**
     * Clears the pending selection, then acts on the row's userData by its exact class (getClass
     * ==, so subclasses do not match). Rows without userData, such as placeholders and greyed
     * entries, are ignored.
     */
    public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem cellItem) {
    	
    	super.OnGroupedTableDataSectionItemClick(section, cellItem);
    	
		pressedMapDialog = null;
		pressedMapInfo = null;
		pressedVoiceInfo = null;
		
		if (cellItem.userData==null)
			return;
		
		if (cellItem.userData!=null && cellItem.userData.getClass() == AvailableMapContinent.class) {
			// cell regarding a map continent
			selectedContinent=(AvailableMapContinent)cellItem.userData;
			populateMaps();
		} else
		if (cellItem.userData!=null && cellItem.userData.getClass() == AvailableMapInfo.class) {
			// cell regarding a map
			
			AvailableMapInfo map = (AvailableMapInfo)cellItem.userData;
			
			// check if allowed num of maps
			boolean checkIf1 = true;
			if (!map.hasLocalCopy) {
				// Counts non-world maps plus the new one against the license limit; updating or
				// reloading a map already on the device skips the limit.
				int currentNumOfMaps = sbNaviApplication.mapConfigs.numOfNonWorldMaps() + 1;
				checkIf1 = sbNaviApplication.featureLimits.allowedNumOfMaps(currentNumOfMaps, true, this);
			}
			
			// check if enough space available
			boolean checkIf2 = true;
			// Disk space is checked here only for maps without subregions; for subregion picks the
			// popup checks each choice.
			if (checkIf1 && map.subregions.size()==0) {
				checkIf2 = sbNaviApplication.checkIfThereIsEnoughDiskSpace (map.sizeInBytes+map.mapSizeInBytes, true, this);
			}
			
			if (checkIf1 && checkIf2) { 
				if (map.subregions.size()>0) {
					showSubregionsPopup(map);
				} else {
					String msgTitle = null;
					String msgText = null;
					if (!map.hasLocalCopy) {
						msgTitle = "Confirmation";
						msgText = String.format(Locale.US, "Are you sure you want to download the map of %s, version %d, %s?",map.name, map.version, map.description);
					} else if (map.hasLocalCopy && map.localCopyIsOlder) {
						msgTitle = "Confirmation";
						msgText = String.format(Locale.US, "Are you sure you want to update the map of %s to version %d, %s?",map.name, map.version, map.description);
					} else {
						msgTitle = "Confirmation";
						msgText = String.format(Locale.US, "Are you sure you want to download again the version %d, %s for the map of %s?", map.version, map.description, map.name);
					}
					// No popup is involved here, so alert 100 finds pressedMapDialog null and goes
					// straight to the download.
					pressedMapInfo = map;
					sbNaviApplication.showAlertBox(this, msgText, msgTitle, "OK", null, "Cancel", false, null, this, 100);
				}
			}
		}
		else if (cellItem.userData!=null && cellItem.userData.getClass() == AvailableVoiceInfo.class) {
			// cell regarding a voice
			AvailableVoiceInfo voice = (AvailableVoiceInfo)cellItem.userData;

			// check if allowed num of voices
			boolean checkIf1 = true;
			if (!voice.hasLocalCopy) {
				// Counts all installed voices plus one against the voice limit; voices already on
				// the device skip the check.
				int currentNumOfVoices = sbNaviApplication.voiceConfigs.count() + 1;
				checkIf1 = sbNaviApplication.featureLimits.allowedNumOfVoices(currentNumOfVoices, true, this);
			}
			// checks ok
			if (checkIf1) { 
				String msgTitle = null;
				String msgText = null;
				if (!voice.hasLocalCopy) {
					msgTitle = "Confirmation";
					msgText = String.format(Locale.US, "Are you sure you want to download the voice %s - %s version %d?",voice.name, voice.country, voice.version);
				} else if (voice.hasLocalCopy && voice.localCopyIsOlder) {
					msgTitle = "Confirmation";
					msgText = String.format(Locale.US, "Are you sure you want to update the voice %s - %s to version %d?",voice.name, voice.country, voice.version);
				} else {
					msgTitle = "Confirmation";
					msgText = String.format(Locale.US, "Are you sure you want to download again the version %d for the voice %s - %s?", voice.version, voice.name, voice.country);
				}
				pressedVoiceInfo = voice;
				sbNaviApplication.showAlertBox(this, msgText, msgTitle, "OK", null, "Cancel", false, null, this, 200);
			}
		} else
		if (cellItem.userData!=null && cellItem.userData.getClass() == String.class) {
			String command = (String) cellItem.userData;
			if (command.equals("retryGetMaps"))
				getAvailableMaps();
			else if (command.equals("downloadVoices"))
				downloadSelectedVoices();
		}
    }
    
    public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem cellItem) {
    	// Removes the config's directory, rereads the configs, recomputes the local-copy flags and
    	// rebuilds the view. Only rows whose userData is an AvailableMapInfo or AvailableVoiceInfo
    	// are handled beyond the superclass.
    	super.OnGroupedTableDataSectionItemDelete(section, cellItem);
		if (cellItem.userData!=null && cellItem.userData.getClass() == AvailableMapInfo.class) {
			// cell regarding a map
			AvailableMapInfo map = (AvailableMapInfo)cellItem.userData;
			MapConfig mapConfig = sbNaviApplication.mapConfigs.itemWithID(map.ID);
			if (mapConfig!=null) {
				SbUtils.deleteAllFilesInDirectory(mapConfig.directory);
				SbUtils.removeDirectory(mapConfig.directory);
			}
	    	sbNaviApplication.mapConfigs.readAvailableConfigs();
	    	// update hasLocalCopy according to local copies
			for (AvailableMapContinent continent : availableMaps) {
				for (AvailableMapInfo regionMap : continent) {
					MapConfig existingMap = sbNaviApplication.mapConfigs.itemWithID(regionMap.ID);
					regionMap.hasLocalCopy = (existingMap != null);
					if (regionMap.hasLocalCopy) {
						regionMap.localCopyIsOlder = existingMap.version < regionMap.version;
					}
					for (AvailableMapInfo subRegionMap : regionMap.subregions) {
						MapConfig existingSubMap = sbNaviApplication.mapConfigs.itemWithID(subRegionMap.ID);
						subRegionMap.hasLocalCopy = (existingSubMap != null);
						if (subRegionMap.hasLocalCopy) {
							subRegionMap.localCopyIsOlder = existingSubMap.version < subRegionMap.version;
						}
					}
				}
			}
			refreshSections();
		} else if (cellItem.userData!=null && cellItem.userData.getClass() == AvailableVoiceInfo.class) {
			// cell regarding a voice
			AvailableVoiceInfo voice = (AvailableVoiceInfo)cellItem.userData;
			VoiceConfig voiceConfig = sbNaviApplication.voiceConfigs.itemWithID(voice.ID);
			if (voiceConfig!=null) {
				SbUtils.deleteAllFilesInDirectory(voiceConfig.directory);
				SbUtils.removeDirectory(voiceConfig.directory);
			}
	    	sbNaviApplication.voiceConfigs.readAvailableConfigs();
	    	// update hasLocalCopy according to local copies
			for (AvailableVoiceInfo availableVoice : availableVoices) {
				VoiceConfig existingVoice = sbNaviApplication.voiceConfigs.itemWithID(availableVoice.ID);
				availableVoice.hasLocalCopy = (existingVoice != null);
				if (availableVoice.hasLocalCopy) {
					availableVoice.localCopyIsOlder = existingVoice.version < availableVoice.version;
				}
			}
			refreshSections();
		}
    }    
    
    /* Download & unzip handling */
    
    long lastProgressUpdate = 0;
    
    /**
     * Each download gets a new task with this activity as delegate. Cancelling the progress dialog
     * with back or an outside touch opens confirmation 300. The target file is a fixed path from
     * the application; a leftover from an earlier run is deleted first, and tag 101 travels with
     * the result to route it.
     */
    private void downloadMap(AvailableMapInfo map) { 
		downloadTask = new DownloadTask();
		downloadTask.delegate=this;

		HUD = null;
input:	{
			// instantiate the HUD progress/spinner
			HUD = new ProgressDialog(this);
			HUD.setTitle(map.name);
			HUD.setMessage("downloading ...");
			HUD.setIndeterminate(false);
			HUD.setCancelable(true);
			HUD.setCanceledOnTouchOutside(true);
			HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setProgressNumberFormat();
			HUD.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
			    	sbNaviApplication.showAlertBox(self, "Are you sure you want to cancel this download?", "Confirmation", "Yes", "No", null, false, null, self, 300);    	}
			});				
			HUD.show();
		}
		
        // Set before execute so that the left button and alert 300 already see a running download.
        mapOrVoiceDownloading=true;
    	DownloadTaskParams params=new DownloadTaskParams();
        params.url=map.url;
        params.targetFile=sbNaviApplication.getDownloadMapFile();
        
    	// remove any previously downloaded file
    	if (params.targetFile.exists())
    		params.targetFile.delete();
    	
        params.tag=101;
        downloadTask.execute(params);    
    }
    
    /**
     * Voice version of downloadMap; it uses the voice download file and tag 102 so the finished
     * zip goes to the voice extraction.
     */
    private void downloadVoice(AvailableVoiceInfo voice) { 
		downloadTask = new DownloadTask();
		downloadTask.delegate=this;
		
input:	{
			// instantiate the HUD progress/spinner
			HUD = new ProgressDialog(this);
			HUD.setTitle(voice.name);
			HUD.setMessage("downloading ...");
			HUD.setIndeterminate(false);
			HUD.setCancelable(true);
			HUD.setCanceledOnTouchOutside(true);
			HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setProgressNumberFormat();
			HUD.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
			    	sbNaviApplication.showAlertBox(self, "Are you sure you want to cancel this download?", "Confirmation", "Yes", "No", null, false, null, self, 300);    	}
			});				
			HUD.show();
		}
		
        mapOrVoiceDownloading=true;
    	DownloadTaskParams params=new DownloadTaskParams();
        params.url=voice.url;
        params.targetFile=sbNaviApplication.getDownloadVoiceFile();
        
    	// remove any previously downloaded file
    	if (params.targetFile.exists())
    		params.targetFile.delete();
    	
        params.tag=102;
        downloadTask.execute(params);    
    }

    @Override
    public void onMainThreadTagged(int tag, Object... args) {    	
    	super.onMainThreadTagged(tag, args);
    	switch(tag) {
    	case 101: {
    		// download map finished
    		File zipFile = (File)args[0];
    		new mapUnzipJob(101).execute(new UnzipParams(zipFile));
    	}
    	break;
    	case 102: {
    		// download voice finished
    		File zipFile = (File)args[0];
    		new mapUnzipJob(102).execute(new UnzipParams(zipFile));
    	}
    	break;
    	case 501: {
    		// unzip finished
    		try {
    			// Closes the extraction dialog; any exception from a dialog that is already gone
    			// is ignored.
    			HUD.dismiss();
    		} catch (Exception ex) {}
    		HUD = null;
    		
    		// if this completed download is a voice, pop the first voice from the list
    		// if there are other voices to download, continue
    		// if no other voices follows, show a success message
    		
    		Boolean showSuccessMessage = true;
    		int downloadTag = (int)args[1];
    		// Batch chain: with queue [A, B, C], the 501 for A removes A and starts B without a
    		// message; after C the queue is empty and success is shown. Single-voice downloads
    		// from alert 200 leave the queue empty, so this branch is skipped.
    		if (downloadTag==102 && downloadVoicesList.size()>0) {
    			downloadVoicesList.remove(0);
    			if (downloadVoicesList.size()>0) {
    				AvailableVoiceInfo voiceToDownload = downloadVoicesList.get(0);
    				downloadVoice(voiceToDownload);
    				showSuccessMessage = false;
    			}
    		}
    		
    		if (showSuccessMessage) {
	    		// The table is rebuilt only when the job actually extracted content and updated
	    		// the flags.
	    		if ((Boolean)args[0]) {
	    			refreshSections();
	    		}
	    		sbNaviApplication.showAlertBox(self, "Download finished successfully!", "Success", "OK", null, null, false, null, null, 0);
    		}
    	}
    	break;
    	}
    }
    
    @Override
    public void downloadFinished(DownloadTask downloadTask, DownloadTaskResult downloadTaskResult) {
    	// Clears the flag and closes the download dialog before looking at the result. The catch
    	// covers a dialog that is already null or detached.
    	mapOrVoiceDownloading=false;
		try {
			HUD.dismiss();
		} catch (Exception ex) {}
		HUD = null;

		// On success the tag is posted to the main thread, where extraction starts. On failure or
		// cancel the voice queue is cleared so no further batch download starts.
		if (downloadTaskResult.success) { // download succeeded
			switch (downloadTaskResult.tag) {
			case 101: {
				runOnUiThread(101,downloadTaskResult.targetFile);
			}
			break;
			
			case 102: {
				runOnUiThread(102,downloadTaskResult.targetFile);
			}
			break;
			}
		} else { // download failed
			downloadVoicesList.clear();
			
			if (downloadTaskResult.cancelled) {
				sbNaviApplication.showAlertBox(this, "Download was cancelled by user", "Failure", "OK", null, null, false, null, null, 0);
			} else {
				sbNaviApplication.showAlertBox(this, "Download error: "+downloadTaskResult.errorMessage, "Failure", "OK", null, null, false, null, null, 0);
			}
		}
    }
    
    @Override
    public void downloadProgress(DownloadTask downloadTask, DownloadTaskProgress downloadTaskProgress) {
    	// update the progress dialog at most every 250 ms
    	long timeNow = System.currentTimeMillis();
    	// Updates the dialog at most every 250 ms, e.g. events at 0, 100 and 300 ms give updates
    	// at 0 and 300. The first event always updates because lastProgressUpdate starts at 0. The
    	// int casts hold only for byte counts up to Integer.MAX_VALUE.
    	if (timeNow - lastProgressUpdate > 250) {
        	lastProgressUpdate = timeNow;
		  	HUD.setMax((int) downloadTaskProgress.total);
		   	HUD.setProgress((int)downloadTaskProgress.sofar);
    	}
    }
    
    /**
     * Carries the downloaded zip file to the extraction job.
     */
    class UnzipParams {
    	File targetFile=null;
    	public UnzipParams(File f) { targetFile=f; }
    }
    
    class UnzipProgress {
    	
    }
    
    /**
     * refreshSections is true only when content was actually extracted; tag echoes 101 (map) or
     * 102 (voice) back to the 501 handler.
     */
    class UnzipResult {
    	Boolean refreshSections=false;
    	int tag=0;
    }
    
    /**
     * onPreExecute runs on the main thread and swaps in an indeterminate, non-cancelable dialog.
     * doInBackground extracts and refreshes the configs and flags. onPostExecute posts tag 501.
     */
    class mapUnzipJob extends AsyncTask<UnzipParams, UnzipProgress, UnzipResult>	{

    	private int mTag = 0;
    	
    	public mapUnzipJob(int tag) {
    		mTag = tag;
    	}
		@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// show progress HUD
    		HUD = new ProgressDialog(self);
			HUD.setTitle("Processing");
			HUD.setMessage("extracting ...");
			HUD.setIndeterminate(true);
			HUD.setCancelable(false);
			HUD.show();
    	}	

		@Override
		protected UnzipResult doInBackground(UnzipParams... params) {
			
			UnzipResult result = new UnzipResult();
			// The tag picks the map or voice path below and is passed on to the 501 handler.
			result.tag = mTag;
			
			File SourceZipFile = null;

			SourceZipFile = params[0].targetFile;
			
			switch (mTag) {
				case 101: {
					// unzip to the map folder (existing files are deleted first)
					File targetDir = null;
					
					// get name of targetDir from the .map file inside the zip file
					for (String entryName : SbUtils.listFilesInZip(SourceZipFile)) {
						// The folder name is the .map entry name without its last extension, e.g.
						// "berlin.map" becomes "berlin". When several entries match, the last
						// accepted one wins.
						if (entryName.endsWith(".map")) {
							String configName=entryName.replaceFirst("[.][^.]+$", "");
							File candidateDir = new File(sbNaviApplication.getStorageMapsDirFile(), configName);
							// Names that resolve outside the maps folder are rejected, e.g.
							// "../x.map" becomes "../x" and fails the check.
							if (isInsideDirectory(sbNaviApplication.getStorageMapsDirFile(), candidateDir)) {
								targetDir = candidateDir;
							}
						}
					}
			        
			        // With no accepted .map entry nothing is extracted and refreshSections stays
			        // false.
			        if (targetDir != null) {
			        	if (!targetDir.exists()) {
	    					// An existing folder is emptied first so files from an older version
	    					// do not remain next to the new ones.
	    					targetDir.mkdirs();
	    				} else {
	    					// delete all existing files
	    					SbUtils.deleteAllFilesInDirectory(targetDir.getAbsolutePath());
	    				}	    	
						
						// unzip
		    			SbUtils.unzipFileToDirectory(SourceZipFile, targetDir);
		    			// refresh map configs list
		    			sbNaviApplication.mapConfigs.readAvailableConfigs();
		    			// update hasLocalCopy and localCopyIsOlder member according to local copies
		    			for (AvailableMapContinent availableMapsContinent : availableMaps) {
		    				for (AvailableMapInfo m : availableMapsContinent) {
		    					MapConfig existingMap = sbNaviApplication.mapConfigs.itemWithID(m.ID);
		    					m.hasLocalCopy = (existingMap != null);
		    					if (m.hasLocalCopy) {
		    						m.localCopyIsOlder = existingMap.version < m.version;
		    					}
		    					// update hasLocalCopy and localCopyIsOlder member according to local copies in m.subregions
		    					for (AvailableMapInfo regionMap : m.subregions) {
		        					existingMap = sbNaviApplication.mapConfigs.itemWithID(regionMap.ID);
		        					regionMap.hasLocalCopy = (existingMap != null);
		        					if (regionMap.hasLocalCopy) {
		        						regionMap.localCopyIsOlder = existingMap.version < regionMap.version;
		        					}		    						
		    					}
		    				}
		    			}
		    			// The local-copy flags were recomputed above so the rebuilt table shows
		    			// the new state; this counter only increases.
		    			numberOfDownloadedMaps++;
		    			result.refreshSections=true;
			        }
				}
				break;
				
				case 102: {
					// unzip to the voice folder named after the config ID and refresh voiceConfigs
					String configXml = null;
					// A voice archive must contain config.xml. Its configID names the target
					// folder and must resolve inside the voices folder; otherwise nothing is
					// extracted.
					configXml = SbUtils.unzipFileToString(SourceZipFile, "config.xml");
					if (configXml!=null) {
						
						VoiceConfig configitem=new VoiceConfig();
						configitem.loadFromXmlString(configXml);
						if (configitem.isValid() && configitem.configID != null
								&& isInsideDirectory(sbNaviApplication.getStorageVoicesDirFile(), new File(sbNaviApplication.getStorageVoicesDirFile(), configitem.configID))) {
	    					File targetDir = new File(sbNaviApplication.getStorageVoicesDirFile(), configitem.configID);
	    					
	    					if (!targetDir.exists()) {
		    					targetDir.mkdirs();
		    				} else {
		    					// delete all existing files
		    					SbUtils.deleteAllFilesInDirectory(targetDir.getAbsolutePath());
		    				}	    	
							
							// unzip
	    					SbUtils.unzipFileToDirectory(SourceZipFile, targetDir);
	    					
	    	    			// refresh voice configs list
	    	    			sbNaviApplication.voiceConfigs.readAvailableConfigs();
	    	    			
	    	    			// update hasLocalCopy and localCopyIsOlder member according to local copies
	    	    			for (AvailableVoiceInfo m : availableVoices) {
    	    					VoiceConfig existingVoice = sbNaviApplication.voiceConfigs.itemWithID(m.ID);
    	    					m.hasLocalCopy = (existingVoice != null);
    	    					if (m.hasLocalCopy) {
    	    						m.localCopyIsOlder = existingVoice.version < m.version;
    	    					}
	    	    			}
	    	    			// Counting here lets the license-activation exit see that a voice was
	    	    			// installed.
	    	    			numberOfDownloadedVoices++;
	    	    			result.refreshSections=true;
						}
					}
				}
				break; 
			}
			
			// delete the downloaded zip file
			if (SourceZipFile.exists())
				SourceZipFile.delete();
			// The zip file is deleted on every path, whether or not extraction happened.
			return result;
		}
    	
		@Override
		protected void onPostExecute(UnzipResult result) {
			super.onPostExecute(result);
			
			// Runs on the main thread and hands the result to onMainThreadTagged through tag 501.
			runOnUiThread(501,result.refreshSections,result.tag);
		}
    }
    
    /* Download Voices */
    
    private void downloadSelectedVoices() {
		// Gathers checked rows holding an AvailableVoiceInfo in table order, which is also the
		// download order. With nothing selected, a warning is shown and nothing starts.
		downloadVoicesList.clear();
		
		if (secVoices==null) return;
		
		for (GroupedTableDataItem item : secVoices.mItemsList) {
			if (item.getChecked() && item.userData!=null && item.userData.getClass() == AvailableVoiceInfo.class) {
				AvailableVoiceInfo voiceInfo = (AvailableVoiceInfo)item.userData;
				downloadVoicesList.add(voiceInfo);
			} 
		}			

		int numberOfVoicesToDownload = downloadVoicesList.size();
		if (numberOfVoicesToDownload==0) {
			sbNaviApplication.showAlertBox(this, "Please select a few voices first", "Warning", null, "OK", null, false, null, null, 0);
			return;
		} else {
			
			// check if allowed num of voices
			int currentNumOfVoices = sbNaviApplication.voiceConfigs.count() + numberOfVoicesToDownload;
			if (sbNaviApplication.featureLimits.allowedNumOfVoices( (int) currentNumOfVoices, true, this)) {
				String msgText = String.format(Locale.US, "Are you sure you want to download the %d selected voice(s)?", numberOfVoicesToDownload);
				sbNaviApplication.showAlertBox(this, msgText, "Confirmation", "OK", null, "Cancel", false, null, this, 250);
			}
		}
    }    
    
    /* Helpers */
    
	private void setProgressNumberFormat() {
    }

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * stops a sibling with a longer name matching by prefix, e.g. "maps2" is not inside "maps".
	 * The base folder itself is not counted as inside, and an IOException yields false.
	 */
	private static boolean isInsideDirectory(File baseDir, File dir) {
		try {
			String base = baseDir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return dir.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
