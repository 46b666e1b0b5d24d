package com.qihoo.util.task;

public class Task {
    public String path;
}
