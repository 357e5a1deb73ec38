/*
 * Static helpers for app ads. startDownload enqueues an APK through CommonActivity.downloadApk and
 * then may show a toast. launch finds an installed app by its visible label and starts its
 * launcher activity. The Service binds nothing.
 */
package com.talvovo.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.talvovo.image.ToastUtils;

public class CommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 下载安装包，并提示
     */
    public static void startDownload(Context context, String url, String appName, String icon, String tip) {
        // The toast follows the enqueue; a null or empty tip shows none.
        CommonActivity.downloadApk(context, url, appName, icon, 0L);
        if (!TextUtils.isEmpty(tip)) {
            ToastUtils.show(context, tip);
        }
    }

    /**
     * 启动名称为appName的已安装应用
     */
    public static void launch(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // Matching is on the loaded label, not the package name. The loop stops at the first
            // app whose label equals appName, and if that app has no launch intent it returns
            // without starting anything.
            if (TextUtils.equals(appName, info.loadLabel(pm))) {
                Intent intent = pm.getLaunchIntentForPackage(info.packageName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                return;
            }
        }
    }
}
