/*
 * Reads sourceDir from the ApplicationInfo of ContextHolder's context; ApkUpdateInfo.usesPatch
 * consults this before choosing a patch URL.
 */
package com.qihoo.patch;

import com.qihoo.util.ContextHolder;

import java.io.File;

public class PatchConfig {
    private static final PatchConfig instance = new PatchConfig();

    public static PatchConfig getInstance() {
        return instance;
    }

    /**
     * A patch needs the installed APK as its base, so patches apply only when it can be read.
     */
    public boolean isEnabled() {
        String sourceDir = ContextHolder.getContext().getApplicationInfo().sourceDir;
        return sourceDir != null && new File(sourceDir).canRead();
    }
}
