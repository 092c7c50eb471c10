/*
 * Downloads an XML device description over HTTP on a background thread and parses it with
 * XmlDescriptionParser, handing the resulting map to a callback on the UI thread. doInBackground
 * fetches and parses. onPostExecute calls the callback only for a non-null map, so a network or
 * parse failure, or a description with no device, produces no callback.
 */
package com.sylarix.cidertv.utils.xml;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class XmlDownloaderTask extends AsyncTask<String, Void, Map<String, String>> {
    public interface XmlDownloaderCallback {
        void onXmlDownloadedAndParsed(Map<String, String> result);
    }

    private XmlDownloaderCallback callback;

    public XmlDownloaderTask(XmlDownloaderCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the first URL argument is used. Both checked exceptions are logged and turned into a
     * null result.
     */
    @Override
    protected Map<String, String> doInBackground(String... urls) {
        try {
            return loadXmlFromNetwork(urls[0]);
        } catch (IOException e) {
            Log.e("XmlDownloader", e.getMessage());
            return null;
        } catch (XmlPullParserException e) {
            Log.e("XmlDownloader", e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Map<String, String> result) {
        Log.d("XmlDownloader", "Parsed:");
        if (result != null) {
            callback.onXmlDownloadedAndParsed(result);
        }
    }

    /**
     * The stream is closed here even if parsing throws; XmlDescriptionParser.parse closes it as
     * well.
     */
    private Map<String, String> loadXmlFromNetwork(String urlString) throws IOException, XmlPullParserException {
        InputStream stream = null;
        XmlDescriptionParser parser = new XmlDescriptionParser();
        Map<String, String> device = null;

        try {
            stream = downloadUrl(urlString);
            device = parser.parse(stream);

        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return device;
    }

    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A read with no data for 10 s, or a connect taking over 15 s, raises an IOException,
        // which doInBackground logs.
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        // This is a process-wide system property, not a setting of this one connection, so it
        // affects HttpURLConnection use elsewhere in the app too.
        System.setProperty("http.keepAlive","false");

        conn.connect();
        // Closing this stream, as loadXmlFromNetwork does, ends the connection.
        return conn.getInputStream();
    }
}
