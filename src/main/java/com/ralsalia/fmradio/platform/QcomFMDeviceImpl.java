/*
 * Drives an FM tuner through the qcom.fmradio FmReceiver and its native library, and implements
 * the FMDevice operations on top of it. powerOn builds the receiver, waits for a slimbus callback,
 * enables it with a band configuration, and then routes audio either through the A2DP record sink
 * or by connecting the FM output device in AudioSystem. Events come back through mFmAdapter, which
 * updates the cached RDS strings, collects seekAll results in channels while progress is set, and
 * forwards everything to mListener. RecordSinkThread copies tuner audio to a music AudioTrack
 * while mIsRecordSink is set. Power, mute, RDS and last-frequency state is saved to
 * SharedPreferences through FMDataOperator.
 */
package com.ralsalia.fmradio.platform;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import com.ralsalia.fmradio.device.FMDevice;
import com.ralsalia.fmradio.device.FMDeviceListener;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.Utils;
import com.ralsalia.fmradio.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import qcom.fmradio.FmConfig;
import qcom.fmradio.FmReceiver;
import qcom.fmradio.FmRxEvCallbacksAdaptor;
import qcom.fmradio.FmRxRdsData;

/**
 * class to deal with Qcom FM device
 *
 */
@SuppressLint("NewApi")
public class QcomFMDeviceImpl implements FMDevice {
    /** define the tag. */
    private static final String TAG = "FMRadio[QCOM]FMDevice";

    /** define the radio timeout. */
    private static final int RADIO_TIMEOUT = 1500;

    static {
        // The native library is loaded once, when the class initialises and before any FmReceiver
        // can be built; a failed load throws during class initialisation.
        LogUtils.i(TAG, "Loading FM-JNI Library");
        System.loadLibrary("qcomfm_jni");
    }

    /** define the radio device. */
    private static final String RADIO_DEVICE = "/dev/radio0";

    /**
     * Receives every forwarded device event. It is set only in the constructor, and most callbacks
     * check it for null before use.
     */
    private FMDeviceListener mListener = null;

    /**
     * Stays null until powerOn constructs it, and is cleared only when powerOff's disable returns
     * true. Most methods return false or -1 while it is null.
     */
    private FmReceiver mReceiver = null;

    /**
     * Set only by setAudioPath after a successful toggle and cleared in powerOff. While it is
     * true, startA2dp refuses and handleA2dpConnection does nothing.
     */
    private boolean mIsAnalogPathEnabled = false;

    /**
     * Read once in the constructor from ro.fm.analogpath.supported; setAudioPath and the speaker
     * methods consult it.
     */
    private boolean mIsAnalogModeSupported = false;

    /**
     * Updated only when setMuteMode succeeds. mute and unmute decide what to do from the persisted
     * mute status, not from this field.
     */
    private boolean mIsMuted = false;

    /**
     * Set by enableRDS and cleared by disableRDS, each only on success; setFrequency clears the
     * RDS caches only while it is true.
     */
    private boolean mIsRdsEnabled = false;

    /**
     * Seeded from the current media force-use setting, so the flag matches the audio system at
     * construction; openFmAudio reapplies it.
     */
    private boolean mIsSpeakerEnabled = false;

    /**
     * Cached programme service name. initRdsInfo resets it to null, and getRdsPS reports null as
     * an empty string.
     */
    private String mRdsPs = null;

    /**
     * Cached radio text, handled the same way as mRdsPs.
     */
    private String mRdsRt = null;

    /**
     * Cached alternative-frequency list from the receiver; getRdsAF returns it as is, including
     * null.
     */
    private int[] mRdsAf = null;

    /** define the device out of FM, for audioSystem. */
    private static int KK_DEVICE_OUT_FM = 0x80000;

    /** FM output device used for the audio system connection state. */
    private static final int DEVICE_OUT_FM = 0x100000;

    /** define the context. */
    private Context mContext = null;

    /** define the progress. */
    private boolean progress = false;

    /** define the channel count. */
    private int nCount = 0;

    /** define the channels. */
    private int[] channels = null;

    /** define the a2dp device support in hal. */
    private boolean mA2dpDeviceSupportInHal = false;

    /** define the a2dp. */
    private BluetoothA2dp mA2dp = null;

    /** define the a2dp adapter. */
    private BluetoothAdapter mA2dpAdapter = null;

    /** define the a2dp recorder. */
    private MediaRecorder mA2dpRecorder = null;

    /** define the file. */
    private File mA2DPSampleFile = null;

    /** define the isRDSdisableByPoweroff. */
    private boolean mIsRDSdisableByPoweroff = false;

    /**
     * Created once in the constructor and kept until exitRecordSinkThread interrupts it and drops
     * the reference.
     */
    private Thread mRecordSinkThread = null;
    /**
     * Audio source for the sink. initAudioRecordSink builds it and RecordSinkThread reads from it.
     */
    private AudioRecord mAudioRecord = null;
    /**
     * Music-stream output that RecordSinkThread writes the recorded audio into.
     */
    private AudioTrack mAudioTrack = null;
    /**
     * Tells RecordSinkThread whether to copy audio. startRecordSink sets it and stopRecordSink
     * clears it; both are synchronized on this object.
     */
    private boolean mIsRecordSink = false;
    /**
     * Monitor that RecordSinkThread waits on while idle; startRecordSink and stopRecordSink notify
     * it.
     */
    private Object mRecordSinkLock = new Object();
    /**
     * Monitor for the handshake between powerOn's waitForEvent and the FmRxEvEnableSlimbus
     * callback.
     */
    private Object mEventWaitLock = new Object();
    /**
     * Set by the slimbus callback, and reset by powerOn before it enables slimbus, so a leftover
     * true from an earlier power-on cannot end the next wait early.
     */
    private boolean mEventReceived = false;
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    private static final int AUDIO_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Minimum AudioRecord buffer for 44.1 kHz stereo 16-bit PCM. It is used as the record buffer,
     * the track buffer and the size of each read in the sink loop.
     */
    private static final int FM_RECORD_BUF_SIZE = AudioRecord.getMinBufferSize(
            AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_CONFIG, AUDIO_ENCODING_FORMAT);
    /**
     * Number of reads dropped after each sink start before audio is written to the track.
     */
    private static final int AUDIO_FRAMES_COUNT_TO_IGNORE = 3;
    /**
     * True while audio goes through the record sink. startA2dp sets it, stopA2dp clears it, and
     * the mute, power and A2DP-connection paths branch on it.
     */
    private boolean mOverA2DP = false;

    /**
     * Callback object passed to FmReceiver in powerOn. It shares progress, nCount and channels
     * with seekAll, and shares mEventReceived with waitForEvent.
     */
    FmRxEvCallbacksAdaptor mFmAdapter = new FmRxEvCallbacksAdaptor() {

        @Override
        public void FmRxEvEnableReceiver() {
            // Enabling the receiver clears the RDS caches, so text from an earlier session is not
            // reported.
            initRdsInfo();
        }

        @Override
        public void FmRxEvDisableReceiver() {
        }

        @Override
        public void FmRxEvRadioReset() {
            // A radio reset also clears the RDS caches.
            initRdsInfo();
        }

        @Override
        public void FmRxEvRadioTuneStatus(int freq) {
            LogUtils.d(TAG, "Qcom device FmRxEvRadioTuneStatus,progress : %b", progress);
            if (mListener != null) {
                LogUtils.d(TAG, "Qcom device onTuneStatusChanged and the frequency : %d", freq);
                mListener.onTuneStatusChanged(freq);
            }
            // Outside a seekAll scan (progress false), tune events only go to the listener. During
            // a scan, each tuned frequency is appended to channels, which grows so that a slot is
            // always left for the final frequency.
            if (progress && channels != null) {
                // Doubles the array when only one free slot is left. For example, with 100 slots
                // and nCount 99 it grows to 200 before index 99 is written, leaving 100 slots for
                // later tunes and the final frequency.
                if (nCount == channels.length - 1) {
                    channels = Arrays.copyOf(channels, channels.length * 2);
                }
                channels[nCount] = freq;
                nCount++;
            }
        }

        @Override
        public void FmRxEvRdsLockStatus(boolean rdsAvail) {
        }

        @Override
        public void FmRxEvStereoStatus(boolean stereo) {
        }

        @Override
        public void FmRxEvServiceAvailable(boolean service) {
        }

        @Override
        public void FmRxEvSearchInProgress() {
            LogUtils.d(TAG, "Qcom device FmRxEvSearchInProgress and the progress : %b", progress);
        }

        @Override
        public void FmRxEvSearchCancelled() {
            LogUtils.d(TAG, "Qcom device FmRxEvSearchCancelled and the progress : %b", progress);
            // A cancelled search drops every frequency collected so far and ends scan mode, so
            // later tune events are no longer stored. mListener is called here without a null
            // check.
            progress = false;
            nCount = 0;
            channels = null;
            mListener.onSeekAbort();
        }

        @Override
        public void FmRxEvSearchComplete(int freq) {
            LogUtils.d(TAG, "Qcom device FmRxEvSearchComplete and the progress : %b", progress);
            // During a scan, the final frequency is appended and the whole array (at least 100
            // slots) is passed on. Slots past nCount stay 0; for example, 12 stations leave 88
            // zeros. The scan state is then reset.
            if (progress) {
                channels[nCount] = freq;
                nCount++;
                if (mListener != null) {
                    mListener.onSeekAllComplete(channels);
                }
                // Scan mode ends here, so tune events after the scan go only to the listener.
                progress = false;
                nCount = 0;
                channels = null;
            } else {
                // Outside a scan this is the end of a single seek: the found frequency is reported
                // and the RDS caches are cleared for the new station. The caches stay as they were
                // when mListener is null.
                if (mListener != null) {
                    mListener.onSeekComplete(freq);
                    initRdsInfo();
                }
            }
        }

        @Override
        public void FmRxEvSearchListComplete() {
            if (mListener != null && mReceiver != null) {
                // The list comes straight from the receiver's station list, not from channels, and
                // is reported through the same onSeekAllComplete callback.
                mListener.onSeekAllComplete(mReceiver.getStationList());
            }
        }

        @Override
        public void FmRxEvRdsGroupData() {
        }

        @Override
        public void FmRxEvRdsPsInfo() {
            // The PS data is fetched from the receiver when it signals new data, cached in mRdsPs
            // and then forwarded.
            FmRxRdsData data = mReceiver.getPSInfo();
            mRdsPs = data.getPrgmServices();
            LogUtils.d(TAG, "FmRxEvRdsPsInfo.mRdsPs: %s", mRdsPs);
            if (mListener != null) {
                mListener.onRdsPS(mRdsPs);
            }
        }

        @Override
        public void FmRxEvRdsAfInfo() {
            // The AF list is fetched, cached as is and forwarded.
            mRdsAf = mReceiver.getAFInfo();
            if (mListener != null) {
                mListener.onRdsAF(mRdsAf);
            }
        }

        @Override
        public void FmRxEvRdsRtInfo() {
            // The radio text is fetched, cached in mRdsRt and forwarded, in the same way as the PS
            // name.
            FmRxRdsData data = mReceiver.getRTInfo();
            mRdsRt = data.getRadioText();
            LogUtils.d(TAG, "FmRxEvRdsRtInfo.mRdsRt: %s", mRdsRt);
            if (mListener != null) {
                mListener.onRdsRT(mRdsRt);
            }
        }

        @Override
        public void FmRxEvEnableSlimbus(int status) {
            LogUtils.d(TAG, "FmRxEvEnableSlimbus status = " + status);
            // Only a Cherokee chip signals the waiter. On any other chip, powerOn's waitForEvent
            // runs until its 1500 ms timeout.
            if (mReceiver != null && FmReceiver.isCherokeeChip()) {
                synchronized (mEventWaitLock) {
                    // The flag is set before notify so that a waiter which has not yet entered
                    // wait sees it through its own flag check and does not block.
                    mEventReceived = true;
                    mEventWaitLock.notify();
                }
            }
        }

    };

    /** define the disable slimbus data port. */
    private static final int DISABLE_SLIMBUS_DATA_PORT = 0;

    /** define the enable slimbus data port. */
    private static final int ENABLE_SLIMBUS_DATA_PORT = 1;

    /** define the enable slimbus clock data. */
    private static final int ENABLE_SLIMBUS_CLOCK_DATA = 0x02;

    /** define the mProfileListener. */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                // Keeps the A2DP proxy; closeDevice later hands it to closeProfileProxy. A
                // disconnect clears it again.
                mA2dp = (BluetoothA2dp) proxy;
            }
            LogUtils.i(TAG, "onServiceConnected profile : %d", profile);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = null;
            }
            LogUtils.i(TAG, "onServiceDisconnected profile : %d", profile);
        }
    };

    /** define the wake lock. */
    @SuppressWarnings("deprecation")
    private PowerManager.WakeLock mWakeLock;

    /**
     * QcomFMDeviceImpl constructor.
     *
     * @param context
     *            the context
     * @param listener
     *            the listener
     */
    public QcomFMDeviceImpl(Context context, FMDeviceListener listener) {
        mListener = listener;
        mContext = context;
        // Read once, so a change to the property has no effect until a new instance is made.
        mIsAnalogModeSupported = SystemProperties.getBoolean("ro.fm.analogpath.supported", false);
        mIsSpeakerEnabled = (AudioSystem.getForceUse(AudioSystem.FOR_MEDIA) == AudioSystem.FORCE_SPEAKER);

        mWakeLock = ((PowerManager) (mContext.getSystemService(Context.POWER_SERVICE)))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FM Search");

        // The HAL parameter reply is only searched for the text "=true". When it is found,
        // startA2dp always declines and audio goes through the FM output device instead.
        mA2dpDeviceSupportInHal = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE))
                .getParameters("isA2dpDeviceSupported")
                .contains("=true");
        // The adapter may be null. isBluetoothHeadsetInUse then reports no headset, and
        // closeDevice only logs.
        mA2dpAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == mA2dpAdapter) {
            LogUtils.e(TAG, "get default adapter failed");
        }
        // The sink thread starts here and idles on mRecordSinkLock until startRecordSink is
        // called.
        createRecordSinkThread();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean powerOn() {
        boolean result = false;
        LogUtils.i(TAG, "powerOn isSpeaker=" + mIsSpeakerEnabled);

        // An existing receiver is reused; a new one is built only after powerOff has cleared it.
        // If construction fails, mReceiver stays null and result stays false, yet audio routing
        // and the wake lock below still run.
        if (mReceiver == null) {
            try {
                LogUtils.i(TAG, "Qcom device turn on fm and create FmReceiver instance");
                mReceiver = new FmReceiver(RADIO_DEVICE, mFmAdapter);
            } catch (InstantiationException e) {
                LogUtils.e(TAG,
                        e,
                        "Qcom device have an InstantiationException when creating FmReceiver instance");
                e.printStackTrace();
            }
        }

        if (mReceiver != null) {
            // The flag is reset before EnableSlimbus, so only a callback caused by this call can
            // satisfy the wait.
            mEventReceived = false;
            mReceiver.EnableSlimbus(ENABLE_SLIMBUS_DATA_PORT);
            // Waits up to RADIO_TIMEOUT (1500 ms). The return value is not checked, so enabling
            // continues whether or not the event came.
            waitForEvent();

            FmConfig fmConfig = new FmConfig();
            // Both branches use channel spacing 1; only the band and emphasis values change, and
            // the choice depends on the ro.ecid property.
            if (SystemProperties.getInt("ro.ecid", -1) == 10539 || SystemProperties.getInt("ro.ecid", -1) == 550) {
                fmConfig.setRadioBand(3);
                fmConfig.setChSpacing(1);
                fmConfig.setEmphasis(0);
            } else {
                fmConfig.setRadioBand(4);
                fmConfig.setEmphasis(1);
                fmConfig.setChSpacing(1);
            }

            fmConfig.setRdsStd(2);

            // The same Utils limits are used by setFrequency to reject out-of-range tuning.
            fmConfig.setLowerLimit(Utils.getMinFrequence(mContext));
            fmConfig.setUpperLimit(Utils.getMaxFrequence(mContext));

            if (android.os.Build.VERSION.SDK_INT > 23) {
                result = mReceiver.enable(fmConfig, mContext);
            } else {
                result = mReceiver.enable(fmConfig, mContext);
            }
            LogUtils.i(TAG, "Qcom device turn on radio :%b", result);
        }
        //start A2DP device firstly
        if (!startA2dp()) {
            // When startA2dp declines (HAL A2DP support, no connected headset, or analog path
            // active), the FM output device is connected in AudioSystem instead.
            openFmAudio();
        }
        // The power-on status is saved only when enable succeeded.
        if (result) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            FMDataOperator dbManager = new FMDataOperator(mContext);
            dbManager.putPowerStatus(sharedPrefs, true);
        }
        // The wake lock is held whatever the result, until powerOff releases it.
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        return result;
    }

    /**
     * Both old objects are released whenever they exist, and a fresh pair is created with
     * identical format settings. The method is synchronized with the other sink methods.
     */
    private synchronized void initAudioRecordSink() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
        }
        // Records from the radio tuner source at 44.1 kHz stereo 16-bit, with the minimum buffer
        // size.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.RADIO_TUNER,
            AUDIO_SAMPLE_RATE,
            AUDIO_CHANNEL_CONFIG,
            AUDIO_ENCODING_FORMAT,
            FM_RECORD_BUF_SIZE);
        // Plays the recorded PCM on the music stream in streaming mode, so the sink loop can write
        // it chunk by chunk.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
            AUDIO_SAMPLE_RATE,
            AUDIO_CHANNEL_CONFIG,
            AUDIO_ENCODING_FORMAT,
            FM_RECORD_BUF_SIZE,
            AudioTrack.MODE_STREAM);
    }

    /**
     * Any record/track pair is released before a new pair is built. The sink thread is then woken
     * to start copying audio.
     */
    private synchronized void startRecordSink() {
        if ( !mIsRecordSink) {
            // releaseAudioTrackSink releases only objects that are recording or playing;
            // initAudioRecordSink then releases any that remain before building the new pair.
            releaseAudioTrackSink();
            initAudioRecordSink();
            mIsRecordSink = true;
            // The notify happens under mRecordSinkLock, which RecordSinkThread holds while it
            // rechecks the flag and waits, so the wake-up is not missed.
            synchronized (mRecordSinkLock) {
                mRecordSinkLock.notify();
            }
        }
    }

    /**
     * Only the flag is cleared and the thread is woken; RecordSinkThread sees the flag on its next
     * pass and releases the active pair itself.
     */
    private synchronized void stopRecordSink() {
        mIsRecordSink = false;
        synchronized (mRecordSinkLock) {
            mRecordSinkLock.notify();
        }
    }

    private synchronized void createRecordSinkThread() {
        // Only one sink thread exists at a time; a second call while one exists does nothing.
        if (mRecordSinkThread == null) {
            mRecordSinkThread = new RecordSinkThread();
            mRecordSinkThread.start();
        }
    }

    @SuppressWarnings("unused")
	private void stopFM() {
        stopRecordSink();
        exitRecordSinkThread();
    }

    private synchronized void exitRecordSinkThread() {
        // Sinking is stopped first. The interrupt then either breaks the thread's wait with an
        // InterruptedException or ends the loop at its interrupted check, and its finally block
        // releases the active pair.
        stopRecordSink();
        if (mRecordSinkThread != null) {
            mRecordSinkThread.interrupt();
        }
        // The reference is dropped even though the thread may still be finishing its last read.
        mRecordSinkThread = null;
    }

    private boolean isRecordSinking() {
        return mIsRecordSink;
    }

    private void releaseAudioTrackSink() {
        // Each object is stopped and released only if it is actively recording or playing. An idle
        // object is left in place for initAudioRecordSink to release.
        if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean powerOff() {
        boolean result = false;

        //stop a2dp firstly.
        if (!stopA2dp()) {
            // If audio was not on the A2DP sink, the FM output device is disconnected instead.
            closeFmAudio();
        }
        try {
            // Waits 200 ms after the audio teardown before disabling the receiver; an interruption
            // is only logged.
            Thread.sleep(200);
        } catch (Exception e) {
            LogUtils.i(TAG, "RunningThread InterruptedException");
        }
        if (mReceiver != null) {
            // API levels above 23 use the disable overload that takes the context.
            if (android.os.Build.VERSION.SDK_INT > 23) {
                result = mReceiver.disable(mContext);
            } else {
                result = mReceiver.disable();
            }
            LogUtils.i(TAG, "Qcom device turn off radio %b", result);
        }
        // An active analog path is switched back through the hw.fm.isAnalog property, and the flag
        // is cleared, whether or not disable succeeded.
        if (isAnalogModeEnabled()) {
            SystemProperties.set("hw.fm.isAnalog", "false");
            mIsAnalogPathEnabled = false;
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        // The receiver is dropped only when disable returned true. After a failure, mReceiver
        // stays set and isPowerOn still asks it for its state.
        if (result) {
            mReceiver = null;
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            FMDataOperator dbManager = new FMDataOperator(mContext);
            dbManager.putPowerStatus(sharedPrefs, false);
        }
        return result;
    }

    @Override
    public boolean isPowerOn() {
        // Powered on means a receiver exists and reports a non-zero FM state.
        return mReceiver != null && (mReceiver.getFMState() != 0);
    }

    @Override
    public boolean setFrequency(int frequencyKHz) {
        boolean result = false;
        if (mReceiver != null) {
            // Both bounds are inclusive. A frequency outside them returns false without calling
            // the receiver and without saving anything.
            if (frequencyKHz >= Utils.getMinFrequence(mContext)
                    && frequencyKHz <= Utils.getMaxFrequence(mContext)) {
                result = mReceiver.setStation(frequencyKHz);
                // RDS caches are cleared on a retune only while RDS is enabled, whether or not
                // setStation succeeded.
                if (isRDSEnabled()) {
                    initRdsInfo();
                }

                // The last frequency is saved only when the receiver accepted it.
                if (result) {
                    FMDataOperator dbManager = new FMDataOperator(mContext);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    dbManager.putLastFreq(sp, frequencyKHz);
                }
            }
        }
        return result;
    }

    @Override
    public int getFrequency() {
        // Returns -1 when there is no receiver.
        return mReceiver != null ? mReceiver.getTunedFrequency() : -1;
    }

    @Override
    public boolean enableSpeaker() {
        LogUtils.i(TAG, "AR-DBG: enableSpeaker prev status " + mIsSpeakerEnabled);
        // Does nothing if the speaker flag is already set, and always returns true. On
        // analog-capable devices it switches to the digital path before forcing media to the
        // speaker.
        if (!isSpeakerEnabled()) {
            mIsSpeakerEnabled = true;
            if (isAnalogModeSupported())
                setAudioPath(false);
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);
        }
        return true;
    }

    @Override
    public boolean disableSpeaker() {
        LogUtils.i(TAG, "AR-DBG: disableSpeaker prev status " + mIsSpeakerEnabled);
        // The reverse of enableSpeaker: on analog-capable devices it requests the analog path,
        // then clears the force-use, and the flag is cleared last. It always returns true.
        if (isSpeakerEnabled()) {
            if (isAnalogModeSupported())
                setAudioPath(true);
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
            mIsSpeakerEnabled = false;
        }
        return true;
    }

    @Override
    public boolean isSpeakerEnabled() {
        return mIsSpeakerEnabled;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean seekUp() {
        boolean result = false;
        // The wake lock is taken even when there is no receiver. The result arrives later through
        // FmRxEvSearchComplete with progress false, which calls onSeekComplete.
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        if (mReceiver != null) {
            result = mReceiver.searchStations(0, 1, 1);
            LogUtils.d(TAG, "Qcom device Seek up result is: %b", result);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean seekDown() {
        boolean result = false;
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        if (mReceiver != null) {
            // Differs from seekUp only in the last searchStations argument.
            result = mReceiver.searchStations(0, 1, 0);
            LogUtils.d(TAG, "Qcom device Seek down result is: %b", result);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean seekAll() {
        boolean result = false;
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        // Scan state is set before the search starts, so tune events raised by the search are
        // collected from the first one. The array starts with 100 slots.
        progress = true;
        nCount = 0;
        channels = new int[100];
        if (mReceiver != null) {
            result = mReceiver.searchStations(1, 0, 1);
            LogUtils.d(TAG, "Qcom device Seek All channel result: %b", result);
        }
        return result;
    }

    @Override
    public boolean abortSeek() {
        boolean result = false;
        if (mReceiver != null) {
            // Only requests cancellation; FmRxEvSearchCancelled resets the scan state and notifies
            // the listener.
            result = mReceiver.cancelSearch();
        }
        return result;
    }

    @Override
    public boolean mute() {
        LogUtils.i(TAG, "mute");
        boolean result = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        FMDataOperator dbManager = new FMDataOperator(mContext);
        // The persisted status decides. If it already says muted, the method returns true without
        // touching the receiver; with no receiver it returns false.
        boolean mutedStatus = dbManager.getMuteStatus(sharedPrefs);
        if (!mutedStatus) {
            if (mReceiver != null) {
                result = mReceiver.setMuteMode(FmReceiver.FM_RX_MUTE);
                //stop A2dp firstly
                if (!stopA2dp())
                    closeFmAudio();
                mReceiver.EnableSlimbus(DISABLE_SLIMBUS_DATA_PORT);
                if (result) {
                    dbManager.putMuteStatus(sharedPrefs, true);
                    mIsMuted = true;
                }
            }
        } else {
            return true;
        }
        return result;
    }

    @Override
    public boolean unmute() {
        LogUtils.i(TAG, "unmute");
        boolean result = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        FMDataOperator dbManager = new FMDataOperator(mContext);
        boolean mutedStatus = dbManager.getMuteStatus(sharedPrefs);
        // Mirrors mute: it acts only if the persisted status says muted, and returns true
        // otherwise.
        if (mutedStatus) {
            if (mReceiver != null) {
                result = mReceiver.setMuteMode(FmReceiver.FM_RX_UNMUTE);
                //open A2DP device firstly
                if (!startA2dp())
                    openFmAudio();
                mReceiver.EnableSlimbus(ENABLE_SLIMBUS_DATA_PORT);
                if (result) {
                    dbManager.putMuteStatus(sharedPrefs, false);
                    mIsMuted = false;
                }
            }
        } else {
            return true;
        }
        return result;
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

    @Override
    public boolean enableRDS() {
        boolean result = false;
        if (mReceiver != null) {
            // Auto AF jumping is enabled at the same time; its result is only logged and does not
            // affect the returned value.
            result = mReceiver.registerRdsGroupProcessing(15);
            boolean bStatus = enableAutoAF( true);
            LogUtils.d(TAG, "enableAutoAF done, bStatus now is : %b and the result is : %b", bStatus, result);
            // The RDS setting is saved and the flag set only when group processing was registered.
            if (result) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                FMDataOperator dbManager = new FMDataOperator(mContext);
                dbManager.putrdsEnable(sharedPrefs, true);
                mIsRdsEnabled = true;
            }
        }
        LogUtils.w(TAG, "RegisterRdsGroupProcessing in Qcom, and result: %b", result);
        // RDS caches are cleared even when there is no receiver.
        initRdsInfo();
        return result;
    }

    @Override
    public boolean disableRDS() {
        boolean result = false;
        if (mReceiver != null) {
            result = mReceiver.registerRdsGroupProcessing(0);
            boolean bStatus = enableAutoAF(false);
            LogUtils.d(TAG, "enableAutoAF(false) done, bStatus now is : %b and result is : %b", bStatus, result);
            if (result) {
                // While mIsRDSdisableByPoweroff is set, the saved RDS setting is left as it was.
                // The flag is one-shot and is cleared after each successful disable.
                if ( !mIsRDSdisableByPoweroff) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    FMDataOperator dbManager = new FMDataOperator(mContext);
                    dbManager.putrdsEnable(sharedPrefs, false);
                }
                mIsRDSdisableByPoweroff = false;
                mIsRdsEnabled = false;
            }
        }
        return result;
    }

    @Override
    public boolean isRDSEnabled() {
        return mIsRdsEnabled;
    }

    @Override
    public String getRdsPS() {
        return (mRdsPs == null) ? "" : mRdsPs;
    }

    @Override
    public int[] getRdsAF() {
        // May return null when no AF list has been received since the last reset.
        return mRdsAf;
    }

    @Override
    public String getRdsRT() {
        return (mRdsRt == null) ? "" : mRdsRt;
    }

    /**
     * open fm audio.
     */
    private void openFmAudio() {
        LogUtils.i(TAG, "AR-DBG: openFmAudio isSpeaker=" + mIsSpeakerEnabled);
        // The speaker force-use is applied again before the FM device is connected, so routing
        // follows mIsSpeakerEnabled.
        if (mIsSpeakerEnabled)
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);
        else
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
        // SDK 23 and later call the device-attributes form directly. Older releases reach the
        // three-argument method through reflection, and any failure there is only printed.
        if (Build.VERSION.SDK_INT >= 23) {
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(DEVICE_OUT_FM, "", ""),
                    AudioSystem.DEVICE_STATE_AVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
        } else {
            reflectionAudioSystem(DEVICE_OUT_FM, AudioSystem.DEVICE_STATE_AVAILABLE, "");
        }
    }

    /**
     * reflection Audio System.
     *
     * @param device
     *            the audio device
     * @param state
     *            the state
     * @param device_address
     *            the device address
     */
    private void reflectionAudioSystem(int device, int state, String device_address) {
        try {
            // Looks up the public static setDeviceConnectionState(int, int, String) by name and
            // invokes it with a null target because it is static. Each of the four exceptions is
            // only printed, so the caller cannot tell whether it worked.
            Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
            Class<?>[] argsClass = new Class[] { int.class, int.class, String.class };
            Method setDeviceConnectionState = audioSystemClass.getMethod(
                    "setDeviceConnectionState",
                    argsClass);
            setDeviceConnectionState.invoke(null, device, state, device_address);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * close fm audio.
     */
    private void closeFmAudio() {
        // Uses the same API-level split as openFmAudio, but marks the FM device unavailable.
        if (Build.VERSION.SDK_INT >= 23) {
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(DEVICE_OUT_FM, "", ""),
                    AudioSystem.DEVICE_STATE_UNAVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
        } else {
            reflectionAudioSystem(DEVICE_OUT_FM, AudioSystem.DEVICE_STATE_UNAVAILABLE, "");
        }
        if (mIsSpeakerEnabled) {
        }
    }

    /**
     * check the analog mode support.
     *
     * @return true,if support the analog mode; false, otherwise
     */
    private boolean isAnalogModeSupported() {
        return mIsAnalogModeSupported;
    }

    /**
     * check whether the analog path is enabled.
     *
     * @return true, if analog mode is enable; false, otherwise
     */
    public boolean isAnalogModeEnabled() {
        return mIsAnalogPathEnabled;
    }

    /**
     * set the audio path.
     *
     * @param analogMode
     *            the analog mode
     * @return true, if set success; false, otherwise
     */
    private boolean setAudioPath(boolean analogMode) {
        // Returns true only when the path really changed. The checks run in order: no receiver,
        // already in the requested mode, analog unsupported, then digital path forced by
        // hw.fm.digitalpath; each returns false without a change.
        boolean changed = false;

        if (mReceiver == null) {
            return changed;
        }

        if (isAnalogModeEnabled() == analogMode) {
            LogUtils.d(TAG, "Analog Path already is set to : %b", analogMode);
            return changed;
        }

        if ( !isAnalogModeSupported()) {
            LogUtils.d(TAG, "Analog Path is not supported ");
            return changed;
        }

        if (SystemProperties.getBoolean("hw.fm.digitalpath", false)) {
            return changed;
        }
        boolean state = false;
        // When ro.tct.device matches the checked name, setAnalogMode is always given false,
        // whatever the caller requested.
        if (SystemProperties.get("ro.tct.device").equals("scribe5")) {
            state = mReceiver.setAnalogMode(false);
        } else {
            state = mReceiver.setAnalogMode(analogMode);
        }
        if ( !state) {
            LogUtils.d(TAG, "Error in toggling analog/digital path : %b", analogMode);
        } else {
            // On success the flag takes analogMode, the value the caller requested.
            mIsAnalogPathEnabled = analogMode;
            changed = true;
        }

        return changed;
    }

    /**
     * wait for EnableSlimbus event.
     *
     * @return true, if wait for event successfuly.
     */
    private boolean waitForEvent() {
        boolean status = false;
        synchronized (mEventWaitLock) {
            LogUtils.d(TAG, "waiting for event");
            try {
                // The flag is checked before waiting, so a notify that came before this point is
                // not lost. There is a single timed wait; the flag is checked again afterwards, so
                // a timeout or early wake-up without the event returns false.
                if ( !mEventReceived) {
                    mEventWaitLock.wait(RADIO_TIMEOUT);
                }
                if (mEventReceived)
                    status = true;
            } catch (IllegalMonitorStateException e) {
                LogUtils.d(TAG, "Exception caught while waiting for event");
                e.printStackTrace();
            } catch (InterruptedException ex) {
                LogUtils.d(TAG, "Exception caught while waiting for event");
                ex.printStackTrace();
            }
            return status;
        }
    }

    /**
     * init the RDS info.
     */
    private void initRdsInfo() {
        // Clears all three RDS caches; the getters then report empty strings or a null AF list
        // until new data arrives.
        mRdsPs = null;
        mRdsRt = null;
        mRdsAf = null;
    }

    @Override
    public boolean isBluetoothHeadsetInUse() {
        boolean res = false;
        if (mA2dpAdapter != null) {
            // Only a connected A2DP profile counts as in use; a null adapter is logged and
            // reported as false.
            int a2dpState = mA2dpAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            if (BluetoothA2dp.STATE_CONNECTED == a2dpState) {
                res = true;
            }
        }else {
            LogUtils.e(TAG, "isBluetoothHeadsetInUse: bluetooth adapter is null");
        }
        return res;
    }

    @Override
    public boolean isA2dpAvailable() {
        // A2DP counts as available exactly when a headset is connected.
        return isBluetoothHeadsetInUse();
    }

    /**
     * start A2dp.
     *
     * @return true, if start A2data successfully.
     */
    public boolean startA2dp() {
        // Declines, returning false, when the HAL handles A2DP itself, no headset is connected, or
        // the analog path is active; callers then connect the FM device. A repeat call while
        // sinking returns true, because startRecordSink does nothing then.
        if (mA2dpDeviceSupportInHal || !isA2dpAvailable() || isAnalogModeEnabled()) {
            return false;
        }
        startRecordSink();
        mOverA2DP = true;
        return true;
    }

    @SuppressWarnings("unused")
	private boolean startA2dpImpl() {
        if ( !mOverA2DP) {
            mA2dpRecorder = new MediaRecorder();
            if (mA2dpRecorder == null) {
                return false;
            }
            try {
                mA2dpRecorder.setAudioSource(MediaRecorder.AudioSource.RADIO_TUNER);
                mA2dpRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
                mA2dpRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

                File sampleDir = new File(mContext.getFilesDir().getAbsolutePath());

                try {
                    mA2DPSampleFile = File.createTempFile(
                            "FMRecording",
                            ".3gpp",
                            sampleDir);
                } catch (IOException e) {
                    LogUtils.e(
                            TAG,
                            e,
                            "Not able to access Phone's internal memory because of an IOException occurred.");
                    return false;
                }
                mA2dpRecorder.setOutputFile(mA2DPSampleFile
                        .getAbsolutePath());
                mA2dpRecorder.prepare();

                mA2dpRecorder.start();
            } catch (Exception e) {
                mA2dpRecorder.reset();
                mA2dpRecorder.release();
                mA2dpRecorder = null;
                return false;
            }
        }
        return true;
    }

    /**
     * stop A2dp.
     *
     * @return true, if stop A2dp successfully.
     */
    public boolean stopA2dp() {
        // Returns false when audio was not going through the sink, which tells callers to
        // disconnect the FM device themselves.
        if ( !mOverA2DP) {
            return false;
        }
        mOverA2DP = false;
        stopRecordSink();
        return true;
    }

    @SuppressWarnings("unused")
	private void stopA2dpImpl() {
        if (mA2dpRecorder != null) {
            if (mA2DPSampleFile != null) {
                try {
                    mA2DPSampleFile.delete();
                } catch (Exception e) {
                    LogUtils.e(TAG, e, "Not able to delete file because of an exception occurred when stopA2dp.");
                }
            }
            try {
                mA2dpRecorder.stop();
                mA2dpRecorder.reset();
                mA2dpRecorder.release();
                mA2dpRecorder = null;
            } catch (Exception e) {
                LogUtils.e(TAG, e, "Stop failed because of an exception occurred when stopA2dp.");
            }
        }
    }

    @Override
    public void onA2dpConnectent(boolean a2dpConnected) {
    }

    /**
     * handle A2dp connection.
     *
     * @param bA2dpConnected
     *            true if an A2DP device is connected, false if it was removed.
     *            It's used to decide open A2DP for FM or stop A2DP for FM .
     */
    @Override
    public void handleA2dpConnection(boolean bA2dpConnected) {
        // The nested if has no braces, so the whole branch runs only while the analog path is off.
        // A connection while already on A2DP, and any event in analog mode, change nothing.
        if ( !isAnalogModeEnabled())
            //when analog mode is enabled, A2dp device is not used
            if (bA2dpConnected && !mOverA2DP) {
                // On connect, the FM output device is disconnected before the sink starts, so
                // audio does not play on both paths at once.
                closeFmAudio();
                startA2dp();
            } else if ( !bA2dpConnected) {
                // On disconnect, either the sink is stopped or the FM device is disconnected, and
                // then the FM device is connected again.
                if (mOverA2DP)
                    stopA2dp();
                else
                    closeFmAudio();
                openFmAudio();
            }
    }

    @Override
    public void onSeekComplete() {
    }

    @Override
    public void onSearchListComplete() {
    }

    @Override
    public void closeDevice() {
        if (mA2dpAdapter != null) {
            // Hands back the A2DP proxy kept by mProfileListener, which may still be null.
            mA2dpAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
        } else {
            LogUtils.e(TAG, "closeDevice: bluetooth adapter is null");
        }
        // createRecordSinkThread is called only from the constructor, so after this the sink
        // thread no longer copies audio.
        exitRecordSinkThread();
    }

	@Override
	public boolean isRDSsupport() {
		return true;
	}

	@Override
	public int rdsset(boolean aRdson) {
		return 0;
	}

	@Override
	public short readrds() {
		return 0;
	}

	@Override
	public int activeAF() {
		return 0;
	}

	@Override
	public String getMtkRdsPS() {
		return null;
	}

	@Override
	public String getMtkRdsRT() {
		return null;
	}

    @Override
    public boolean enableAutoAF( boolean aEnable) {
        boolean bCommandSent = false;
        if (mReceiver != null) {
            LogUtils.d(TAG, "Qcom device setAutoAF enable: %b", aEnable);
            try {
                // A NullPointerException from the receiver is caught and reported as false; with
                // no receiver the method also returns false.
                bCommandSent = mReceiver.enableAFjump( aEnable);
            } catch (NullPointerException e) {
                LogUtils.e(TAG, e, "The enableAF throw a NullPointerException");
                bCommandSent = false;
            }
        }
        return bCommandSent;
    }

    class RecordSinkThread extends Thread {
        /**
         * Counts reads since the sink last started; the idle branch resets it so each start
         * discards its first reads again.
         */
        private int mCurrentFrame = 0;

        private boolean isAudioFrameNeedIgnore() {
            return mCurrentFrame < AUDIO_FRAMES_COUNT_TO_IGNORE;
         }


        @SuppressWarnings("finally")
        public void run() {
            try {
                // The buffer size matches the value used to build the AudioRecord, so each read
                // fills at most one buffer.
                byte[] buffer = new byte[FM_RECORD_BUF_SIZE];
                int size;
                while ( !Thread.interrupted()) {
                    if ( !isRecordSinking()) {
                        mCurrentFrame = 0;
                        releaseAudioTrackSink();
                        // The flag is checked again under the lock before waiting. startRecordSink
                        // sets the flag before notifying under the same lock, so a start between
                        // the two checks is not missed.
                        synchronized (mRecordSinkLock) {
                            if ( !isRecordSinking()) {
                                mRecordSinkLock.wait();
                            }
                        }
                        // Goes back to the top of the loop, which checks for an interrupt and the
                        // flag again before using the record/track pair.
                        continue;
                    }
                    // The pair is started lazily here, on the first active pass after
                    // startRecordSink built it.
                    if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                        mAudioRecord.startRecording();
                    }
                    if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                        mAudioTrack.play();
                    }
                    size = mAudioRecord.read(buffer, 0, FM_RECORD_BUF_SIZE);
                    // The first AUDIO_FRAMES_COUNT_TO_IGNORE reads are dropped: with 3, reads 1 to
                    // 3 are thrown away and writing begins with read 4.
                    if (isAudioFrameNeedIgnore()) {
                        mCurrentFrame++;
                        continue;
                    }
                    if (size > 0) {
                        // The flag is checked again after the blocking read, so data read after a
                        // stop is not written.
                        if (isRecordSinking()) {
                            mAudioTrack.write(buffer, 0, size);
                        }
                    } else {
                        // A zero or negative read result is only logged, and the loop continues
                        // with the next read.
                        LogUtils.i(TAG, "RecordSinkThread read data from AudioRecord error size: %d", size);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during the idle wait, normally from exitRecordSinkThread, ends the
                // thread; the finally block still releases any active record or track.
                LogUtils.e(TAG, e, "RecordSinkThread.run, thread is interrupted, need exit thread");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                releaseAudioTrackSink();
            }
        }
    }
}
