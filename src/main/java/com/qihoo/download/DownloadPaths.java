/*
 * Builds the file names a download uses in the held context's external downloads folder, so
 * DownloadRunnable, cancel and UpdateManager agree on where a task's bytes live; ContextHolder
 * must hold a context first.
 */
package com.qihoo.download;

import android.net.Uri;
import android.os.Environment;

import com.qihoo.download.model.DownloadTask;
import com.qihoo.util.ContextHolder;

import java.io.File;

public class DownloadPaths {
    private static final DownloadPaths instance = new DownloadPaths();

    public static DownloadPaths getInstance() {
        return instance;
    }

    /**
     * The task's key and URL extension in the app's download folder. partial: the file written
     * while downloading, renamed on success; createDir: make the folder.
     */
    public String getSavePath(DownloadTask task, boolean partial, boolean createDir) {
        File dir = ContextHolder.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (createDir) {
            dir.mkdirs();
        }
        String name = Uri.parse(task.url).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot);
        return new File(dir, task.key + ext + (partial ? ".part" : "")).getPath();
    }
}
