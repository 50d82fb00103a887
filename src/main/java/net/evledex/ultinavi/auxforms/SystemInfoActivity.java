/*
 * Builds a table screen showing app version, optional debug scale factors, device build
 * properties, memory, optional GNSS constellation switches, live location status and recorded
 * OpenGL program errors. onCreate fills every section once and then schedules onTick through the
 * Handler; onTick rewrites the GPS rows and reposts itself each second until onDestroy empties the
 * handler's queue. Row taps go through OnGroupedTableDataSectionItemClick, which sends an NMEA
 * command, runs the cloud version check, acts on a saved newer version, or shows an OpenGL error.
 * refreshSystemInfo reloads the saved cloud version info into a shared field that both the version
 * row and its click handler compare with the installed version code.
 */
package net.evledex.ultinavi.auxforms;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import net.evledex.nmea.GnssSatellite;
import net.evledex.nmea.GnssStatus;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.CloudVersionChecker;
import net.evledex.ultinavi.classes.CloudVersionCheckerListener;
import net.evledex.ultinavi.classes.CloudVersionCheckerResult;
import net.evledex.ultinavi.classes.CloudVersionInfo;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GLProgramCompilationResult;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class SystemInfoActivity extends TableViewActivity
{
    /**
     * Scratch references reused while sections are built; each add overwrites them and their
     * values are not read afterwards.
     */
    GroupedTableDataSection sec;
    GroupedTableDataItem item;

    /**
     * secGPS is kept so onTick can rewrite its subtitle with the time of each refresh.
     */
    GroupedTableDataSection secGPS;
    GroupedTableDataSection secMemory;
    GroupedTableDataSection secOpenGL;

    // ======================
    // Timer to update GPS data
    // ======================
    private final Handler tickHandler = new Handler();

    /**
     * These rows are created only when a USB port is present, so without one they stay null and
     * the GNSS control branch of the click handler is never reached.
     */
    GroupedTableDataSection secGnssControl;
    GroupedTableDataItem itemGnssControlUpdate;
    GroupedTableDataItem itemGnssControlGPS;
    GroupedTableDataItem itemGnssControlGLONASS;
    GroupedTableDataItem itemGnssControlGALILEO;
    GroupedTableDataItem itemGnssControlQZSS;
    GroupedTableDataItem itemGnssControlSBAS;

    /**
     * Rows whose titles onTick overwrites on every tick; they start as "..." placeholders.
     */
    GroupedTableDataItem itemGpsProvider;
    GroupedTableDataItem itemGpsLastFix;
    GroupedTableDataItem itemGpsAccuracy;
    GroupedTableDataItem itemGpsLatitude;
    GroupedTableDataItem itemGpsLongitude;
    GroupedTableDataItem itemGpsSpeed;
    GroupedTableDataItem itemGpsAltitude;
    GroupedTableDataItem itemGpsBearing;
    GroupedTableDataItem itemGpsExtra;

    /**
     * itemSysInfo gets its subtitle and icon from refreshSystemInfo; tapping itemUpdateCheck
     * starts the cloud version check.
     */
    GroupedTableDataItem itemSysInfo;
    GroupedTableDataItem itemUpdateCheck;

    private CloudVersionChecker cloudVersionChecker = new CloudVersionChecker();
    /**
     * Guards against starting a second check while one is still pending; it is set before the
     * check starts and cleared in its callback.
     */
    boolean cloudVersionCheckerRunning = false;
    /**
     * Shared with refreshSystemInfo and the click handler, which both compare its version with the
     * installed version code.
     */
    CloudVersionInfo cloudVersionInfo = new CloudVersionInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        this.outAnimation = R.anim.push_out_to_right;

        this.setButtonLeftText("<Settings");
        this.setButtonRightText("Done");
        this.setMainTitle("System Info");

        sec = tableData.addSection("APPLICATION INFORMATION", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        String nameVer = this.getVersionInfo();
        // Rows appear in the order they are added, so the version row comes first in this section.
        itemSysInfo = sec.addSimpeItem(nameVer, "the current version of the application", 0, false);

        // refreshSystemInfo only touches itemSysInfo, so it can run before the update-check row
        // exists; that row is added below the version row afterwards.
        itemUpdateCheck = null;
        this.refreshSystemInfo();

        itemUpdateCheck = sec.addSimpeItem("Check for update ...", null, 0, false);

        // The debug section is built only when the debugging flag is on.
        if (UserSettings.DEBUGGING_MODE) {
            sec = tableData.addSection("DEBUG INFORMATION", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
            // The "%.1f" format uses the default locale, so the decimal separator follows the
            // device language.
            item = sec.addSimpeItem(String.format("%.1f", sbNaviApplication.getDpiMagnification()), "DPI Magnification", 0, false );
            item = sec.addSimpeItem(String.format("%.1f", sbNaviApplication.getSystemFontMagnification()), "System Font Magnification", 0, false );
            item = sec.addSimpeItem(String.format("%.1f", sbNaviApplication.getAppFontMagnification()), "App Font Magnification", 0, false );
            item = sec.addSimpeItem(String.format("%.1f", sbNaviApplication.getCombinedFontMagnification()), "Combined Font Magnification", 0, false );
        }

        sec = tableData.addSection("DEVICE INFORMATION", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        item = sec.addSimpeItem(android.os.Build.MANUFACTURER, "Manufacturer", 0, false);
        item = sec.addSimpeItem(android.os.Build.MODEL, "Model", 0, false);
        item = sec.addSimpeItem(android.os.Build.DEVICE, "Device", 0, false);
        item = sec.addSimpeItem(android.os.Build.BRAND, "Brand", 0, false);
        item = sec.addSimpeItem(android.os.Build.BOARD, "Board", 0, false);
        item = sec.addSimpeItem(android.os.Build.CPU_ABI, "CPU", 0, false);
        item = sec.addSimpeItem(android.os.Build.PRODUCT, "Product", 0, false);
        item = sec.addSimpeItem(android.os.Build.DISPLAY, "Display", 0, false);
        item = sec.addSimpeItem(Build.VERSION.CODENAME, "OS codename", 0, false);
        item = sec.addSimpeItem(Build.VERSION.RELEASE, "OS release", 0, false);
        // On Android this system property reports the kernel version, which differs from the OS
        // release shown above.
        item = sec.addSimpeItem(System.getProperty("os.version"), "OS version", 0, false);
        item = sec.addSimpeItem(Build.ID, "ID", 0, false);
        item = sec.addSimpeItem(Build.USER, "User", 0, false);
        item = sec.addSimpeItem(Build.HOST, "Host", 0, false);

        String mapsDir = sbNaviApplication.getStorageMapsDirPath();
        item = sec.addSimpeItem(mapsDir, "Map Folder", 0, false);

        SbUtils.getTotalRAMSize();
        secMemory = tableData.addSection("MEMORY STATUS", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        // humanReadableBytes turns the raw byte counts into readable sizes for the three memory
        // rows.
        item = secMemory.addSimpeItem(SbUtils.humanReadableBytes(SbUtils.getTotalRAMSize()), "Total RAM Size", 0, false);
        item = secMemory.addSimpeItem(SbUtils.humanReadableBytes(SbUtils.getFreeRAMSize()), "Free RAM Size", 0, false);
        item = secMemory.addSimpeItem(SbUtils.humanReadableBytes(SbUtils.getUsedRAMSize()), "Used RAM Size", 0, false);

        // The GNSS control section exists only when an external receiver is attached over USB.
        // Every system starts checked, so pressing Update GNSS without changes enables all five.
        if (sbNaviApplication.mUsbPort != null) {
            secGnssControl = tableData.addSection("GNSS CONTROL", "select the desired combination of systems, and the press 'Update GNSS'", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
            itemGnssControlGPS = secGnssControl.addOnOffItem("Use GPS", null, 0);
            itemGnssControlGPS.setChecked(true);

            itemGnssControlGLONASS = secGnssControl.addOnOffItem("Use GLONASS", null, 0);
            itemGnssControlGLONASS.setChecked(true);

            itemGnssControlGALILEO = secGnssControl.addOnOffItem("Use GALILEO", null, 0);
            itemGnssControlGALILEO.setChecked(true);

            itemGnssControlQZSS = secGnssControl.addOnOffItem("Use QZSS", null, 0);
            itemGnssControlQZSS.setChecked(true);

            itemGnssControlSBAS = secGnssControl.addOnOffItem("Use SBAS", null, 0);
            itemGnssControlSBAS.setChecked(true);

            itemGnssControlUpdate = secGnssControl.addSimpeItem("Update GNSS", null, 0, false);
        }

        secGPS = tableData.addSection("GPS STATUS", "this GPS information is updated in real-time", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        itemGpsProvider = secGPS.addSimpeItem("...", "GPS Provider", 0, false);
        itemGpsLastFix = secGPS.addSimpeItem("...", "Last GPS Fix", 0, false);
        itemGpsAccuracy = secGPS.addSimpeItem("...", "Accuracy", 0, false);
        itemGpsLatitude = secGPS.addSimpeItem("...", "Latitude", 0, false);
        itemGpsLongitude = secGPS.addSimpeItem("...", "Longitude", 0, false);
        itemGpsSpeed = secGPS.addSimpeItem("...", "Speed", 0, false);
        itemGpsAltitude = secGPS.addSimpeItem("...", "Altitude", 0, false);
        itemGpsBearing = secGPS.addSimpeItem("...", "Bearing", 0, false);
        // The extra info row starts empty and holds the multi-line GNSS report that onTick builds.
        itemGpsExtra = secGPS.addSimpeItem("", "extra info", 0, false);

        // The subtitle reports how many compilation results were recorded. Each result's row keeps
        // the result in userData, so a tap can show the full message.
        secOpenGL = tableData.addSection("OpenGL Status", (sbNaviApplication.glProgramCompilationResults.size()>0) ? String.format("%d OpenGL error(s) were reported", sbNaviApplication.glProgramCompilationResults.size()) : "no OpenGL errors reported", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        for (int i=0; i< sbNaviApplication.glProgramCompilationResults.size(); i++) {
            GLProgramCompilationResult r = sbNaviApplication.glProgramCompilationResults.itemAt(i);

            GroupedTableDataItem item = secOpenGL.addSimpeItem(String.format("%s : %s", r.Source, r.Name), r.Message, 0, false);
            item.userData = r;
        }

        // The first tick runs after 100 ms so the screen appears before the location rows are
        // filled.
        this.performOnTickAfter(0.1);
    }

    /**
     * Joins the app name string with the package versionName; if the package lookup throws
     * NameNotFoundException, the fallback text is returned unchanged.
     */
    private String getVersionInfo()
    {
        String versionName = "error retrieving version info";

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            versionName = sbNaviApplication.getAppContext().getString(R.string.app_name) + " version " + packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Removing every pending callback stops the self-rescheduling tick loop, so no tick runs after
     * the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        tickHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Converts seconds to milliseconds, e.g. 0.1 becomes 100 ms and 1.0 becomes 1000 ms. The
     * anonymous Runnable holds the activity until it runs or is removed.
     */
    private void performOnTickAfter(double seconds)
    {
        tickHandler.postDelayed(new Runnable() {
            public void run() {
                SystemInfoActivity.this.onTick();
            }
        }, (long)(seconds * 1000.0));
    }

    /**
     * Without a USB port the best location comes from the app's location listener; with one, it is
     * the last location parsed from the external receiver.
     */
    private void onTick()
    {
        Location location = null;
        Bundle lastKnownGpsExtras = null;

        if (sbNaviApplication.mUsbPort == null) {
            location = sbNaviApplication.locationListener.getCurrentBestLocation();
        } else {
            location = sbNaviApplication.mLastGnssLocation;
        }

        if (location != null) {
            lastKnownGpsExtras = location.getExtras();
        }

        // With no location or no extras the rows keep their previous values, but the subtitle
        // timestamp still updates and the next tick is still scheduled.
        if (lastKnownGpsExtras != null) {

            boolean isGNSS = lastKnownGpsExtras.getBoolean("isGNSS", false);

            int satellitesCnt = 0;
            String provider=location.getProvider();
            // A "gps" provider shows the satellites extra, which defaults to 0, and "network"
            // shows the networkLocationType extra; any other provider name is shown as is.
            if (provider.equals("gps")) {
                satellitesCnt = lastKnownGpsExtras.getInt("satellites", 0);
                provider = String.format("GPS (%d satellites)", satellitesCnt);
            } else if (provider.equals("network")) {
                String networkLocationType = (String)lastKnownGpsExtras.get("networkLocationType");
                provider = String.format("Network (%s)", networkLocationType);
            }

            itemGpsProvider.setTitle(provider);

            Date dd = new Date(location.getTime());
            String lastFixDate = SbUtils.dateString(dd, "dd/MM/yyyy HH:mm:ss");
            itemGpsLastFix.setTitle(lastFixDate);

            itemGpsAccuracy.setTitle(String.format("%.0f meters", location.getAccuracy()));
            itemGpsLatitude.setTitle(SbUtils.decimalCoor2Degrees(location.getLatitude()));
            itemGpsLongitude.setTitle(SbUtils.decimalCoor2Degrees(location.getLongitude()));
            // getSpeed is in m/s and multiplying by 3.6 gives km/h, e.g. 10 m/s becomes "36.0
            // km/h".
            itemGpsSpeed.setTitle(String.format("%.1f km/h", 3.6 * location.getSpeed()));
            itemGpsAltitude.setTitle(String.format("%.0f meters", location.getAltitude()));
            itemGpsBearing.setTitle(String.format("%.0f degrees", location.getBearing()));

            StringBuilder sb = new StringBuilder();

            // These keys are read only when the extras flag isGNSS is true; missing int and double
            // keys read as 0.
            if (isGNSS) {
                String fixModeName = lastKnownGpsExtras.getString("fixModename");
                double pdop = lastKnownGpsExtras.getDouble("PDOP");
                double hdop = lastKnownGpsExtras.getDouble("HDOP");
                double vdop = lastKnownGpsExtras.getDouble("VDOP");
                int countFixGPS = lastKnownGpsExtras.getInt("countFixGPS");
                int countFixGLONASS = lastKnownGpsExtras.getInt("countFixGLONASS");
                int countFixGALILEO = lastKnownGpsExtras.getInt("countFixGALILEO");
                int countFixSBS = lastKnownGpsExtras.getInt("countFixSBS");
                int countVisibleGPS = lastKnownGpsExtras.getInt("countVisibleGPS");
                int countVisibleGLONASS = lastKnownGpsExtras.getInt("countVisibleGLONASS");
                int countVisibleGALILEO = lastKnownGpsExtras.getInt("countVisibleGALILEO");
                int countVisibleSBS = lastKnownGpsExtras.getInt("countVisibleSBS");

                sb.append("Fix: " + fixModeName + "\n");
                sb.append(String.format("PDOP: %.1f m\n", pdop));
                sb.append(String.format("HDOP: %.1f m\n", hdop));
                sb.append(String.format("VDOP: %.1f m\n", vdop));
                sb.append(String.format("GPS Sats: {%d : %d}\n", countFixGPS, countVisibleGPS));
                sb.append(String.format("GLONASS Sats: {%d : %d}\n", countFixGLONASS, countVisibleGLONASS));
                sb.append(String.format("GALILEO Sats: {%d : %d}\n", countFixGALILEO, countVisibleGALILEO));
                sb.append(String.format("SBS Sats: {%d : %d}\n", countFixSBS, countVisibleSBS));

                // This branch dereferences the last GNSS status without a null check, so a status
                // must exist whenever a location is flagged isGNSS.
                GnssStatus nmea = sbNaviApplication.mLastGnssStatus;
                ArrayList<Integer> fixSatellites = nmea.getTrackedSatellites();
                ArrayList<GnssSatellite> satellites = nmea.getSatellitesListSorted();

                // A header line is written whenever the system differs from the previous
                // satellite's, so grouping depends on the list order, e.g. GPS, GPS, GLONASS gives
                // the headers GPS and GLONASS. Both variables start as UNKNOWN, so satellites of
                // an UNKNOWN system get no header.
                GnssSatellite.SatelliteSystem currentSystem = GnssSatellite.SatelliteSystem.UNKNOWN;
                GnssSatellite.SatelliteSystem lastSystem = GnssSatellite.SatelliteSystem.UNKNOWN;
                int countVisible = 0;
                int countInFix = 0;
                for (GnssSatellite gnssSatellite : satellites) {
                    // A satellite whose id is in the tracked list is marked "+" and counted as in
                    // fix.
                    boolean inFix = fixSatellites.contains(gnssSatellite.getRpn());
                    lastSystem = currentSystem;
                    currentSystem = gnssSatellite.getSystem();
                    if (currentSystem != lastSystem) {
                        sb.append(String.format("  %s\n", gnssSatellite.getSystem().toString()));
                    }
                    String satDesc = String.format("  • %s %s %.0f (Az,El)=[%.0f°, %.0f°]\n",
                            gnssSatellite.getName(),
                            (inFix) ? "+" : " ",
                            Float.isNaN(gnssSatellite.getSnr()) ? -1 : gnssSatellite.getSnr(),
                            gnssSatellite.getAzimuth(),
                            gnssSatellite.getElevation());
                    sb.append(satDesc);
                    countVisible += 1;
                    if (inFix)
                        countInFix += 1;
                }

                // The provider title is replaced with counts taken from the satellite list itself,
                // not from the extras.
                provider = String.format("GNSS (%d satellites, %d in fix)", countVisible, countInFix);
                itemGpsProvider.setTitle(provider);
            }

            itemGpsExtra.setTitle(sb.toString());
        }

        // The subtitle gets the current time on every tick, even without a location, and
        // notifyDataSetChanged redraws the table with all updated rows.
        secGPS.mSubtitle = String.format("this GPS information is updated in real-time [%s]", SbUtils.dateString(new Date(), "dd/MM/yyyy HH:mm:ss"));
        this.notifyDataSetChanged();

        // Rescheduling here keeps the one-second loop going until onDestroy clears the handler.
        this.performOnTickAfter(1.0);
    }

    @Override
    public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item)
    {
        super.OnGroupedTableDataSectionItemClick(section, item);

        // The command is "PERDAPI,GNSS,GN" followed by one field per system in the order GPS,
        // GLONASS, GALILEO, QZSS, SBAS, with 2 when checked and 0 when not. For example,
        // everything checked except QZSS gives "PERDAPI,GNSS,GN,2,2,2,0,2".
        if (item == itemGnssControlUpdate) {
            String NMEA = "PERDAPI,GNSS,GN";

            NMEA += "," + (itemGnssControlGPS.getChecked() ? "2" : "0");
            NMEA += "," + (itemGnssControlGLONASS.getChecked() ? "2" : "0");
            NMEA += "," + (itemGnssControlGALILEO.getChecked() ? "2" : "0");
            NMEA += "," + (itemGnssControlQZSS.getChecked() ? "2" : "0");
            NMEA += "," + (itemGnssControlSBAS.getChecked() ? "2" : "0");

            sbNaviApplication.mSerialIoManager.sendNMEACommand(NMEA);

            Toast.makeText(getApplicationContext(), "GNSS update command sent", Toast.LENGTH_SHORT).show();
        } else if (item == itemSysInfo) {
            // The version row acts only when the saved cloud info is valid and newer than the
            // installed version code. The Standard flavor opens the Google Play page; the Car
            // flavor downloads the file and shows an alert; any other flavor does nothing.
            if ((cloudVersionInfo.isValid()) && (cloudVersionInfo.version > sbNaviApplication.packageInfo.versionCode)) {
                switch (sbNaviApplication.appFlavor) {
                    case Standard:
                        SbUtils.visitMeInGooglePlay(this);
                        break;
                    case Car:
                        SbUtils.startDownloadFile(cloudVersionInfo.downloadurl, cloudVersionInfo.filename);
                        sbNaviApplication.showAlertBox(this, "The new version is being downloaded in the background, please check your Downloads", "Download", "OK");
                        break;
                }
            }

        } else if (item == itemUpdateCheck) {

            // While a check is pending the row reads "Checking ..." and further taps are ignored.
            if (!cloudVersionCheckerRunning) {
                cloudVersionCheckerRunning = true;
                itemUpdateCheck.setTitle("Checking ...");
                cloudVersionChecker.check(new CloudVersionCheckerListener() {
                    @Override
                    public void CloudVersionCheckerResult(CloudVersionChecker cloudVersionChecker, CloudVersionCheckerResult result) {

                        cloudVersionCheckerRunning = false;
                        itemUpdateCheck.setTitle("Check for update ...");

                        // On success the result is saved and refreshSystemInfo reloads it into
                        // cloudVersionInfo, so the version row's subtitle, icon and tap action
                        // reflect the new data; on failure the result's message is shown.
                        if (result.success) {
                            sbNaviApplication.saveCloudVersionInfo(result.cloudVersionInfo);
                            refreshSystemInfo();
                        } else {
                            sbNaviApplication.showAlertBox(SystemInfoActivity.this, result.message, "Error", "OK");
                        }
                    }
                });
            }
        } else {
            // Only OpenGL rows carry a GLProgramCompilationResult in userData; the instanceof test
            // is also false for null, so other rows do nothing.
            if ((item.userData != null) && (item.userData instanceof GLProgramCompilationResult)) {
                GLProgramCompilationResult glProgramCompilationResult = (GLProgramCompilationResult) item.userData;

                sbNaviApplication.showAlertBox(this, glProgramCompilationResult.Message, String.format("%s : %s", glProgramCompilationResult.Source, glProgramCompilationResult.Name), "OK");
            }
        }
    }

    /**
     * Reloads the saved cloud info into the shared field and compares its version code with the
     * installed one, e.g. cloud 42 against installed 41 gives the download prompt and icon.
     * Otherwise imageId stays 0, which clears a previously set icon.
     */
    private void refreshSystemInfo()
    {
        sbNaviApplication.loadCloudVersionInfo(cloudVersionInfo);

        String subtitle;
        int imageId = 0;

        if ((cloudVersionInfo.isValid()) && (cloudVersionInfo.version > sbNaviApplication.packageInfo.versionCode)) {
            subtitle = String.format("a new version %s of the application is available, press to download", cloudVersionInfo.versionName);
            imageId = R.drawable.icon_download;
        } else {
            subtitle = String.format("this is the latest version of the application");
        }

        itemSysInfo.setSubtitle(subtitle);
        itemSysInfo.setFeatureImageId(imageId);
    }
}
