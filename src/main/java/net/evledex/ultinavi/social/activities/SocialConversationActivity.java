/*
 * Shows one contact's conversation as a grouped table and lets the user send text or location
 * messages to that contact. onCreate resolves the contact from the "contactId" intent extra,
 * builds a single section, loads the cached Conversation and, when a network is available, asks it
 * to refresh from the server. The Conversation reports back through the ConversationListener
 * methods, which rebuild the section through updateConversation or re-enable the send button and
 * show an alert. Tapping a shared location or route row packs its data into resultData and closes
 * the activity through rightButtonPressed.
 */
package net.evledex.ultinavi.social.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.MessageWayPoint;

public class SocialConversationActivity extends TableViewActivity implements ConversationListener {
    /**
     * The only section of the table; updateConversation empties and refills it on every change, so
     * rows never pile up across refreshes.
     */
    private GroupedTableDataSection sectionConversation;

    EditText textNewMessage;
    ImageButton buttonSendMessage;
    CheckBox checkIncludelocation;

    /**
     * Resolved in onCreate; if the lookup fails the activity closes before anything else is set
     * up, and later callbacks read its ID and Unread fields.
     */
    private FeedContact selectedContact = null;

    /**
     * Created with the activity, so its protocol and credentials are ready at once, but it has no
     * cache file until setUserId is called in onCreate.
     */
    private Conversation conversation = new Conversation();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set sliding animation
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        outAnimation = R.anim.push_out_to_right;

        setHeader(R.layout.activity_social_conversation_header);

        setButtonLeftVisible(true);
        setButtonLeftText("<Back");

        setButtonRightText(R.string.metpex_button_ok);
        // The right button stays hidden; the row-click handler calls rightButtonPressed itself to
        // hand back resultData and finish.
        setButtonRightVisible(false);

        // Views must be bound before the listener below is attached and before any callback
        // touches textNewMessage or the checkbox.
        findAllViewsById();

        //Find the contact
        int contactId = getIntent().getIntExtra("contactId", -1);
        // A missing extra gives -1; a lookup that finds no contact returns null and the activity
        // closes through the back-button path.
        this.selectedContact = Feed.getSharedFeed().getContactById(contactId);
        if (this.selectedContact == null) {
            //Oops! Finish
            this.leftButtonPressed();
            return;
        }

        setMainTitle(this.selectedContact.Fullname);

        //Conversation section
        String resSectionTitle = sbNaviApplication.getAppContext().getString(R.string.social_conversation_activity_conversation_header);
        String resSectionFooter = sbNaviApplication.getAppContext().getString(R.string.social_conversation_activity_conversation_footer);
        // The footer string is a format that receives the contact's full name as its single
        // argument.
        this.sectionConversation = this.tableData.addSection(resSectionTitle, String.format(resSectionFooter, selectedContact.Fullname), GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        this.sectionConversation.mTitleTypefaceStyle = Typeface.BOLD;

        //Set listeners
        this.conversation.delegate = this;

        this.buttonSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendMessageClicked();
            }
        });

        // setUserId must come before load so the cache path conversation_<id>.xml is set; without
        // it load returns an error string, which is not checked here.
        this.conversation.setUserId(selectedContact.ID);
        this.conversation.load();
        // Draws the cached messages right away, before any network result arrives.
        updateConversation();

        // Any status other than Offline counts as online. The placeholder row cannot be clicked
        // and is removed when a successful refresh calls updateConversation, which empties the
        // section.
        if (SbUtils.isOnline() != SbUtils.ConnectivityStatus.Offline) {
            //Maybe there are news for this conversation
            GroupedTableDataItem item = this.sectionConversation.addSimpeItem("loading ...", null, 0, false);
            item.mCanBeClicked = false;

            this.conversation.updateFromCloud(this.selectedContact.ID);
        }
    }

    private void findAllViewsById() {
        textNewMessage = (EditText) findViewById(R.id.text_newmessage);
        buttonSendMessage = (ImageButton) findViewById(R.id.button_sendmessage);
        checkIncludelocation = (CheckBox) findViewById(R.id.check_includelocation);
    }

    /**
     * Rebuilds the section from the conversation in list order. Text rows are not clickable;
     * location and route rows get an icon and stay clickable so OnGroupedTableDataSectionItemClick
     * can act on them. Each row keeps its ConversationMessage in userData for that handler.
     */
    private void updateConversation() {
        //Clear section
        this.sectionConversation.empty();

        GroupedTableDataItem item;
        for (ConversationMessage msg : this.conversation) {
            item = null;

            switch (msg.MessageType) {
                case SimpleText:
                    item = this.sectionConversation.addSimpeItem(msg.Body, SbUtils.dateString(msg.SentOn, "dd/MM/yyyy HH:mm:ss"), 0, false);
                    item.mCanBeClicked = false;
                    break;
                case SharedLocation:
                    item = this.sectionConversation.addSimpeItem(msg.Body, SbUtils.dateString(msg.SentOn, "dd/MM/yyyy HH:mm:ss"), R.drawable.icon_im_here, true);
                    break;
                case SharedRoute:
                    item = this.sectionConversation.addSimpeItem(msg.Body, SbUtils.dateString(msg.SentOn, "dd/MM/yyyy HH:mm:ss"), R.drawable.icon_route, true);
                    break;
            }

            // A message type outside the three cases leaves item null and produces no row. Own
            // messages (IsOwn not zero) are right-aligned with their own title colour.
            if (item != null) {
                if (msg.IsOwn != 0) {
                    item.mGravity = Gravity.RIGHT;
                    item.mTitleColor = 0xFF123DDF;
                }
                item.mSubtitleColor = 0xFF707070;
                item.mSubTypeface = Typeface.ITALIC;
                item.mPaddingTop = 10;
                item.mPaddingBottom = 10;
                item.userData = msg;
            }
        }

        // Without reloadData the table would keep showing the previous rows.
        this.reloadData();
    }

    /**
     * Called after a successful download and also after a successful send; it clears the contact's
     * unread count, saves the feed so the count persists, then redraws.
     */
    public void conversationUpdatedFromCloud(Conversation conversation) {
        //Mark as read
        this.selectedContact.Unread = 0;

        //Update display
        Feed.getSharedFeed().save();
        this.updateConversation();
    }

    /**
     * Resets the input field, checkbox and button for the next message, then names the sent type
     * in an alert; any type other than location or route is reported as text.
     */
    public void conversationSendMessageSucceeded(Conversation conversation, ConversationMessage.MessageTypes messageType) {
        //Successfully sent message
        textNewMessage.setText("");
        this.enableSendButtons(true);
        checkIncludelocation.setChecked(false);

        String messageTypeStr;
        switch(messageType) {
            case SharedLocation:
                messageTypeStr = "location";
                break;
            case SharedRoute:
                messageTypeStr = "route";
                break;
            default:
                messageTypeStr = "text";
                break;
        }
        String message = String.format("Your %s message was delivered", messageTypeStr);
        sbNaviApplication.showAlertBox(this, message, "Success", "OK");
    }

    /**
     * The input text and checkbox are left as they were, so the user can send again once the
     * button is re-enabled.
     */
    public void conversationSendMessageFailed(Conversation conversation, ConversationMessage.MessageTypes messageType, String errorMessage) {
        //Enable send buttons
        this.enableSendButtons(true);

        //Alert user
        sbNaviApplication.showAlertBox(this, "Error sending message", "Warning", "OK");
    }

    /**
     * Only rows whose userData is exactly a ConversationMessage (not a subclass) are handled. A
     * location row returns its coordinates and a route row its waypoints, both with the contact ID
     * and a yyyyMMddHHmmss send time, and the activity then closes. Text rows do nothing.
     */
    public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
        super.OnGroupedTableDataSectionItemClick(section, item);

        if (item == null) return;
        if (item.userData == null) return;

        if (!item.userData.getClass().equals(ConversationMessage.class)) return;
        ConversationMessage msg = (ConversationMessage)item.userData;

        //Process click
        switch (msg.MessageType) {
            case SharedLocation:
                resultData.putExtra("ShowPinLocation", true);
                // Y is taken as latitude and X as longitude, the same mapping the waypoint lists
                // below use.
                resultData.putExtra("ShowPinLocationLat", msg.Location.Y);
                resultData.putExtra("ShowPinLocationLon", msg.Location.X);
                resultData.putExtra("contactId", this.selectedContact.ID);
                resultData.putExtra("senton", SbUtils.dateString(msg.SentOn, "yyyyMMddHHmmss"));
                this.rightButtonPressed();  //This will finish the Activity
                break;
            case SharedRoute:
                resultData.putExtra("SetRouteFromMessage", true);
                resultData.putExtra("contactId", this.selectedContact.ID);
                resultData.putExtra("senton", SbUtils.dateString(msg.SentOn, "yyyyMMddHHmmss"));

                ArrayList<String> names = new ArrayList<String>();
                ArrayList<Float> lats = new ArrayList<Float>();
                ArrayList<Float> lons = new ArrayList<Float>();
                // The three lists stay parallel: index i of each describes the same waypoint.
                for (MessageWayPoint wp : msg.Route) {
                    names.add(wp.Name);
                    lats.add(wp.Location.Y);
                    lons.add(wp.Location.X);
                }
                // The lists become arrays for the intent; a route with two waypoints gives the
                // receiver three arrays of length two.
                resultData.putExtra("waypointNames", names.toArray(new String[0]));
                resultData.putExtra("waypointLats", lats.toArray(new Float[0]));
                resultData.putExtra("waypointLons", lons.toArray(new Float[0]));

                this.rightButtonPressed();  //This will finish the Activity
                break;
        }
    }

    /**
     * Only the send button is toggled; it stays disabled from a submit until the succeeded or
     * failed callback runs.
     */
    private void enableSendButtons(boolean enabled) {
        buttonSendMessage.setEnabled(enabled);
    }

    /**
     * Checks run in order: empty content, connectivity, GPS fix. The first that fails shows an
     * alert and returns with the button still enabled. Empty text passes when location is
     * included, so a location-only message goes out with an empty body.
     */
    private void onSendMessageClicked() {
        //Check for empty
        String message = textNewMessage.getText().toString().trim();
        Boolean includelocation = checkIncludelocation.isChecked();
        if (message.length() == 0 && !includelocation) {
            sbNaviApplication.showAlertBox(this, "There is no message to send", "Warning", "OK");
            return;
        }

        //Check for connectivity
        if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {
            sbNaviApplication.showAlertBox(this, "There is no network connectivity", "Warning", "OK");
            return;
        }

        //Check for GPS lock
        if (includelocation && sbNaviApplication.currentGPSLoation == null) {
            sbNaviApplication.showAlertBox(this, "There is no GPS location", "Warning", "OK");
            return;
        }

        InputMethodManager imm = (InputMethodManager)sbNaviApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard attached to the message field before the send starts.
        imm.hideSoftInputFromWindow(this.textNewMessage.getWindowToken(), 0);

        //Send message
        this.enableSendButtons(false);
        // The location call takes longitude before latitude, matching
        // Conversation.submitNewLocationMessage.
        if (includelocation) {
            //Submit a location message
            conversation.submitNewLocationMessage(message, sbNaviApplication.currentGPSLoation.getLongitude(), sbNaviApplication.currentGPSLoation.getLatitude());
        }else {
            //Submit a text only message
            conversation.submitNewTextMessage(message);
        }
    }

    /**
     * Sends the current location with any typed text as its body; without a GPS fix it does
     * nothing and shows no alert.
     */
    private void onImHereClicked() {
        //Check for GPS lock
        if (sbNaviApplication.currentGPSLoation != null) {
            InputMethodManager imm = (InputMethodManager)sbNaviApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.textNewMessage.getWindowToken(), 0);

            //Check for extra text
            String message = textNewMessage.getText().toString().trim();

            //Submit a location message
            this.enableSendButtons(false);
            conversation.submitNewLocationMessage(message, sbNaviApplication.currentGPSLoation.getLongitude(), sbNaviApplication.currentGPSLoation.getLatitude());
        }
    }

}
