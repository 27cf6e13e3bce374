package com.ixlazo.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads URLs to files in the background; kept across configuration changes.
 */
public class DownloadFragment extends Fragment {
    public static final String TAG = DownloadFragment.class.getName();

    public interface OnCompleteCallback {
        /**
         * @param path of the downloaded file, or null when the download failed
         */
        void onComplete(String path);
    }

    private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
    private final Map<String, String> paths = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Starts one download per URL; a URL already downloaded answers with its file at once, one
     * still downloading answers when its download ends.
     */
    public void startDownload(String url, String dest, OnCompleteCallback callback) {
        DownloadTask task = tasks.get(url);
        if (task == null) {
            task = new DownloadTask(url, dest, callback);
            tasks.put(url, task);
            task.execute();
        } else if (task.getStatus() == AsyncTask.Status.FINISHED) {
            callback.onComplete(paths.get(url));
        } else {
            task.callbacks.add(callback);
        }
    }

    /**
     * @return the status of the URL's download, null for a URL never asked for
     */
    public AsyncTask.Status getStatus(String url) {
        DownloadTask task = tasks.get(url);
        return task == null ? null : task.getStatus();
    }

    /**
     * @return the downloaded file's path, null before it is downloaded
     */
    public String getPath(String url) {
        return paths.get(url);
    }

    private class DownloadTask extends AsyncTask<Void, Void, String> {
        private final String url;
        private final String dest;
        private final List<OnCompleteCallback> callbacks = new ArrayList<OnCompleteCallback>();

        DownloadTask(String url, String dest, OnCompleteCallback callback) {
            this.url = url;
            this.dest = dest;
            callbacks.add(callback);
        }

        @Override
        protected String doInBackground(Void... params) {
            File file = new File(dest);
            try {
                InputStream in = new URL(url).openStream();
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        ByteStreams.copy(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                return file.getAbsolutePath();
            } catch (IOException e) {
                Log.e(TAG, "Download of " + url + " failed", e);
                file.delete();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (path == null) {
                tasks.remove(url);
            } else {
                paths.put(url, path);
            }
            for (OnCompleteCallback callback : callbacks) {
                callback.onComplete(path);
            }
        }
    }
}
