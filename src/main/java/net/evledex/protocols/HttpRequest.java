/*
 * Runs one HTTP GET or POST off the main thread and hands the outcome to a listener on the UI
 * thread. doInBackground builds the URL, opens the connection, sends parameters, reads the UTF-8
 * body through readIt and fills an HttpRequestResult. onPostExecute then passes that result to
 * delegate. Set methodPost and delegate before execute(), since the background and completion
 * steps read them.
 */
package net.evledex.protocols;

import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest extends AsyncTask<HttpRequestParams, HttpRequestProgress, HttpRequestResult> {

    /**
     * When left null, the finished result is dropped without notice.
     */
    public HttpRequestResultListener delegate = null;
    /**
     * False sends parameters in the URL with GET; true sends them as the POST body.
     */
    public Boolean methodPost = false;

    /**
     * Reads 4096-char chunks until read() returns -1, so the whole body is collected regardless of
     * length.
     */
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        // Read it into a StringWriter
        char[] buffer = new char[1024*4];
        InputStreamReader reader = new InputStreamReader(stream, "UTF8");
        StringWriter writer = new StringWriter();

        while (true) {
            int read = reader.read(buffer);
            if (-1 == read)
                break;
            writer.write(buffer, 0, read);
        }

        return writer.toString(); // Return it as a string
    }

    /**
     * Any IOException is wrapped in a RuntimeException so doInBackground's catch marks the request
     * failed.
     */
    private void sendParams(HttpURLConnection conn, HttpRequestParams httpParams) {
        OutputStream os = null;

        try {
            os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            writer.write(httpParams.getParamsQuery());
            writer.flush();
            writer.close();

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (os != null) try { os.close(); } catch (IOException ignored2) { }
        }
    }

    @Override
    protected HttpRequestResult doInBackground(HttpRequestParams... params) {
        HttpURLConnection conn = null;
        HttpRequestResult httpResult = new HttpRequestResult();
        InputStream stream = null;
        httpResult.httpBody = null;
        // Only the first argument is used, so execute() needs at least one.
        HttpRequestParams httpParams = params[0];

        try {
            String url = httpParams.url;
            // For GET with parameters, a url "base" and query "a=1" become "base?a=1"; without
            // parameters no '?' is added.
            if (!this.methodPost && httpParams.params.size() > 0) {
                url += '?';
                url += httpParams.getParamsQuery();
            }

            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();

            // Timeouts are milliseconds: 60 s to read, 30 s to connect.
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(30000);
            conn.setUseCaches(false);
            conn.setDoInput(true);

            if (this.methodPost) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The body is written before connect(); sendParams rethrows write errors, so a
                // failed send ends in the catch below.
                sendParams(conn, httpParams);
            } else {
                conn.setRequestMethod("GET");
            }

            conn.connect();
            httpResult.statusCode = conn.getResponseCode();

            // HttpURLConnection throws here for status 400 and above, so such responses end in the
            // catch with statusCode -1.
            stream = conn.getInputStream();
            httpResult.httpBody = readIt(stream);
            httpResult.success = true;

        } catch (Exception e) {
            System.out.println(e.toString());
            httpResult.success = false;
            httpResult.statusCode = -1;
            httpResult.httpBody = null;
            // conn is still null if the URL failed to parse; the resulting exception falls back to
            // the original error text.
            try {
                httpResult.errorMessage = conn.getResponseMessage();
            } catch (Exception ex) {
                httpResult.errorMessage = e.toString();
            }

        } finally {
            if (stream != null) try { stream.close(); } catch (IOException ignored2) { }
            if (conn != null) conn.disconnect();
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(HttpRequestResult result) {
        super.onPostExecute(result);
        // Called on the UI thread.
        if (delegate != null) delegate.processHttpRequestResult(result);
    }
}
