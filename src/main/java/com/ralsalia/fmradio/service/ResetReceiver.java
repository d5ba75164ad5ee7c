/*
 * On the device-reset broadcast, removes the stored rdsEnableKey value from the default shared
 * preferences. Other actions are only logged.
 */
package com.ralsalia.fmradio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralsalia.fmradio.utils.LogUtils;

public class ResetReceiver extends BroadcastReceiver {
    private static final String TAG = "FMRadio.ResetReceiver";
    private static final String RESET_ACTION = "tcl.intent.action.LAUNCH_DEVICE_RESET";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.i(TAG, "ResetReceiver: action=" + action);
        if (TextUtils.equals(action, RESET_ACTION)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.remove("rdsEnableKey");
            // commit writes synchronously, so the removal is saved before onReceive returns.
            e.commit();
        }

    }

}
