/*
 * Keeps one inflated tips view and attaches it to, or detaches it from, FMActivity's content,
 * treating "the view has a parent" as the shown state. The first-time flag lives in the shared
 * preferences file "tips". It reads as true until a click on the view has started a scan and
 * written false.
 */
package com.ralsalia.fmradio.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralsalia.fmradio.R;

/**
 * The first-launch tips over the main screen: its "scan now" button scans all channels and ends
 * the first time.
 */
public class ScanChannelsTips {
    private static final String PREFS = "tips";
    private static final String KEY_FIRST_TIME = "firstTime";

    private final FMActivity mActivity;
    private final View mView;

    public ScanChannelsTips(FMActivity activity) {
        mActivity = activity;
        mView = View.inflate(activity, R.layout.scan_tips, null);
        mView.setOnClickListener(v -> {
            mActivity.searchChannels();
            // commit writes synchronously, so the flag is stored before the tips are removed.
            activity.getSharedPreferences(PREFS, 0).edit().putBoolean(KEY_FIRST_TIME, false).commit();
            onPause();
        });
    }

    public static boolean isFirstTime(Context context) {
        return context.getSharedPreferences(PREFS, 0).getBoolean(KEY_FIRST_TIME, true);
    }

    /** @return true while the tips are shown */
    public boolean isAdd() {
        return mView.getParent() != null;
    }

    /** Shows the tips over the screen. */
    public void onResume() {
        // The check avoids adding a view that already has a parent, which Android rejects with an
        // exception.
        if (!isAdd()) {
            mActivity.addContentView(mView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
    }

    /** Takes the tips away. */
    public void onPause() {
        if (isAdd()) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
    }

    public void enableScanNowBtn(boolean enable) {
        // A disabled view does not fire its click listener, so no scan can start from the tips
        // while they are off.
        mView.setEnabled(enable);
    }
}
