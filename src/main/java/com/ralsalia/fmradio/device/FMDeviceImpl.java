/*
 * Chooses and builds the FMDevice for the running platform, checking MTK before Qcom. It records
 * the choice in the shared static mCurrentFM, so other code can tell which chip is in use.
 */
package com.ralsalia.fmradio.device;

import android.content.Context;

import com.ralsalia.fmradio.platform.MtkFMDeviceImpl;
import com.ralsalia.fmradio.platform.QcomFMDeviceImpl;
import com.ralsalia.fmradio.service.Utils;

/**
 * Picks the FM chip of the platform.
 */
public class FMDeviceImpl {
    public static final int FM_NONE = 0;
    public static final int FM_QCOM = 100;
    public static final int FM_MTK = 101;

    /** The chip created last: FM_MTK, FM_QCOM or FM_NONE. */
    public static int mCurrentFM = FM_NONE;

    /**
     * @return the MTK device on an MT platform, else the Qcom one where its framework is present,
     *         else null
     */
    public FMDevice createFMDevice(Context context, FMDeviceListener listener) {
        // The MTK check comes first, so a platform for which both checks hold gets the MTK device.
        if (Utils.isMTKPlatform()) {
            mCurrentFM = FM_MTK;
            return new MtkFMDeviceImpl(context, listener);
        } else if (Utils.isQcomPlatform()) {
            mCurrentFM = FM_QCOM;
            return new QcomFMDeviceImpl(context, listener);
        }
        mCurrentFM = FM_NONE;
        return null;
    }
}
