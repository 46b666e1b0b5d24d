/*
 * Keeps one running DownloadTask per URL key and starts a thread with a DownloadRunnable for each.
 * That thread reports through post, and dispatch on the main thread tells listeners, then the
 * task's callback. The map doubles as the cancel signal: cancel or completion removes the task,
 * the download loop checks isRunning between chunks, and dispatch drops any event for a task no
 * longer mapped.
 */
package com.qihoo.download;

import android.os.Handler;
import android.os.Looper;

import com.qihoo.download.model.DownloadTask;
import com.qihoo.util.HashUtils;
import com.qihoo.util.task.TaskCallback;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A task is held under its key only while it runs; callback and listeners hear on the main thread.
 */
public class DownloadManager {
    private static final DownloadManager instance = new DownloadManager();

    public static DownloadManager getInstance() {
        return instance;
    }

    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the running task when this URL is already downloading.
     */
    public DownloadTask download(String url, String path, TaskCallback callback) {
        // The same URL gives the same key, so a second request while the first runs returns that
        // task and ignores this path and callback.
        String key = HashUtils.hash(url);
        DownloadTask running = tasks.get(key);
        if (running != null) {
            return running;
        }
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.key = key;
        task.path = path;
        // Put before the thread starts, since the runnable stops at its first isRunning check if
        // the task is not mapped.
        tasks.put(key, task);
        if (callback != null) {
            callback.onStart(task);
        }
        new Thread(new DownloadRunnable(this, task, callback)).start();
        return task;
    }

    public DownloadTask getTask(String key) {
        return tasks.get(key);
    }

    /**
     * Stops the transfer and removes the partial file; the task reports nothing more.
     */
    public void cancel(DownloadTask task) {
        // remove(key, task) succeeds only while this exact task is mapped, so cancelling a
        // finished task, or an older one whose URL has since restarted, deletes nothing.
        if (task != null && tasks.remove(task.key, task)) {
            new File(DownloadPaths.getInstance().getSavePath(task, true, false)).delete();
        }
    }

    boolean isRunning(DownloadTask task) {
        // Identity, not equality: a newer task under the same key makes an older one report false.
        return tasks.get(task.key) == task;
    }

    void post(DownloadTask task, TaskCallback callback, boolean finished, boolean success) {
        handler.post(new DownloadEvent(this, task, callback, finished, success));
    }

    /**
     * Runs on the main thread. A cancelled task is silent; a finished one is dropped first.
     */
    void dispatch(DownloadTask task, TaskCallback callback, boolean finished, boolean success) {
        // A finish event removes the task here, before listeners run, so a listener calling
        // download for the same URL starts a fresh task. A failed removal means the task was
        // cancelled and the event is dropped, as is a progress event that arrives after cancel.
        if (finished ? !tasks.remove(task.key, task) : !isRunning(task)) {
            return;
        }
        for (DownloadListener listener : listeners) {
            if (finished) {
                listener.onComplete(task, success);
            } else {
                listener.onProgress(task);
            }
        }
        if (callback != null) {
            if (finished) {
                callback.onFinish(task, success);
            } else {
                callback.onProgress(task);
            }
        }
    }
}
