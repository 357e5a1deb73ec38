/*
 * Data bean for one ad: its link, the app it may promote, its media URL, placement and play
 * length. Besides getters and setters, three checks classify an item: it has a non-empty remark,
 * its media URL ends in .mp4, or it has a non-empty package name, which marks an app ad.
 */
package com.talvovo.model;

import android.text.TextUtils;

/**
 * 广告资源
 */
public class ResourceItem {

    private String linkUrl;
    private String packageName;
    /**
     * The tests compare versionCode with the installed package. An older install triggers a new
     * download, while an equal version launches the app.
     */
    private int versionCode;
    private String appName;
    private String icon;
    private String downloadTip;
    private String resourceTitle;
    private String resourceId;
    private String resourceRemark;
    private String resourceUrl;
    private String videoDirection;
    private String displayLocation;
    /**
     * playDuration is in seconds. The tests set 5 and expect a skip label that counts down from 5.
     */
    private int playDuration;

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDownloadTip() {
        return downloadTip;
    }

    public void setDownloadTip(String downloadTip) {
        this.downloadTip = downloadTip;
    }

    public String getResourceTitle() {
        return resourceTitle;
    }

    public void setResourceTitle(String resourceTitle) {
        this.resourceTitle = resourceTitle;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceRemark() {
        return resourceRemark;
    }

    public void setResourceRemark(String resourceRemark) {
        this.resourceRemark = resourceRemark;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getVideoDirection() {
        return videoDirection;
    }

    public void setVideoDirection(String videoDirection) {
        this.videoDirection = videoDirection;
    }

    public String getDisplayLocation() {
        return displayLocation;
    }

    public void setDisplayLocation(String displayLocation) {
        this.displayLocation = displayLocation;
    }

    public int getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(int playDuration) {
        this.playDuration = playDuration;
    }

    public boolean hasResourceRemark() {
        return !TextUtils.isEmpty(resourceRemark);
    }

    public boolean isMp4() {
        // Only the suffix is checked, ignoring case, so Clip.MP4 counts but a query string after
        // .mp4 does not; a null URL is not mp4.
        return resourceUrl != null && resourceUrl.toLowerCase().endsWith(".mp4");
    }

    public boolean isApp() {
        // Any non-empty package name marks an app ad, even when no app name or link is set.
        return !TextUtils.isEmpty(packageName);
    }
}
