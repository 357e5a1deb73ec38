/*
 * RadioGroup that draws through a RoundCornerHelper with a radius of 16 through dpToPx. draw
 * renders the children into a saved layer and passes that save count to the helper. onLayout keeps
 * the helper's size in step with the view.
 */
package com.talvovo.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RadioGroup;

import com.talvovo.image.ImageUtils;
import com.talvovo.image.RoundCornerHelper;

public class RoundRadioGroup extends RadioGroup {
    private RoundCornerHelper roundHelper;

    public RoundRadioGroup(Context context) {
        super(context);
        this.init();
    }

    private void init() {
        this.roundHelper = new RoundCornerHelper(this);
        this.roundHelper.setRadius(ImageUtils.dpToPx(this.getContext(), 16));
    }

    @Override
    public void draw(Canvas canvas) {
        // Draw into an offscreen layer so the helper can mask the corners
        int saveCount = canvas.saveLayer(0.0F, 0.0F, this.getWidth(), this.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        this.roundHelper.drawMask(canvas, saveCount);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Gives the helper the width and height after layout, so the next draw uses the current
        // size.
        this.roundHelper.onSizeChanged(this.getWidth(), this.getHeight());
    }
}
