/*
 * Sends each show or click report as one HTTP GET on an AsyncTask, with title, id, click and show
 * as query parameters, and ignores what the server answers.
 */
package com.talvovo.network;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 广告展示、点击上报。上报地址由宿主应用设置，未设置时不上报
 */
public class ReportLogRequest {

    private static ReportLogRequest instance;

    public static ReportLogRequest getInstance() {
        if (instance == null) {
            instance = new ReportLogRequest();
        }
        return instance;
    }

    private String reportUrl;

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void report(final String title, final String id, final boolean click, final boolean show) {
        if (reportUrl == null) {
            return;
        }
        // Copying the URL before the task starts keeps a later setReportUrl from redirecting this
        // report.
        final String url = reportUrl;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Title and id are URL-encoded as UTF-8, so a space becomes + and each CJK
                    // character becomes three %XX bytes. A null title or id throws here and drops
                    // the report.
                    String query = "title=" + URLEncoder.encode(title, "UTF-8")
                            + "&id=" + URLEncoder.encode(id, "UTF-8")
                            + "&click=" + click + "&show=" + show;
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            url + (url.contains("?") ? "&" : "?") + query).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Asking for the response code is what sends the request. The status itself is
                    // discarded, and any failure only prints a stack trace.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }
}
