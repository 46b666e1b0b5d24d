/*
 * A small status card for an update check: a white box with 5 dp rounded corners holding a spinner
 * beside a checking-for-updates text. setQueryStatus replaces that text with the outcome and hides
 * the spinner.
 */
package com.qihoo.updatesdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.util.DisplayUtils;

public class QueryStatusView extends LinearLayout {
    private final ProgressBar progressBar;
    private final TextView statusText;

    public QueryStatusView(Context context) {
        super(context);
        int padding = DisplayUtils.dpToPx(16);
        int radius = DisplayUtils.dpToPx(5);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(padding, padding, padding, padding);
        StyleManager.getInstance().styleBackground(this, Color.WHITE, radius, radius, radius, radius);
        progressBar = new ProgressBar(context);
        addView(progressBar);
        statusText = new TextView(context);
        // Left padding only, separating the text from the spinner in the default horizontal row.
        statusText.setPadding(padding, 0, 0, 0);
        statusText.setText("正在检查更新…");
        StyleManager.getInstance().styleContent(statusText);
        addView(statusText);
    }

    /**
     * 0 already the latest version, 2 timed out, 3 no network, -1 an update was found.
     */
    public void setQueryStatus(int status) {
        progressBar.setVisibility(GONE);
        switch (status) {
            case 0:
                statusText.setText("已经是最新版本");
                break;
            case 2:
                statusText.setText("检查更新超时，请稍后再试");
                break;
            case 3:
                statusText.setText("网络不可用，请检查网络设置");
                break;
            // Any code other than 0, 2 or 3, including 1, shows the update-found text.
            default:
                statusText.setText("发现新版本");
                break;
        }
    }
}
