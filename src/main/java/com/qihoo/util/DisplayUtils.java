package com.qihoo.util;

public class DisplayUtils {
    public static int dpToPx(float dp) {
        return (int) (dp * ContextHolder.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
