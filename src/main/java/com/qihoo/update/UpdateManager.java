/*
 * Checks a server for a package's newest version and carries an accepted update through download
 * and install. A query is registered with addTask, run by startTask on a background thread through
 * QueryTask, and handed to its UpdateCallback on the main thread by deliver. download records the
 * offer under the download key and starts DownloadManager. onComplete, as a DownloadListener,
 * turns a successful download into an InstallRunnable whose background run reaches install. init
 * must run first, since install uses its context.
 */
package com.qihoo.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.download.DownloadListener;
import com.qihoo.download.DownloadManager;
import com.qihoo.download.DownloadPaths;
import com.qihoo.download.model.DownloadTask;
import com.qihoo.product.ApkUpdateInfo;
import com.qihoo.util.DebugLog;
import com.qihoo.util.HashUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import io.sigpipe.jbsdiff.Patch;

public class UpdateManager implements DownloadListener {
    public static final String QUERY_URL = "http://update.example/query";

    private static final UpdateManager instance = new UpdateManager();

    public static UpdateManager getInstance() {
        return instance;
    }

    private Context context;
    private final AtomicInteger lastTaskId = new AtomicInteger();
    /**
     * Queries by id, from addTask until removeTask; delivery does not remove them.
     */
    private final Map<Integer, QueryTask> tasks = new ConcurrentHashMap<>();
    /** The update behind each running download, by download key. */
    private final Map<String, ApkUpdateInfo> downloads = new ConcurrentHashMap<>();

    public void init(Context context) {
        this.context = context;
    }

    public int addTask(String pkg, UpdateCallback callback) {
        // Ids start at 1 and grow by one, so deliver's identity check fails only after removal.
        int taskId = lastTaskId.incrementAndGet();
        tasks.put(taskId, new QueryTask(this, taskId, pkg, callback));
        return taskId;
    }

    public void startTask(Context context, int taskId) {
        QueryTask task = tasks.get(taskId);
        if (task != null) {
            task.context = context;
            new Thread(task).start();
        }
    }

    public void removeTask(int taskId) {
        tasks.remove(taskId);
    }

    /**
     * Runs on a background thread; any failure gives null.
     */
    UpdateResult query(Context context, String pkg, int taskId) {
        try {
            // Stays 0 when the package is not installed, so any server version counts as newer.
            int installed = 0;
            try {
                installed = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed: every version is newer
            }
            // Example: pkg com.example.notes at versionCode 3 requests
            // QUERY_URL?pkg=com.example.notes&versionCode=3.
            URL url = new URL(QUERY_URL + "?pkg=" + URLEncoder.encode(pkg, "UTF-8") + "&versionCode=" + installed);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONObject json;
            try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8")) {
                // "\\A" matches only at the start of input, so next() returns the whole body as
                // one token; an empty body throws, which the outer catch turns into null.
                json = new JSONObject(scanner.useDelimiter("\\A").next());
            }
            ApkUpdateInfo info = new ApkUpdateInfo();
            info.packageName = pkg;
            info.versionName = json.getString("versionName");
            info.versionCode = json.getInt("versionCode");
            // Example: installed 3 and a reply versionCode of 5 give hasUpdate true; a reply of 3
            // gives false.
            info.hasUpdate = info.versionCode > installed;
            info.updateLog = json.optString("updateLog");
            info.fileSize = json.getLong("fileSize");
            // A missing diffSize reads as 0, which usesPatch treats as no patch, and a missing
            // patchUrl stays null; a missing required key throws and yields null.
            info.diffSize = json.optLong("diffSize");
            info.md5 = json.getString("md5");
            info.downloadUrl = json.getString("downloadUrl");
            info.patchUrl = json.optString("patchUrl", null);
            UpdateResult result = new UpdateResult();
            result.taskId = taskId;
            result.updateInfos = new ArrayList<>();
            result.updateInfos.add(info);
            return result;
        } catch (Exception e) {
            DebugLog.log("query failed: " + e);
            return null;
        }
    }

    /**
     * Runs on the main thread; a task removed meanwhile hears nothing.
     */
    void deliver(QueryTask task) {
        // A removed task is no longer in the map, so its late result is dropped.
        if (tasks.get(task.taskId) != task) {
            return;
        }
        task.callback.onQueryResult(task.result, new Boolean[]{false});
        // A failed query yields a null info as well as a null result.
        ApkUpdateInfo info = task.result == null ? null : task.result.updateInfos.get(0);
        task.callback.onTaskFinished(false, task.taskId, task.result, info);
    }

    public void download(ApkUpdateInfo info) {
        fetch(info, info.getDownloadUrl());
    }

    private void fetch(ApkUpdateInfo info, String url) {
        // Stored under the same hash DownloadManager uses as its key, so onComplete can find the
        // offer from the task. For a URL already downloading, the running task is kept and this
        // offer replaces the stored one.
        downloads.put(HashUtils.hash(url), info);
        // Null callback: outcomes arrive only through the listener methods.
        DownloadManager.getInstance().download(url, savePath(url), null);
    }

    /**
     * A throwaway task with the real key yields the final file name that DownloadRunnable renames
     * to; the folder is not created here.
     */
    private static String savePath(String url) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.key = HashUtils.hash(url);
        return DownloadPaths.getInstance().getSavePath(task, false, false);
    }

    @Override
    public void onProgress(DownloadTask task) {
    }

    @Override
    public void onComplete(DownloadTask task, boolean success) {
        // Removed on failure too, so a failed download leaves no entry; downloads started
        // elsewhere have no entry and are ignored.
        ApkUpdateInfo info = downloads.remove(task.key);
        if (info != null && success) {
            new Handler(Looper.getMainLooper()).post(new InstallRunnable(this, info, task));
        }
    }

    /**
     * Runs on a background thread: applies a patch to the installed APK, checks the MD5 and
     * starts the system installer. A patched file that does not match gives way to the full APK.
     */
    void install(ApkUpdateInfo info, DownloadTask task) {
        // A task whose URL equals the patch URL holds a patch; any other task holds the full APK.
        boolean patched = task.url.equals(info.patchUrl);
        File file = new File(task.path);
        // The patched APK is written to the path a full download of downloadUrl would use.
        File apk = patched ? new File(savePath(info.downloadUrl)) : file;
        try {
            if (patched) {
                // The base is the installed APK of the target package; the base and the patch are
                // both read whole into memory.
                String base = context.getPackageManager().getApplicationInfo(info.packageName, 0).sourceDir;
                try (OutputStream out = new FileOutputStream(apk)) {
                    Patch.patch(Files.readAllBytes(new File(base).toPath()), Files.readAllBytes(file.toPath()), out);
                }
                file.delete();
            }
            // The hash of the whole file is compared case-insensitively with md5 from the reply.
            if (HashUtils.hash(Files.readAllBytes(apk.toPath())).equalsIgnoreCase(info.md5)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
            DebugLog.log("md5 mismatch: " + apk);
        } catch (Exception e) {
            DebugLog.log("install failed: " + e);
        }
        // Reached on a mismatch or any exception, and deletes both files, which are one file when
        // not patched. A failed patch falls back to a full download. Example: a patch gives the
        // wrong hash, so downloadUrl is fetched; onComplete then calls install with patched false,
        // and a second mismatch just deletes that file.
        file.delete();
        apk.delete();
        if (patched) {
            fetch(info, info.downloadUrl);
        }
    }
}
