/*
 * Looks up the platform dimension status_bar_height by name and returns its pixel size, or 0 when
 * getIdentifier finds no such resource.
 */
package com.talvovo.image;

import android.content.Context;
import android.content.res.Resources;

public class StatusBarUtils {

    /**
     * 获取状态栏高度
     *
     * @return 像素，没有状态栏时为0
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
