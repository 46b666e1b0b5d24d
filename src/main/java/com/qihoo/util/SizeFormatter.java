package com.qihoo.util;

import java.util.Locale;

public class SizeFormatter {
    private static final String[] UNITS = {"KB", "MB", "GB"};

    /**
     * 1536 gives "1.5KB", 20971520 gives "20.0MB"; below 1 KB the bytes are shown as they are.
     */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, UNITS[unit]);
    }
}
