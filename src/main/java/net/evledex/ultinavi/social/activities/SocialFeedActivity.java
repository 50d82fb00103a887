/*
 * Shows the user's own mood and status and a list of feed contacts, and lets the user change mood
 * or status, share a location with chosen contacts, open a conversation, or hand links to other
 * apps. onCreate looks up the views, loads the crypto settings and credentials, and registers this
 * screen with the CurrentState and Feed singletons. It then draws what is stored locally and, when
 * online, asks both singletons to refresh from the cloud; their callbacks redraw the screen. Every
 * server action runs in a fixed order: prepareEvledexProtocolCall shows the spinner and resets the
 * parameters to the credentials, the action adds its own parameters and UserData, and
 * callEvledexProtocol sends the call. evledexHttpProtocolFinished then routes the result by verb
 * to a success handler, which reads UserData back. Opening a conversation uses
 * startActivityForResult, and a pin or route chosen there is copied into resultData.
 */
package net.evledex.ultinavi.social.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.CurrentState;
import net.evledex.ultinavi.social.models.CurrentStateListener;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.social.models.Mood;
import net.evledex.ultinavi.social.models.MoodsCollection;
import net.evledex.ultinavi.social.models.StatusText;
import net.evledex.ultinavi.social.models.StatusTextsCollection;

/**
 * Feed screen: lists the feed contacts and sends mood, status and location messages through
 * EvledexHttpProtocol. It acts as delegate for the CurrentState and Feed singletons while in the
 * foreground, and receives every protocol result in evledexHttpProtocolFinished.
 */
public class SocialFeedActivity extends TableViewActivity implements
		EvledexHttpProtocolDelegate, CurrentStateListener, FeedListener  {

	/**
	 * Header and footer controls, looked up in findAllViewsById and given click listeners in
	 * onCreate.
	 */
	Button buttonUltimatesAdd;
	Button buttonRecommend;
	Button buttonSharing;
	ImageButton buttonInfo;
	Button buttonMyMood;
	Button buttonImHere;
	
	/**
	 * The status control is a LinearLayout used as a button; updateMyState writes the current
	 * status into its TextView child.
	 */
	LinearLayout buttonMyStatus;
	ImageView buttonMyStatusImage;
	TextView buttonMyStatusText;
	
	private GroupedTableDataSection sectionContacts;
	
	/**
	 * Built once when the activity is created. Row index which in the mood dialog indexes this
	 * list directly, and onMyMoodClicked casts each item's userData to Mood.
	 */
	private ArrayList<SelectionListItem> moodsItems = MoodsCollection.getStandardMoods().toSelectionListItems();
	
	/**
	 * Shown by prepareEvledexProtocolCall and closed either in evledexHttpProtocolFinished or on the
	 * offline path of callEvledexProtocol. Every protocol call must go through
	 * prepareEvledexProtocolCall first, or those dismiss calls have no dialog to close.
	 */
	private ProgressDialog HUD = null;
	
	/**
	 * Filled in place by sbNaviApplication.getCryptoAlgorithms in initCrypto, then handed to the
	 * protocol constructor.
	 */
	private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
	/**
	 * Stays null until initCrypto runs in onCreate; every submit method and
	 * prepareEvledexProtocolCall dereference it.
	 */
	private EvledexHttpProtocol evledexProtocol = null;
	
	/**
	 * Read once per onCreate by initCrypto; onResume does not reload them.
	 */
	private String evledexUserEmailAddress = null;
	private String evledexUserPassword = null;
	
	/**
	 * Request parameter keys. prepareEvledexProtocolCall adds email and password to every request;
	 * each submit method adds the rest for its own verb.
	 */
	static final String paramNameEmail = "email";
	static final String paramNamePassword = "password";
	static final String paramNameMood = "mood";
	static final String paramNameStatus = "status";
	private static final String paramNameUserIdsList = "useridslist";
	private static final String paramNameMsgType = "msgtype";
	private static final String paramNameBody = "body";
	private static final String paramNameLocLat = "loclat";
	private static final String paramNameLocLon = "loclon";
	
	/**
	 * Must run before any protocol call. It sets the algorithms and the delegate. The credentials
	 * are cached in fields because prepareEvledexProtocolCall adds them to every request.
	 */
	private void initCrypto(){
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		evledexProtocol = new EvledexHttpProtocol("https://www.acme.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
		evledexProtocol.delegate = this;
		
		LoginCredentials userCredentials = new LoginCredentials();
		sbNaviApplication.loadEvledexCredentials(userCredentials);
		evledexUserEmailAddress = userCredentials.email;
		evledexUserPassword = userCredentials.password;
	}
	
	/**
	 * The ids belong to the header and footer layouts, so this must run after setHeader and
	 * setFooter. Otherwise the lookups find nothing, and the listener setup in onCreate would
	 * dereference null fields.
	 */
	private void findAllViewsById(){
		buttonMyStatus = (LinearLayout)this.findViewById(R.id.button_mystatus);
		buttonMyStatusImage = (ImageView)this.findViewById(R.id.button_mystatus_image);
		buttonMyStatusText = (TextView)this.findViewById(R.id.button_mystatus_text);
		buttonImHere = (Button)this.findViewById(R.id.button_imhere);
		buttonMyMood = (Button)this.findViewById(R.id.button_mymood);
		buttonUltimatesAdd = (Button)this.findViewById(R.id.button_utlimates_add);
		buttonRecommend = (Button)this.findViewById(R.id.button_recommend);
		buttonSharing = (Button)this.findViewById(R.id.button_sharing);
		buttonInfo = (ImageButton)this.findViewById(R.id.button_info);
	}
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // Header and footer must be in place before findAllViewsById looks up the buttons inside
        // them.
        setHeader(R.layout.activity_social_feed_header);
        setFooter(R.layout.activity_social_feed_footer);
        
        setButtonLeftVisible(false);
		setButtonRightText(R.string.metpex_button_ok);
		
		setMainTitle(R.string.social_feed_activity_title);
		
        
        findAllViewsById();

        // Runs before any listener is attached, so no click can reach a submit method while
        // evledexProtocol is still null.
        initCrypto();
    	
        // Setup handler for button presses
        buttonMyStatus.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onMyStatusClicked(); }});
        buttonImHere.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onImHereClicked(); }});
        buttonMyMood.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onMyMoodClicked(); }});
        buttonUltimatesAdd.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onUltimatesAddClicked(); }});
        buttonRecommend.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onRecommendClicked(); }});
        buttonSharing.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onSharingClicked(); }});
        buttonInfo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onInfoClicked(); }});
       
        // Registered before updateFromCloud is called, so the refresh callbacks can reach this
        // activity.
        CurrentState.getStandardCurrentState().delegate = this;
        Feed.getSharedFeed().delegate = this;
        
        // Add feed contacts section
		sectionContacts = tableData.addSection(R.string.social_feed_activity_contacts_header, R.string.social_feed_activity_contacts_footer, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        
        // Draws the stored state and feed at once; a cloud refresh later replaces them through
        // currentStateUpdatedFromCloud and feedUpdatedFromCloud.
        updateMyState();
        updateFeed();
        
        // Update my state and the feed from the cloud
        if (SbUtils.isOnline() != SbUtils.ConnectivityStatus.Offline) {
        	CurrentState.getStandardCurrentState().updateFromCloud();
        	Feed.getSharedFeed().updateFromCloud();
        }
	}
	
	@Override
    protected void onResume(){
        super.onResume();
        
        // Registers again because onPause cleared the delegates. It also rereads storage so data
        // saved while another screen was in front is shown.
        CurrentState.getStandardCurrentState().delegate = this;
        Feed.getSharedFeed().delegate = this;
        
        updateMyState();
        updateFeed();
	}
	
	@Override
	protected void onPause(){
		super.onPause();

        // While paused, cloud refresh results have no delegate here; onResume makes up for this by
        // reloading from storage.
        CurrentState.getStandardCurrentState().delegate = null;
        Feed.getSharedFeed().delegate = null;
	}

	/**
	 * Rereads CurrentState from storage each time, so it reflects whatever the last save or cloud
	 * refresh stored.
	 */
	void updateMyState(){
		CurrentState.getStandardCurrentState().load();
    	
    	// A null or empty status, for example "", shows the placeholder text instead.
    	if ((CurrentState.getStandardCurrentState().MyStatus != null) && (CurrentState.getStandardCurrentState().MyStatus.length() > 0))
    		buttonMyStatusText.setText(String.format("%s", CurrentState.getStandardCurrentState().MyStatus));
    	else
    		buttonMyStatusText.setText("(set my status)");

    	// An unknown or missing mood code falls back to CurrentState.DefaultMoodCode. That code
    	// must resolve to a mood, because myMood.Icon is read next without a further check.
    	Mood myMood = MoodsCollection.getStandardMoods().getByCode(CurrentState.getStandardCurrentState().MyMoodCode);
    	if (myMood == null)
    		myMood = MoodsCollection.getStandardMoods().getByCode(CurrentState.DefaultMoodCode);
    	
    	Drawable myIcon = getResources().getDrawable(myMood.Icon);
    	// The mood icon is drawn above the button text as the top compound drawable.
    	buttonMyMood.setCompoundDrawablesWithIntrinsicBounds(null, myIcon, null, null);
	}
			
	@Override
	public void currentStateUpdatedFromCloud(CurrentState state){
		 // Redraws through updateMyState, which calls load() before reading the fields.
		 updateMyState();
	}
	
	/**
	 * On the offline path the progress dialog from prepareEvledexProtocolCall is already showing,
	 * so it is dismissed here before warning.
	 */
	private void callEvledexProtocol(EvledexHttpProtocol.EvledexHttpProtocolVerb verb){
		if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline){
			HUD.dismiss();
			sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");
			return;
		}
		
		// The outcome comes back through evledexHttpProtocolFinished, because initCrypto set this
		// activity as the protocol's delegate.
		evledexProtocol.sendCallWithVerb(verb, sbNaviApplication.getDeviceID(), false);
	}
	
    private void submitMyMood(Mood mood){
    	// prepareEvledexProtocolCall clears the parameters, so it must come before addParameter; a
    	// mood added earlier would be wiped.
    	prepareEvledexProtocolCall("updating my mood ...");
    	// The Mood object travels as UserData so that onSocialSetMoodSuccess knows which mood the
    	// server accepted.
    	evledexProtocol.UserData = mood;
    	evledexProtocol.addParameter(paramNameMood, mood.Code);
		this.callEvledexProtocol(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialSetMood);
    }
    
    private void onSocialSetMoodSuccess(EvledexHttpProtocol protocol){
    	// A new mood status was set
    	Mood mood = (Mood)protocol.UserData;
    	// The mood code is stored and saved only after the server reports success; a null UserData
    	// leaves the state unchanged.
    	if (mood !=null){
    		CurrentState.getStandardCurrentState().MyMoodCode = mood.Code;
    		CurrentState.getStandardCurrentState().save();
    		updateMyState();
    	}
    }
	
	private void onMyMoodClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set My Mood");
        builder.setCancelable(true);
                
        // Rows appear in moodsItems order, so choosing row 2 submits moodsItems.get(2).userData.
        ListAdapter adapter = SelectionListItem.getListAdapterWithoutRadios(this, moodsItems);
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               Mood mood = (Mood)moodsItems.get(which).userData;
               submitMyMood(mood);
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
	}
	
	private void onMyStatusClicked() {
		// Loads the saved status texts first. With none saved, the user goes straight to the
		// free-text prompt instead of a list.
		StatusTextsCollection.getStandardStatusTextsCollection().load();
		if (StatusTextsCollection.getStandardStatusTextsCollection().size() == 0)
			this.MyStatusSelected(null);
		else {
			// The click handler treats row 0 as the new-text entry and maps any other row to
			// collection entry which - 1. Row 3, for example, picks entry 2.
			final ArrayList<SelectionListItem> items = StatusTextsCollection.getStandardStatusTextsCollection().toSelectionListItems();

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Set My Status");
	        builder.setCancelable(true);
	        
	        ListAdapter adapter = SelectionListItem.getListAdapterWithoutRadios(this, items);
	        
	        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	               // The first entry asks for a new status text
	               MyStatusSelected(which == 0? null : StatusTextsCollection.getStandardStatusTextsCollection().get(which - 1).Text); 
	            }
	        });

	        AlertDialog alert = builder.create();
	        alert.setCanceledOnTouchOutside(true);
	        alert.show();
		}
	}
	
	/**
	 * A null statusText means ask for a new text; any other value is submitted as it is.
	 */
	private void MyStatusSelected(String statusText){
		if (statusText != null)
			submitMyStatus(statusText);
		else {
			// Edit status text
			sbNaviApplication.showAlertBox(SocialFeedActivity.this, "New Status:", "Set My Status", "OK", "Cancel", null, true, "", new AlertDialogDelegate(){
    			@Override public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText){
	    			if (PositiveButtonPressed){
	    				// Blank input is dropped without a message. Length is checked after
	    				// trimming: "  Hello  " becomes "Hello" (5 characters) and passes, while a
	    				// 16-character text shows the error and nothing is saved or sent.
	    				if (userText.trim().length() > 0){
	    					if (userText.trim().length() > 15){
	    						sbNaviApplication.showAlertBox(SocialFeedActivity.this, "Status text was too long!", "Error", "OK");
	    					}
	    					else {
	    						// The text is added to the saved list before the server call, so
	    						// it stays in the list whatever the call's outcome.
	    						StatusTextsCollection.getStandardStatusTextsCollection().add(userText.trim());
	    						StatusTextsCollection.getStandardStatusTextsCollection().save();
	        					
	        					submitMyStatus(userText.trim());
	    					}
	    				}
	    			}
    		}}, 0, R.drawable.icon_info);
		}
	}

	private void submitMyStatus(String status){
		// Same order as submitMyMood: prepare first, then UserData and the status parameter.
		prepareEvledexProtocolCall("updating my status ...");
		evledexProtocol.UserData = status;
    	evledexProtocol.addParameter(paramNameStatus, status);
		this.callEvledexProtocol(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialSetStatus);
	}
	
	private void onSocialSetStatusSuccess(EvledexHttpProtocol protocol){
		// A new status  was set
    	String status = (String)evledexProtocol.UserData;
		CurrentState.getStandardCurrentState().MyStatus = status;
		CurrentState.getStandardCurrentState().save();
		updateMyState();
	}
	
	private void onImHereClicked(){
		// Without a current GPS fix there is nothing to share, so the contact dialog is never
		// built.
		if (sbNaviApplication.currentGPSLoation == null){
			sbNaviApplication.showAlertBox(this, "There is no known location for your device at the moment", "Warning", "OK");
			return;
		}
		
        // Final so that the dialog listeners can read it; each item's checked flag records the
        // user's selection.
        final ArrayList<SelectionListItem> contactsItems = Feed.getSharedFeed().toSelectionListItems();
		
		// Uses the light device-default dialog theme for the multiple-choice list.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        builder.setTitle("Share My Location with:");
        builder.setCancelable(true);
                
        ListAdapter adapter = SelectionListItem.getListAdapterForMultipleChoices(this, contactsItems);
        
        builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               
            	// 'Share' button clicked
            	
            	ArrayList<Integer> userIDs = new ArrayList<Integer>();
            	
            	// Collects the FeedContact IDs of the checked rows in list order.
            	for (SelectionListItem sli: contactsItems){
            		if (sli.checked){
            			userIDs.add(((FeedContact)sli.userData).ID);
            		}
            	}
            	
            	// With no contact checked, Share sends nothing.
            	if (userIDs.size() > 0){
            		// Share my location
                	Point2D myLocation = new Point2D();
            		// X holds longitude and Y latitude; doShareMyLocation later sends Y as loclat
            		// and X as loclon. For latitude 48.2 and longitude 16.37 this gives X=16.37
            		// and Y=48.2, both narrowed to float.
            		myLocation.X = (float)sbNaviApplication.currentGPSLoation.getLongitude();
            		myLocation.Y = (float)sbNaviApplication.currentGPSLoation.getLatitude();
            		shareMyLocation(userIDs, myLocation);
            	}
            }
        });
        
        // Cancel button
        builder.setNegativeButton("Cancel", null);
        
        // The adapter gets no click listener because row clicks go to the ListView listener set
        // after create().
        builder.setAdapter(adapter, null);
        
        
        AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		
		// Rows must not take focus, or the ListView would not receive the clicks; multiple-choice
		// mode lets it toggle each row's checked state.
		alert.getListView().setItemsCanFocus(false);
		alert.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// Copies the check state the ListView just toggled into the matching item, which the Share
		// handler reads.
		alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                   CheckedTextView tv = (CheckedTextView)view;
                   SelectionListItem item = contactsItems.get(position);
                   item.checked = tv.isChecked();
                }
            });
		
        alert.show();
	 }
	
	/**
	 * Single-contact variant: reads the GPS fix at call time and sends the fixed body without
	 * prompting for a message.
	 */
	private void shareMyLocation(int userid){
		if (sbNaviApplication.currentGPSLoation != null){
			prepareEvledexProtocolCall("sharing my location ...");
	    	evledexProtocol.UserData = (Integer)userid;
	    	evledexProtocol.addParameter(paramNameUserIdsList, userid);
	    	evledexProtocol.addParameter(paramNameMsgType, ConversationMessage.MessageTypes.getMessageTypeCode(ConversationMessage.MessageTypes.SharedLocation));
	    	evledexProtocol.addParameter(paramNameBody, "I'm here!");
	    	evledexProtocol.addParameter(paramNameLocLat, sbNaviApplication.currentGPSLoation.getLatitude());
	    	evledexProtocol.addParameter(paramNameLocLon, sbNaviApplication.currentGPSLoation.getLongitude());
			this.callEvledexProtocol(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialSendMessage);
		} else {
			sbNaviApplication.showAlertBox(this, "There is no known location for your device at the moment", "Warning", "OK");
		}
	}
	
	private void doShareMyLocation(ArrayList<Integer> selectedUserIDs, Point2D location, String message){
		prepareEvledexProtocolCall("sharing my location ...");
		
		// The IDs are joined with ";", so [12, 40, 7] becomes "12;40;7". UserData holds the same
		// string so that onSocialSendMessageSuccess can count the recipients.
		String auxString = TextUtils.join(";", selectedUserIDs);	// Serialize the list of userdIds
    	
    	evledexProtocol.UserData = auxString;
    	evledexProtocol.addParameter(paramNameUserIdsList, auxString);
    	evledexProtocol.addParameter(paramNameMsgType, ConversationMessage.MessageTypes.getMessageTypeCode(ConversationMessage.MessageTypes.SharedLocation));
    	evledexProtocol.addParameter(paramNameBody, message);
    	// Y is latitude and X is longitude, as set in onImHereClicked.
    	evledexProtocol.addParameter(paramNameLocLat, location.Y);
    	evledexProtocol.addParameter(paramNameLocLon, location.X);
    	
		this.callEvledexProtocol(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialSendMessage);
	}
	
	/**
	 * OK with text saves that text to the status collection and sends it as the body. OK with
	 * blank text sends the location with the default body. Cancel sends nothing.
	 */
	private void shareMyLocation(final ArrayList<Integer> selectedUserIDs, final Point2D location){
		sbNaviApplication.showAlertBox(SocialFeedActivity.this, "Message:", "Send a Message", "OK", "Cancel", null, true, "", new AlertDialogDelegate(){
			@Override public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText){
				
				if (PositiveButtonPressed){
					// The trimmed text is compared, so input made only of spaces counts as blank
					// and sends the default body.
					if (userText.trim().length() > 0){
						StatusTextsCollection.getStandardStatusTextsCollection().add(userText.trim());
						StatusTextsCollection.getStandardStatusTextsCollection().save();
						doShareMyLocation(selectedUserIDs, location, userText.trim());
					} else {
						doShareMyLocation(selectedUserIDs, location, "I'm here!");
					}
				}
			}
		}, 0, R.drawable.icon_info);
	}
	
	private void onSocialSendMessageSuccess(EvledexHttpProtocol protocol){
		// Your location was shared.
		sbNaviApplication.showInfoBox(SocialFeedActivity.this,
				String.format("Your location was shared with your UltiMate%s", TextUtils.split((String)protocol.UserData, ";").length > 1?"s":""),
				"Information",
				"OK");
	}
	
	/**
	 * Rebuilds the whole contacts section from storage on each call: load, empty, add one row per
	 * contact, then reloadData to redraw the table.
	 */
	private void updateFeed(){
		Feed.getSharedFeed().load();
		
		this.sectionContacts.empty();
		
		for (FeedContact contact: Feed.getSharedFeed()){
			Mood mood = MoodsCollection.getStandardMoods().getByCode(contact.MoodCode);
			// Stays 0 when the contact's mood code is unknown, so the row is added without a mood
			// icon.
			int MoodIcon = 0;
			if (mood != null) MoodIcon = mood.Icon;
			
			// The unread count is appended only when it is not zero. Fullname "Ann" with Unread 3
			// gives "Ann (3)".
			GroupedTableDataItem item = sectionContacts.addSimpeItem((contact.Unread == 0? contact.Fullname : String.format("%s (%d)", contact.Fullname, contact.Unread)), contact.Status, MoodIcon, true);
			// Rows with unread messages are shown bold in an opaque red-tinted colour.
			if (contact.Unread > 0){
				item.mTypeface = Typeface.BOLD;
				item.mTitleColor = 0xFFDF123D;
			}
			
			// OnGroupedTableDataSectionItemClick reads this contact back to open its conversation.
			item.userData = contact;
		}
		
		reloadData();
	}
	
	@Override
	public void feedUpdatedFromCloud(Feed feed){
		updateFeed();
	}
	
	
	private void prepareEvledexProtocolCall(String hudTitle){
		if (HUD != null) 
			HUD = null;
		
		// A new dialog is made for each call. It cannot be cancelled, so it stays until
		// evledexHttpProtocolFinished or the offline path in callEvledexProtocol dismisses it.
		HUD = new ProgressDialog(this);
		
		if (hudTitle != null)
			HUD.setTitle(hudTitle);
		HUD.setIndeterminate(true);
		HUD.setCancelable(false);
		HUD.setCanceledOnTouchOutside(false);
        HUD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        HUD.show();
        
        // Set username/email:password
        evledexProtocol.clearParameters();
        
		evledexProtocol.clearParameters();
		// Credentials go first; callers then add their own parameters after this method returns.
		evledexProtocol.addParameter(paramNameEmail, evledexUserEmailAddress);
		evledexProtocol.addParameter(paramNamePassword, evledexUserPassword);
	}
	
	@SuppressWarnings("incomplete-switch")
	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol, EvledexHttpProtocol.EvledexHttpProtocolVerb theVerb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) {
		// Dismissed before the outcome is checked, so the spinner closes on success and on error
		// alike.
		HUD.dismiss();
		
		// Failure is a transport error reported through errorMessage. Success with a non-Success
		// responseStatus is a server-side rejection reported through protocolErrorMessage. Other
		// finish statuses do nothing.
		switch (status){
			case Success:
				switch (protocol.responseStatus){
					case Success:
						// Each verb goes to its own success handler; other verbs are ignored.
						switch (theVerb){
							case SocialSetStatus:
								onSocialSetStatusSuccess(protocol);
								break;
							case SocialSetMood:
								onSocialSetMoodSuccess(protocol);
								break;
							case SocialSendMessage:
								onSocialSendMessageSuccess(protocol);
								break;
						}
						break;
					default:
						sbNaviApplication.showErrorBox(this, protocol.protocolErrorMessage, "Error", "OK");
						break;
				}
				break;
				
			case Failure:
				sbNaviApplication.showErrorBox(this, protocol.errorMessage, "Error", "OK");
				break;
		}
	}
	
	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item){
		super.OnGroupedTableDataSectionItemClick(section, item);
		
		// The user clicked an item in the list
		
		if (item != null){
			if (item.userData != null){
				// The class check is exact, so only items whose userData is exactly a FeedContact
				// open a conversation.
				if (item.userData.getClass().equals(FeedContact.class)){
					FeedContact contact = (FeedContact)item.userData;
					
					Intent intent = new Intent(SocialFeedActivity.this, SocialConversationActivity.class);
					intent.putExtra("contactId", contact.ID);
	        		// The request code is the absolute value of the conversation class's hash;
	        		// onActivityResult computes the same expression to match the reply.
	        		startActivityForResult(intent, Math.abs(SocialConversationActivity.class.hashCode()));
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
		
	  if (requestCode == Math.abs(SocialConversationActivity.class.hashCode())){
		  // The feed is reloaded whatever the result code, since the conversation screen may have
		  // changed what is stored.
		  updateFeed();
		  // With RESULT_OK, data is used without a null check, so the conversation screen must
		  // return an intent. Pin location is checked first and wins if both flags are set.
		  if (resultCode == RESULT_OK) {
			  Boolean showPinLocation = data.getBooleanExtra("ShowPinLocation", false);
			  Boolean setRouteFromMessage = data.getBooleanExtra("SetRouteFromMessage", false);
			  if (showPinLocation){
				  float pinLocationLat = data.getFloatExtra("ShowPinLocationLat", 0.0f);
				  float pinLocationLon = data.getFloatExtra("ShowPinLocationLon", 0.0f);
				  int contactId = data.getIntExtra("contactId", -1);
				  String senton = data.getStringExtra("senton");
				  
				  // The pin's coordinates, contact and senton value are copied into resultData
				  // before rightButtonPressed is called.
				  resultData.putExtra("ShowPinLocation", true);
				  resultData.putExtra("ShowPinLocationLat", pinLocationLat);
				  resultData.putExtra("ShowPinLocationLon", pinLocationLon);
				  resultData.putExtra("contactId", contactId);
				  resultData.putExtra("senton", senton);
				  
				  rightButtonPressed();
			  }
			  else if (setRouteFromMessage){
				  int contactId = data.getIntExtra("contactId", -1);
				  String senton = data.getStringExtra("senton");			  
				  String[] waypointNames = data.getStringArrayExtra("waypointNames");
				  // Float[] has no typed getter, so the arrays are fetched as plain extras and
				  // cast; putExtra then stores them as Serializable values.
				  Float[] waypointLats = (Float[])data.getExtras().get("waypointLats");
				  Float[] waypointLons = (Float[])data.getExtras().get("waypointLons");
				  
				  resultData.putExtra("SetRouteFromMessage", true);
				  resultData.putExtra("contactId", contactId);
				  resultData.putExtra("senton", senton);
				  resultData.putExtra("waypointNames", waypointNames);
				  resultData.putExtra("waypointLats", waypointLats);
				  resultData.putExtra("waypointLons", waypointLons);
				  
				  rightButtonPressed();
			  }
		  	}
		  }
		}

	private void onUltimatesAddClicked() {
		// The invite page needs a network, so offline users get a warning and no dialog.
		if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline){
			sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");
			return;
		}
		
		// Alert id 1001; only the positive button opens the invite page in a browser through
		// ACTION_VIEW.
		sbNaviApplication.showAlertBox(this, "You will now be redirected to the ACME website where you can invite other users to your join your UltiMates circle!",
				"Add UltiMates",
				"Add",
				"Cancel",
				null, false, null, new AlertDialogDelegate(){

					@Override
					public void alertDialogFinished(DialogInterface alert,
							int RequestCode, Boolean PositiveButtonPressed,
							Boolean NeutralButtonPressed, String userText) {
						
						if (PositiveButtonPressed){
							// Add UltiMates in Web
							Intent intent = new Intent(Intent.ACTION_VIEW, 
									Uri.parse("https://www.acme.example/account/ultimates/invite"));
							startActivity(intent);
						}	
					}
		}, 1001, R.drawable.icon_info);
	}
	
	private void onRecommendClicked() {
		if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline){
			sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");
			return;
		}
		
		// Hands a plain-text message to any app that accepts ACTION_SEND, through the system
		// chooser.
		Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("text/plain");

	    final String referralCode = "ozcka3378zxvk";
	    
	    String message = "Download UltiNavi https://acme.example/ultinavi-gplay and Redeem your Free SCU points from here https://acme.example/redeem/%s";	 
	    // The referral code fills the single %s placeholder in the message.
	    message = String.format(message, referralCode); 
	    if (sbNaviApplication.currentGPSLoation != null)
	    	message = String.format(Locale.US, message, sbNaviApplication.currentGPSLoation.getLatitude(), sbNaviApplication.currentGPSLoation.getLongitude());

	    share.putExtra(Intent.EXTRA_SUBJECT, "Download UltiNavi and earn SCU points");
	    share.putExtra(Intent.EXTRA_TEXT, message);

	    startActivity(Intent.createChooser(share, "Share using"));
	}
	
	private void onSharingClicked() {
		if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline){
			sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");
			return;
		}
		
		if (sbNaviApplication.currentGPSLoation == null){
			sbNaviApplication.showAlertBox(this, "There is no known location for your device at the moment", "Warning", "OK");
			return;
		}
		
		Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("text/plain");
	    
	    // Latitude comes first and longitude second, each with six decimals.
	    String message = "UltiNavi: I'm here! https://rp.acme.example/at/%.6f/%.6f";
	    
    	// Locale.US keeps the decimal point a '.', so latitude 48.2081756 is written as 48.208176
    	// whatever the device locale.
    	String msg = String.format(Locale.US, message, sbNaviApplication.currentGPSLoation.getLatitude(), sbNaviApplication.currentGPSLoation.getLongitude());

	    share.putExtra(Intent.EXTRA_SUBJECT, "UltiNavi: I'm here!");
	    share.putExtra(Intent.EXTRA_TEXT, msg);

	    startActivity(Intent.createChooser(share, "Share using"));
	}
	
	private void onInfoClicked() {
		// Static text only; no network or location is needed.
		sbNaviApplication.showInfoBox(this, "Get 20.000 SCU for every non-ACME user who downloads UltiNavi and joins your circle of UltiMates, responding to your invitation! " +
				"For every other existing ACME user who joins your circle of UltiMates, you also get 1.000 SCU!", "How to earn SCU's", "OK");
	}
}
