/*
 * Plain fields for one app's entry in CacheManager's JSON record file.
 */
package com.talvovo.archive;

public class ArchiveRecord {
    String packageName;

    int archiveFlag;

    long startTime;

    String appName;

    String versionName;

    int versionCode;

}
