/*
 * Drives the MTK FM chip through FMRadioNative and caches power, mute, RDS, speaker and frequency
 * state in fields. After each successful change it saves power, mute, RDS and the last frequency
 * to the default SharedPreferences through FMDataOperator. The constructor opens the device,
 * powerOn tunes to the last saved frequency, and closeDevice closes it. Seeks and scans block
 * until the chip finishes, so their results wait in mFrequency and mScanResult until FMService
 * calls onSeekComplete or onSearchListComplete to forward them. The RDS station name and text are
 * fetched on demand and cleared whenever the station changes.
 */
package com.ralsalia.fmradio.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioSystem;
import android.preference.PreferenceManager;

import com.mediatek.fmradio.FMRadioNative;
import com.ralsalia.fmradio.device.FMDevice;
import com.ralsalia.fmradio.device.FMDeviceListener;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.Utils;
import com.ralsalia.fmradio.utils.LogUtils;

/**
 * class to deal with MTK FM device. Its seeks and scans end before they return; FMService then
 * calls onSeekComplete and onSearchListComplete, which report them to the listener. RDS is read
 * by FMService's RDS thread through readrds.
 */
public class MtkFMDeviceImpl implements FMDevice {
    /** define the tag. */
    private static final String TAG = "FMRadio[MTK]FMDevice";

    private FMDeviceListener mListener = null;

    private Context mContext = null;

    private boolean mIsPowerOn = false;

    private boolean mIsMuted = false;

    private boolean mIsRdsEnabled = false;

    private boolean mIsSpeakerEnabled = false;

    /**
     * Holds -1 until powerOn reads the saved frequency. getFrequency also returns -1 while the
     * chip is off.
     */
    private int mFrequency = -1;

    private String mRdsPs = null;

    private String mRdsRt = null;

    /** the stations found by the last scan. */
    private int[] mScanResult = null;

    /**
     * MtkFMDeviceImpl constructor.
     *
     * @param context
     *            the context
     * @param listener
     *            the listener
     */
    public MtkFMDeviceImpl(Context context, FMDeviceListener listener) {
        mListener = listener;
        mContext = context;
        // The speaker flag starts from the audio system's current forced route for media, so it
        // matches a route that was set before this object existed.
        mIsSpeakerEnabled = (AudioSystem.getForceUse(AudioSystem.FOR_MEDIA) == AudioSystem.FORCE_SPEAKER);
        FMRadioNative.openDev();
    }

    @Override
    public boolean powerOn() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        FMDataOperator dbManager = new FMDataOperator(mContext);
        // The chip powers up straight onto the saved frequency, or onto Utils.getDefaultFreq when
        // none is saved.
        mFrequency = dbManager.getLastFreq(sharedPrefs);
        // mIsPowerOn takes the native result, so a failed power-up leaves the device marked off
        // and the power preference untouched.
        mIsPowerOn = FMRadioNative.powerUp(mFrequency);
        LogUtils.i(TAG, "MTK device turn on radio :%b", mIsPowerOn);
        if (mIsPowerOn) {
            dbManager.putPowerStatus(sharedPrefs, true);
        }
        return mIsPowerOn;
    }

    @Override
    public boolean powerOff() {
        boolean result = FMRadioNative.powerDown();
        LogUtils.i(TAG, "MTK device turn off radio %b", result);
        if (result) {
            mIsPowerOn = false;
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            new FMDataOperator(mContext).putPowerStatus(sharedPrefs, false);
        }
        return result;
    }

    @Override
    public boolean isPowerOn() {
        return mIsPowerOn;
    }

    @Override
    public boolean setFrequency(int frequencyKHz) {
        boolean result = false;
        // Tuning is refused while off or outside the band limits from Utils. For example, with
        // limits 87500 and 108000, a request for 108100 returns false without touching the chip.
        if (mIsPowerOn && frequencyKHz >= Utils.getMinFrequence(mContext)
                && frequencyKHz <= Utils.getMaxFrequence(mContext)) {
            result = FMRadioNative.tune(frequencyKHz);
            // RDS text is cleared after any tune attempt, even a failed one, so a station name
            // from before the attempt is not shown afterwards.
            initRdsInfo();
            if (result) {
                mFrequency = frequencyKHz;
                FMDataOperator dbManager = new FMDataOperator(mContext);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                dbManager.putLastFreq(sp, frequencyKHz);
                // The MTK chip has no tune event: report the new frequency here.
                if (mListener != null) {
                    mListener.onTuneStatusChanged(frequencyKHz);
                }
            }
        }
        return result;
    }

    @Override
    public int getFrequency() {
        return mIsPowerOn ? mFrequency : -1;
    }

    @Override
    public boolean enableSpeaker() {
        // The forced route changes only when the cached flag differs, so repeated calls leave the
        // audio system alone; both methods always report success.
        if (!isSpeakerEnabled()) {
            mIsSpeakerEnabled = true;
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);
        }
        return true;
    }

    @Override
    public boolean disableSpeaker() {
        if (isSpeakerEnabled()) {
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
            mIsSpeakerEnabled = false;
        }
        return true;
    }

    @Override
    public boolean isSpeakerEnabled() {
        return mIsSpeakerEnabled;
    }

    private boolean seek(boolean up) {
        if (!mIsPowerOn) {
            return false;
        }
        // The native seek starts from the current frequency. A result of -1 leaves mFrequency and
        // the RDS cache unchanged, while any other result becomes the new frequency and clears the
        // RDS text.
        int found = FMRadioNative.seek(mFrequency, up);
        LogUtils.d(TAG, "MTK device seek %b result is: %d", up, found);
        if (found != -1) {
            mFrequency = found;
            initRdsInfo();
        }
        return true;
    }

    @Override
    public boolean seekUp() {
        return seek(true);
    }

    @Override
    public boolean seekDown() {
        return seek(false);
    }

    @Override
    public boolean seekAll() {
        // The scan blocks until the chip finishes. Its list is kept for onSearchListComplete, and
        // a null list, from a failure or a scan while off, makes that callback report nothing.
        mScanResult = mIsPowerOn ? FMRadioNative.autoScan() : null;
        LogUtils.d(TAG, "MTK device Seek All channel result: %b", mScanResult != null);
        return mScanResult != null;
    }

    @Override
    public boolean abortSeek() {
        return FMRadioNative.stopScan();
    }

    /** The MTK chip mutes in place; the preference follows a successful change. */
    private boolean setMuted(boolean mute) {
        // The native call reports 0 on success. While the chip is off the native call is skipped
        // and nothing changes.
        boolean result = mIsPowerOn && FMRadioNative.setMute(mute) == 0;
        if (result) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            new FMDataOperator(mContext).putMuteStatus(sharedPrefs, mute);
            mIsMuted = mute;
        }
        return result;
    }

    @Override
    public boolean mute() {
        return setMuted(true);
    }

    @Override
    public boolean unmute() {
        return setMuted(false);
    }

    @Override
    public boolean isMuted() {
        return mIsMuted;
    }

    @Override
    public boolean setNFL(int NFL) {
        return true;
    }

    @Override
    public int getNFL() {
        return 1;
    }

    /** Switches the chip's RDS; the preference follows a successful change. */
    private boolean setRdsEnabled(boolean enable) {
        // rdsset updates mIsRdsEnabled itself when the result is 0, so this method only has to
        // save the new setting.
        boolean result = rdsset(enable) == 0;
        if (result) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            new FMDataOperator(mContext).putrdsEnable(sharedPrefs, enable);
        }
        return result;
    }

    @Override
    public boolean enableRDS() {
        // Old RDS text is cleared before RDS starts, so getRdsPS and getRdsRT return empty strings
        // until new text is read.
        initRdsInfo();
        return setRdsEnabled(true);
    }

    @Override
    public boolean disableRDS() {
        return setRdsEnabled(false);
    }

    @Override
    public boolean isRDSEnabled() {
        return mIsRdsEnabled;
    }

    @Override
    public String getRdsPS() {
        // A null cache, as after a tune or a successful seek, is returned as an empty string.
        return (mRdsPs == null) ? "" : mRdsPs;
    }

    @Override
    public int[] getRdsAF() {
        return null;
    }

    @Override
    public String getRdsRT() {
        return (mRdsRt == null) ? "" : mRdsRt;
    }

    private void initRdsInfo() {
        mRdsPs = null;
        mRdsRt = null;
    }

    @Override
    public boolean isBluetoothHeadsetInUse() {
        return false;
    }

    @Override
    public boolean isA2dpAvailable() {
        return false;
    }

    @Override
    public void onA2dpConnectent(boolean a2dpConnected) {
        // Passes the A2DP state straight to the listener, if one is set.
        if (mListener != null) {
            mListener.onA2dpConnectent(a2dpConnected);
        }
    }

    @Override
    public void handleA2dpConnection(boolean bA2dpConnected) {
    }

    @Override
    public void onSeekComplete() {
        // Reports the frequency left by the last seek; when that seek found nothing, this is the
        // frequency the seek started from.
        if (mListener != null && mIsPowerOn) {
            mListener.onSeekComplete(mFrequency);
        }
    }

    @Override
    public void onSearchListComplete() {
        // Nothing is reported when the last scan failed or ran while the chip was off.
        if (mListener != null && mScanResult != null) {
            mListener.onSeekAllComplete(mScanResult);
        }
    }

    @Override
    public void closeDevice() {
        FMRadioNative.closeDev();
    }

    @Override
    public boolean isRDSsupport() {
        return true;
    }

    @Override
    public int rdsset(boolean aRdson) {
        int result = FMRadioNative.setRds(aRdson);
        if (result == 0) {
            mIsRdsEnabled = aRdson;
        }
        return result;
    }

    @Override
    public short readrds() {
        return FMRadioNative.readRds();
    }

    @Override
    public int activeAF() {
        return FMRadioNative.activeAf();
    }

    @Override
    public String getMtkRdsPS() {
        // Reading the name from the chip also refreshes the cache that getRdsPS returns.
        mRdsPs = FMRadioNative.getPs();
        return mRdsPs;
    }

    @Override
    public String getMtkRdsRT() {
        // Likewise refreshes the cache behind getRdsRT.
        mRdsRt = FMRadioNative.getLrText();
        return mRdsRt;
    }

    @Override
    public boolean enableAutoAF(boolean aEnable) {
        return mIsPowerOn;
    }
}
