/*
 * White title bar built in code, with a back icon that finishes the hosting Activity and a centred
 * title set through setTitle. On KitKat and later, init adds the status bar height to the top
 * padding. onMeasure adds the same amount to an exact height, so the 50-high content sits below
 * the status bar.
 */
package com.talvovo.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovo.image.ImageUtils;
import com.talvovo.image.StatusBarUtils;

public class TitleBar extends LinearLayout {
    private ImageView iconView;
    private TextView titleView;

    public TitleBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundColor(Color.WHITE);
        // The base height is 50 through dpToPx; onMeasure may enlarge it by the status bar height.
        ViewGroup.LayoutParams barParam = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dpToPx(getContext(), 50));
        setLayoutParams(barParam);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = ImageUtils.dpToPx(getContext(), 10);
        setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        LayoutParams iconParam = new LayoutParams(
                ImageUtils.dpToPx(getContext(), 24),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        iconView = new ImageView(getContext());
        iconView.setImageBitmap(ImageUtils.getBackImage());
        addView(iconView, iconParam);
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an Activity context is finished; with any other context the tap does
                // nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        LayoutParams titleParam = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The right margin equals the icon width plus padding, mirroring the left side. This way
        // the text, centred in its own box, is centred across the whole bar.
        titleParam.setMargins(padding, 0, ImageUtils.dpToPx(getContext(), 24) + padding, 0);
        titleView = new TextView(getContext());
        // A plain setTextSize value is in sp.
        titleView.setTextSize(18);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, titleParam);
        // Extend under the translucent status bar on KitKat and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int status = StatusBarUtils.getStatusBarHeight(getContext());
            setPadding(getPaddingLeft(), status + getPaddingTop(),
                    getPaddingRight(), getPaddingBottom());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Only an EXACTLY spec is enlarged; for example, a 50 px spec with a 24 px status bar
        // becomes 74, matching the extra top padding. Other modes are passed on unchanged.
        if (MeasureSpec.EXACTLY == heightMode) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                height = StatusBarUtils.getStatusBarHeight(getContext()) + height;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTitle(String text) {
        this.titleView.setText(text);
    }
}
