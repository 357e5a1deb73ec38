/*
 * Converts dp to pixels and decodes PNG icons that are bundled beside this class on the classpath
 * into Bitmaps.
 */
package com.talvovo.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.0, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 返回按钮图标
     */
    public static Bitmap getBackImage() {
        return decode("back.png");
    }

    /**
     * 对话框关闭图标
     */
    public static Bitmap getCloseImage() {
        return decode("close.png");
    }

    /**
     * 列表删除图标
     */
    public static Bitmap getDeleteImage() {
        return decode("delete.png");
    }

    /**
     * 对话框顶部图片
     */
    public static Bitmap getHeaderImage() {
        return decode("header.png");
    }

    private static Bitmap decode(String name) {
        // The name resolves relative to this class's package. Only IOException is caught, and it
        // returns null.
        try (InputStream in = ImageUtils.class.getResourceAsStream(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
