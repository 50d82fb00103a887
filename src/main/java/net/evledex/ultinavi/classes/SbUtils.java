/*
 * Static helpers for an Android app: UTF-8 text and byte conversion, size formatting, file and zip
 * reading and extraction, date conversion and parsing, lenient number parsing with defaults,
 * coordinate formatting, email and store intents, connectivity and memory queries, downloads,
 * random bytes and hashing. Many methods share the application context from
 * sbNaviApplication.getAppContext() and its UTF8 charset and shouldAlwaysBeOn flag. Most readers
 * swallow exceptions and report failure as null, an empty array or -1 instead of throwing.
 * Overloads funnel into one worker: the File and asset unzip variants open a stream and hand it to
 * the InputStream version, and the shorter getDate overloads pass zeroes to the seven-argument
 * one.
 */
package net.evledex.ultinavi.classes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class SbUtils {

    /**
     * Copies length bytes starting at location; arraycopy throws IndexOutOfBoundsException when
     * location+length passes a.length, e.g. a 4-byte array with location 2 and length 3.
     */
    public static byte[] subArrayWithRange(byte[] a, int location, int length) {
        byte[] b = new byte[length];
        System.arraycopy(a, location, b, 0, length);
        return b;
    }

    /**
     * Whitespace-only strings count as empty, so "  " gives false.
     */
    public static boolean stringIsNotEmpty(String s) {
        return ((s != null) && (s.trim().length()>0));
    }

    /**
     * Two nulls are equal, while one null against any string is not.
     */
    public static boolean stringsAreEqual (String s1, String s2) {
        if ((s1 != null) && (s2 != null)) return s1.equals(s2);
        return ((s1==null) && (s2 == null));
    }

    /**
     * Only UnsupportedEncodingException is caught, so a null s still throws NullPointerException
     * from getBytes.
     */
    public static byte[] stringToBytes(String s) {
        byte[] data = null;
        try {
            data = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return data;
    }

    /**
     * Only the encoding exception is caught, so a null array still throws NullPointerException
     * from the String constructor.
     */
    public static String bytesToString(byte[] data) {
        String s = null;
        try {
            s = new String (data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }

    /**
     * Picks the largest binary unit the value reaches, in 1024 steps: 1536 gives "1.5kB", 1048576
     * gives "1.0MB", 1023 gives "1023B". Locale.US keeps a dot as the decimal separator whatever
     * the device locale; negative values fall to the plain byte branch.
     */
    public static String humanReadableBytes(long bytes) {
        // The product is computed in int as 1073741824, which still fits before widening to long.
        final long GIGABYTE = 1024*1024*1024;
        final long MEGABYTE = 1024*1024;
        final long KILOBYTE = 1024;
        String str;
        if (bytes>=GIGABYTE) str = String.format(Locale.US,"%.1fGB", bytes/Double.valueOf(GIGABYTE));
        else if (bytes>=MEGABYTE) str = String.format(Locale.US, "%.1fMB", bytes/Double.valueOf(MEGABYTE));
        else if (bytes>=KILOBYTE) str = String.format(Locale.US, "%.1fkB",  bytes/Double.valueOf(KILOBYTE));
        else str = String.format(Locale.US, "%dB", bytes);
        return(str);
    }
    public static String humanReadableBytes(int _bytes) { return(humanReadableBytes((long)_bytes)); }

    /**
     * File.delete removes a directory only when it is empty, and its boolean result is discarded
     * here.
     */
    public static void removeDirectory(String path) {
        File fileOrDirectory = new File(path);
        if(fileOrDirectory.isDirectory()) fileOrDirectory.delete();
    }

    /**
     * Recurses into subdirectories but deletes only files, so the directory tree itself stays in
     * place.
     */
    public static void deleteAllFilesInDirectory(String path) {
        File fileOrDirectory = new File(path);
        if(fileOrDirectory.isDirectory()){
            for (String child : fileOrDirectory.list()) {
                File f = new File(fileOrDirectory,child);
                if(f.isDirectory()) deleteAllFilesInDirectory(f.getAbsolutePath());
                else f.delete();
            }
        }
    }


    /**
     * Collects entry names in archive order, directory entries included. On an error the warning
     * is logged and the names gathered so far are returned; a file that cannot be opened yields an
     * empty array.
     */
    public static String[] listFilesInZip(File zipFile) {
        List<String> list = new ArrayList<String>();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName();
                list.add(entryName);
                zis.closeEntry();
            }
            zis.close();
        } catch (Exception e) {
            Log.w("Unzip", e.getMessage());
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException e) { }
        }
        return list.toArray(new String[list.size()]);
    }

   	/**
   	 * Any exception, including a missing file, is swallowed, so the caller gets no sign of
   	 * failure.
   	 */
   	public static void unzipFileToDirectory(File zipFile, File targetDirectory) {
        try { unzipFileToDirectory(new FileInputStream(zipFile), targetDirectory); } catch (Exception e) { }
   	}

    /**
     * Reads the zip from the app's bundled assets via the shared application context, with errors
     * swallowed as in the File variant.
     */
    public static void unzipAssetsFileToDirectory(String zipFileName, File targetDirectory) {
        Context context = sbNaviApplication.getAppContext();
        try {
            AssetManager am = context.getAssets();
            unzipFileToDirectory(am.open(zipFileName), targetDirectory);
        } catch (Exception e) { }
    }

   	public static void unzipFileToDirectory(InputStream inputStream, File targetDirectory) {
        ZipInputStream zin = null;
        try {
            // The canonical path resolves ".." and symbolic links, so it is computed once and each
            // entry's resolved path is compared against it.
            String workingPath = targetDirectory.getCanonicalPath();
            zin = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            while ((ze = zin.getNextEntry()) != null) {
                String fileName = ze.getName();
                // Directory entries are skipped; each file's parent directories are created
                // before it is written, and any I/O error ends the whole extraction below.
                if (ze.isDirectory()) {
                } else {
                    // An entry "maps/a.bin" resolves to target/maps/a.bin and is written, while
                    // "../x" resolves outside and is skipped; appending File.separator to the
                    // prefix also keeps a sibling such as "target2" from matching "target".
                    File newFile = new File(targetDirectory, fileName);
                    // only extract entries that stay inside the target directory
                    if (newFile.getCanonicalPath().startsWith(workingPath + File.separator)) {
                        newFile.getParentFile().mkdirs();
                        FileOutputStream fout = new FileOutputStream(newFile);
                        try {
                            int read;
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive.
                            while((read = zin.read(buffer)) != -1)
                                fout.write(buffer,0,read);
                        } finally {
                            fout.close();
                        }
                    }
                }
                zin.closeEntry();
            }
            zin.close();
        } catch (Exception e) {
        } finally {
            if (zin != null) try { zin.close(); } catch (IOException e) { }
        }
    }


    /**
     * Returns null when the file cannot be opened, when no entry matches, or on any read error.
     */
    public static String unzipFileToString(File zipFile, String fileNameInZip) {
        try {
            return(unzipFileToString(new FileInputStream(zipFile), fileNameInZip));
        } catch (Exception e) {
            return(null);
        }
    }

    public static String unzipAssetsFileToString(String zipFileName, String fileNameInZip) {
        Context context = sbNaviApplication.getAppContext();
        try {
            AssetManager am = context.getAssets();
            return(unzipFileToString(am.open(zipFileName), fileNameInZip));
        } catch (Exception e) {
            return(null);
        }
    }


    /**
     * Scans entries for an exact, case-sensitive match on the full name inside the archive,
     * decodes the first match as UTF-8 and stops there; with no match the result stays null. After
     * the break closeEntry is skipped, and the finally block closes the stream.
     */
    public static String unzipFileToString(InputStream inputStream, String fileNameInZip) {
        String contentString = null;
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            while ((ze = zin.getNextEntry()) != null) {
                String fileName = ze.getName();
                if (!ze.isDirectory()) {
                    if (fileName.equals(fileNameInZip)) {
                        ByteArrayOutputStream fout = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(fout);
                        int read;
                        while((read = zin.read(buffer)) != -1) dos.write(buffer,0,read);
                        dos.close();
                        byte[] bb = fout.toByteArray();
                        contentString = bytesToString(bb);
                        break;
                    }
                }
                zin.closeEntry();
            }
            zin.close();
        } catch (Exception e) {
        } finally {
            if (zin != null) try { zin.close(); } catch (IOException e) { }
        }
        return(contentString);
    }

    /**
     * Any exception, including a null path, gives null.
     */
    public static byte[] readFileToBytes(String filePath) {
        byte[] contents = null;
        try {
            contents = readFileToBytes(new File(filePath));
        } catch(Exception e) {
        }
        return(contents);
    }

    /**
     * The buffer is sized from File.length(), which is 0 for a missing file; the FileInputStream
     * constructor then throws and the catch turns the result into null.
     */
    public static byte[] readFileToBytes(File f) {
        byte[] contents = null;
        try {
            contents = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            try {
                fis.read(contents);
            } finally {
                fis.close();
            }
        } catch(Exception e) {
            contents = null;
        }
        return(contents);
    }

    /**
     * Same sizing and single read as readFileToBytes, then UTF-8 decoding; on any failure null is
     * returned.
     */
    public static String readFileToString(String filePath) {
        String contents = null;
        try {
            File f = new File(filePath);
            byte[] bb = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            try {
                fis.read(bb);
            } finally {
                fis.close();
            }
            contents = bytesToString(bb);
        } catch (Exception e) {
        }
        return(contents);
    }


    /**
     * Returns the text after the last dot: "map.tar.gz" gives "gz", ".hidden" gives "hidden", and
     * "file." gives "file" because split drops trailing empty strings. A name without a dot gives
     * "dir", and a null name throws inside the try and gives "err".
     */
    public static String getExtension(String filename) {
        String extension = "err";
        try {
            if (filename.contains(".")) {
                String[] sa = filename.split("\\.");
                extension = sa[sa.length - 1];
            } else {
                extension = "dir";
            }
        } catch (Exception e) {
        }
        return (extension);
    }

    public static Date getDate(int y, int m, int d) {
        return(getDate(y,m,d,0,0,0));
    }

    public static Date getDate(int y, int m, int d, int hr, int mn, int sc)  {
        return(getDate(y,m,d,hr,mn,sc, 0));
    }

    /**
     * Calendar.getInstance uses the default time zone, and Calendar.MONTH is zero-based, so m = 0
     * means January. The calendar is lenient, so out-of-range fields roll over: day 32 of month 0
     * becomes February 1.
     */
    public static Date getDate(int y, int m, int d, int hr, int mn, int sc, int ms)  {
        Date date;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR,y);
        cal.set(Calendar.MONTH,m);
        cal.set(Calendar.DATE,d);
        cal.set(Calendar.HOUR_OF_DAY,hr);
        cal.set(Calendar.MINUTE,mn);
        cal.set(Calendar.SECOND,sc);
        cal.set(Calendar.MILLISECOND,ms);
        date = cal.getTime();
        return(date);
    }

    public static Date doubleToDate(double time) {
        // Inverse of DateToDouble: 25567.5 corresponds to Date(0), so 25568.5 gives 86,400,000 ms,
        // one day after the epoch. Rounded, as a cut would give back 2 ms for 3 ms.
        long thetime = Math.round((time-25567.5)*86400*1000);
        return(new Date(thetime));
    }

    /**
     * Milliseconds since the epoch divided by a day, plus 25567.5: Date(0) gives 25567.5 and
     * 43,200,000 ms gives 25568.0.
     */
    public static double DateToDouble(Date date) {
        return(((double)date.getTime())/((double)(24*60*60*1000)) + 25567.5); // 1970 Jan 1 epoch time
    }

    /**
     * Parses in the default time zone with US symbols, so month and day names must be English; an
     * unparsable string gives null.
     */
    public static Date parseDate(String strDate, String format) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            date = sdf.parse(strDate);
        } catch (Exception e) {
        }
        return(date);
    }

    /**
     * A null date gives an empty string rather than throwing.
     */
    public static String dateString(Date date, String format) {
        if (date == null) return("");
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        String s = sdf.format(date);
        return(s);
    }

    /**
     * The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
     */
    public static Date dateAddSeconds(Date date, double seconds) {
        return(dateAddSeconds(date, (int)seconds));
    }

    /**
     * Calendar.add carries into minutes, hours and days, so 90 seconds added to 10:59:00 gives
     * 11:00:30.
     */
    public static Date dateAddSeconds(Date date, int seconds) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        return(cal.getTime());
    }

    public static String timeIntervalString(double intervalSeconds) {
        return(timeIntervalString((int)intervalSeconds));
    }

    /**
     * Adds the seconds to Date(0) and formats in UTC so no local offset shifts the result: 3725
     * gives "01:02:05". HH shows only the hour of day, so 90000 gives "01:00:00" and -1 gives
     * "23:59:59".
     */
    public static String timeIntervalString(int intervalSeconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(dateAddSeconds(new Date(0), intervalSeconds));
    }

    /**
     * null or "" gives false; otherwise the whole sequence must match Android's EMAIL_ADDRESS
     * pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static String writeToFile(final String fileName, final  String text) {
        return(writeToFile(new File(fileName), text));
    }

    /**
     * Returns null on success and the exception message on failure, also logging it through
     * sbNaviApplication.logException. FileOutputStream without append replaces any existing
     * contents.
     */
    public static String writeToFile(final File file, final String text) {
        String result = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fos, sbNaviApplication.UTF8);
            try {
                osw.write(text);
            } finally {
                osw.close();
            }
        } catch (Exception e) {
            result = e.getMessage();
            sbNaviApplication.logException(e);
        }
        return (result);
    }

    /**
     * Decodes with the application's UTF8 charset in 4096-character chunks; any failure gives
     * null.
     */
    public static String readFromFile(final File file) {
        String result = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, sbNaviApplication.UTF8);
            char[] inputBuffer = new char[4096];
            StringWriter sw = new StringWriter();
            int charRead;
            try {
                while((charRead = isr.read(inputBuffer)) != -1) sw.write(inputBuffer, 0, charRead);
            } finally {
                isr.close();
            }
            result = sw.toString();
        } catch (Exception e) {
        }
        return(result);
    }
    /**
     * The context and AssetManager are fetched outside the try, while a missing asset or read
     * error inside it gives null.
     */
    public static String readFromAssets(final String assetFilePath) {
        Context context = sbNaviApplication.getAppContext();
        AssetManager am = context.getAssets();
        String result = null;
        try {
            InputStream assetsFileStream = am.open(assetFilePath);
            InputStreamReader isr = new InputStreamReader(assetsFileStream, sbNaviApplication.UTF8);
            char[] inputBuffer = new char[4096];
            StringWriter sw = new StringWriter();
            int charRead;
            try {
                while((charRead = isr.read(inputBuffer)) != -1) sw.write(inputBuffer, 0, charRead);
            } finally {
                isr.close();
            }
            result = sw.toString();
        } catch (Exception e) {
        }
        return(result);
    }

    /**
     * The market: scheme is handled by an installed store app; when none can handle it,
     * ActivityNotFoundException triggers the web URL instead, and an exception from that second
     * call is not caught.
     */
    public static void visitMeInGooglePlay(Activity activity) {
        String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public enum ConnectivityStatus { Offline, WiFi, Mobile }
    /**
     * Wi-Fi is checked before mobile, so with both connected the result is WiFi; a network must be
     * both available and CONNECTED. Any exception thrown while querying leaves the result Offline.
     */
    public static ConnectivityStatus isOnline() {
        ConnectivityStatus status = ConnectivityStatus.Offline;
        ConnectivityManager cm = (ConnectivityManager) sbNaviApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                status = ConnectivityStatus.WiFi;
            } else if (mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                status = ConnectivityStatus.Mobile;
            }
        } catch (Exception e) {
            status = ConnectivityStatus.Offline;
        }
        return(status);
    }

    /**
     * null, empty and unparsable strings all give defaultValue: "12" gives 12, "1.5" and " 7" give
     * the default because parseInt neither accepts decimals nor trims.
     */
    public static Integer parseInteger(String strVal, Integer defaultValue) {
        Integer val = defaultValue;
        if ((strVal != null) && (strVal.length()>0)) {
            try {
                val = Integer.parseInt(strVal);
            } catch(Exception e) {
            }
        }
        return(val);
    }

    public static Long parseLong(String strVal, Long defaultValue) {
        Long val = defaultValue;
        if ((strVal != null) && (strVal.length()>0)) {
            try {
                val = Long.parseLong(strVal);
            } catch(Exception e) {
            }
        }
        return(val);
    }

    /**
     * Non-negative integers map to a boolean, 0 to false and any positive value to true: "2" gives
     * true. The -1 sentinel from parseInteger means negative, empty or non-numeric input keeps
     * defaultValue.
     */
    public static Boolean parseBooleanFromInteger(String strVal, Boolean defaultValue) {
        Boolean val = defaultValue;
        Integer iVal = parseInteger(strVal, -1);
        if (iVal >= 0) val = (iVal != 0);
        return(val);
    }

    /**
     * Case-sensitive exact match against trueLabel; any other non-empty string gives false, not
     * the default.
     */
    public static Boolean parseBooleanFromString(String strVal, String trueLabel, Boolean defaultValue) {
        Boolean val = defaultValue;
        if ((strVal != null) && (strVal.length()>0)) {
            val = strVal.equals(trueLabel);
        }
        return(val);
    }

    /**
     * Commas become dots, so "3,5" gives 3.5, but "1,234.5" becomes "1.234.5", fails to parse and
     * gives the default.
     */
    public static Double parseDouble(String strVal, Double defaultValue) {
        Double val = defaultValue;
        if ((strVal != null) && (strVal.length()>0)) {
            try {
                val = Double.parseDouble(strVal.replace(",", "."));
            } catch(Exception e) {
            }
        }
        return(val);
    }


    /**
     * Returns {sign, degrees, minutes, seconds}, with the sign kept as a separate factor because
     * the parts are split from the absolute value. For -12.5125: degrees 12, remainder 0.5125*60 =
     * 30.75 gives minutes 30, then 0.75*60 gives seconds of about 45.
     */
    public static double[] decimalCoor2DegreesArray(double decimalDegrees) {
        double isNegative = 1.0d;
        if (decimalDegrees < 0.0d) { isNegative = -1.0d; }
        decimalDegrees = Math.abs(decimalDegrees);
        double degrees = Math.floor(decimalDegrees); decimalDegrees = decimalDegrees - degrees;
        decimalDegrees *= 60.0d;
        double minutes = Math.floor(decimalDegrees); decimalDegrees = decimalDegrees - minutes;
        decimalDegrees *= 60.0d;
        double seconds = decimalDegrees;
        return(new double[] { isNegative, degrees, minutes, seconds });
    }

    /**
     * The sign in fields[0] is ignored, so -12.5125 and 12.5125 both give 12 30' 45.0". Formatting
     * uses the default locale, so the decimal separator follows the device, and width 2 in %02.1f
     * never pads because the output is at least three characters wide.
     */
    public static String decimalCoor2Degrees(double decimalDegrees) {
        String s;
        double fields[] = decimalCoor2DegreesArray(decimalDegrees);
        double degrees = fields[1];
        double minutes = fields[2];
        double seconds = fields[3];
        s = String.format("%.0f %02.0f' %02.1f\"", degrees, minutes, seconds);
        return(s);
    }

    /**
     * Only a boxed Integer tag is used; null or any other type keeps defaultValue, which is
     * clamped too. Clamping applies only when valMax >= valMin: tag 15 with range 0..10 gives 10,
     * and passing valMax < valMin turns clamping off.
     */
    public static int getIntTag(Object objTag, int defaultValue, int valMin, int valMax) {
        int result = defaultValue;
        int x = result;
        if (objTag != null) {
            if (objTag.getClass().equals(Integer.class)) x = (Integer)objTag;
        }
        if (valMax >= valMin) {
            if (x < valMin) x = valMin;
            if (x > valMax) x = valMax;
        }
        result = x;
        return(result);
    }


    /**
     * Paths that do not exist or cannot be read are dropped, and when filesPaths is non-null the
     * list is attached even if it ends up empty. Attachments are passed as file URIs from
     * Uri.fromFile. The method returns true once the chooser has been started.
     */
    public static boolean sendEmailWithMultipleAttachments(final Context context, final String[] to, final String[] cc, final String[] bcc, final String Subject, final String text, ArrayList<String> filesPaths) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        if ( to != null) emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        if ( cc != null) emailIntent.putExtra(android.content.Intent.EXTRA_CC, cc);
        if (bcc != null) emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bcc);
        if (Subject != null) emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject);
        if (text != null) emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        if (filesPaths != null) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (String filepath : filesPaths) {
                File fileIn = new File(filepath);
                if (fileIn.exists() && fileIn.canRead()) {
                    Uri u = Uri.fromFile(fileIn);
                    uris.add(u);
                }
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        context.startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
        return(true);
    }


    /**
     * Sends plain text with no attachments through a chooser; null arguments simply leave out
     * their extras.
     */
    public static void sendEmail(Activity context, String[] emailTo, String emailSubject, String emailText) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        if (emailTo != null) emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
        if (emailSubject != null) emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        if (emailText != null) emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
        context.startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
    }

    /**
     * Reads the static flag on each call, so it must be called again after the flag changes to
     * update this activity's window.
     */
    public static void updateAlwaysOn(Activity _activity) {
        if (sbNaviApplication.shouldAlwaysBeOn) {
            _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            _activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Parses /proc/meminfo lines such as "MemFree:  123 kB": spaces are collapsed, fields are
     * uppercased, and the value is multiplied by its unit, so that line with request "MemFree"
     * gives 125952. The name match ignores case and appends the colon, each line read is logged
     * until a match, and no match or any error gives -1.
     */
    public static long getMemoryInfo(String requestString) {
        long freeBytes = -1;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            try {
            while (reader != null) {
                String load = reader.readLine();
                if (load == null) break;
                load = load.trim();
                load = load.replaceAll(" +", " ");
                String[] fields = load.split(" +");
                if (fields.length>1) {
                    for(int i=0;i<fields.length;i++) fields[i]=fields[i].toUpperCase();
                    String name = fields[0];
                    long value = parseLong(fields[1], 0L);
                    if (fields.length>2) {
                        long mult = 1;
                        // equalsIgnoreCase is needed because the loop above has already turned
                        // "kB" into "KB".
                        if (fields[2].equalsIgnoreCase("kB")) mult = 1024;
                        else if (fields[2].equalsIgnoreCase("MB")) mult = 1024*1024;
                        value *= mult;
                    }
                    final double MB = 1024*1024;
                    Log.i("getTotalRAMSize", String.format("%s: %d (%.2fMB)", name, value, ((double)value)/MB));
                    if (name.equalsIgnoreCase(requestString+":")) {
                        freeBytes = value;
                        break;
                    }
                }
            }
            } finally {
                reader.close();
            }
        } catch (Exception e) { }
        return(freeBytes);
    }

    public static long getTotalRAMSize() {
        return(getMemoryInfo("MemTotal"));
    }

    /**
     * Uses ActivityManager's availMem rather than /proc/meminfo, so its figure can differ from
     * getMemoryInfo("MemFree").
     */
    public static long getFreeRAMSize() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager _activityManager = (ActivityManager) sbNaviApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        _activityManager.getMemoryInfo(memoryInfo);
        return(memoryInfo.availMem);
    }

    /**
     * Runs ps and takes the first line containing this process's name after its first character,
     * then reads the fifth whitespace-separated field as kilobytes and multiplies by 1024. If
     * getProcessName returns "", indexOf gives 0, which fails the > 0 test, so nothing matches and
     * the result is -1.
     */
    public static long getUsedRAMSize() {
        long bytes = -1;
        try {
            Process psp = Runtime.getRuntime().exec("ps");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(psp.getInputStream()));
            String text;
            String result = null;
            String processName = getProcessName();
            while ((text = bufferedReader.readLine()) != null) {
                if (text.indexOf(processName) > 0) { result = text; break;  }
            }
            bufferedReader.close();
            psp.waitFor();
            if (result != null) {
                text = result.toString();
                String[] fields = text.split(" +");
                bytes = parseLong(fields[4], 0L);
                bytes *= 1024;
            }
        } catch (IOException | InterruptedException ex) {
        }
        return(bytes);
    }


    /**
     * Matches this process's pid against the running app processes; with no match the result is
     * "".
     */
    public static String getProcessName() {
        ActivityManager manager = (ActivityManager) sbNaviApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        String processName = "";
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName;
                break;
            }
        }
        return(processName);
    }

    /**
     * Queues the download with the system DownloadManager into the public Downloads directory
     * under fileName and returns at once; the enqueue id is discarded, and the notification stays
     * after completion.
     */
    public static void startDownloadFile (String fileURL, String fileName) {
        Uri Download_Uri = Uri.parse(fileURL);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager)sbNaviApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

    public static long getBytesAvailable(File dir) {
        return(getBytesAvailable(dir.getPath()));
    }

    /**
     * From API 18 the long getters are used; earlier the int values are widened before multiplying
     * so the product cannot overflow int.
     */
    @SuppressWarnings("deprecation")
    public static long getBytesAvailable(String path) {
        StatFs stat = new StatFs(path);
        long bytesAvailable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        else bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        return bytesAvailable;
    }

    /**
     * Takes maxLen characters, starting at start and stepping by step with wrap-around modulo the
     * length: "ABCDE" with start 1, step 2 and maxLen 4 reads indexes 1, 3, 0, 2 and gives "BDAC".
     * The first index is used before any modulo, so start must already lie within the string.
     */
    public static String interleaveString(String str, int start, int step, int maxLen) {
        StringBuilder sb = new StringBuilder();
        int strLen = str.length();
        for(int i=0;i<maxLen;i++) {
            char ch = str.charAt(start);
            sb.append(ch);
            start += step;
            start = start % strLen;
        }
        return(sb.toString());
    }

    // maps each byte to one of 1-9, A-N, P-Z, a-n, p-z
    public static String humanReadableString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<data.length;i++) {
            int b = data[i]&0xFF;
            // 59 residues fill the five ranges of 9, 14, 11, 14 and 11 characters: 0 gives '1', 9
            // gives 'A', 23 gives 'P', 34 gives 'a', 48 gives 'p' and 58 gives 'z', while 59 wraps
            // back to '1'.
            b = b % 59;
            if (b<9) b=(49+b);
            else if (b<23) {b=(56+b); }
            else if (b<34) b=(57+b);
            else if (b<48) b=(63+b);
            else b=(64+b);
            char ch = (char) b;
            sb.append(ch);
        }
        return(sb.toString());
    }

    /**
     * The array is zero-filled first, so if the SHA1PRNG provider is unavailable the exception is
     * swallowed and the zeroed array is returned unchanged.
     */
    public static byte[] randomDataOfLength(int length) {
        byte[] randomData = new byte[length];
        Arrays.fill(randomData, (byte)0);
        try {
            SecureRandom.getInstance("SHA1PRNG").nextBytes(randomData);
        } catch (Exception e) {}
        return(randomData);
    }


    /**
     * Constant order must match algorithmNames in hash, which looks names up by ordinal.
     */
    public enum HashAlgorithm {
        MD5, SHA1, SHA224, SHA256, SHA384, SHA512
    }

    /**
     * Maps the enum ordinal to its JCA name, e.g. SHA256 to "SHA-256", and digests the whole
     * message at once; an unsupported algorithm gives null.
     */
    public static byte[] hash(byte[] message, HashAlgorithm algorithm) {
        final String algorithmNames[] = { "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithmNames[algorithm.ordinal()]);
            md.update(message);
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {}
        return(digest);
    }

}
