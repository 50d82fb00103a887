package net.evledex.ultinavi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Date;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.auxforms.MacroEditActivity;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.MapSettings;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.UserMacrosCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.util.JNIBridge;

public class MainActivity
		extends Activity
		implements 
			EvledexLocationListenerDelegate ,
			MapIconsCollectionListener , 
			RouteRequestListener, 
			NavAssistantListener,
			RouteReplayerDelegate,
			TimeoutControllerListener, 
			EvledexRoutesRecorderListener, 
			StatisticsProcessorListener,
			NmeaParserListener	,
			SurfaceHolder.Callback,
			ConversationListener,
			EvledexHttpProtocolDelegate,
			TrafficAlertTilesListener,
			TrafficAlertsSubscriberListener,
			FeedListener

			
{
	
	private ImageButton buttonShortcuts;

	private int selectedMacroIndex;

	OpenGLView glview = null;

	Location gpsLocation;

	private void moveMapToRegion( final double latMin,final  double latMax, final double lonMin,final double lonMax )
	{
		double mapCenterX 	= (double)(lonMin + lonMax)/2.0;
		double mapCenterY = (double)(latMin + latMax)/2.0;
		
		double angularDiff 	= Math.max( (lonMax-lonMin), (latMax-latMin));		

		final double kMinimumZoom 	= 6.0;
		final double kMaxAllowedZoom = 19.0;
		double zoomLevel = 18.0;
        
        // Spans of 0.001 degrees or less, including a single point, keep the fixed zoom of 18 and
        // never reach the logarithm.
        if( angularDiff > 0.001 )
        {
        	// Zoom is floor(log2(180 / span) - 0.2), then clamped to 6..19. For a 0.5 degree span,
        	// 180 / 0.5 = 360 and log2(360) is about 8.49, so zoom is floor(8.29) = 8. The -0.2
        	// pushes spans near a power-of-two boundary down one level.
        	zoomLevel = Math.floor(log2(180.0/angularDiff)-0.2);
        	zoomLevel = Math.floor(Math.max(Math.min(zoomLevel, kMaxAllowedZoom), kMinimumZoom));
        }

        setTrackState(false);
		JNIBridge.setTilt(0.0f);
		JNIBridge.setZoom((int)zoomLevel);
		JNIBridge.panToAnimated(mapCenterX, mapCenterY, 0.0f, 1.0f);

		
	}
	
	private void applyUserMacro( final UserMacro macroItem )
	{
		if( macroItem != null )
		{
			if( macroItem.trackFlag )
			{
				this.setTrackState(macroItem.trackValue);
			}

			// Starts from the current map rotation so a pan without a macro rotation keeps the
			// heading the map already has.
			float newAzimuth = OpenGLView.modelRotation;
			boolean rotateHasBeenPerformed = false;
			
			if( macroItem.rotationFlag )
			{
				newAzimuth = (int)macroItem.rotationValue;
				MapSettings.setLastMapRotation(newAzimuth);
			}

			switch( macroItem.locationMode )
			{
				case UserDefined:
				{
					MapSettings.setLastMapPosition(macroItem.locationLon, macroItem.locationLat);
					JNIBridge.panToAnimated(macroItem.locationLon, macroItem.locationLat, newAzimuth, 1.0f);
					rotateHasBeenPerformed = true;
				}
				break;

				case Current:
				{
					if( gpsLocation != null )
					{
						MapSettings.setLastMapPosition(gpsLocation.getLongitude(), gpsLocation.getLatitude());
						JNIBridge.panToAnimated( gpsLocation.getLongitude(), gpsLocation.getLatitude(), newAzimuth, 1.0f);
						rotateHasBeenPerformed = true;
					}
				}
				break;

				default:break;
			}

			if( macroItem.tiltFlag )
			{
				// The tilt is clamped to 0..60 and then negated, so the map and settings always
				// get a value between -60 and 0.
				final float newTilt = -(float)Math.min(Math.max(macroItem.tiltValue,0.0),60.0);
				MapSettings.setLastMapTilt(newTilt);
				JNIBridge.setTilt(newTilt);
			}

			if( macroItem.zoomFlag )
			{
				MapSettings.setLastMapZoom((int)macroItem.zoomValue);
				JNIBridge.setZoom((int)macroItem.zoomValue);
			}

			// rotateTo is only needed when no pan ran. That happens when the location mode is
			// Current but there is no GPS fix yet, or when the mode is neither UserDefined nor
			// Current.
			if( macroItem.rotationFlag )
			{
				// panning already applied the rotation
				if( rotateHasBeenPerformed == false )
				{
					JNIBridge.rotateTo((int)macroItem.rotationValue);
				}
			}

			// Settings are saved once, after every flagged field has been applied.
			MapSettings.saveSettings();

		}

	}

	private void userMacroSelected(final int index)
	{
		if( index < 0 )
		{
			// Checks the count the collection would have after adding one more macro, not the
			// current count.
			if( sbNaviApplication.featureLimits.allowedNumOfMacros(sbNaviApplication.userMacros.size()+1, true, this))
			{
				final Intent 	intent = new Intent(this, MacroEditActivity.class);

				intent.putExtra("newmode", true);

				final UserMacro macroItem = new UserMacro();

				macroItem.name 				= "New Macro";
				macroItem.locationMode 		= UserMacro.MacroItemLocationMode.UserDefined;
				macroItem.locationLat 		= OpenGLView.mapCenterY;
				macroItem.locationLon 		= OpenGLView.mapCenterX;

				macroItem.trackFlag = true;
				macroItem.trackValue = false;

				macroItem.tiltFlag = true;
				// modelTilt is negative, so it is negated to give a positive tilt of 0..60,
				// matching what applyUserMacro expects.
				macroItem.tiltValue = Math.min(Math.max(-OpenGLView.modelTilt, 0.0f),60.0f);

				macroItem.zoomFlag = true;
				macroItem.zoomValue = OpenGLView.modelCurrentZoom;

				macroItem.rotationFlag = true;
				{
					double modelRotation = (double)OpenGLView.modelRotation;

					// Normalises the rotation into [0, 360) and then drops the fraction. For
					// example, -90.5 becomes 269.5 and then 269.
					while( modelRotation >= 360.0 )
					{
						modelRotation-=360.0;
					}

					while( modelRotation < 0.0 )
					{
						modelRotation+=360.0;
					}

					modelRotation = Math.floor(modelRotation);

					macroItem.rotationValue = Math.min(Math.max(modelRotation, 0.0),359.0);
				}

				// The new macro goes to MacroEditActivity under this key instead of as an intent
				// extra. Only the "newmode" flag travels in the intent.
				ParametersPasser.globalInstance().put("MacroEditActivity.macroItem", macroItem);

				startActivityForResult(intent, Math.abs(MacroEditActivity.class.hashCode()));
			}
		}
		else
		{
			final UserMacro macroItem = sbNaviApplication.userMacros.itemAt(index);

			if( macroItem != null )
			{
				applyUserMacro(macroItem);
			}
			else
			{
				Toast.makeText(getApplicationContext(), String.format("invalid macro index (%d)", index), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void userMacros()
	{
		glview.forceMapReload();
		
		UserMacrosCollection	userMacros;
		
		userMacros = sbNaviApplication.userMacros;
		// The macros are reloaded from the default file each time, so the list shows what is
		// stored on disk.
		userMacros.loadFromDefaultFile();
		
		selectedMacroIndex = -1;
		
		int macrosCount = userMacros.count();
		
		final ArrayList<SelectionListItem> macrosItems = new ArrayList<SelectionListItem>();
		
		// This entry sits at position 0, so the macro at collection index i appears at list
		// position i + 1.
		macrosItems.add( new SelectionListItem("add current view",R.drawable.add_new_icon));

		for( int index = 0; index < macrosCount; index++ )
		{
			final UserMacro macroItem = userMacros.itemAt(index);
			macrosItems.add( new SelectionListItem(macroItem.name,0));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setTitle("User Macros");				
		builder.setCancelable(true);		
		builder.setAdapter( SelectionListItem.getListAdapterWithoutRadios(this, macrosItems), 
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// the first entry is "add current view", mapped to -1
					userMacroSelected(which-1);
				}
		});

		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show(); 

	}

	private float getShortestAngleChange( final float oldAngle, final float newAngle )
	{
	    // The result is always within [-180, 180]. For old 350 and new 10, the raw difference of
	    // -340 becomes +20.
	    float result = newAngle - oldAngle;
	    
	    while ( result < -180.0f )
	    	result+=360.0f;
	    
	    while ( result > 180.0f )
	    	result-=360.0f;
	    
	    return result;
	}
	
	private void refreshButtonLDA()
	{
	}

	private class statResult
	{
		public double 	ReadSpeed;
		public long 	ReadBytes;
		public double 	WriteSpeed;
		public long 	WriteBytes;
		
		public statResult( double readSpeed, long readBytes, double writeSpeed, long writeBytes)
		{
			super();
		
			ReadSpeed = readSpeed;
			ReadBytes = readBytes;		
			WriteSpeed = writeSpeed;
			WriteBytes = writeBytes;	
		}
	}
	
    public class MyRunnable implements Runnable {
    	 private Location 	location;
    	 private Date 		fixDate;
    	 private boolean 	isLocationNew;
    	 private double 	timeFrame;
    	 
    	 public MyRunnable( Location location_, Date fixDate_, boolean isLocationNew_, double timeFrame_ ) 
    	  {
    		super();
    
    		location = location_;
    		fixDate = fixDate_;
    		isLocationNew = isLocationNew_;
    		timeFrame = timeFrame_;
    	  }

    	@Override
    	public void run()
    	{
    		// Passes the fix to inThreadLocationUpdate on whatever thread runs this runnable. The
    		// values are captured when it is constructed.
    		inThreadLocationUpdate( location, fixDate, timeFrame, isLocationNew );
    	}
    }

    public class MapPerformanceRunner implements Runnable {

    	 public MapPerformanceRunner() 
    	  {
    		super();
    	  }

    	@Override
    	public void run()
    	{
    		inThreadMapPerformanceRunner();
    	}
    }
    
    
    public class TestsRunnable implements Runnable {

   	 	public TestsRunnable() 
  	  {
  		super();
  	}

  	@Override
  	public void run()
  	{
		
		Toast.makeText(getApplicationContext(), "running disk speed test now, please wait ...", Toast.LENGTH_LONG).show();
		buttonShortcuts.setVisibility(View.INVISIBLE);

		// Handler() binds to the calling thread's Looper, so this must run on a thread that has
		// one, such as the UI thread. The 250 ms delay gives the toast and the hidden button time
		// to appear before debugTests runs.
		new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					debugTests();			
					buttonShortcuts.setVisibility(View.VISIBLE);
		    	}
			}, 250);
  		
  	}
    }
    
    static public enum GGPSignalStatusType
    {
    	  GGPSignalStatusInvalid,
    	  GGPSignalStatusValid
    }
    
    static public enum DriveButtonLeftMode
    {
	    Speed,
	    Altimeter, 
	    DistanceTraveled, 
	    DistanceToDestination ;
        
        public DriveButtonLeftMode Next()
        {
           // Wraps from the last constant back to the first.
           return values()[(ordinal()+1) % values().length];
        }
             
        public int ToInt()
        {
        	// This is the ordinal, so reordering or inserting constants changes the int for every
        	// later constant.
        	return ordinal();
        }
        
        public static DriveButtonLeftMode FromInt(int n)
        {
        	// An n outside 0..values().length-1 throws ArrayIndexOutOfBoundsException.
        	return values()[n];
        }
    }
    
    static public enum DriveButtonCentralMode
    {
	    CurrentRoad, 
	    NextRoad ;
        
        public DriveButtonCentralMode Next()
        {
           return values()[(ordinal()+1) % values().length];
        }
             
        public int ToInt()
        {
        	return ordinal();
        }
        
        public static DriveButtonCentralMode FromInt(int n)
        {
        	return values()[n];
        }
    }

    static public enum DriveButtonRightMode
    {
	    CurrentTime, 
	    TimeToDestination, 
	    TimeTraveled, 
	    ArrivalTime ;
        
        public DriveButtonRightMode Next()
        {
           return values()[(ordinal()+1) % values().length];
        }
             
        public int ToInt()
        {
        	return ordinal();
        }
        
        public static DriveButtonRightMode FromInt(int n)
        {
        	return values()[n];
        }
    }

    class LabelsRenderThread extends Thread
    {
    	private boolean _inloop = true;
    	
    	@Override
    	public void run()
    	{
    		// labelsFrameRender is called back to back, with no pause, until finish() clears the
    		// flag.
    		while( _inloop )
    		{
    			labelsFrameRender();	
    		}
    	}

    
		public void finish() {			
			_inloop = false;
		}
		
    }

	@Override
	public void onRouteRequestProgress(RouteRequestProgress progress) {
		
	}

	@Override
	public void conversationSendMessageFailed(Conversation conversation, ConversationMessage.MessageTypes messageType, String errorMessage) {
		
	}

	@Override
	public void conversationUpdatedFromCloud(Conversation conversation) {
		
	}

	public void BeforeWorldTransfered() {
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	public void onMapDoubleTap(float y, float x) {
		
	}
    
}
