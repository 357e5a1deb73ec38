/*
 * Singleton that records paths, deletes per-app data under external storage and keeps a JSON
 * record of archived apps. init must run first. It sets rootPath, the application and the record
 * file, then loads the recorded paths (one per line) into cachePaths. addCachePath appends new
 * paths and rewrites that file. getCacheList returns either those recorded lines (file-list mode)
 * or every file under the app's external files directory, and clearCache deletes whichever set the
 * mode selects. saveRecord merges an entry for the current package into record.data.
 */
package com.talvovo.archive;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.talvovo.image.ToastUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理缓存路径记录、缓存清除及存档记录
 */
public class CacheManager {

    /**
     * Created on the first getInstance call and shared by the tasks in this package.
     */
    private static CacheManager instance;

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }


    private Application application = null;
    /**
     * Text file of recorded paths, one per line; set by init.
     */
    private File recordFile = null;

    /**
     * In-memory copy of the record file's lines; addCachePath skips paths already present.
     */
    private List<String> cachePaths = new ArrayList<>();
    private String cacheDirName = "shibabox/archive";
    /**
     * Selects recorded paths instead of the whole external files directory in getCacheList and
     * clearCache.
     */
    private boolean fileListMode = false;
    /**
     * External storage root, stripped from paths in collectFiles; set only by init, so
     * collectFiles needs init to have run.
     */
    private String rootPath;
    /**
     * Walks the tree depth-first and adds each plain file's path with rootPath removed. Example:
     * <root>/Android/data/p/files/a.txt becomes /Android/data/p/files/a.txt. Directories are not
     * added themselves, and folders whose listing is null are skipped.
     */
    private void collectFiles(File file, ArrayList<String> names) {
        if( file.isDirectory() ) {
            File[] files = file.listFiles();
            if( files != null ) {
                for (File child : files) {
                    collectFiles(child, names);
                }
            }
        } else {
            String path = file.getAbsolutePath().replace(rootPath, "");
            names.add( path );
        }
    }

    /**
     * 按行读取文件，每行去掉首尾空白
     *
     * @param path
     * @return
     */
    private ArrayList<String> readLines(String path) {
        // Any error is caught, so the lines read before it are returned. A missing file gives an
        // empty list, which is what init gets the first time.
        ArrayList<String> lines = new ArrayList<>();
        try {
            InputStreamReader read = new InputStreamReader(new FileInputStream(path));
            BufferedReader bufferedReader = new BufferedReader(read);
            String lineTxt = null;
            while ((lineTxt = bufferedReader.readLine()) != null) {
                lines.add(lineTxt.trim());
            }
            bufferedReader.close();
            read.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * 删除文件或者文件夹
     * @param file
     */
    private void deleteRecursively(File file) {
        // Children go first because File.delete only removes empty directories.
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * Rewrites the whole record file from cachePaths, one path per line with a trailing newline,
     * the format readLines and listRecordedFiles read back.
     */
    private void saveCachePaths() {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(recordFile);
            for (String value : cachePaths) {
                fileOutputStream.write(value.getBytes());
                fileOutputStream.write("\n".getBytes());
            }
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For package p this is p/p.shiba under the cache directory, the same folder where archives
     * are stored.
     */
    public File getRecordFile(Context context) {
        return new File(getCacheDir(), context.getPackageName() + "/" + context.getPackageName() + ".shiba");
    }

    /**
     * Matches the path ArchiveListTask scans: <cache dir>/<applicationId>/<archiveName>.archive.
     */
    public File getArchiveFile(String applicationId, String archiveName) {
        return new File(getCacheDir(), applicationId + "/" + archiveName + ".archive");
    }

    /**
     * Lines are joined without their line breaks, which suits the single JSON array saveRecord
     * stores; a missing file yields an empty string.
     */
    public String readFileText(File file) {
        StringBuilder stringBuilder = new StringBuilder();
        if (file.exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8")));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }


    /**
     * Sets rootPath and recordFile, which clearCache's list mode, collectFiles and addCachePath
     * depend on. Calling it twice appends the record's lines to cachePaths again.
     */
    public void init(Application application) {
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.application = application;
        recordFile = getRecordFile(application);
        // Creates the package folder so saveCachePaths can write the record file later.
        recordFile.getParentFile().mkdirs();
        cachePaths.addAll(readLines(recordFile.getAbsolutePath()));
    }

    /**
     * 清除路径
     *
     * @param context
     * @param files     清除的文件名列表
     **/
    public boolean clearCache(Context context, ArrayList<String> files) {

        try {
            // Each entry is mapped back to a file. A /Android prefix resolves under external
            // storage, a /data prefix is used as is, and any other prefix is skipped.
            if (fileListMode) {
                if (files == null) {
                    files = CacheManager.getInstance().getCacheList(context);
                }
                // An empty list falls through to deleting the whole external files directory
                // below.
                if (!files.isEmpty()) {
                    File file;
                    for( String fileName : files ) {
                        file = null;
                        if( fileName.startsWith("/Android")) {
                            file = new File(Environment.getExternalStorageDirectory(), fileName);
                        } else if( fileName.startsWith("/data")) {
                            file = new File(fileName);
                        }
                        if (file != null) {
                            deleteRecursively( file );
                        }
                    }
                    return true;
                }
            }
            // Outside file-list mode the files argument is ignored, and the app's external files
            // directory is removed with everything in it.
            File directory = CacheManager.getInstance().getExternalFilesDir(context);
            deleteRecursively(directory);
            return true;
        } catch (Exception e) {
            // Any exception becomes false, so ClearCacheTask does not kill the process.
            return false;
        }
    }

    /**
     * The record file is rewritten after each new path is added.
     */
    public void addCachePath(String path) {
        if (!cachePaths.contains(path)) {
            cachePaths.add(path);
            System.out.println("文件变化 addCachePath >>> " + path);
            saveCachePaths();
        }
    }

    public void setFileListMode(boolean value) {
        fileListMode = value;
    }

    /**
     * 获取缓存文件夹
     *
     * @return File 根目录。即原始路径：/sdcard/shibabox/archive
     */
    public File getCacheDir() {
        // Depends only on external storage and a field set at construction, so it works before
        // init.
        return new File(Environment.getExternalStorageDirectory(), cacheDirName + "/");
    }

    /**
     * 获取应用目录
     *
     * @return File data目录的根目录。即原始路径：/sdcard/Android/data/应用包名/files
     */
    public File getExternalFilesDir(Context context) {
        // Gives <root>/Android/data/<package>/files, built from the storage root and package name.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files");
    }


    /**
     * 清除路径
     *
     * @param context
     **/
    public void clearAll(Context context) {
        // Null lets clearCache choose its targets by mode: recorded files, or the whole external
        // files directory.
        clearCache(context, null);
    }


    /**
     * 获取应用目录信息，包含应用目录下的目录及内部文件。
     *
     * @return 文件路径列表
     */
    private ArrayList<String> listDefaultFiles(Context context) {
        File directory = getExternalFilesDir(context);
        ArrayList<String> names = new ArrayList<>();
        collectFiles(directory, names);
        return names;
    }


    /**
     * 返回文件列表名称
     *
     * @param context
     * @return
     */
    private ArrayList<String> listRecordedFiles(Context context) {
        // Reads the record file again rather than cachePaths. It drops blank lines, duplicates and
        // any line containing <package>/lib or <package>/cache, so for package p a line
        // /data/data/p/cache/x is dropped. A missing record file shows a toast and returns an
        // empty list.
        ArrayList<String> fileNameList = new ArrayList<>();
        File recordFile = getRecordFile(context.getApplicationContext());
        String applicationId = context.getPackageName();
        String lib = applicationId + File.separator + "lib";
        String cache = applicationId + File.separator + "cache";
        if (recordFile.exists()) {
            try {
                FileInputStream in = new FileInputStream(recordFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                    if (!(TextUtils.isEmpty(line) || line.contains(cache) || line.contains(lib))) {
                        if (fileNameList.contains(line)) {
                            continue;
                        }
                        fileNameList.add(line);
                    }
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtils.show(context, "请先查看需要存档的信息！");
            return fileNameList;
        }
        return fileNameList;
    }

    /**
     * The mode comes from setFileListMode and starts out as scanning the external files directory.
     */
    public ArrayList<String> getCacheList(Context context) {
        if (fileListMode) {
            return listRecordedFiles(context);
        } else {
            return listDefaultFiles(context);
        }
    }


    /**
     * Loads record.data as a JSON array and replaces this package's entries with a fresh record
     * (archiveFlag 1, current time). If no entry matched, the record is appended, and the array is
     * written back. A record file that fails to parse leaves the file untouched.
     */
    public void saveRecord(Context context) {
        File cacheInfo = getCacheDir();
        File file = new File(cacheInfo, "record.data");
        String recordString = readFileText(file);
        String packageName = context.getPackageName();
        int versionCode = 0;
        String versionName = "", appName = "";
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        // A failed package lookup leaves version 0 and empty names instead of aborting the record.
        try {
            pi = pm.getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
            appName = pi.applicationInfo.loadLabel(pm).toString();

        } catch (Exception e) {

        }

        ArchiveRecord newRecord = new ArchiveRecord();
        newRecord.packageName = packageName;
        newRecord.versionName = versionName;
        newRecord.versionCode = versionCode;
        newRecord.startTime = System.currentTimeMillis();
        newRecord.appName = appName;
        newRecord.archiveFlag = 1;
        ArrayList<ArchiveRecord> list = new ArrayList<>();
        if (!TextUtils.isEmpty(recordString)) {
            try {
                JSONArray array = new JSONArray(recordString);
                for (int i = 0, len = array.length(); i < len; i++) {
                    JSONObject jo = array.optJSONObject(i);
                    ArchiveRecord record = new ArchiveRecord();
                    record.packageName = jo.optString("packageName");
                    record.appName = jo.optString("appName");
                    record.versionName = jo.optString("versionName");
                    record.versionCode = jo.optInt("versionCode");
                    record.archiveFlag = jo.optInt("archiveFlag");
                    record.startTime = jo.optLong("startTime");
                    // Each entry for this package is replaced by newRecord at the same position,
                    // refreshing it in place.
                    if (newRecord.packageName.equals(record.packageName)) {
                        list.add(newRecord);
                    } else {
                        list.add(record);
                    }
                }
                // ArchiveRecord does not override equals, so contains compares identity and tells
                // whether newRecord was already placed.
                if (!list.contains(newRecord)) {
                    list.add(newRecord);
                }
            } catch (Exception e) {
                // 记录文件有误时不覆盖原记录
                return;
            }
        } else {
            list.add(newRecord);
        }
        try {
            JSONArray array = new JSONArray();
            for (ArchiveRecord record : list) {
                JSONObject jo = new JSONObject();
                jo.put("packageName", record.packageName);
                jo.put("appName", record.appName);
                jo.put("versionName", record.versionName);
                jo.put("versionCode", record.versionCode);
                jo.put("archiveFlag", record.archiveFlag);
                jo.put("startTime", record.startTime);
                array.put(jo);
                // The file is rewritten each time a record is added to the array, so the last pass
                // writes the complete array.
                try {
                    FileOutputStream out = new FileOutputStream(new File(getCacheDir(), "record.data"));
                    byte[] buffer = array.toString().getBytes();
                    out.write(buffer);
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {

        }
    }

}
