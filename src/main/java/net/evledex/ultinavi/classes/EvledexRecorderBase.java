/*
 * Base for a recorded log file reached through a native logger handle, jSlg. The constructor
 * builds the absolute path from the subclass's base directory and lets the subclass open the file
 * and fill in the header fields in onInitLogger. If no label was loaded, it uses the record date
 * as the label. Upload marking, labels and header writes go through JNIBridge on the handle, and
 * finalize closes the handle when the object is collected. Subclasses supply the directory, a
 * blank instance for clone, and optionally an after-upload step.
 */
package net.evledex.ultinavi.classes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evledex.ultinavi.util.JNIBridge;

public abstract class EvledexRecorderBase {
    Object jSlg = null;

    private static final String FILEDATESIGNATUREFORMAT = "yyyyMMdd_HHmmss";
    private static final String ISODATESIGNATUREFORMAT = "yyyy-MM-dd HH:mm:ss";

    public Date recordDate = null;
    @SuppressWarnings("WeakerAccess")
    protected String mLabel = null;
    public String recordFile = null;
    public String fileExtension = null;
    public String filePath = null;
    public int numOfPoints = 0;
    public Boolean hasBeenUploaded = false;
    public Date uploadDate = null;
    public Boolean recordingNow = false;

    // EvledexRecorderState
    public enum EvledexRecorderState {
        EvledexRecorderStateIdle,
        EvledexRecorderStatePaused,
        EvledexRecorderStateRecording
    }

    /**
     * The handle is closed only here, when the object is collected, so it stays open as long as
     * the object is reachable.
     */
    @Override
    protected void finalize () throws Throwable
    {
        super.finalize();
        if (jSlg != null)
        {
            JNIBridge.evledexLoggerClose(jSlg);
        }
    }

    /**
     * Strips padL characters from the start and padR from the end of elems[pos]: "[abc]" with 1
     * and 1 gives "abc".
     */
    String stringPart(String[] elems, int pos, int padL, int padR)
    {
        String s = elems[pos];
        return (s.substring(padL, s.length()-padR));
    }

    abstract File onGetBaseDirFile();
    abstract EvledexRecorderBase onGetNewObject();

    protected void onInitLogger()
    {
    }

    @SuppressWarnings("WeakerAccess")
    public EvledexRecorderBase (String sFile)

    {
        // A null name leaves every field at its default; onGetNewObject uses this to build empty
        // targets for clone.
        if (sFile == null)
            return;

        recordFile = sFile;
        mLabel = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat(FILEDATESIGNATUREFORMAT, Locale.US);

        File baseDir = this.onGetBaseDirFile();
        File logFile = new File(baseDir, recordFile);
        filePath = logFile.getAbsolutePath();
        fileExtension = SbUtils.getExtension(recordFile);
        hasBeenUploaded = false;

        // Runs the subclass's override from inside this constructor, before any subclass field
        // initializers would run. The overrides here set only fields declared in this base class.
        onInitLogger();

        // The fallback label needs onInitLogger to have set recordDate. The label has the form
        // "yyyy-MM-dd HH:mm:ss".
        if (mLabel == null) {
            SimpleDateFormat fullDateFormat = new SimpleDateFormat(ISODATESIGNATUREFORMAT, Locale.US);
            mLabel = fullDateFormat.format(recordDate);
        }

        recordingNow = false;
    }

    public void upload () {
        // Without an open handle nothing is marked and OnAfterUpload does not run. Otherwise the
        // current time is stored as a day count.
        if (jSlg != null) {
            Date curDate = new Date();
            double dateDouble = SbUtils.DateToDouble(curDate);

            JNIBridge.evledexLoggerSetUploaded(jSlg, dateDouble);

            OnAfterUpload();
        }
    }

    protected void OnAfterUpload()
    {

    }

    /**
     * Returns the label loaded from the file, or the date fallback.
     */
    public String label () {
        return mLabel;
    }

    /**
     * Updates both the in-memory label and the native file's label.
     */
    public void setLabel (String l)
    {
        mLabel = l;
        JNIBridge.evledexLoggerSetLabel(jSlg, l);
    }

    public void save () {
        JNIBridge.evledexLoggerWriteHeader(jSlg,false);
    }

    /**
     * Returns null when no handle is open. Otherwise it returns the whole file read from filePath.
     */
    public byte[] getFileData () {
        byte[] data = null;

        if (jSlg != null)
            data = SbUtils.readFileToBytes(filePath);

        return data;
    }

    public void copyFrom (EvledexRecorderBase srcItem)
    {
        if (srcItem != null)
            EvledexRecorderBase.copy(srcItem, this);
    }

    @Override
    public EvledexRecorderBase clone ()
    {
        EvledexRecorderBase newRec = this.onGetNewObject();
        newRec.copyFrom(this);
        return newRec;
    }

    public static void copy (EvledexRecorderBase srcItem, EvledexRecorderBase destItem)
    {
        // Does nothing if either side is null.
        if (srcItem != null && destItem != null)
        {
            destItem.mLabel = srcItem.mLabel;
            destItem.numOfPoints = srcItem.numOfPoints;
        }
    }

}
