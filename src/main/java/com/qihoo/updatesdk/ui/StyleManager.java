/*
 * Shared styling for the SDK's dialog views. It sets text sizes and colours for titles and body
 * text and draws rounded solid backgrounds; buttons and the top banner take the colour set by
 * init.
 */
package com.qihoo.updatesdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * Colours and shapes of the dialogs. The four ints are corner radii: top-left, top-right,
 * bottom-right, bottom-left.
 */
public class StyleManager {
    private static final StyleManager instance = new StyleManager();

    public static StyleManager getInstance() {
        return instance;
    }

    /**
     * Stays 0, which is fully transparent, until init sets it.
     */
    int topColor;

    public void init(Context context, int topColor) {
        this.topColor = topColor;
    }

    public void styleTitle(TextView view) {
        // setTextSize takes sp units.
        view.setTextSize(18);
        view.setTextColor(Color.BLACK);
        view.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void styleContent(TextView view) {
        view.setTextSize(14);
        view.setTextColor(Color.DKGRAY);
    }

    public void styleButton(View view, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        styleBackground(view, topColor, topLeft, topRight, bottomRight, bottomLeft);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.WHITE);
        }
    }

    public void styleBackground(View view, int color, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // GradientDrawable takes an x and a y radius per corner in this order, so each value is
        // doubled to give round corners; radii 5, 5, 0, 0 round only the top.
        drawable.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft});
        view.setBackground(drawable);
    }
}
