/*
 * Downloads an image URL on an AsyncTask and decodes it into a Bitmap. The result, or null on any
 * failure, is handed to the ImageCallback in onPostExecute on the main thread. getInstance lazily
 * creates one shared loader.
 */
package com.talvovo.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * 后台加载网络图片，在主线程回调
 */
public class ImageLoader {

    private static ImageLoader instance;

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public interface ImageCallback {
        void onLoaded(Bitmap bitmap);
    }

    public void loadImage(Context context, final String url, final ImageCallback callback) {
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                try (InputStream in = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                callback.onLoaded(bitmap);
            }
        }.execute();
    }
}
