/*
 * Downloads a URL into a file on a background thread and publishes progress copies at most every
 * 200 ms. The delegate gets one downloadFinished per run: from onPostExecute after a normal end,
 * or from onCancelled after cancel. The parameters are kept in a field so that newResult can copy
 * the tag and target file into any result, including one made on cancel.
 */
package net.evledex.ultinavi.classes;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a URL into a file, with progress; the delegate hears of the end, cancelled or not. */
public class DownloadTask extends AsyncTask<DownloadTaskParams, DownloadTaskProgress, DownloadTaskResult> {

    public DownloadTaskResultListener delegate = null;

    private DownloadTaskParams params;

    @Override
    protected DownloadTaskResult doInBackground(DownloadTaskParams... taskParams) {
        params = taskParams[0];
        DownloadTaskResult result = newResult();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params.url).openConnection();
            // 30 s to connect and 60 s between reads; a timeout lands in the catch below with the
            // exception's message.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            int status = conn.getResponseCode();
            // Any status but 200 is a failure with text such as "HTTP 404 Not Found", and no file
            // is opened.
            if (status != HttpURLConnection.HTTP_OK) {
                result.errorMessage = String.format("HTTP %d %s", status, conn.getResponseMessage());
                return result;
            }
            DownloadTaskProgress progress = new DownloadTaskProgress();
            // getContentLengthLong gives -1 when the server sends no length, which
            // DownloadTaskProgress treats as unknown.
            progress.total = conn.getContentLengthLong();
            // Both streams close on every exit from this block, the cancel return included;
            // opening the target creates or truncates it.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(params.targetFile)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                long lastPublished = 0;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before each write; a cancel returns with success false and leaves
                    // the bytes written so far in the file.
                    if (isCancelled())
                        return result;
                    out.write(buffer, 0, read);
                    progress.sofar += read;
                    long now = System.currentTimeMillis();
                    // The first chunk publishes at once because lastPublished starts at 0; the
                    // last chunks may go unpublished, so the delegate may never see sofar reach
                    // total.
                    if (now - lastPublished > 200) {
                        lastPublished = now;
                        // A fresh object per publish, because onProgressUpdate runs later on the
                        // UI thread while this thread keeps changing progress.sofar.
                        DownloadTaskProgress p = new DownloadTaskProgress();
                        p.sofar = progress.sofar;
                        p.total = progress.total;
                        publishProgress(p);
                    }
                }
            }
            // A cancel that arrives after the last read still counts as a failure.
            result.success = !isCancelled();
        } catch (Exception e) {
            result.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    private DownloadTaskResult newResult() {
        DownloadTaskResult result = new DownloadTaskResult();
        if (params != null) {
            result.tag = params.tag;
            result.targetFile = params.targetFile;
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(DownloadTaskProgress... progress) {
        if (delegate != null) delegate.downloadProgress(this, progress[0]);
    }

    @Override
    protected void onPostExecute(DownloadTaskResult result) {
        if (delegate != null) delegate.downloadFinished(this, result);
    }

    @Override
    protected void onCancelled(DownloadTaskResult result) {
        // result is null when doInBackground returned none; a fresh one then carries the tag and
        // file if params were set.
        if (result == null) result = newResult();
        result.success = false;
        result.cancelled = true;
        if (delegate != null) delegate.downloadFinished(this, result);
    }
}
