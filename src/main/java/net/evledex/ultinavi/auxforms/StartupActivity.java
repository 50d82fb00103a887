/*
 * Drives the first-run download of the world map. It asks the server for the list of available
 * maps and picks the entry flagged as the world map. It then downloads that archive, unzips it
 * into a folder under the maps storage directory and opens the maps list screen. Control moves
 * through callbacks: the protocol delegate reports the list request, the download listener reports
 * progress and completion, and the unzip job reports back through a tagged runnable posted to the
 * UI thread. Tag 101 marks a finished world-map download and 501 a finished unzip, while
 * setViewState keeps the visible controls in step with each stage.
 */
package net.evledex.ultinavi.auxforms;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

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
import net.evledex.ultinavi.datamodels.AvailableMapContinent;
import net.evledex.ultinavi.datamodels.AvailableMapInfo;
import net.evledex.ultinavi.datamodels.AvailableMapsInfoCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class StartupActivity
    extends Activity implements EvledexHttpProtocolDelegate, DownloadTaskResultListener {

    /**
     * The stages shown on screen; each value selects which progress bar and which buttons
     * setViewState makes visible.
     */
    enum ViewState { RetrievingMapsList, Downloading, Extracting, FailedPromptToRetry }

    /**
     * Filled in place by initCrypto; its signing algorithm's submitted flag decides whether a list
     * request also sends the device public key.
     */
    private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
    private EvledexHttpProtocol evledexProtocol = null;
    private AvailableMapsInfoCollection availableMaps = new AvailableMapsInfoCollection();
    /**
     * Set once the parsed list yields a map flagged as the world map; while it is non-null, Retry
     * skips the list request and goes straight to the download.
     */
    private AvailableMapInfo worldMapInfo = null;

    /**
     * Replaced by each downloadWorldMap call, so Cancel reaches only the most recently started
     * download.
     */
    DownloadTask downloadTask = null;
    /**
     * True from the start of a download until downloadFinished runs; Cancel acts only while it is
     * true and Retry only while it is false.
     */
    Boolean mapDownloading = false;


    ////////////////////////////////////////////
    // Activity standard methods
    ////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before findViewsById, and the views must be found before
        // listeners are attached. initCrypto creates evledexProtocol, which the download path below
        // needs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        initCrypto();
        findViewsById();

        // Setup handlers for buttons click
        mButtonCancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { buttonCancelClicked(); }});
        mButtonOK.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { buttonOKClicked(); }});
        mButtonRetry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { buttonRetryClicked(); }});

        // With no connectivity nothing is requested; the screen waits on Retry, which goes through
        // startDownloadingWorldMap just like the online path.
        if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {
            setViewState(StartupActivity.ViewState.FailedPromptToRetry, null, "There is no network connectivity to download your first map. Please connect to the Internet and press Retry.");
        } else {
            setViewState(StartupActivity.ViewState.RetrievingMapsList, "downloading world map ...", "We are currently downloading the map of the world, please wait.");
            // worldMapInfo is still null at this point, so this begins with the maps-list request.
            startDownloadingWorldMap();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {

        } else {

        }
    }

    /**
     * Back leaves the screen only once a stage has failed; during list retrieval, download or
     * extraction the press is swallowed.
     */
    public void onBackPressed() {
        switch (mViewState) {
            case FailedPromptToRetry:
                super.onBackPressed();
                break;
            default:
                break;
        }
    }

    ////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////

    private void initCrypto() {

        // Fills cryptoAlgos in place, so it must run before the protocol object is built from its
        // two algorithms.
        sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);

        evledexProtocol = new EvledexHttpProtocol("https://api.mapservice.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
        // Registers this activity to receive evledexHttpProtocolFinished for calls made through
        // this protocol object.
        evledexProtocol.delegate = this;
    }

    private void buttonCancelClicked() {

        if (mapDownloading) {
            // The view switches to the failed state at once rather than waiting for the task to
            // report the cancellation.
            downloadTask.cancel(true);
            setViewState(ViewState.FailedPromptToRetry, null, "You canceled the map download.");
        }

    }

    private void buttonOKClicked() {

    }

    private void buttonRetryClicked() {

        if (!mapDownloading) {
            // Resumes from whichever step is missing: a known world map is downloaded again,
            // otherwise the list is fetched first.
            startDownloadingWorldMap();
        }
    }

    private void startDownloadingWorldMap() {
        if (worldMapInfo != null) {
            downloadWorldMap();
        } else {
            getAvailableMaps();
        }
    }
    /////////////////////////////////////////
    // Controls
    ////////////////////////////////////////

    private void findViewsById() {

        // Every view field below is null until this runs, so setViewState and the progress
        // callbacks depend on onCreate having called it after setContentView.
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar_progress);
        mProgressBarIndeterminate = (ProgressBar) findViewById(R.id.progressBar_progress_indeterminate);
        mTextViewProgress = (TextView) findViewById(R.id.textView_progress);
        mTextViewMessage = (TextView) findViewById(R.id.textView_message);
        mButtonCancel = (Button) findViewById(R.id.button_cancel);
        mButtonOK = (Button) findViewById(R.id.button_ok);
        mButtonRetry = (Button) findViewById(R.id.button_retry);
    }

    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarIndeterminate;
    private TextView mTextViewMessage;
    private TextView mTextViewProgress;
    private Button mButtonCancel;
    private Button mButtonOK;
    private Button mButtonRetry;
    /**
     * Starts as FailedPromptToRetry so onBackPressed has a value to switch on before any stage has
     * been set.
     */
    private ViewState mViewState = ViewState.FailedPromptToRetry;

    /**
     * Null texts are shown as empty strings. Each branch resets the determinate bar to 0 so a new
     * download starts from an empty bar. RetrievingMapsList and Extracting show only the spinner
     * and no buttons, Downloading shows the bar with Cancel, and FailedPromptToRetry hides both
     * bars and shows Retry. The OK button is hidden in every state.
     */
    private void setViewState(ViewState newViewState, String progressInfomation, String message) {


        mTextViewProgress.setText(progressInfomation == null ? "" : progressInfomation);
        mTextViewMessage.setText(message ==  null ? "" : message);

        switch (newViewState) {

            case RetrievingMapsList:
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
                mProgressBarIndeterminate.setVisibility(View.VISIBLE);
                mButtonCancel.setVisibility(View.GONE);
                mButtonOK.setVisibility(View.GONE);
                mButtonRetry.setVisibility(View.GONE);
                break;

            case Downloading:
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBarIndeterminate.setVisibility(View.GONE);
                mButtonCancel.setVisibility(View.VISIBLE);
                mButtonOK.setVisibility(View.GONE);
                mButtonRetry.setVisibility(View.GONE);
                break;

            case Extracting:
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
                mProgressBarIndeterminate.setVisibility(View.VISIBLE);
                mButtonCancel.setVisibility(View.GONE);
                mButtonOK.setVisibility(View.GONE);
                mButtonRetry.setVisibility(View.GONE);
                break;

            case FailedPromptToRetry:
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
                mProgressBarIndeterminate.setVisibility(View.GONE);
                mButtonCancel.setVisibility(View.GONE);
                mButtonOK.setVisibility(View.GONE);
                mButtonRetry.setVisibility(View.VISIBLE);
                break;
            }

        // Recorded after the views change; onBackPressed reads it to decide whether Back may leave
        // the screen.
        mViewState = newViewState;
    }

    ///////////////////////////////////////////
    // List of maps downloading
    ////////////////////////////////////////////

    void getAvailableMaps()
    {
        // let's clear our gui

        mButtonRetry.setVisibility(View.INVISIBLE);

        // Only the progress text is replaced here; the message text set by the previous state
        // stays on screen.
        mTextViewProgress.setText("retrieving maps list from server ...");

        // The device public key is sent only while the signing algorithm is not yet marked as
        // submitted to the server.
        if (cryptoAlgos.signingAlgorithm.hasBeenSubmittedToServer == false) {
            getAvailableMaps(true);
        }
        else
        {
            getAvailableMaps(false);
        }
    }

    void getAvailableMaps(Boolean sendDevicePublicKey)
    {
        // Parameters are cleared first so values from a previous call on the shared protocol
        // object are not sent with this one.
        evledexProtocol.clearParameters();

        // The reply arrives later through evledexHttpProtocolFinished with the GetMapsList verb.
        evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.GetMapsList,
                sbNaviApplication.getDeviceID(), sendDevicePublicKey);

    }

    @Override
    public void evledexHttpProtocolFinished(EvledexHttpProtocol evledexProtocol, EvledexHttpProtocol.EvledexHttpProtocolVerb theVerb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus finishStatus) {
        // A Failure finish status goes straight to the retry prompt; on Success only the
        // GetMapsList verb is acted on, and the server's own status is then checked in
        // processMapListResult.
        switch (finishStatus) {
            case Failure:
                setViewState(ViewState.FailedPromptToRetry, null, String.format("%s. Please press Retry.", evledexProtocol.errorMessage));
                break;
            case Success:
                switch (theVerb) {
                    case GetMapsList:
                        processMapListResult(evledexProtocol);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    private void processMapListResult(EvledexHttpProtocol evledexProtocol) {
        // responseStatus is the server's answer to the request, separate from the finish status
        // the caller has already checked.
        switch (evledexProtocol.responseStatus)
        {

            case Success: {

                // The payload entry is cast to String and parsed into availableMaps, which is then
                // walked as continents, each holding map entries.
                String mapsListXml = (String) evledexProtocol.payload.get("mapsList");
                availableMaps.loadFromXmlString(mapsListXml);

                // Scan for Map
                for (AvailableMapContinent continent : availableMaps) {
                    // worldMapInfo is taken from an entry whose isWorldMap flag is set; for a list
                    // with no such entry it stays null and the retry prompt follows.
                    for (AvailableMapInfo map : continent) {
                        if (map.isWorldMap) {
                            worldMapInfo = map;
                            break;
                        }
                    }
                }

                if (worldMapInfo != null) {
                    downloadWorldMap();
                } else {
                    setViewState(ViewState.FailedPromptToRetry, null, String.format("No world map was found. Please press Retry.", evledexProtocol.errorMessage));
                }

            }
            break;

            case MissingDevicePublicKey:
                // The server reported it lacks the device key, so the list is requested again with
                // the key attached; the answer comes back through the same callback.
                getAvailableMaps(true);
                break;

            case AskIfWantsToAssociateDevice: {

            }
            break;

            case Failure:
                setViewState(ViewState.FailedPromptToRetry, null, String.format("%s. Please press Retry.", evledexProtocol.errorMessage));
                break;

            default:
                // Any other status reports protocolErrorMessage rather than errorMessage.
                setViewState(ViewState.FailedPromptToRetry, null, String.format("%s. Please press Retry.", evledexProtocol.protocolErrorMessage));
                break;
        }

    }


    /////////////////////////////////////////
    // Managing the download of the map
    ////////////////////////////////////////

    private void downloadWorldMap() {

        // A new task is made for every attempt, with this activity registered to receive its
        // progress and completion.
        downloadTask = new DownloadTask();
        downloadTask.delegate = this;

        setViewState(StartupActivity.ViewState.Downloading, "downloading world map ...", "We are currently downloading the map of the world, please wait.");
        // Set before execute so a Cancel press during the download reaches the task.
        mapDownloading = true;

        DownloadTaskParams params = new DownloadTaskParams();

        params.url = worldMapInfo.url;
        params.targetFile = sbNaviApplication.getDownloadMapFile();
        // A leftover archive from an earlier attempt is removed before the new download writes to
        // the same path.
        if (params.targetFile.exists()) {
            params.targetFile.delete();
        }

        // The tag travels with the task and comes back in the result; downloadFinished moves on to
        // extraction only for 101.
        params.tag = 101; // Load map after downloading
        downloadTask.execute(params);

    }


    /**
     * Carries a tag and its arguments to the UI thread, where run hands them to
     * onMainThreadTagged; the varargs array is stored as given.
     */
    public class MainThreadTaggedRunnable implements Runnable {

        int mTag = 0;
        Object[] mParams;

        public MainThreadTaggedRunnable(int tag, Object ... params)
        {
            super();
            mTag = tag;
            mParams = params;
        }

        @Override
        public void run() {
            StartupActivity.this.onMainThreadTagged(mTag, mParams);
        }

    }

    @Override
    public void downloadFinished(DownloadTask task, DownloadTaskResult result) {

        // Cleared first so that Retry works again whatever the outcome.
        mapDownloading = false;

        if (result.success) {

            // Extraction is posted to the UI thread with the downloaded file as its single
            // argument; a successful result with any other tag does nothing further.
            if (result.tag == 101) // World map downloaded
            {
                // Extract all files into the Maps directory
                runOnUiThread(101, result.targetFile);
            }
        } else {


            if (result.cancelled) {
                setViewState(ViewState.FailedPromptToRetry, null, "Download was cancelled by user. Please Retry.");
            } else {
                setViewState(ViewState.FailedPromptToRetry, null, "Download error. Please Retry.");
            }

        }

    }

    @Override
    public void downloadProgress(DownloadTask task, DownloadTaskProgress progress) {

        // Used as-is when the total size is zero or less, so the bar is then set to 1.
        int progressPercentage = 1;

        if (progress.total > 0)
        {
            double sofar = progress.sofar;
            double total = progress.total;

            // Computed in double and floored: 250 of 1000 gives 25.0, shown as 25, and 1 of 3
            // gives 33.33, shown as 33.
            progressPercentage = (int) Math.floor((sofar * 100) / total);
        }


        mProgressBar.setProgress(progressPercentage);

    }


    ///////////////////////////////////////////
    // Running tasks
    ///////////////////////////////////////////

    public void onMainThreadTagged(int tag, Object... params) {
        // Runs on the UI thread. Tag 101 starts the unzip job with params[0] as the downloaded
        // File; tag 501 reads params[0] as the job's Boolean outcome. Other tags are ignored.
        switch (tag) {

            case 101:   // Map downloaded
            {
                File downloadedMapFile = (File)params[0];

                // The job is given tag 101, which doInBackground checks before extracting
                // anything.
                MapUnzipJob job = new MapUnzipJob(tag);
                job.execute(new UnzipParams(downloadedMapFile));
            }
            break;

            case 501: // Unzipping job finished
            {
                Boolean success = (Boolean)params[0];

                if (success) {
                    // Everything ok! Start Main Activity and let user browse the maps, no need to show a button Ok because we already have a map
                    startMainActivity();

                } else {
                    setViewState(ViewState.FailedPromptToRetry, null, "Download error. Please Retry.");
                }
            }

            break;
            default:
                break;
        }
    }

    /**
     * Overloads the Activity method with a tag and arguments; it wraps them in a
     * MainThreadTaggedRunnable and posts that through the standard Runnable form.
     */
    public void runOnUiThread(int tag, Object ... params) {

        this.runOnUiThread(new MainThreadTaggedRunnable(tag, params));
    }

    ///////////////////////////////////////////
    // Unzip files in a separate Task
    ////////////////////////////////////////////

    class UnzipParams {
        File targetFile = null;
        public UnzipParams(File targetFile) {
            super();
            this.targetFile = targetFile;
        }
    }

    class UnzipProgress {

    }

    class UnzipResult {
        /**
         * Defaults to false, so any path in doInBackground that does not reach the end of the
         * extraction reports failure.
         */
        Boolean success = false;
    }

    /**
     * Extraction runs off the UI thread in doInBackground; onPreExecute and onPostExecute run on
     * the UI thread, so only they touch the views.
     */
    class MapUnzipJob extends AsyncTask<UnzipParams, UnzipProgress, UnzipResult> {

        private int mTag = 0;

        public MapUnzipJob(int tag) {
            this.mTag = tag;
        }

         @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setViewState(StartupActivity.ViewState.Extracting, "extracting world map ...", "The world map is now being extracted, please wait.");
        }

        @Override
        protected UnzipResult doInBackground(UnzipParams... params) {

            UnzipResult result = new UnzipResult();

            File targetFile = params[0].targetFile;


            // Only a job tagged 101 extracts anything; for other tags the archive is just deleted
            // and failure is returned.
            if (mTag == 101) // Downloaded world map
            {
                File destinationDirectory = null;

                // Unzip file in Maps Directory using the real name of the map, not numeric
                String[] filesInZip = SbUtils.listFilesInZip(targetFile);
                // The destination folder is named after a .map entry inside the archive, not after
                // the download file; with several .map entries, the last one that resolves inside
                // the maps directory is used.
                for (String fileInZip : filesInZip) {
                    if (fileInZip.endsWith(".map")) {

                        // The regex strips the final dot and what follows it: world.map gives
                        // world, and a.b.map gives a.b.
                        String name = fileInZip.replaceFirst("[.][^.]+$", ""); // just name, without map file extension

                        File mapsDirectory = sbNaviApplication.getStorageMapsDirFile();
                        File candidateDirectory = new File(mapsDirectory, name);
                        // A name with path separators or .. could resolve outside the maps
                        // directory; such candidates are skipped, and if none remains the archive
                        // is not extracted.
                        if (isInsideDirectory(mapsDirectory, candidateDirectory)) {
                            destinationDirectory = candidateDirectory;
                        }
                    }
                }

                if (destinationDirectory != null) {
                    // An existing folder is emptied first so files from a previous extraction do
                    // not remain next to the new ones.
                    if (!destinationDirectory.exists()) {
                        destinationDirectory.mkdirs();
                    } else {
                        // Delete all files in it
                        SbUtils.deleteAllFilesInDirectory(destinationDirectory.getAbsolutePath());
                    }

                    SbUtils.unzipFileToDirectory(targetFile, destinationDirectory);

                    // Reload all available map configs
                    sbNaviApplication.mapConfigs.readAvailableConfigs();

                    result.success = true;
                }
            }

            // The downloaded archive is removed whether or not extraction happened.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            return result;
        }

        @Override
        protected void onPostExecute(UnzipResult result) {
            super.onPostExecute(result);

            // The outcome goes back through the tagged runnable with tag 501; onPostExecute
            // already runs on the UI thread, so this only queues the handling.
            runOnUiThread(501, result.success);
        }

        /**
         * Both paths are made canonical, resolving .. and links, and the base gets a trailing
         * separator so that a sibling such as maps2 does not pass as inside maps; the base
         * directory itself also fails the test. Any IOException counts as outside.
         */
        private boolean isInsideDirectory(File baseDirectory, File file) {
            try {
                String basePath = baseDirectory.getCanonicalPath();
                if (!basePath.endsWith(File.separator)) {
                    basePath = basePath + File.separator;
                }
                return file.getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                return false;
            }
        }

    }


    ////////////////////////////////////////////////////////
    // StartMainActivity after World Map has been downloaded and extracted
    ///////////////////////////////////////////////////////

    private void startMainActivity() {

        // The start reason travels as the enum's ordinal integer, so the receiving screen must map
        // it back by position.
        Intent intent = new Intent(this, MapsListActivity.class);
        intent.putExtra("start_reason", MapsListActivity.StartReason.Startup.ordinal());

        startActivity(intent);
        // finish removes this screen so Back from the maps list does not return to the download
        // screen.
        finish();
    }

}
