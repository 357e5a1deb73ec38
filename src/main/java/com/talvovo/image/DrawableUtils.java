/*
 * Builds a solid-colour ShapeDrawable whose corners all share one radius, for use as a background.
 */
package com.talvovo.image;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

public class DrawableUtils {

    /**
     * 创建纯色圆角背景
     */
    public static Drawable createRoundDrawable(int color, int radius) {
        // RoundRectShape takes eight values, an x and y radius for each corner in turn, so filling
        // all eight gives equal circular corners.
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setColor(color);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        return drawable;
    }
}
