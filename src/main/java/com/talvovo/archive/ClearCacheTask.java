/*
 * Runs CacheManager.clearCache on a background thread with the given paths and reports the outcome
 * to a listener. On success it then kills the app's own process. The listener is called before
 * killProcess, which ends this process.
 */
package com.talvovo.archive;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;

import java.util.ArrayList;

public class ClearCacheTask extends AsyncTask<String, Long, Boolean> {

    public interface ClearListener {
        void onCleared(boolean isOK);
    }


    private Context context;
    /**
     * Paths to delete; null lets clearCache pick its own targets.
     */
    private ArrayList<String> paths;
    private ClearListener listener = null;


    /**
     * 清除缓存，完成后结束当前进程
     *
     * @param context
     * @param paths
     * @param listener
     */
    public ClearCacheTask(Context context, ArrayList<String> paths, ClearListener listener) {
        this.context = context;
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return CacheManager.getInstance().clearCache(context, paths);
    }

    @Override
    protected void onPostExecute(Boolean cleared) {
        super.onPostExecute(cleared);
        if (listener != null) {
            listener.onCleared(cleared);
        }
        if(cleared) {
            Process.killProcess(Process.myPid());
        }
    }
}
