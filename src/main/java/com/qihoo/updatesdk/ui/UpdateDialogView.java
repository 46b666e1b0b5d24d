/*
 * Builds the update dialog's content in code. A top strip holds a banner image with a close icon
 * at its top end. Below it, a padded body holds a title, a content text, a row of two size texts
 * and a row of two buttons. Callers fill in texts and click handling through the getters;
 * setDialogTopBanner picks an image or a coloured bar, and setSizeText shows the sizes.
 */
package com.qihoo.updatesdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.util.DisplayUtils;

public class UpdateDialogView extends LinearLayout {
    private final ImageView banner;
    private final ImageView closeImg;
    private final LinearLayout backgroundLayout;
    private final TextView titleText;
    private final TextView contentText;
    private final TextView fullSizeText;
    private final TextView downloadSizeText;
    private final Button negativeButton;
    private final Button positiveButton;

    public UpdateDialogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = DisplayUtils.dpToPx(12);
        FrameLayout top = new FrameLayout(context);
        banner = new ImageView(context);
        // With full width and wrapped height, this scales the image to keep its aspect ratio.
        banner.setAdjustViewBounds(true);
        // Keeps a 48 dp bar even when no image is set.
        banner.setMinimumHeight(DisplayUtils.dpToPx(48));
        top.addView(banner, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        closeImg = new ImageView(context);
        closeImg.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // Stacked over the banner in the FrameLayout, in its top end corner.
        top.addView(closeImg, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        addView(top);

        backgroundLayout = new LinearLayout(context);
        backgroundLayout.setOrientation(VERTICAL);
        backgroundLayout.setPadding(padding, padding, padding, padding);
        titleText = new TextView(context);
        contentText = new TextView(context);
        fullSizeText = new TextView(context);
        // The strike-through shows the full size crossed out beside the smaller download size.
        fullSizeText.setPaintFlags(fullSizeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        downloadSizeText = new TextView(context);
        LinearLayout sizes = new LinearLayout(context);
        sizes.addView(fullSizeText);
        sizes.addView(downloadSizeText);
        negativeButton = new Button(context);
        negativeButton.setText("以后再说");
        positiveButton = new Button(context);
        positiveButton.setText("立即更新");
        LinearLayout buttons = new LinearLayout(context);
        // Width 0 with weight 1 on both buttons splits the row equally between them.
        buttons.addView(negativeButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(positiveButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        backgroundLayout.addView(titleText);
        backgroundLayout.addView(contentText);
        backgroundLayout.addView(sizes);
        backgroundLayout.addView(buttons);
        addView(backgroundLayout);
    }

    /**
     * Null shows a plain bar in the top colour.
     */
    public void setDialogTopBanner(Bitmap bitmap) {
        if (bitmap == null) {
            int radius = DisplayUtils.dpToPx(5);
            banner.setImageDrawable(null);
            // Only the top corners are rounded, fitting a bar that sits above the body; the colour
            // is StyleManager's topColor, transparent until its init runs.
            StyleManager.getInstance().styleBackground(banner, StyleManager.getInstance().topColor, radius, radius, 0, 0);
        } else {
            banner.setImageBitmap(bitmap);
            // Clears any earlier colour bar so it does not show behind the image.
            banner.setBackground(null);
        }
    }

    public TextView getTitleTextView() {
        return titleText;
    }

    public TextView getContentTextView() {
        return contentText;
    }

    public ImageView getDialogTopCloseImg() {
        return closeImg;
    }

    public Button getNegativeButton() {
        return negativeButton;
    }

    public Button getPositiveButton() {
        return positiveButton;
    }

    public LinearLayout getDialogBackgroundLayout() {
        return backgroundLayout;
    }

    /**
     * The full size, struck through, hidden when empty, and the size that will be downloaded.
     */
    public void setSizeText(String fullSize, String downloadSize) {
        // Example: ("20 MB", "3 MB") shows 20 MB struck through next to 3 MB; ("", "20 MB") hides
        // the first text and shows only 20 MB.
        fullSizeText.setText(fullSize);
        fullSizeText.setVisibility(TextUtils.isEmpty(fullSize) ? View.GONE : View.VISIBLE);
        downloadSizeText.setText(downloadSize);
    }
}
