/*
 * Full-screen overlay that shows one ResourceItem as a tip dialog, a playing video, or an image.
 * The image's height and position follow the item's direction and location fields. setData logs an
 * impression, builds the content, adds a skip button and starts a countdown. Taps on content, the
 * dialog button, video completion and the end of the countdown all end in AdListener, several of
 * them through handleClick. handleClick chooses between updating, launching or downloading an app
 * and opening the link with ACTION_VIEW. The current data, the countdown timer and the video view
 * are shared by all these paths.
 */
package com.talvovo.ad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.talvovo.activity.CommonActivity;
import com.talvovo.activity.CommonService;
import com.talvovo.image.ImageLoader;
import com.talvovo.image.ImageUtils;
import com.talvovo.image.ToastUtils;
import com.talvovo.model.ResourceItem;
import com.talvovo.network.ReportLogRequest;
import com.talvovo.image.PackageUtils;

public class AdView extends RelativeLayout {

    private ImageView imageView;
    /**
     * setData cancels any previous timer before creating a new one. Skip and click cancel it too,
     * so onFinish does not report again after the ad has ended.
     */
    private CountDownTimer countDownTimer;
    private TextView skipButton;
    private ResourceItem data;
    private AdListener listener;
    /**
     * Set only for mp4 items; stopVideo resets it to null.
     */
    private VideoView videoView;

    public AdView(Context context) {
        super(context);

        this.imageView = new ImageView(context);
        this.skipButton = new TextView(context);
        // ARGB colour with alpha 0x88, giving a semi-transparent dark backdrop behind the content.
        setBackgroundColor(Color.parseColor("#88000000"));
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(param);

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        skipButton.setBackgroundDrawable(createRoundDrawable(Color.parseColor("#80333333"), ImageUtils.dpToPx(context, 20)));
        skipButton.setTextColor(Color.WHITE);
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        skipButton.setPadding(ImageUtils.dpToPx(context, 12), ImageUtils.dpToPx(context, 2),
                ImageUtils.dpToPx(context, 12), ImageUtils.dpToPx(context, 2));
        // Skip ends the ad as a close rather than a click: it stops the video, cancels the
        // countdown and calls only onAdClose.
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                stopVideo();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        });
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick();
            }
        });
    }

    /**
     * Uses the same radius for all eight corner values and a FILL paint in the given colour. It is
     * shared by the skip button, the dialog card and the dialog button.
     */
    private Drawable createRoundDrawable(int color, int radius) {
        float[] outerR = {radius, radius, radius, radius, radius, radius, radius, radius};
        float[] innerR = {radius, radius, radius, radius, radius, radius, radius, radius};
        RectF inset = new RectF(0, 0, 0, 0);
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, inset, innerR));
        drawable.getPaint().setColor(color);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        return drawable;
    }

    // Opens the ad target: updates, launches or downloads an app, or opens the link in a browser.
    private void handleClick() {
        // Only a non-empty link leads anywhere; without one, the tap is passed straight to
        // onAdClick.
        if (data != null && !TextUtils.isEmpty(data.getLinkUrl())) {
            try {
                // Stops playback and the countdown before notifying, so onFinish cannot report a
                // second click for the same ad.
                stopVideo();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                if (listener != null) {
                    listener.onAdClick();
                }
                String link = data.getLinkUrl();
                if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")) {
                    link = "http://" + link;
                }
                // App items go by whether the package is installed: an older installed versionCode
                // starts a download, otherwise the app is launched. Each app branch returns before
                // the click report at the end.
                if (data.isApp()) {
                    PackageInfo packageInfo = PackageUtils.getPackageInfo(getContext(), data.getPackageName());
                    if (packageInfo != null) {
                        System.out.println("packageInfo " + packageInfo.packageName);
                        System.out.println("packageInfo " + packageInfo.versionName);
                        System.out.println("packageInfo " + packageInfo.versionCode);
                        // For example, an installed versionCode of 3 against an advertised 5
                        // starts a download. An equal or newer installed version launches the app
                        // by its app name.
                        if (packageInfo.versionCode < data.getVersionCode()) {
                            CommonService.startDownload(getContext(), link, data.getAppName(), data.getIcon(), data.getDownloadTip());
                        } else {
                            CommonService.launch(getContext(), data.getAppName());
                        }
                        return;
                    }
                    // Not installed: starts an apk download and shows the item's download tip, or
                    // the built-in message when the tip is empty.
                    CommonActivity.downloadApk(getContext(), link, data.getAppName(), data.getIcon(), 0L);
                    String message = TextUtils.isEmpty(data.getDownloadTip()) ?
                            "已创建下载任务，更多汉化佳作尽在18游戏盒" : data.getDownloadTip();
                    ToastUtils.show(getContext(), message);
                    return;
                }
                // Non-app items open the normalised link with ACTION_VIEW and then log a click
                // report. Any exception on this path is swallowed by the catch below.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                getContext().startActivity(intent);
                ReportLogRequest.getInstance().report(data.getResourceTitle(), data.getResourceId(), true, false);
            } catch (Exception e) {
            }
        } else if (listener != null) {
            listener.onAdClick();
        }
    }

    /**
     * Stops only a video that is still playing, but always drops the reference, so later calls
     * find nothing to stop.
     */
    private void stopVideo() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView = null;
    }

    /**
     * Adds a white rounded card centred in this layout with the message and a confirm button that
     * runs handleClick. A header image and a close icon are positioned against the card's id.
     */
    private void buildDialog(String message) {
        LinearLayout dialog = new LinearLayout(getContext());
        // The card needs an id so the header and close icon can use ALIGN_TOP and ALIGN_LEFT rules
        // against it; its hashCode serves as that id.
        dialog.setId(dialog.hashCode());
        dialog.setOrientation(LinearLayout.VERTICAL);
        dialog.setBackgroundDrawable(createRoundDrawable(Color.WHITE, ImageUtils.dpToPx(getContext(), 10)));
        // A top padding of 90 clears the header, which is 100 tall and shifted up by 40, so it
        // reaches 60 into the card.
        dialog.setPadding(ImageUtils.dpToPx(getContext(), 21),
                ImageUtils.dpToPx(getContext(), 90),
                ImageUtils.dpToPx(getContext(), 21),
                ImageUtils.dpToPx(getContext(), 21));

        LayoutParams dialogParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialogParam.leftMargin = ImageUtils.dpToPx(getContext(), 30);
        dialogParam.rightMargin = ImageUtils.dpToPx(getContext(), 30);
        dialogParam.addRule(CENTER_IN_PARENT);
        addView(dialog, dialogParam);

        TextView text = new TextView(getContext());
        text.setTextColor(Color.parseColor("#666666"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setLineSpacing(ImageUtils.dpToPx(getContext(), 6), 1);
        text.setText(message);
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParam.leftMargin = ImageUtils.dpToPx(getContext(), 5);
        textParam.rightMargin = ImageUtils.dpToPx(getContext(), 5);
        dialog.addView(text, textParam);

        Button button = new Button(getContext());
        button.setText("确认");
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        button.setTextColor(Color.parseColor("#333333"));
        button.setBackgroundDrawable(createRoundDrawable(Color.parseColor("#FED853"),
                ImageUtils.dpToPx(getContext(), 19.5f)));
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ImageUtils.dpToPx(getContext(), 39));
        buttonParam.topMargin = ImageUtils.dpToPx(getContext(), 32);
        dialog.addView(button, buttonParam);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick();
            }
        });

        ImageView top = new ImageView(getContext());
        top.setImageBitmap(ImageUtils.getHeaderImage());
        LayoutParams topParam = new LayoutParams(ImageUtils.dpToPx(getContext(), 129), ImageUtils.dpToPx(getContext(), 100));
        topParam.addRule(CENTER_HORIZONTAL);
        topParam.addRule(ALIGN_TOP, dialog.getId());
        // Header image overlaps the top edge of the dialog
        topParam.topMargin = -ImageUtils.dpToPx(getContext(), 40);
        addView(top, topParam);

        // The close icon is 20 by 20, sits 14 in from the card's top-left corner and reports
        // through onAdClick.
        ImageView close = new ImageView(getContext());
        close.setImageBitmap(ImageUtils.getCloseImage());
        LayoutParams closeParam = new LayoutParams(ImageUtils.dpToPx(getContext(), 20), ImageUtils.dpToPx(getContext(), 20));
        closeParam.addRule(ALIGN_TOP, dialog.getId());
        closeParam.addRule(ALIGN_LEFT, dialog.getId());
        closeParam.topMargin = ImageUtils.dpToPx(getContext(), 14);
        closeParam.leftMargin = ImageUtils.dpToPx(getContext(), 14);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
        addView(close, closeParam);
    }

    /**
     * Removes every child, including content and the skip button, then shows only the dialog; the
     * countdown is not touched here.
     */
    public void showTip(String message) {
        removeAllViews();
        buildDialog(message);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * data must not be null, because the impression report dereferences it first. removeAllViews
     * clears the previous ad's content and skip button.
     */
    public void setData(ResourceItem data) {
        this.data = data;
        removeAllViews();
        ReportLogRequest.getInstance().report(this.data.getResourceTitle(), this.data.getResourceId(), false, true);
        // When there is a remark, only the dialog is shown; the method returns before adding a
        // skip button or starting a new countdown.
        if (data.hasResourceRemark()) {
            buildDialog(data.getResourceRemark());
            return;
        }

        final String link = this.data.getResourceUrl();
        // mp4 items play in a full-size VideoView that starts at once; tapping the video runs
        // handleClick.
        if (data.isMp4()) {
            this.videoView = new VideoView(getContext());
            LayoutParams contentParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            videoView.setVideoPath(link);
            videoView.start();
            videoView.requestFocus();
            videoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleClick();
                }
            });
            // Reaching the end of the video reports onAdClick, the same as the countdown running
            // out.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onAdClick();
                    }
                }
            });
            addView(videoView, contentParam);
        } else {
            // The banner height is screenWidth*121/742 in integer maths; for example, a width of
            // 1080 px gives 176. When the direction is "hengping", the screen height is used
            // instead.
            int screenWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = this.getContext().getResources().getDisplayMetrics().heightPixels;
            int imgHeight = screenWidth * 121 / 742;
            if ("hengping".equals(this.data.getVideoDirection())) {
                imgHeight = screenHeight * 121 / 742;
            }
            System.out.println("AdView screenWidth: " + screenWidth);
            System.out.println("AdView screenHeight: " + screenHeight);
            System.out.println("AdView imgHeight: " + imgHeight);
            LayoutParams contentParam = new LayoutParams(LayoutParams.MATCH_PARENT, imgHeight);
            // "fullsreen" gives the image the whole layout and "bottom" pins the banner to the
            // bottom edge; any other value leaves it at the top.
            if ("fullsreen".equals(this.data.getDisplayLocation())) {
                contentParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            } else if ("bottom".equals(this.data.getDisplayLocation())) {
                contentParam.addRule(ALIGN_PARENT_BOTTOM);
            }
            addView(imageView, contentParam);
            // The view is added before loading finishes; a null bitmap leaves it empty.
            ImageLoader.getInstance().loadImage(getContext(), link, new ImageLoader.ImageCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // The skip button sits top-right with margins of 10, or bottom-right when the location is
        // "bottom", so it stays on the banner.
        LayoutParams skipParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        skipParam.addRule(ALIGN_PARENT_RIGHT);
        skipParam.rightMargin = ImageUtils.dpToPx(getContext(), 10);
        skipParam.topMargin = ImageUtils.dpToPx(getContext(), 10);
        skipParam.bottomMargin = ImageUtils.dpToPx(getContext(), 10);
        if ("bottom".equals(this.data.getDisplayLocation())) {
            skipParam.addRule(ALIGN_PARENT_BOTTOM);
        }
        addView(skipButton, skipParam);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // getPlayDuration is multiplied by 1000, so it is in seconds, and the timer ticks every
        // second. Each tick shows the skip label with the whole seconds left, rounded down.
        // onFinish stops any video and reports onAdClick.
        countDownTimer = new CountDownTimer(this.data.getPlayDuration() * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                skipButton.setText("跳过 " + (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                stopVideo();
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * onAdClose comes only from the skip button. onAdClick comes from handleClick, the dialog
     * close icon, video completion and the end of the countdown.
     */
    public interface AdListener {

        void onAdClose();

        void onAdClick();

    }

}
