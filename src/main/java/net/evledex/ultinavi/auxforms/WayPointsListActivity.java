/*
 * Lists the application's shared way-points in a grouped table and lets the user clear or extend
 * them, choose which route leg to navigate, switch routing options and share the route with a feed
 * contact. onCreate wires the footer buttons and creates the single table section and the
 * conversation. refreshItems then rebuilds every row from sbNaviApplication.wayPoints and the
 * navigation assistant's state, and the click, delete and setup paths all call it. Footer actions
 * that leave the screen put an "action" extra into resultData and go through
 * callSuperRightButonPressed, and share results come back through the ConversationListener
 * callbacks.
 */
package net.evledex.ultinavi.auxforms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.MessageWayPoint;

public class WayPointsListActivity extends TableViewActivity implements ConversationListener {
	
	/**
	 * Listeners below are anonymous classes where this would be the listener, so they reach the
	 * activity through self.
	 */
	private WayPointsListActivity self = this;
	
	private ImageButton mButtonDelete;
	private ImageButton mButtonAddCurrentLocation;
	private ImageButton mButtonPlay;
	private Button mButtonRoute;
	private ImageButton mButtonRouteMode;
	private Button mButtonShareRoute;
	private ImageButton mButtonTurnsPenaltyMode;
	private ImageButton mButtonRemoveRoute;
	private EditText mEditTextNewNessage;
	/**
	 * The only section in the table; it is created in onCreate before the first refreshItems call,
	 * which depends on it existing.
	 */
	private GroupedTableDataSection secWaypoints;
	private Conversation socialConversation;
	/**
	 * Starts at -1 and is overwritten only when a row's segment matches the assistant's route, or
	 * when the user picks a leg; the play button sends it as "routeIndex".
	 */
	private int activeRouteIndex = -1;
	
	/**
	 * Called after setHeader and setFooter so the header and footer layouts that hold these ids
	 * are already in place.
	 */
	private void findAllViewsById() {
		mButtonDelete = (ImageButton)findViewById(R.id.button_delete);
		mButtonAddCurrentLocation = (ImageButton)findViewById(R.id.button_add_current_location);
		mButtonPlay = (ImageButton)findViewById(R.id.button_play);
		mButtonRouteMode = (ImageButton)findViewById(R.id.button_routemode);
		mButtonTurnsPenaltyMode = (ImageButton)findViewById(R.id.button_turns_penalty);
		mButtonRemoveRoute = (ImageButton)findViewById(R.id.button_remove_route);
		mButtonRoute = (Button)findViewById(R.id.button_route);
		mEditTextNewNessage = (EditText)findViewById(R.id.text_newmessage);
		mButtonShareRoute = (Button)findViewById(R.id.button_share_route);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//places a custom header under action bar
		setHeader(R.layout.activity_waypoints_header);
		
		//adds a bottom buttons
		setFooter(R.layout.activity_way_points_list_footer);

		setButtonLeftText("Back");
		setButtonRightText("Edit");
		// The right header button stays hidden, so the footer buttons are the way to return a
		// result.
		setButtonRightVisible(false);
		
		setMainTitle("Way-Points List");

		findAllViewsById();
		
		mButtonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Clearing is refused while a route is active, so the segment the assistant
				// follows stays in the list.
				if (!self.hasActiveRoute()) {
					sbNaviApplication.wayPoints.clear();
					self.refreshItems();
				}
				else
				{
					sbNaviApplication.showAlertBox(self, "Not permitted. Cancel the route first.", "Warning", "OK");
				}
			}
		});
		
		mButtonAddCurrentLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!self.hasActiveRoute()) {
					// The limit is checked against the size after the addition, e.g. with 4 points
					// it asks whether 5 are allowed, before the current location is inserted.
					if (sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size() + 1, true, self)) {
						sbNaviApplication.wayPoints.addCurrentLocationAtStartOrThenAtEndIfPossible();
						self.refreshItems();
					}
				}
				else
				{
					sbNaviApplication.showAlertBox(self, "Not permitted. Cancel the route first.", "Warning", "OK");
				}
			}
		});
		
		mButtonPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Replay passes the index of the leg being navigated, which refreshItems keeps in
				// activeRouteIndex.
				resultData.putExtra("action", "replayroute");
				resultData.putExtra("routeIndex", activeRouteIndex);
				self.callSuperRightButonPressed();

			}
		});
		
		mButtonRouteMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Cycles to the next search mode and saves it at once, so the choice survives
				// leaving the screen; the icon is then redrawn from the stored value.
				UserSettings.DijkstraSearchMode oldMode = UserSettings.getDijkstraSearchMode();
				UserSettings.setDijkstraSearchMode(oldMode.Next());
				UserSettings.saveSettings();
				
				updateButtonRoutModeImage();
				informForRoutMode();
			}
		});

		// Sets the icon from the stored setting at startup, because the listener only updates it
		// after a click.
		updateButtonRoutModeImage();
		
		mButtonTurnsPenaltyMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				UserSettings.DijkstraDirectedTurnsPenaltyMode oldMode = UserSettings.getDijkstraDirectedTurnsPenaltyMode();
				UserSettings.setDijkstraDirectedTurnsPenaltyMode(oldMode.Next());
				UserSettings.saveSettings();

				updateButtonTurnsPenaltyModeImage();
				informForTurnsPenaltyMode();
			}
		});

		// Same startup sync for the turns-penalty icon.
		updateButtonTurnsPenaltyModeImage();

		mButtonRemoveRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only the route reference is checked here, unlike hasActiveRoute, so a route that
				// is set while the assistant is idle can still be removed.
				if (sbNaviApplication.navAssistant.route != null) {
					resultData.putExtra("action", "removeroute");
					self.callSuperRightButonPressed();
				}
				else {
					sbNaviApplication.showAlertBox(self, "There is no active route to cancel", "Warning", "OK");
				}
				
			}
		});

		mButtonRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// At least two points are needed to form one leg between consecutive points.
				if (sbNaviApplication.wayPoints.size() >= 2) {
					resultData.putExtra("action", "route");
					self.callSuperRightButonPressed();
				}
				else {
					sbNaviApplication.showAlertBox(self, "You need at least 2 waypoints for routing", "Warning", "OK");
				}
			}
		});

		mButtonShareRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRouteShareClicked();
			}
		});
		
		tableData.setShowGroups(true);
		// One untitled section of normal kind; refreshItems fills in its title and subtitle.
		this.secWaypoints = this.tableData.addSection(null, null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

		socialConversation = new Conversation();
		// The delegate receives the success and failure callbacks for shared routes.
		socialConversation.delegate = this;

		refreshItems();
	}

	private void informForRoutMode() {
		UserSettings.DijkstraSearchMode mode = UserSettings.getDijkstraSearchMode();
		String strMode = (mode == UserSettings.DijkstraSearchMode.Fastest) ? "fastest" : "shortest"; 
		String message= String.format("The %s route will be computed", strMode);
	}

	private void informForTurnsPenaltyMode() {
		UserSettings.DijkstraDirectedTurnsPenaltyMode mode = UserSettings.getDijkstraDirectedTurnsPenaltyMode();
		String message= String.format("");
	}

	private void updateButtonRoutModeImage() {
		UserSettings.DijkstraSearchMode mode = UserSettings.getDijkstraSearchMode();
		mButtonRouteMode.setImageResource(mode.toImageResId());
	}
	private void updateButtonTurnsPenaltyModeImage() {
		UserSettings.DijkstraDirectedTurnsPenaltyMode mode = UserSettings.getDijkstraDirectedTurnsPenaltyMode();
		mButtonTurnsPenaltyMode.setImageResource(mode.toImageResId());
	}

	/**
	 * Both conditions must hold: a non-idle assistant state and a route. Editing, deleting and
	 * clearing key off this check.
	 */
	private boolean hasActiveRoute() {
		return (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle && 
				sbNaviApplication.navAssistant.route != null);
	}
	
	private void refreshItems() {
		
		GroupedTableDataItem item;
		
		// The section is emptied first so repeated calls rebuild rather than append rows.
		secWaypoints.empty();
		
		int count = sbNaviApplication.wayPoints.size();
		
		if (count>0)	{
			secWaypoints.mTitle = String.format("%d Way-Points", count);
			secWaypoints.mTitleTypefaceStyle = Typeface.NORMAL;
		}
		else {
			secWaypoints.mTitle = String.format("Way-Points list is empty");
			secWaypoints.mTitleTypefaceStyle = Typeface.ITALIC;
		}

		if (sbNaviApplication.wayPoints.hasRouteInfo()) {
			// Distance in metres over time in seconds gives m/s, and 3.6 converts to km/h. For
			// example, 12000 m in 1200 s shows 12.0km and 3.6 * 10 = 36.0km/h.
			double totalSpd = 3.6 * sbNaviApplication.wayPoints.getTotalDistance() / sbNaviApplication.wayPoints.getTotalTime();
			secWaypoints.mSubtitle = String.format("Total Distance: %.1fkm\nTotal Time: %s\nTotal Average Speed: %.1fkm/h", 
					sbNaviApplication.wayPoints.getTotalDistance()/1000.0, 
					SbUtils.timeIntervalString((int) sbNaviApplication.wayPoints.getTotalTime()), 
					totalSpd);
		}
		else {
			secWaypoints.mSubtitle = null;
		}
		
		// i is the point's position in wayPoints and becomes activeRouteIndex when that point's
		// segment is the one being followed.
		int i = 0;
		for (MapIcon point : sbNaviApplication.wayPoints) {
			
			CharSequence title = point.name;
			String subtile = null;

			// A per-leg subtitle appears only when route info exists and this point's segment has
			// entries; it uses the same metres-and-seconds conversion as the totals.
			if (sbNaviApplication.wayPoints.hasRouteInfo() && point.routeSegment.count()>0) {
				double spd = 3.6 * point.routeSegment.getTotalDistance() / point.routeSegment.getTotalEstimatedTime();
				subtile = String.format("Route Distance: %.1fkm\nRoute Time: %s\nAverage Speed: %.1fkm/h", 
						point.routeSegment.getTotalDistance()/1000.0, 
						SbUtils.timeIntervalString((int) point.routeSegment.getTotalEstimatedTime()), 
						spd);
			}
			
			// 0 means no left image unless the segment carries the hasSb4RData flag.
			int imageRes = 0;
			if (point.routeSegment.hasSb4RData.booleanValue())
				imageRes = R.drawable.icon_sb4r_alt;

			Boolean checked = false;
			// Rows can be swiped or deleted only while no route is active.
			Boolean editable = !this.hasActiveRoute();

			// The assistant's route is compared by reference to each point's segment, so only the
			// exact leg object being followed gets the check mark.
			if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle && 
					sbNaviApplication.navAssistant.route == point.routeSegment) {
				checked = true;
				activeRouteIndex = i;
			}

			item = secWaypoints.addSimpeItem(title, subtile, imageRes, checked);
			// Every row is given the green check image; the checked flag decides whether it
			// applies.
			item.rightImageRes = R.drawable.check_mark_green;
			item.setCanDelete(editable);

			if (point.isCurrentLocation)
				item.setTitleColor(Color.BLUE);
            // The point itself is attached so the click and delete handlers can reach it without a
            // second lookup.
            item.userData = point;

            i++;
		}

		this.reloadData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * Reaches the base class's right-button handling directly, bypassing this class's override,
	 * after the caller has filled resultData.
	 */
	private void callSuperRightButonPressed() {
		super.rightButtonPressed();
	}

	@Override
	public void rightButtonPressed() {
		Toast.makeText(sbNaviApplication.getAppContext(), String.format("not implemented yet"), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemClick(section, item);
		
		if (item.userData != null) {
			
			MapIcon point = (MapIcon)item.userData;
			RouteSegment routeSegment = point.routeSegment; 
			
			
			// Row 0 is the start point and has no leg of its own; any later row with a non-empty
			// segment names a leg that ends at this point and starts at the previous one.
			if (item.rowIndex > 0 && routeSegment != null && routeSegment.count()>0) {
				// all other destination rows, not the start point
				
				if (sbNaviApplication.navAssistant.route != point.routeSegment) {
					// The start of the chosen leg is the preceding way-point in list order.
					MapIcon startPoint = sbNaviApplication.wayPoints.get(item.rowIndex - 1);
					
					// The assistant goes to RestartPending before its route is swapped. It then
					// becomes Running if the leg starts at the current location, or Paused
					// otherwise.
					sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRestartPending) ;
					sbNaviApplication.navAssistant.route = point.routeSegment;

					if (startPoint.isCurrentLocation) {
						sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRunning) ;
					}
					else {
						sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStatePaused) ;
					}
					
					activeRouteIndex = item.rowIndex;
					
					// The rows are rebuilt so the check mark and deletability follow the new
					// active leg, and then the table is told its data changed.
					this.refreshItems();
					this.notifyDataSetChanged();
				}
			}
			
		}
	}

	@Override
	public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemDelete(section, item);
		if (item.userData != null) {
			MapIcon point = (MapIcon)item.userData;
			// Removes the point from the shared list, then refreshItems redraws the count and
			// totals.
			sbNaviApplication.wayPoints.remove(point);
			this.refreshItems();
		}
	}
	
	//========================================================
	// Share Route button
	private void onRouteShareClicked() {
		
		// An empty list, or one that holds only the current location, has nothing to share,
		// because shareThisRouteWith drops current-location points.
		if (sbNaviApplication.wayPoints.size() == 0) {
			sbNaviApplication.showAlertBox(self, "You cannot share an empty route", "Warning", "OK");
			return;
		}
		MapIcon firstItem = sbNaviApplication.wayPoints.get(0);
		if (sbNaviApplication.wayPoints.size() == 1 && firstItem.isCurrentLocation) {
			sbNaviApplication.showAlertBox(self, "You cannot share an empty route", "Warning", "OK");
			return;
		}
		
		// The dialog rows are built from the shared feed, and the click handler maps the position
		// which back to the contact at that index in the same feed.
		ArrayList<SelectionListItem> selItems = Feed.getSharedFeed().toSelectionListItems();

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle("Share this Route with:");
		alertDialog.setCancelable(true); 

		alertDialog.setAdapter(SelectionListItem.getListAdapterWithoutRadios(this, selItems), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        // The 'which' argument contains the index position of the selected item 
		    	FeedContact feedContact = Feed.getSharedFeed().get(which);
		    	self.shareThisRouteWith(feedContact.ID);
		    }
		});

        AlertDialog alert = alertDialog.create();
		// The dialog can be dismissed by back or by tapping outside it without sharing anything.
		alert.setCanceledOnTouchOutside(true);
		alert.show();

	}

	private void shareThisRouteWith(Integer userId) {

	    // Hides the soft keyboard opened by the message box before the share is sent.
	    InputMethodManager imm = (InputMethodManager)sbNaviApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(this.mEditTextNewNessage.getWindowToken(), 0);
		
		// The conversation is pointed at the chosen contact's ID before the message is submitted.
		socialConversation.setUserId(userId);
		
		ArrayList<MessageWayPoint> msgWPoints = new ArrayList<MessageWayPoint>();
		MessageWayPoint msgWPoint;
		
		for (MapIcon point : sbNaviApplication.wayPoints) {
	    	
	    	// The current location is a moving point, so it is left out and the contact receives
	    	// only the fixed way-points.
	    	if (!point.isCurrentLocation) {
	    		
	    		msgWPoint = new MessageWayPoint ( point.name.toString(), point.mapPos.Y, point.mapPos.X ); //ATTENTION: order is inverted here
	    		msgWPoints.add(msgWPoint);
	    	}
		}		
		
		// The text typed in the message box is sent along with the way-points; the result arrives
		// through the callbacks below.
		socialConversation.submitNewRouteMessage(mEditTextNewNessage.getText().toString(), msgWPoints);
	}


    @Override
    public void conversationSendMessageSucceeded(Conversation conversation, ConversationMessage.MessageTypes messageType) {

		// The message box is cleared only on success, so a failed share keeps the typed text.
		this.mEditTextNewNessage.setText("");

		// Any message type other than a shared location or a shared route is reported as "text".
		String msgTypeStr = "text";
		switch (messageType) {
		case SharedLocation:
			msgTypeStr = "location";
			break;
		case SharedRoute:
			msgTypeStr = "route";
			break;
		default:
			break;
		}
		
    	sbNaviApplication.showAlertBox(this, String.format("The %s has been shared with your UltiMate", msgTypeStr), "Success", "OK");
    }

    @Override
    public void conversationUpdatedFromCloud(Conversation conversation) {

    }

    @Override
    public void conversationSendMessageFailed(Conversation conversation, ConversationMessage.MessageTypes messageType, String errorMessage) {
    	// The same error alert is shown whatever the message type; errorMessage is not displayed.
    	sbNaviApplication.showAlertBox(this, "Error sharing your route with your UltiMate" , "Warning", "OK");
    }

	@Override
	public int OnGetValueForRadioSelection(GroupedTableDataSection section) {
		return -1;

	}

	
}
