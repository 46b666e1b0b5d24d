package com.qihoo.util.task;

public interface TaskCallback {
    boolean onStart(Task task);

    int onProgress(Task task);

    int onFinish(Task task, boolean success);
}
