/*
 * Represents one remote data source whose newest GeoTIFF is kept in a cache directory nested by
 * country, city and source ID, and read through a GeoTiff. The constructor creates that directory
 * and loads the newest cached .tif by name. refresh() starts an AsyncTask that lists the FTP
 * folder, downloads the newest remote file when its name differs and it is not obsolete, and
 * replaces the cache. onPostExecute then reloads that file on the main thread. Loading derives a
 * start time and one timestamp per channel from the file name and notifies the owning collection;
 * value reads scale raw samples and widen a running min/max.
 */
package net.evledex.lda;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.evledex.ftp.ftp.FTPConnectMode;
import net.evledex.ftp.ftp.FTPException;
import net.evledex.ftp.ftp.FTPFile;
import net.evledex.ftp.ftp.FileTransferClient;
import net.evledex.ftp.ftp.WriteMode;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GeoTiff;
import net.evledex.ultinavi.datamodels.Rect2Ddouble;

public class LDAsource {
	
	/**
	 * Outer instance, used by the task's onPostExecute so the call reaches this class's private
	 * onPostExecute and not the task's own override.
	 */
	private LDAsource self = this;
	LDAFtpRequest ftpRequest = null;

	// Public properties
	public String 				ID;
	public String 				countryID;
	public String 				cityID;
	/**
	 * Age limit in days, measured from the start time derived from the file name; zero or negative
	 * turns the check off.
	 */
	public double				daysToObsolete;
	public String				urlBase;
	public String 				urlFolder;
	public String 				username;
	public String 				password;
	public String 				name;
	public String 				summary;
	/**
	 * Each raw sample becomes raw * valueFactor + valueOffset, so factor 0.5 and offset -2 map raw
	 * 10 to 3.
	 */
	public double 				valueOffset;
	public double 				valueFactor;
	public LDASourcePalette 	palette;
	public double 				minValue;
	public double 				maxValue;
	/**
	 * Running min/max of valid scaled values, widened by readValue and reset by resetValueRange.
	 */
	public double 				valueRangeMin;
	public double 				valueRangeMax;
	/**
	 * A scaled value counts toward the range only when strictly between these bounds; the defaults
	 * accept every finite value.
	 */
	public double 				valueThresholdMin;
	public double 				valueThresholdMax;
	public int					paletteImage;
	public String 				unitName;
	public String 				unitSymbol;
	/**
	 * When non-empty, these hours are cycled per channel in place of mHourStep.
	 */
	public ArrayList<Double> 	customHourSteps = null;
	public LDAsourcesCollection collection = null;
	/**
	 * Name of the loaded file inside mSourceDir, or null when none is loaded or it was found
	 * obsolete.
	 */
	public String 				currentFileName;
	
	// Ftp specific properties
	public final static String	ftpHost = "ftp.lda.example";
	public final static String 	ftpUsername = "YOUR_FTP_USERNAME";
	public final static String	ftpPassword = "YOUR_FTP_PASSWORD";

	// Private/Protected properties
	private int 				mNumOfChannels;
	/**
	 * When zero or more, file names start with yyyyMMdd and the start time is that day plus this
	 * many hours; when negative, names start with yyyyMMddHHmmss.
	 */
	private int 				mHourStart;
	private int 				mHourStep;
	private File 				mCountryDir;
	private File				mCityDir;
	private File				mSourceDir;
	private Date				mStartTime;
	/**
	 * One timestamp per channel, filled by loadTiffFile and indexed by mActiveChannel.
	 */
	private ArrayList<Date> 	mAvailableTimes	 = new ArrayList<Date>();
	private GeoTiff 			mGeotiff;
	/**
	 * True from refresh() until the task's result is handled.
	 */
	private Boolean 			mIsReceiving 	 = false;
	private int 				mActiveChannel;
	private LDAftpFile.LDAFtpMode ftpMode;
	
	public class LDAFtpRequestParams {
		public String ftpHost;
		public String ftpFolder;
		public String ftpUsername;
		public String ftpPassword;
		public String currentFileName;
	}

	public class LDAFtpRequestProgress {

    }

	public class LDAFtpRequestResult {
		public Boolean success = false;
		public String errorMessage = null;
		int statusCode = 0;
		public String fileDownloaded = null;
	}

	
	
	// Enums
	public enum LDASourcePalette {
		LDASourcePaletteIntensity,
		LDASourcePaletteRainbow,
		LDASourcePaletteHot
	}
	
	
	// Initializers
	public LDAsource(String aID,
					 String aCountryID,
					 String aCityID,
					 String aUrlBase,
					 String aUrlFolder,
					 String aUsername, 
					 String aPassword, 
					 String aName, 
					 String aSummary, 
					 int aNumOfChannels,
					 int aHourStart,
					 int aHourStep,
					 ArrayList<Double> aCustomHourSteps,
					 LDASourcePalette aPalette, 
					 double aMinValue, 
					 double aMaxValue,
					 double aDaysToObsolete)
	{
		ID = 			 aID;
		countryID = 	 aCountryID;
		cityID = 		 aCityID;
		daysToObsolete = aDaysToObsolete;
		urlBase	= 		 aUrlBase;
		urlFolder = 	 aUrlFolder;
		username = 		 aUsername;
		password = 		 aPassword;
		name = 			 aName;
		summary = 		 aSummary;
		mNumOfChannels = aNumOfChannels;
		mHourStart = 	 aHourStart;
		mHourStep = 	 aHourStep;
		customHourSteps	= aCustomHourSteps;
		
		valueOffset = 		0;
		valueFactor = 		1;
		palette = 			aPalette;
		minValue = 			aMinValue;
		maxValue = 			aMaxValue;
		valueRangeMin = 	0;
		valueRangeMax = 	0;
		valueThresholdMin =	-Double.MAX_VALUE;
		valueThresholdMax =	Double.MAX_VALUE;

		mStartTime = 		null;
		
		// collection and mGeotiff are still null here, so this only stores index 0; it does
		// nothing when there are no channels.
		setActiveChannel(0);
		
		// Must run before readFromCache, which scans mSourceDir.
		createSourceDirectory();
		
		paletteImage = 0;
		switch(palette) {
			case LDASourcePaletteHot:
				paletteImage = R.drawable.palette_hot;
				break;
			case LDASourcePaletteIntensity:
				paletteImage = R.drawable.palette_intensity;
				break;
			case LDASourcePaletteRainbow:
				paletteImage = R.drawable.palette_rainbow;
				break;
			default:
				paletteImage = 0;
				break;
		}
		

		ftpRequest = null;
		currentFileName = null;
		ftpMode = LDAftpFile.LDAFtpMode.LDAFtpModeUndefined;
		
		// collection is still null, so a cached load here sends no notification.
		readFromCache();
	}

	
	
	
	// Properties
	public int numOfChannels()			{ return mNumOfChannels; 	}
	public int hourStart()				{ return mHourStart; 		}
	public int hourStep()				{ return mHourStep; 		}
	public File sourceDir()				{ return mSourceDir; 		}
	public Date startTime()				{ return mStartTime; 		}
	public ArrayList<Date> availableTimes()	{ return mAvailableTimes; 	}
	public GeoTiff geotiff()			{ return mGeotiff;			}

	
	
	
	// Methods
	private void createSourceDirectory() {
		
		// Country directory
		mCountryDir = new File(LDAsourcesCollection.ldaDir(), countryID);
		if (!mCountryDir.exists())
			mCountryDir.mkdirs();

		// City directory
		mCityDir = new File(mCountryDir, cityID);
		if (!mCityDir.exists())
			mCityDir.mkdirs();
		
		// Source directory
			mSourceDir = new File(mCityDir, ID);
		if (!mSourceDir.exists())
			mSourceDir.mkdirs();
	}

	
	private void deleteAllFilesInSourceDirectory() {
        if (mSourceDir.exists()) {
			for (File f : mSourceDir.listFiles()) {
	            if (f.isFile())
	            	f.delete();
	        }
        }
	}
	
	/**
	 * Chooses among the cached .tif/.tiff files by name rather than file date.
	 */
	private void readFromCache() {
    	// Scan files
    	if (mSourceDir.exists()) {
    		File[] files = mSourceDir.listFiles();
    		
    		ArrayList<File> list_tiff = new ArrayList<File>();
    		for (File f : files) {
                if (f.isFile() && (f.getName().endsWith(".tif") || f.getName().endsWith(".tiff")))
                	list_tiff.add(f);
            }
    		
    		// Get last tiff file (more recent)
    		if (list_tiff.size() > 0) {
    			Collections.sort(list_tiff, new Comparator<File>() {
		        	@Override
		        	public int compare(File f1, File f2) {
		        		// Names begin with a date-time prefix, so ordering them as strings also
		        		// orders them by start time and the last one is the newest.
		        		return f1.getName().compareTo(f2.getName());
		        	}
		        });
    			
    			File last_file = list_tiff.get(list_tiff.size() - 1);
    			
    			loadTiffFile(last_file.getName());
    		}
    	}
		
	}
	
	public String currentFilePath() {
		if (currentFileName != null) 
			return new File(mSourceDir, currentFileName).getAbsolutePath();
		else
			return null;
	}
	

	/**
	 * Opens the file, sets mStartTime from its name, then either clears currentFileName if the
	 * data is too old or fills one timestamp per channel.
	 */
	private void loadTiffFile(String fileName){		
		// Load geotiff
		File geofile = new File(mSourceDir, fileName);

        currentFileName = fileName;
        mGeotiff = new GeoTiff(geofile.getAbsolutePath());
		
	    // Start time is encoded in the file name
        if (mHourStart >= 0)
        	mStartTime = SbUtils.dateAddSeconds(SbUtils.parseDate(currentFileName.substring(0, 8), "yyyyMMdd"), mHourStart * 60 * 60);
        else
        	mStartTime = SbUtils.parseDate(currentFileName.substring(0, 14), "yyyyMMddHHmmss");

        // Compute available times
        mAvailableTimes.clear();
        // Milliseconds since the start time, turned into seconds and then days; with
        // daysToObsolete 2, a start three days ago gives 3 > 2 and the file is dropped.
        double now_elapsed = new Date().getTime() - mStartTime.getTime();
        now_elapsed /= 1000;
        if ((daysToObsolete > 0) && (now_elapsed / 86400. > daysToObsolete)) {
        	currentFileName = null;
        } else {
	        // Channel offsets add up: three channels with mHourStep 6 give 0, 6 and 12 hours, and
	        // steps [1, 2] over four channels give 0, 1, 3 and 4 hours.
	        int elapsed = 0;
	        for (int i = 0; i < mNumOfChannels; i++) {
	        	// Add available time
	        	Date avail_date = SbUtils.dateAddSeconds(mStartTime, elapsed);
		        mAvailableTimes.add(avail_date);
		        
		        // Set elapsed to next hour
		        if ((customHourSteps != null) && (customHourSteps.size() > 0))
		        	elapsed += customHourSteps.get(i % customHourSteps.size()) * 60*60;
		        else
		        	elapsed += hourStep() * 60 * 60;
	        }
        }

        // Notify
        if (collection != null)
        	collection.onSourceFileChanged(this, currentFileName);
	}
		

	public void refresh() {
		// Each call builds a new task, because an AsyncTask instance can run only once.
		ftpRequest = new LDAFtpRequest();
		LDAFtpRequestParams params = new LDAFtpRequestParams();
		params.ftpHost = urlBase;
		params.ftpFolder = urlFolder;
		params.ftpUsername = username;
		params.ftpPassword = password;
		// Passing the loaded name lets the task skip the download when the newest remote file is
		// the same.
		params.currentFileName = currentFileName;
		ftpRequest.execute(params);
		
		mIsReceiving = true;
		
		if ((collection != null) && (collection.delegate != null)) {
			collection.delegate.ldaSourcesCollectionDidStartRefresh(collection, this);
		}
	}
	
	public Boolean isReceiving() { 
		return mIsReceiving; 
	}
	
	public Boolean isFileOpen() {
		if ((mGeotiff != null) && mGeotiff.fileIsOpen())
			return true;
		else
			return false;
	}
	
	public void makeActiveSource() {
		if (collection != null)
			collection.setActiveSource(this);
	}
	
	public String getActiveChannelSummary() {
		// Returns the timestamp of the active channel, or a placeholder when no times were
		// computed.
		if ((mAvailableTimes != null) && (mAvailableTimes.size() > 0))
			return SbUtils.dateString(this.mAvailableTimes.get(mActiveChannel), "dd/MM/yy HH:mm");
		else 
			return "(no data)";
	}
	
	public int activeChannel()		 	{ return mActiveChannel; }
	/**
	 * Indexes outside 0..mNumOfChannels-1 are ignored and send no notification.
	 */
	public void setActiveChannel(int idx) { 
		if ((idx >= 0) && (idx < this.mNumOfChannels)) {
			mActiveChannel = idx;
			if (mGeotiff != null)
				mGeotiff.activeChannel = idx;
			
			if (collection != null)
				collection.onSourceActiveChannelChanged(this, mActiveChannel);
		}
	}
		
	// Wrappers specific to current active layer
	public Rect2Ddouble getCellBoundsForRow(int row, int col) {
		if (isFileOpen())
			return mGeotiff.getCellBounds(row, col);					
		else 
			return null;
	}

	public void resetValueRange() {
        // Starts inverted so the first valid value sets both ends; with no valid values the range
        // stays inverted.
        valueRangeMin = Double.MAX_VALUE;
        valueRangeMax = -Double.MAX_VALUE;
	}
	
	public void computeWGSBounds() {
		if (isFileOpen())
			mGeotiff.computeWGSBounds();
	}
	
	public Rect2Ddouble BoundsWGS() {
		if (isFileOpen()) {
			// Recomputed on every call before the bounds are read.
			mGeotiff.computeWGSBounds();
			return mGeotiff.BoundsWGS;
		} else
			return null;
	}
	
	public void computeValueRanges() {
		resetValueRange();
		
		if (isFileOpen()) {
			// readValue is called only to widen the range; its return value is not needed here.
			for (int r = 0; r < mGeotiff.Height; r++)
				for (int c = 0; c < mGeotiff.Width; c++) 
					readValue(r, c);
		}
	}
	
	public double readValue(int row, int col) {
		double val = (mGeotiff.readValue(row, col) * valueFactor) + valueOffset;
		
		// Check if it is a valid value
		if ((val > valueThresholdMin) && (val < valueThresholdMax)) {
        	if (valueRangeMin > val) valueRangeMin = val;
        	if (valueRangeMax < val) valueRangeMax = val;
		}
		
		return val;
	}
	
	public void startDownload(String fileToDownload) {
		
	}
	
	/**
	 * Runs on the main thread once the task ends; it reloads the file only when one was
	 * downloaded, and then reports success or failure to the delegate.
	 */
	private void onPostExecute(LDAFtpRequestResult result) {
		mIsReceiving = false;
		
		if (result.success) {
			if (result.fileDownloaded != null) 
				loadTiffFile(currentFileName = result.fileDownloaded);
			
			if ((collection != null) && (collection.delegate != null)) {
				collection.delegate.ldaSourcesCollectionDidFinishRefresh(collection, this, true);
			}
		} else {
			if ((collection != null) && (collection.delegate != null)) {
				collection.delegate.ldaSourcesCollectionDidFinishRefresh(collection, this, false);
			}
		}
	}
		
	
	// Inner classes

	public class LDAFtpRequest extends AsyncTask<LDAFtpRequestParams, LDAFtpRequestProgress, LDAFtpRequestResult> {
		
		/**
		 * Runs off the main thread and reads this source's fields and directories while doing so.
		 */
		@Override
        protected LDAFtpRequestResult doInBackground(LDAFtpRequestParams... params) {
			FileTransferClient fileClient = new FileTransferClient();
			LDAFtpRequestParams p = params[0];
			LDAFtpRequestResult result = new LDAFtpRequestResult();
			result.success = false;
			result.errorMessage = null;
			result.statusCode = 0;
			
			try {
			    // set remote host
				fileClient.setRemoteHost(p.ftpHost);

			    // Authentication
				fileClient.setUserName(p.ftpUsername);
				fileClient.setPassword(p.ftpPassword);

			    // Enable passive transfer mode
			    fileClient.getAdvancedFTPSettings().setConnectMode(FTPConnectMode.PASV);

			    // connect to the remote host
			    fileClient.connect();

			    // Get remote directory
			    fileClient.getRemoteDirectory();

			    // change directory
			    fileClient.changeDirectory(p.ftpFolder);
			    
			    // Get directory list
			    FTPFile[] files = fileClient.directoryList();
			    
			    // Create array of useful files (dealing with link, dir etc)
			    ArrayList<LDAftpFile> ldaFiles = new ArrayList<LDAftpFile>(); 
			    for(FTPFile f : files) {
			    	if (f.isFile()) {
			    		LDAftpFile ldaFile = new LDAftpFile();
			    		ldaFile.name = f.getName();
			    		ldaFile.modificationTime = f.lastModified();
			    		ldaFiles.add(ldaFile);
			    	}
			    }
			    
			    // If list contains 1 or more files, sort by time and take the latest
			    if (ldaFiles.size() > 0) {
			    	// Remote files are ordered by modification time, not by name, and the last one
			    	// is taken as the newest.
			    	Collections.sort(ldaFiles, new LDAftpFile().new ModificationTimeComparer());
			    	String laterFileName = ldaFiles.get(ldaFiles.size() - 1).name;
			    	
			    	// Compare with current file (skip download if no changes)
			    	if (!laterFileName.equals(p.currentFileName)) {
			    	    // Derives the start time from the remote name the same way loadTiffFile
			    	    // does, so an obsolete file is never downloaded.
			    	    Date fileTime = mHourStart >= 0 ?
			    				SbUtils.dateAddSeconds(SbUtils.parseDate(laterFileName.substring(0, 8), "yyyyMMdd"), mHourStart * 60 * 60) :
			    				SbUtils.parseDate(laterFileName.substring(0, 14), "yyyyMMddHHmmss");
				    	double now_elapsed = new Date().getTime() - fileTime.getTime();
				        	now_elapsed /= 1000;
				        	
				        if (!(daysToObsolete > 0) || (now_elapsed / 86400. <= daysToObsolete)) {
					    	// Proceed download
				            String downloadPath = new File(mSourceDir, laterFileName).getAbsolutePath();
				            // The download goes into the city directory so the clearing of the
				            // source directory below leaves it alone, and only a complete file is
				            // moved into the cache.
				            File tempFile = new File(mCityDir, ID + ".download");
				            
				            // Download new file
						    	fileClient.downloadFile(tempFile.getAbsolutePath(), laterFileName, WriteMode.OVERWRITE);
				            
				            // Delete any previous file from cache
				            deleteAllFilesInSourceDirectory(); 
				            // The cache is already cleared at this point, so a failed rename
				            // leaves no cached file and ends the request as a failure.
				            if (!tempFile.renameTo(new File(downloadPath)))
				            	throw new IOException("Unable to store " + laterFileName);
				        
						    	result.fileDownloaded = laterFileName;
				        }
			    	}
			    }
			    
			    // disconnect
			    fileClient.disconnect();
			    
			    // Also true when nothing was downloaded; fileDownloaded then stays null and
			    // onPostExecute keeps the current file.
			    result.success = true;
			} catch (FTPException e) {
				result.success = false;
				result.errorMessage = e.getMessage();
				result.fileDownloaded = null;
			} catch (IOException e1) {
				result.success = false;
				result.errorMessage = e1.getMessage();
				result.fileDownloaded = null;
			} catch (ParseException | IndexOutOfBoundsException | NullPointerException e1) {
				result.success = false;
				result.errorMessage = e1.getMessage();
				result.fileDownloaded = null;
			} finally {
				// The success path has already disconnected, so only failures disconnect here, and
				// any error from that is ignored.
				if (!result.success) {
					try {
						fileClient.disconnect();
					} catch (Exception e2) {
					}
				}
			}
			
			return result;
        }
		
        @Override
        protected void onPostExecute(LDAFtpRequestResult result) {
            super.onPostExecute(result);
            self.onPostExecute(result);
        }
    } 
	
}
