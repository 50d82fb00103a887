package net.evledex.ultinavi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import net.evledex.lda.LDAMainActivity;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.surveys.MetpexJourneysActivity;
import net.evledex.ultinavi.auxforms.EvledexDataActivity;
import net.evledex.ultinavi.auxforms.SearchRoadsActivity;
import net.evledex.ultinavi.auxforms.SettingsActivity;
import net.evledex.ultinavi.auxforms.WayPointsListActivity;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.DashboardActivity;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.activities.SocialFeedActivity;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.social.models.StatusTextsCollection;

/**
 * The activity reacts to callbacks from many app components through these interfaces. This part
 * covers the weather, navigation-assistant and volume buttons, launching other screens, and
 * sharing the device location with chosen contacts.
 */
public class MainActivity extends Activity implements EvledexLocationListenerDelegate,
													   MapIconsCollectionListener,
													   RouteRequestListener,
													   NavAssistantListener,
													   RouteReplayerDelegate,
													   TimeoutControllerListener,
													   EvledexRoutesRecorderListener,
													   StatisticsProcessorListener,
													   NmeaParserListener,
													   SurfaceHolder.Callback,
													   ConversationListener, 
													   EvledexHttpProtocolDelegate,
													   TrafficAlertTilesListener,
													   TrafficAlertsSubscriberListener,
													   FeedListener {

	private ImageView imageEvledexDataRecording;
	private ImageButton buttonNavAssistant;
	private ImageButton buttonWeather;
	private ImageButton buttonWeatherSun;
	private ImageButton buttonWeatherRain;
	private ImageButton buttonWeatherSnow;
	private ImageButton buttonWeatherDanger;
	private ImageButton buttonVolume;
	private boolean mWeatherButtonsVisible;
	private boolean mNavAssistantVisible;
	
	private void setWeatherButtonsVisible(boolean visible)
	{
		// Only a real change starts a fade, so repeated calls with the same value do not restart
		// the animation.
		if (mWeatherButtonsVisible != visible) {
			
			mWeatherButtonsVisible = visible;
			
			if (visible) {

				// fade out the unique weather button
				Animation animationFadeOutVolume = new AlphaAnimation(1.0f, 0.0f);
				// The hidden button is set INVISIBLE only when the fade ends, so it stays drawn
				// while its alpha goes down to 0.
				animationFadeOutVolume.setStartOffset(0);
				animationFadeOutVolume.setDuration(500);
				animationFadeOutVolume.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation arg0) {
						buttonWeather.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
				AnimationSet volumeButtonAnimationSet = new AnimationSet(true);
				volumeButtonAnimationSet.addAnimation(animationFadeOutVolume);
				// clearAnimation drops any fade still running from an earlier toggle before the
				// new one is attached.
				buttonWeather.clearAnimation();
				buttonWeather.setAnimation(volumeButtonAnimationSet);

				// fade in the buttons
				buttonWeatherSun.setVisibility(View.VISIBLE);
				buttonWeatherRain.setVisibility(View.VISIBLE);
				buttonWeatherSnow.setVisibility(View.VISIBLE);
				buttonWeatherDanger.setVisibility(View.VISIBLE);
				Animation animationFadeInVolume = new AlphaAnimation(0.0f, 1.0f);
				animationFadeInVolume.setStartOffset(0);
				animationFadeInVolume.setDuration(500);
				// One AnimationSet is shared by all four buttons, so they fade in step over the
				// same 500 ms.
				AnimationSet volumeButtonsAnimationSet = new AnimationSet(true);
				volumeButtonsAnimationSet.addAnimation(animationFadeInVolume);
				buttonWeatherSun.clearAnimation();
				buttonWeatherSun.setAnimation(volumeButtonsAnimationSet);
				buttonWeatherRain.clearAnimation();
				buttonWeatherRain.setAnimation(volumeButtonsAnimationSet);
				buttonWeatherSnow.clearAnimation();
				buttonWeatherSnow.setAnimation(volumeButtonsAnimationSet);
				buttonWeatherDanger.clearAnimation();
				buttonWeatherDanger.setAnimation(volumeButtonsAnimationSet);
				
			}
			else {
				
				// fade in the unique weather button
				buttonWeather.setVisibility(View.VISIBLE);
				Animation animationFadeInVolume = new AlphaAnimation(0.0f, 1.0f);
				animationFadeInVolume.setStartOffset(0);
				animationFadeInVolume.setDuration(500);
				AnimationSet volumeButtonAnimationSet = new AnimationSet(true);
				volumeButtonAnimationSet.addAnimation(animationFadeInVolume);
				buttonWeather.clearAnimation();
				buttonWeather.setAnimation(volumeButtonAnimationSet);

				// fade out the other buttons
				Animation animationFadeOutVolume = new AlphaAnimation(1.0f, 0.0f);
				animationFadeOutVolume.setStartOffset(0);
				animationFadeOutVolume.setDuration(500);
				animationFadeOutVolume.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation arg0) {
						buttonWeatherSun.setVisibility(View.INVISIBLE);
						buttonWeatherRain.setVisibility(View.INVISIBLE);
						buttonWeatherSnow.setVisibility(View.INVISIBLE);
						buttonWeatherDanger.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
				AnimationSet volumeButtonsAnimationSet = new AnimationSet(true);
				volumeButtonsAnimationSet.addAnimation(animationFadeOutVolume);
				buttonWeatherSun.clearAnimation();
				buttonWeatherSun.setAnimation(volumeButtonsAnimationSet);				
				buttonWeatherRain.clearAnimation();
				buttonWeatherRain.setAnimation(volumeButtonsAnimationSet);				
				buttonWeatherSnow.clearAnimation();
				buttonWeatherSnow.setAnimation(volumeButtonsAnimationSet);				
				buttonWeatherDanger.clearAnimation();
				buttonWeatherDanger.setAnimation(volumeButtonsAnimationSet);
			}
			
		}
	}

	/**
	 * This sets visibility directly, with no fade, from the recorder state and the stored flag.
	 * Recording and Paused use the same layout.
	 */
	private void updateWeatherButton()
	{
		// update the buttons visibility
		switch (sbNaviApplication.evledexRoutesRecorder.state()) {
		// When the recorder is idle, every weather button is hidden whatever
		// mWeatherButtonsVisible holds. The flag itself is left unchanged.
		case EvledexRecorderStateIdle:
			buttonWeather.setVisibility(View.INVISIBLE);
			buttonWeatherSun.setVisibility(View.INVISIBLE);
			buttonWeatherRain.setVisibility(View.INVISIBLE);
			buttonWeatherSnow.setVisibility(View.INVISIBLE);
			buttonWeatherDanger.setVisibility(View.INVISIBLE);
			break;
		case EvledexRecorderStateRecording:
			if (mWeatherButtonsVisible) {
				buttonWeather.setVisibility(View.INVISIBLE);
				buttonWeatherSun.setVisibility(View.VISIBLE);
				buttonWeatherRain.setVisibility(View.VISIBLE);
				buttonWeatherSnow.setVisibility(View.VISIBLE);
				buttonWeatherDanger.setVisibility(View.VISIBLE);
			}
			else {
				buttonWeather.setVisibility(View.VISIBLE);
				buttonWeatherSun.setVisibility(View.INVISIBLE);
				buttonWeatherRain.setVisibility(View.INVISIBLE);
				buttonWeatherSnow.setVisibility(View.INVISIBLE);
				buttonWeatherDanger.setVisibility(View.INVISIBLE);
			}
			break;
		case EvledexRecorderStatePaused:
			if (mWeatherButtonsVisible) {
				buttonWeather.setVisibility(View.INVISIBLE);
				buttonWeatherSun.setVisibility(View.VISIBLE);
				buttonWeatherRain.setVisibility(View.VISIBLE);
				buttonWeatherSnow.setVisibility(View.VISIBLE);
				buttonWeatherDanger.setVisibility(View.VISIBLE);
			}
			else {
				buttonWeather.setVisibility(View.VISIBLE);
				buttonWeatherSun.setVisibility(View.INVISIBLE);
				buttonWeatherRain.setVisibility(View.INVISIBLE);
				buttonWeatherSnow.setVisibility(View.INVISIBLE);
				buttonWeatherDanger.setVisibility(View.INVISIBLE);
			}
			break;
		}
	
		// update the recording button
		switch (sbNaviApplication.evledexRoutesRecorder.state()) {
		case EvledexRecorderStateIdle:
			// Resource id 0 clears the recording indicator image.
			imageEvledexDataRecording.setImageResource(0);
			break;
		case EvledexRecorderStateRecording:
			imageEvledexDataRecording.setImageResource(R.drawable.button_grey_rec);
			break;
		case EvledexRecorderStatePaused:
			imageEvledexDataRecording.setImageResource(R.drawable.button_pause);
			break;
		}
		
		updateAlwaysOn();
	}

	/**
	 * Settings are written only when the value differs. The icon is updated either way, so passing
	 * the current value just refreshes the button.
	 */
	private void setCurrentWeather(UserSettings.WeatherConditions weatherConditions)
	{
		if (UserSettings.getWeatherConditions() != weatherConditions) {
			UserSettings.setWeatherConditions(weatherConditions);
			UserSettings.saveSettings();
		}
			
		
		switch (weatherConditions) {
		case Sunshine:
			buttonWeather.setImageResource(R.drawable.icon_sun);
			break;
		case Rain:
			buttonWeather.setImageResource(R.drawable.icon_rain);
			break;
		case Snow:
			buttonWeather.setImageResource(R.drawable.icon_snow);
			break;
		case Dangerous:
			buttonWeather.setImageResource(R.drawable.icon_danger);
			break;
		}
	}
	
	private void toggleWeatherButtonsVisible()
	{
		if (mWeatherButtonsVisible)
			setWeatherButtonsVisible(false);
		else
			setWeatherButtonsVisible(true);
	}
	
	/**
	 * This applies the stored flag at once, without the fade used by setNavAssistantVisible.
	 */
	private void restoreNavAssistantVisible()
	{
		if (mNavAssistantVisible) {
			buttonNavAssistant.setVisibility(View.VISIBLE);
		}
		else
			buttonNavAssistant.setVisibility(View.INVISIBLE);		
	}
	
	private void setNavAssistantVisible(boolean visible)
	{
		// Like the weather buttons, a fade runs only on a real change. A fade-out sets INVISIBLE
		// only when the animation ends.
		if (mNavAssistantVisible != visible) {
			mNavAssistantVisible = visible;
			if (visible) {
				buttonNavAssistant.setVisibility(View.VISIBLE);
				// fade in the nav assistant button
				Animation animationFadeInVolume = new AlphaAnimation(0.0f, 1.0f);
				animationFadeInVolume.setStartOffset(0);
				animationFadeInVolume.setDuration(500);
				AnimationSet volumeButtonAnimationSet = new AnimationSet(true);
				volumeButtonAnimationSet.addAnimation(animationFadeInVolume);
				buttonNavAssistant.clearAnimation();
				buttonNavAssistant.setAnimation(volumeButtonAnimationSet);
			}
			else {
				// fade out the nav assistant button
				Animation animationFadeOutVolume = new AlphaAnimation(1.0f, 0.0f);
				animationFadeOutVolume.setStartOffset(0);
				animationFadeOutVolume.setDuration(500);
				animationFadeOutVolume.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation arg0) {
						buttonNavAssistant.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
				AnimationSet volumeButtonAnimationSet = new AnimationSet(true);
				volumeButtonAnimationSet.addAnimation(animationFadeOutVolume);
				buttonNavAssistant.clearAnimation();
				buttonNavAssistant.setAnimation(volumeButtonAnimationSet);
			}
		}
	}
	
	private void updateVolumeButtonImage()
	{
		// Indices 0 to 3 have their own icons. Any other value, including negative ones, falls
		// back to speaker_volume_4.
		int id = R.drawable.speaker_volume_4;
		
		switch (UserSettings.getAudioVolumeIndex())
		{
		case 0:
			id = R.drawable.speaker_volume_0;
			break;
		case 1:
			id = R.drawable.speaker_volume_1;
			break;
		case 2:
			id = R.drawable.speaker_volume_2;
			break;
		case 3:
			id = R.drawable.speaker_volume_3;
			break;
		}
		
		buttonVolume.setImageResource(id);
	}

	private void showSearchRoadsActivity() {
		Intent i = new Intent(this, SearchRoadsActivity.class);
		
		double curMapCenterLon = OpenGLView.mapCenterX;
		double curMapCenterLat = OpenGLView.mapCenterY;
		int curMapZoom = OpenGLView.modelCurrentZoom;
		// Without a GPS fix the GPS extras repeat the map centre, so the search screen always
		// receives both coordinate pairs.
		double curGPSLon = curMapCenterLon;
		double curGPSLat = curMapCenterLat;
		
		if (gpsLocation != null) {
			curGPSLon = gpsLocation.getLongitude();
			curGPSLat = gpsLocation.getLatitude();
		}

		i.putExtra("curGPSlon", curGPSLon);
		i.putExtra("curGPSlat", curGPSLat);
		i.putExtra("curMapCenterLon", curMapCenterLon);
		i.putExtra("curMapCenterLat", curMapCenterLat);
		i.putExtra("curMapZoom", curMapZoom);

		// Math.abs keeps the request code non-negative, which startActivityForResult needs before
		// it returns a result to onActivityResult.
		startActivityForResult(i, Math.abs((int)SearchRoadsActivity.class.hashCode()));
	}
	
	/**
	 * This is null until a location is stored. Readers check it before use.
	 */
	Location gpsLocation;
	
	private void showSettingsActivity(Boolean showActivationScreen) {
		Intent i = new Intent(this, SettingsActivity.class);
		i.putExtra("showActivationScreen", showActivationScreen);
		startActivityForResult(i, Math.abs((int)SettingsActivity.class.hashCode()));
	}

	private void showWayPointsListActivity() {
		Intent i = new Intent(this, WayPointsListActivity.class);
		startActivityForResult(i, Math.abs((int)WayPointsListActivity.class.hashCode()));
	}

	private void showEvledexDataActivity() {
		Intent i = new Intent(this, EvledexDataActivity.class);
		startActivityForResult(i, Math.abs((int)EvledexDataActivity.class.hashCode()));
	}
	
	/**
	 * Dashboard, Metpex and LDA are started without a request code, so they return no result here.
	 */
	private void showDashboardActivity() {
		Intent i = new Intent(this, DashboardActivity.class);
		startActivity(i);
	}
	
	private void showMetpexActivity() {
		Intent i = new Intent(this, MetpexJourneysActivity.class);
		startActivity(i);
	}
	
	private void showLDActivity() {
		Intent i = new Intent(this, LDAMainActivity.class);
		startActivity(i);
	}
	
	private void showSocialFeedActivity() {
		Intent i = new Intent(this, SocialFeedActivity.class);
		startActivityForResult(i, Math.abs((int)SocialFeedActivity.class.hashCode()));
	}
	
	private void onSocialLongPressed()
	{
		// If there is no known location, no contact list is shown, only a warning.
		if (sbNaviApplication.currentGPSLoation != null)
		{
			Point2D pos = new Point2D();
			// X holds longitude and Y holds latitude. The float cast keeps about seven significant
			// digits, close to a metre at these magnitudes.
			pos.X = (float) sbNaviApplication.currentGPSLoation.getLongitude();
			pos.Y = (float) sbNaviApplication.currentGPSLoation.getLatitude();
			selectFromUltiMatesToShareLocation(pos);
		}
		else {
			sbNaviApplication.showAlertBox(this, "There is no known location for your device at the moment", "Warning", "OK");		
		}		
	}

	private Conversation socialConversation;

	/**
	 * The connectivity check comes before the location check, so an offline device gets the
	 * connection warning even without a fix.
	 */
	private void shareMyLocation(Integer userid) {

		if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {
			sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");			
			return;
		}
		
		if (sbNaviApplication.currentGPSLoation != null) {

			// The same Conversation object is reused and pointed at each recipient in turn before
			// the message is submitted.
			socialConversation.setUserId(userid);
			socialConversation.submitNewLocationMessage("I'm here!", sbNaviApplication.currentGPSLoation.getLongitude(), sbNaviApplication.currentGPSLoation.getLatitude());
			
		}
		else {
			sbNaviApplication.showAlertBox(this, "No GPS location found", "Warning", "OK");			
		}
	}

	private EvledexHttpProtocol evledexProtocol;
	private String evledexUserEmailAddress;
	private String evledexUserPassword;	
	/**
	 * The request goes to all selected users in one call.
	 */
	private void doShareMyLocation(final ArrayList<Integer> selectedUserIDs, final Point2D location, final String message) {
		
		if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {
			sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");			
			return;
		}

		evledexProtocol.clearParameters();

		evledexProtocol.clearParameters();
		evledexProtocol.addParameter("email", evledexUserEmailAddress);
		evledexProtocol.addParameter("password", evledexUserPassword);
		// The ids are joined with ';', for example [12, 7, 30] gives "12;7;30". The same string is
		// also stored in UserData.
		String userIdsList = android.text.TextUtils.join(";", selectedUserIDs);
		evledexProtocol.UserData = userIdsList;
		evledexProtocol.addParameter("useridslist", userIdsList);
		evledexProtocol.addParameter("msgtype", ConversationMessage.MessageTypes.getMessageTypeCode(ConversationMessage.MessageTypes.SharedLocation));
		evledexProtocol.addParameter("body", message);
		// The coordinates follow the Point2D convention: Y is sent as loclat and X as loclon.
		evledexProtocol.addParameter("loclat", location.Y);
		evledexProtocol.addParameter("loclon", location.X);
		

		evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialSendMessage, sbNaviApplication.getDeviceID(), false);
	}
	
	private void shareMyLocation(final ArrayList<Integer> selectedUserIDs, final Point2D location) {
		
		sbNaviApplication.showAlertBox(this, "Message:", "Send a Message", "OK", "Cancel",  null, true, "", new AlertDialogDelegate(){
			@Override
			public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {
			
				// The text is trimmed before it is stored and sent. When OK is pressed with only
				// blanks, nothing is stored or sent.
				if (PositiveButtonPressed) {
					if (userText.trim().length() > 0) {
						// A non-blank message is added to the standard status texts and saved
						// before sending.
						StatusTextsCollection.getStandardStatusTextsCollection().add(userText.trim());	
						StatusTextsCollection.getStandardStatusTextsCollection().save();
						doShareMyLocation(selectedUserIDs, location, userText.trim());
					}
				}
				else if (!NeutralButtonPressed) {
					doShareMyLocation(selectedUserIDs, location, "I'm here!");
				}
			}

		}, 0, R.drawable.icon_info);

	}
	
	@Override
	public void conversationSendMessageSucceeded(Conversation conversation, ConversationMessage.MessageTypes messageType) {
		sbNaviApplication.showAlertBox(this, "Your location was shared with your UltiMate", "Information", "OK");			
	}
	
	
	/**
	 * Each row's checked state lives in contactsItems. The Share button reads it from there, not
	 * from the ListView.
	 */
	private void selectFromUltiMatesToShareLocation(final Point2D location) {
		final ArrayList<SelectionListItem> contactsItems = Feed.getSharedFeed().toSelectionListItems();
		AlertDialog.Builder dialogBuilder =  new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
		
		dialogBuilder.setTitle("Share My Location with:");
		dialogBuilder.setCancelable(true);
		
		ListAdapter adapter = SelectionListItem.getListAdapterForMultipleChoices(this, contactsItems);

		dialogBuilder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				ArrayList<Integer> selectedUserIDs = new ArrayList<Integer>();
				
				for (SelectionListItem item: contactsItems) {
					if (item.checked) {
						// Each item's userData must be a FeedContact for this cast to hold.
						FeedContact contact = ((FeedContact)item.userData);  
						selectedUserIDs.add(contact.ID);
					}
				}
				
				// If no contact is checked, the dialog closes without sending anything.
				if (selectedUserIDs.size() > 0)
					shareMyLocation(selectedUserIDs, location);
				
			}
		});
		
		dialogBuilder.setNegativeButton("Cancel", null);
		
		// No listener is passed here, so tapping a row does not close the dialog. Row taps are
		// handled by the ListView listener set below.
		dialogBuilder.setAdapter(adapter, null);
		
		AlertDialog alert = dialogBuilder.create();
		alert.setCanceledOnTouchOutside(true);
        // Without this, focusable row content could take the tap and the item click listener would
        // not fire.
        alert.getListView().setItemsCanFocus(false);		
        alert.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);		
        // keep the checked state of each contact in sync with the list rows
        alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // In multiple-choice mode the ListView toggles the row before calling this
                // listener, so isChecked already gives the new state. Rows must be CheckedTextView
                // for this cast.
                CheckedTextView ctv = (CheckedTextView) v;
                contactsItems.get(position).checked = ctv.isChecked();
            }
        });

		alert.show();		
	}
}
