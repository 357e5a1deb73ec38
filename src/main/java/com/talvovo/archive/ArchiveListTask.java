/*
 * Lists the saved .archive files for the current package on a background thread and passes them to
 * a listener on the main thread. doInBackground looks in the package-named folder under
 * CacheManager's cache directory and builds one FileInfo per file ending in .archive.
 * onPostExecute then hands the list to ArchiveListListener.onLoaded.
 */
package com.talvovo.archive;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talvovo.model.FileInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 显示存档的异步任务，读取列表
 */

public class ArchiveListTask extends AsyncTask<String, Long, ArrayList<FileInfo>> {


    /**
     * The list handed over is empty, not null, when the folder is missing or is a plain file.
     */
    public interface ArchiveListListener {
        void onLoaded(ArrayList<FileInfo> archiveList);
    }


    private Context context;
    private ArchiveListListener listener;

    public ArchiveListTask(Context context, ArchiveListListener listener) {
        // The task keeps only the application context, so it holds no reference to the caller's
        // own context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }


    @Override
    protected ArrayList<FileInfo> doInBackground(String... args) {
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        String applicationId = args[0];

        String packageName = context.getPackageName();
        File shibaFileRoot = new File(CacheManager.getInstance().getCacheDir(),packageName);
        Log.i( "CheckTask" , "root file: " + shibaFileRoot.getAbsolutePath());
        if( !shibaFileRoot.exists() ) {
            return list;
        }
        if( shibaFileRoot.isFile() ) {
            return list;
        }
        File[] fileList = shibaFileRoot.listFiles();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm");
        FileInfo fileInfo;
        for(File file : fileList){
            if( file.getName().endsWith(".archive")) {
                fileInfo = new FileInfo();
                // Example: a file named save1.archive gets the label save1.
                fileInfo.label = file.getName().replace(".archive","");
                fileInfo.path = file.getAbsolutePath();
                // Last-modified time formatted as month/day and a 12-hour clock, e.g. 03/07 02:15.
                fileInfo.note = sdf.format(file.lastModified());
                list.add(fileInfo);

            }
        }
        return list;
    }


    @Override
    protected void onPostExecute(ArrayList<FileInfo> archiveList) {
        if (listener != null) {
            listener.onLoaded(archiveList);
        }
        super.onPostExecute(archiveList);
    }
}
