/*
 * Requests high-accuracy fused location updates, at a 500 ms interval and a 250 ms fastest
 * interval, on the main looper. Updates start only after the settings check in init succeeds. Each
 * fix replaces the last one, and the gap in seconds to the previous fix goes to the delegate with
 * it. A settings failure that can be resolved shows the system dialog under
 * REQUEST_CHECK_SETTINGS. gpsEnablePromptCancelled retries init after 30 seconds if updates still
 * have not started. mHasStartedLocationUpdates makes repeated start calls do nothing until
 * stopLocationUpdates clears it.
 */
package net.evledex.ultinavi.classes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;

/**
 * Wraps the fused location provider. It checks location settings, starts updates once, and
 * forwards each fix to the activity if that activity implements EvledexLocationListenerDelegate.
 */
public class EvledexLocationListener {

    /**
     * The value comes from the class object's identity hash, so it can differ between runs. Result
     * handlers must compare against this constant, not a literal.
     */
    public static final int REQUEST_CHECK_SETTINGS = Math.abs(EvledexLocationListener.class.hashCode());

    private Location                mLastLocation = null;
    private Location                mPrevLocation = null;
    /**
     * Starts at 1.0, so fixes delivered before a second one arrives report a one-second gap.
     */
    private double                  mLastTimeDiff = 1.0;

    private EvledexLocationListenerDelegate mDelegate = null;
    private Context                 mContext = null;
    private Activity                mActivity = null;


    private boolean mHasStartedLocationUpdates = false;
    /**
     * A Handler built with no arguments uses the looper of the constructing thread, which runs the
     * delayed retry in gpsEnablePromptCancelled.
     */
    private final Handler mHandler = new Handler();
    private final FusedLocationProviderClient fusedLocationClient;
    private LocationCallback mLocationCallback;
    private final LocationRequest mLocationRequest;

    public EvledexLocationListener(Context context, Activity activity)
    {
        mContext = context;
        mActivity = activity;

        if (activity instanceof EvledexLocationListenerDelegate) {
            mDelegate = (EvledexLocationListenerDelegate) activity;
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // Set up the location request
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(500);
        mLocationRequest.setFastestInterval(250);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result clears only the last fix; the previous fix and the time gap keep
                // their old values.
                if (locationResult == null) {
                    mLastLocation = null;
                    return;
                }

                mPrevLocation = mLastLocation;
                mLastLocation = locationResult.getLastLocation();

                Date d = new Date(mLastLocation.getTime());
                if (mPrevLocation != null)
                {
                    // Example: fixes at 10,000 ms and 10,500 ms give (10,500 − 10,000) / 1000.0 =
                    // 0.5 seconds.
                    mLastTimeDiff = (mLastLocation.getTime() -  mPrevLocation.getTime()) / 1000.0;
                }

                if (mDelegate != null)
                    mDelegate.locationUpdate(mLastLocation, d, true, mLastTimeDiff);
            }
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
            }
        };
    }


    public void init()
    {
        // Check if location settings are OK
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(mContext);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // The listeners are scoped to the activity, so the Tasks API removes them when the
        // activity stops.
        task.addOnSuccessListener(mActivity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied, so location requests can start.
                startLocationUpdates();
            }
        });

        task.addOnFailureListener(mActivity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures that cannot be resolved are dropped. Updates then do not start unless
                // init runs again.
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // The user's answer arrives in the activity's result callback with this
                        // request code, and that code path decides what to call next.
                        resolvable.startResolutionForResult(mActivity, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    public void gpsEnablePromptCancelled()
    {
        // Each call schedules its own retry after 30 * 1000 = 30,000 ms. The retry runs init only
        // if updates have not started in the meantime.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mHasStartedLocationUpdates == false)
                {
                    init();
                }
            }
        }, 30*1000);
    }

    public void startLocationUpdates()
    {
        if (mHasStartedLocationUpdates)
            return;

        // On API 23 and later it returns without setting the started flag if neither fine nor
        // coarse location is granted. A later call can then try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check Permissions Now
            if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // Callbacks run on the main looper, so the delegate's locationUpdate runs on the UI
        // thread.
        fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                Looper.getMainLooper());

        mHasStartedLocationUpdates = true;
    }
    public void stopLocationUpdates()
    {
        if (mHasStartedLocationUpdates)
        {
            fusedLocationClient.removeLocationUpdates(mLocationCallback);
            // Clearing the flag lets startLocationUpdates register the callback again.
            mHasStartedLocationUpdates = false;
        }
    }

    /**
     * Null before the first fix and after a null location result.
     */
    public Location getCurrentBestLocation()
    {
        return mLastLocation;
    }

    public double getLastTimeDiff()
    {
        return mLastTimeDiff;
    }
}
