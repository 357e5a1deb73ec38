/*
 * Erases everything outside a rounded rectangle so a view's drawing gets rounded corners. The
 * owning view keeps the path in step through onSizeChanged, saves a layer before drawing, and
 * passes that save count to drawMask afterwards.
 */
package com.talvovo.image;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

/**
 * 圆角裁剪：清除圆角矩形以外的部分
 */
public class RoundCornerHelper {

    private View view;
    private int radius;
    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundCornerHelper(View view) {
        this.view = view;
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setRadius(int radius) {
        this.radius = radius;
        // Rebuilding the path at once applies the new radius at the current size; before layout
        // the size is 0 by 0.
        onSizeChanged(view.getWidth(), view.getHeight());
    }

    public void onSizeChanged(int w, int h) {
        path.reset();
        path.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
        // Inverse winding makes the filled area everything outside the rounded rectangle, and the
        // CLEAR paint turns that area transparent.
        path.setFillType(Path.FillType.INVERSE_WINDING);
    }

    /**
     * 清除调用方保存的图层中圆角以外的部分，再恢复画布
     */
    public void drawMask(Canvas canvas, int saveCount) {
        canvas.drawPath(path, paint);
        canvas.restoreToCount(saveCount);
    }
}
