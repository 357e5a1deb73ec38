/*
 * Enqueues a download of the given URL with the system DownloadManager, saving it as the app name
 * plus ".apk" in the public Downloads folder, with a notification that stays after the download
 * completes.
 */
package com.talvovo.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class CommonActivity extends Activity {

    /**
     * 用系统下载管理器下载安装包到公共下载目录
     */
    public static void downloadApk(Context context, String url, String appName, String icon, long size) {
        // Uri.parse keeps the string as given, so any scheme must already be part of url.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(appName);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, appName + ".apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }
}
