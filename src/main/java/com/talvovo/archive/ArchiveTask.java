/*
 * Zips a list of paths into one archive file on a background thread and reports the result to a
 * listener on the main thread. doInBackground prepares the target file and lets ZipUtils.zipFiles
 * write the entries. On success it describes the new archive in a FileInfo. Any exception or
 * OutOfMemoryError closes the streams, deletes the partial file and yields null. Progress the
 * ZipProgressListener receives is sent as strings through publishProgress and parsed back to longs
 * in onProgressUpdate.
 */
package com.talvovo.archive;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talvovo.model.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

public class ArchiveTask extends AsyncTask<String, String, FileInfo> {

    /**
     * Called on the main thread; onArchived receives null when archiving failed.
     */
    public interface ArchiveListener {
        void onArchived(FileInfo fileInfo);

        void onProgress(Long progress, Long total);
    }


    private Context context;
    private ArrayList<String> entries;
    private ArchiveListener listener = null;
    /**
     * Full path of the zip to create; its name without the last extension becomes the label.
     */
    private String sourcePath;

    /**
     * 压缩文件
     *
     * @param context
     * @param sourcePath
     * @param entries
     * @param listener
     */
    public ArchiveTask(Context context, String sourcePath, ArrayList<String> entries, ArchiveListener listener) {
        this.context = context;
        this.sourcePath = sourcePath;
        this.entries = entries;
        this.listener = listener;
        Log.v("ArchiveTask", "name: " + sourcePath);
    }

    /**
     * The varargs are ignored; the work uses the constructor's sourcePath and entries.
     */
    @Override
    protected FileInfo doInBackground(String... sourcePaths) {

        // 压缩完成、进度等的回调接口
        ZipProgressListener zipProgressListener = new ZipProgressListener() {

            @Override
            public void onComplete(String dir) {
            }

            @Override
            public void onFailed() {

            }

            @Override
            public void onProgress(Long progress, Long total) {
                // Progress crosses to the main thread as two strings, which onProgressUpdate
                // parses back.
                publishProgress(progress + "", total + "");
            }
        };
        ZipOutputStream zos = null;
        FileOutputStream fos = null;
        File zipFile = new File(sourcePath);
        File parentFile = zipFile.getParentFile();
        // Missing parent folders are created so FileOutputStream can open the target.
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        // Any earlier file at the same path is removed before a fresh one is written.
        zipFile.delete();
        try {
            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);
            ZipUtils.zipFiles(zos, entries, zipProgressListener);
            // Closing zos first writes the zip's central directory, completing the file before its
            // details are read.
            zos.close();
            fos.close();

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm");
            FileInfo info = new FileInfo();
            String label = zipFile.getName();
            // Example: backup.archive gives the label backup. A name with no dot makes lastIndexOf
            // return -1, so substring throws and control takes the failure path.
            info.label = label.substring(0, label.lastIndexOf("."));
            info.path = zipFile.getAbsolutePath();
            info.note = sdf.format(zipFile.lastModified());
            return info;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        // 压缩失败：关闭流，删除不完整的存档
        try {
            // Each close is guarded separately, so one failing close does not skip the other or
            // the delete.
            if (zos != null) {
                zos.close();
            }
        } catch (Exception e) {
        }
        try {
            if (fos != null) {
                fos.close();
            }
        } catch (Exception e) {
        }
        // Removes the incomplete zip so no partial archive is left behind.
        zipFile.delete();
        return null;
    }

    @Override
    protected void onPostExecute(FileInfo result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onArchived(result);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            // Only the two-value form is forwarded; values that fail to parse are dropped.
            if (values != null && values.length == 2) {
                try {
                    listener.onProgress(Long.valueOf(values[0]), Long.valueOf(values[1]));
                } catch (Exception e) {

                }
            }
        }
    }
}
