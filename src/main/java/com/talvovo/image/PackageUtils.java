/*
 * Looks up an installed package's PackageInfo by name. The NameNotFoundException raised for an
 * absent package becomes null, which callers must check.
 */
package com.talvovo.image;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    /**
     * 获取已安装应用的信息
     *
     * @return 未安装时返回null
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
