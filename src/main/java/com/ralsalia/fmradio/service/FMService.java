/*
 * Runs the FM radio as a service: it owns the FMDevice, turns numbered actions posted to an
 * FMMessenger into device calls, and pushes results and status codes back to the connected
 * clients. Widgets, notification buttons, media buttons and system events (headset, Bluetooth,
 * airplane mode, calls, audio focus, alarms) all post actions to the messenger's local binder, and
 * mOnActionListener dispatches them to the on... handlers. Those handlers share fields such as
 * mStatusFrequency, the seek flags and mIsStartNeededAfterLoss. They save the power flag and
 * frequency through FMDataOperator and refresh the foreground notification and the widget.
 * onCreate must run first, because it builds the handler thread, messenger, device, media session
 * and data operator that every other path uses.
 */
package com.ralsalia.fmradio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mediatek.fmradio.FMRadioUtils;
import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.device.FMDevice;
import com.ralsalia.fmradio.device.FMDeviceImpl;
import com.ralsalia.fmradio.device.FMDeviceListener;
import com.ralsalia.fmradio.messenger.FMMessenger;
import com.ralsalia.fmradio.provider.FMContentUri;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.ui.FMActivity;
import com.ralsalia.fmradio.ui.FMChannelBean;
import com.ralsalia.fmradio.utils.LogUtils;
import com.ralsalia.fmradio.utils.VersionUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class FMService extends FMServiceBase {

    /**
     * Handled by mStopNotificationReceiver, which removes the notification only while mHasCalls is
     * true.
     */
    public static final String STOP_NOTIFICATION_ACTION = "com.ralsalia.fmradio.service.StopNotification";
    /**
     * Message codes for mediaButtonHandler: a second hook broadcast within 600 ms replaces a
     * pending SINGLE_PRESS with a DOUBLE_PRESS.
     */
    static final int SINGLE_PRESS = 1;
    static final int DOUBLE_PRESS = 2;
    public static final String ACTION_REGISTERMEDIABUTTON = "com.ralsalia.fmradio.FMService.REGISTERMEDIABUTTON";
    public static final String WIDGET_UPDATE_STATION_ACTION = "com.ralsalia.fmradio.service.widgetUpdateStation";
    private static final String MINIAPP_UPDATE_STATION_ACTION = "com.jrd.FMRadio.service.miniappUpdateStation";
    /**
     * Explicit target of the notification buttons' PendingIntents, so a tap comes back to
     * onStartCommand with a widget action.
     */
    public static final ComponentName SERVICE_COMPONENT_NAME = new ComponentName("com.ralsalia.fmradio.bb", FMService.class.getName());
    HandlerThread mHandlerThread;
    /**
     * Static and rebuilt in every onCreate; its local binder receives every postActionToLocal
     * call, and its broadcast methods reach all connected clients.
     */
    private static FMMessenger mMessenger = null;
    /**
     * Static so that the static isPowerOn and the stub can read it; stays null when FMDeviceImpl
     * cannot create a device, which is why most readers null-check it.
     */
    private static FMDevice mDevice = null;
    /**
     * The remote that started the latest seek or seek all; the device listener callbacks answer it
     * because they get no remote of their own. onAbortSeek clears it.
     */
    private IBinder mPendingRemote = null;
    /**
     * Set by action 11 (interrupt); while true, powerOff skips setServiceInUse(false).
     */
    private boolean mInterrupted = false;
    private boolean mIsHeadsetPlugged = false;
    /**
     * Created on first use by handWidgetUpdate and dropped when the widget is disabled or the
     * service is destroyed.
     */
    private FMMiniAppProcessor mMiniAppProcessor = null;
    /**
     * True from ringing or off-hook until idle; it blocks powerOn, forces onActionMute to mute and
     * makes updateNotification return early.
     */
    private boolean mHasCalls = false;
    private boolean mIsAirplaneModeOn = false;
    public static final String FM_STATE_FLAG = "lockscreen_fmradiostate";
    private static final String EXTRA_GUEST_ENABLE = "guest_enable";
    private static final String GUEST_MODE_INTENT = "com.ralsalia.guestmode.ACTION_GUESTMODE_STATUS_CHANGE";
    /**
     * Last tuned frequency: loaded from the stored last frequency in onCreate, set by
     * onSetFrequency and by seek completion, and written back with every power status update and
     * in onDestroy.
     */
    private int mStatusFrequency = Utils.DEFAULT_OTNER_FREQUENCY;
    private static final String KEY_GUEST_MODE = "persist.security.guestmode";
    /**
     * Read once when the class loads; later changes arrive only through GuestModeReceiver.
     */
    public static boolean sIsGuestModeEnable = 1 == SystemProperties.getInt(KEY_GUEST_MODE, 0);
    private final BroadcastReceiver mGuestModeReceiver = new GuestModeReceiver();
    /**
     * RDS state captured when airplane mode forces a power off; the next power-on action posts an
     * RDS enable when it is true.
     */
    private boolean mSaveRdsStatusBeforeAirMode = false;
    private String mDefaultName;
    /**
     * Set only when the alarm listener muted the radio itself, so ALARM_DONE never unmutes a radio
     * the user had muted.
     */
    private boolean mutedByAlarm = false;
    /**
     * True while powerOn's receivers are registered, so that powerOff unregisters them once and
     * only after a successful registration path.
     */
    private boolean mRegisterReceiverFlag = false;
    /**
     * Bit masks tested against the value returned by mDevice.readrds() in the RDS thread.
     */
    public static final int RDS_EVENT_PROGRAMNAME = 0x0008;
    public static final int RDS_EVENT_AF = 0x0080;
    public static final int RDS_EVENT_LAST_RADIOTEXT = 0x0040;
    private boolean mA2dpConnected = false;
    /**
     * mIsSeekInProgress covers a single seek and mIsSeekAllInProgress a full scan; while either is
     * set, widget, favourite and hook actions only show a toast.
     */
    private boolean mIsSeekInProgress = false;
    private boolean mIsSeekAllInProgress = false;

    public static final String ACTION_HEADSETHOOK = "com.ralsalia.fmradio.FMService.HEADSETHOOK";

    /*
     * The station tuned when the service is started in mini test mode
     */
    private static final int MINI_TEST_STATION = 103600;

    private final IBinder mFMServiceStub = new FMServiceStub(this);
    private final IBinder mBinder = new ServiceBinder();

    private Toast mToast = null;
    private Intent mTmpIntent = null;
    /**
     * Static time of the last accepted widget or notification action; onStartCommand drops actions
     * that arrive within 800 ms of it.
     */
    private static long lastClickTime = 0;

    /**
     * Keeps a second favourite task from starting while one is still running; every end of the
     * AsyncTask clears it.
     */
    private boolean mIsProcessingFavorite = false;
    FMDataOperator dbManager;
    private boolean mMiniTest = false;
    /**
     * Event time of the last counted hook press; handleMediaButtonUp compares against it to flag a
     * second press within 800 ms.
     */
    private static long mLastClickTime = 0;
    private AudioManager mAudioManager;
    /**
     * Message codes for mHandler; MSG_REGIST_PHONE_STATE_LISTNER is sent from onCreate so that
     * phone state registration runs after onCreate returns.
     */
    public static final int MSG_MUTE_RADIO = 0;
    public static final int MSG_SET_CALLSTATE = 1;
    public static final int MSG_MUTE_MTKRADIO = 2;
    public static final int MSG_POWER_ON = 3;
    private static final int MSG_UPDATE_WIDGET = 4;
    public static final int MSG_REGIST_PHONE_STATE_LISTNER = 5;
    private MediaSession mSession;
    private RemoteControlClient mRemoteControlClient;
    /**
     * Set when focus is lost or a call starts while the radio is on and unmuted; a later focus
     * gain or call end then posts interrupt false to resume. An explicit unmute clears it.
     */
    private boolean mIsStartNeededAfterLoss = false;
    private boolean mHasAudioFocus = false;
    /**
     * Only decides whether powerOn shows the antenna toast when no wired headset is plugged;
     * setStartFlagForHeadset changes it.
     */
    private boolean mIsStartNeededAfterPlugged = true;
    private boolean isStoppedByUser = false;
    /**
     * Set by powerOn and backStaged(). Below Android O, powerOn refuses while it is true. While it
     * is false, powerOff calls the device even if it is already off. powerOff clears it only while
     * audio focus is held.
     */
    private boolean isBackStaged = false;
    private ComponentName mediaButtonReceiver;
    private static final String NOTIFICATION_CHANNEL_FM = "fmservice_nf_channel_01";
    /**
     * The same id is used by every startForeground and by stopNotification, so each update
     * replaces the one ongoing notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Forces media output to the speaker or back to the default routing; it is only called with
     * false, from mSpeakerDisableTask after audio focus is lost.
     */
    private void setForceSpeaker(boolean isSpeaker) {
        int forcedUseForMedia = AudioSystem.FORCE_NONE;
        LogUtils.i(TAG, "AR-DBG: setForceSpeaker isSpeaker=" + isSpeaker);

        if (isSpeaker) {
            forcedUseForMedia = AudioSystem.FORCE_SPEAKER;
        }

        AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, forcedUseForMedia);
    }

    /**
     * Handles actions 6 (mute) and 11 (interrupt); the parameter is the wanted mute state, true to
     * mute.
     */
    private void onActionMute(IBinder remote, Object parameter) {
        if (mDevice == null) {
            mDevice = getFMDevice();
        }

        // Unmuting a powered, muted radio first asks for audio focus again, so sound resumes with
        // focus held; a failed request is only logged and the unmute still goes ahead.
        if (isFMPowerOn() && isMuted() && !((boolean) parameter)) {
            if (mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                LogUtils.d(TAG, "440 Power on failed! Request audio focus failed");
            }
        }
        LogUtils.i(TAG, "mIsCallInProgress = %b, mHasCalls = %b, para = %b",
                mIsCallInProgress, mHasCalls, (boolean) parameter);

        // On MTK devices mute is carried out as power: mute true powers off and mute false powers
        // on. Elsewhere the device is muted, and it is always muted while a call is active,
        // whatever was asked.
        if (isMTKPlatform()) {
            onPowerOn(remote, !(boolean) parameter);
        } else {
            if (mHasCalls) {
                onMute(remote, true);
            } else {
                onMute(remote, (boolean) parameter);
            }
        }
        // An explicit unmute means nothing is left to resume after a loss, so the pending auto
        // start is dropped.
        if (!(boolean) parameter) {
            mIsStartNeededAfterLoss = false;
        }
    }

    /**
     * True when FMDeviceImpl selected the MTK chip; several paths use it for MTK-only behaviour
     * (mute as power, RDS polling thread, A2DP handling).
     */
    private boolean isMTKPlatform() {
        return FMDeviceImpl.FM_MTK == FMDeviceImpl.mCurrentFM;
    }

    /**
     * Returns the cached mStatusFrequency rather than asking the device, so it works while powered
     * off and is what the notification shows.
     */
    public int getCurrentStation() {
        return mStatusFrequency;
    }

    /**
     * Registers the media button receiver through the legacy AudioManager call; a missing audio
     * service is only logged.
     */
    public void registerMediaButtonService() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            LogUtils.i(TAG, "Power on failed! Get audio service failed");
        } else {
            am.registerMediaButtonEventReceiver(
                    new ComponentName(this.getPackageName(), FMMediaButtonReceiver.class.getName()));
        }

    }

    /**
     * Needs mSession, which onCreate creates; it points the session's media button PendingIntent
     * at FMMediaButtonReceiver.
     */
    public void registerMediaButtonReceiver() {
        mediaButtonReceiver = new ComponentName(getPackageName(), FMMediaButtonReceiver.class.getName());
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        i.setComponent(mediaButtonReceiver);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        LogUtils.i(TAG, "registerMediaButtonReceiver");
        mSession.setMediaButtonReceiver(pi);
    }

    /**
     * Relies on mAudioManager, first set by isHeadsetPlugged in onCreate, and on
     * mediaButtonReceiver, which is only set by registerMediaButtonReceiver.
     */
    public void unRegisterMediaButtonReceiver() {
        mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        mAudioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
    }

    /**
     * Called 600 ms after a lone hook press. The extras_headset_hook value set by
     * handleMediaButtonUp decides between stepping to a saved channel and toggling playback.
     */
    private void handleSinglePress(Intent intent) {
        // Radio off while the activity has started: post power on and unmute, then a tune, which
        // the messenger receives after the power action.
        if (!isFMPowerOn() && FMActivity.mFMstart) {
            postActionToLocal(0, true);
            postActionToLocal(6, false);
            // extra is 1 when the media button was pressed again within 800 ms
            int extra = intent.getIntExtra("extras_headset_hook", 0);
            if (extra == 1) {
                int freq = Utils.getDefaultFreq(this);
                // Direction 1 asks for the saved channel after the current frequency, as in
                // tuneNextSaveChannel; -1 means none is saved, so the default frequency stays.
                int idkey = dbManager.getRoundPosition(mStatusFrequency, extra);
                if (idkey != -1) {
                    freq = dbManager.getFrequency(idkey);
                }
                postActionToLocal(1, freq);
            } else if (FMActivity.dbManager != null) {
                postActionToLocal(1, FMActivity.dbManager.getLastFreq(FMActivity.mSharedPrefs));
            } else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                postActionToLocal(1, dbManager.getLastFreq(sp));
            }
        } else {
            // Radio already on: a second quick press unmutes and tunes to the next saved channel,
            // based on the device's live frequency rather than mStatusFrequency.
            int extra = intent.getIntExtra("extras_headset_hook", 0);
            if (extra == 1) {
                int freq = Utils.getDefaultFreq(getApplication());
                int idkey = dbManager.getRoundPosition(mDevice.getFrequency(), extra);
                if (idkey != -1) {
                    freq = dbManager.getFrequency(idkey);
                }
                postActionToLocal(6, false);
                postActionToLocal(1, freq);
            } else {
                // A plain press posts power off followed by a mute toggle; !isMuted() is read now,
                // when the actions are posted, not when they run.
                postActionToLocal(0, false);
                postActionToLocal(6, !isMuted());
            }
        }
    }

    /**
     * A double press is treated like the widget's "next saved" button by sending that action
     * through the mini app processor.
     */
    private void handleDoublePress(Intent intent) {
        Intent nextSaved = new Intent(FMMiniAppProcessor.ACTION_WIDGET_NEXTSAVED);
        handWidgetUpdate(nextSaved);
    }

    /**
     * Creates the processor on first use with the messenger's local binder, so mMessenger must
     * already exist from onCreate; every widget intent then goes to onWidgetIntent.
     */
    private void handWidgetUpdate(Intent intent) {
        if (mMiniAppProcessor == null) {
            mMiniAppProcessor = new FMMiniAppProcessor(this, mMessenger.getLocalBinder());
            mMiniAppProcessor.onCreate();
            mMiniAppProcessor.setFMService(this);
        }
        mMiniAppProcessor.onWidgetIntent(this, intent);
    }

    @Override
    protected Class<?> onGetClass() {
        return FMService.class;
    }

    /**
     * @return true, if the device supports RDS
     */
    public boolean isRDSSupported() {
        // Reports false while no device exists, so the callers that start or stop the RDS thread
        // and the rdsset call are all skipped.
        boolean isRDSSupported;

        if (mDevice == null) {
            isRDSSupported = false;
        } else {
            isRDSSupported = mDevice.isRDSsupport();
            LogUtils.d(TAG, "FMRadioService.isRDSSupported: %b", isRDSSupported);
        }

        return isRDSSupported;
    }

    /**
     * Builds everything the later paths use: handler thread, messenger, device, receivers, media
     * session and data operator, then loads the last frequency into mStatusFrequency.
     */
    @Override
    public void onCreate() {

        LogUtils.i(TAG, "app version " + VersionUtils.getVersionNumber(this));
        super.onCreate();
        mDefaultName = getString(R.string.default_name_text);
        // The thread must be started before getLooper, because actions are handled on that looper
        // rather than on the main thread.
        mHandlerThread = new HandlerThread("FMService");
        mHandlerThread.start();
        mMessenger = new FMMessenger(mHandlerThread.getLooper(), mOnActionListener, null, null);
        // The device listener is handed over here, so seek, scan and RDS callbacks can reach this
        // service from the moment the device exists.
        mDevice = new FMDeviceImpl().createFMDevice(this, mDeviceListener);
        if (mDevice == null) {
            LogUtils.w(TAG, "Please check your device, it's not MTK & Qcom.");
        }
        // register guest mode receiver
        final IntentFilter guestModeFilter = new IntentFilter(GUEST_MODE_INTENT);
        registerReceiver(mGuestModeReceiver, guestModeFilter);

        // Besides caching the plug state, this call sets mAudioManager, which onActionMute and
        // unRegisterMediaButtonReceiver use without a null check.
        mIsHeadsetPlugged = isHeadsetPlugged();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(ACTION_REGISTERMEDIABUTTON);
        registerReceiver(mHeadsetMonitor, filter);
        registerReceiver(mAirplaneModeMonitor, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        LogUtils.d(TAG, "sIsGuestModeEnable,oncreate: %b", sIsGuestModeEnable);
        mIsAirplaneModeOn = Utils.isAirplaneModeOn(this);
        LogUtils.d(TAG, "mIsAirplaneModeOn,oncreate: %b", mIsAirplaneModeOn);

        // mHandler was created with the main looper when the service was constructed, so phone
        // state registration runs after onCreate returns.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_REGIST_PHONE_STATE_LISTNER);
        }
        registerReceiver(mHeadsetIntentReceiver, new IntentFilter(ACTION_HEADSETHOOK));
        /**
         * Handle media button key codes through a MediaSession
         */
        ComponentName mediaButtonComponent = new ComponentName(getPackageName(),
                FMMediaButtonReceiver.class.getName());
        // The session gets a PendingIntent broadcast to FMMediaButtonReceiver and the callback
        // mSessionCallback; FLAG_HANDLES_MEDIA_BUTTONS together with setActive(true) makes it
        // receive button events.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonComponent);
        PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mSession = new MediaSession(this, getClass().getName());
        mSession.setCallback(mSessionCallback);
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        mSession.setActive(true);
        Log.e(TAG, "setMediaButtonReceiver");
        mSession.setMediaButtonReceiver(mediaButtonPendingIntent);
        // Created after the receivers are registered but before the last frequency is read;
        // handleSinglePress, onStartCommand and onMute all expect it to be set.
        dbManager = new FMDataOperator(this);
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        mStatusFrequency = dbManager.getLastFreq(sharedPrefs);
        IntentFilter switchUserFilter = new IntentFilter(Intent.ACTION_USER_BACKGROUND);
        switchUserFilter.addAction(Intent.ACTION_USER_FOREGROUND);
        registerReceiver(userSwitcherReceiver, switchUserFilter);
        // Each receiver registered here has a matching unregisterReceiver in onDestroy; an extra
        // registration without a matching removal would leave a receiver registered after the
        // service is destroyed.
        registerStopNotification();
    }

    /**
     * Publishes a playing or paused state with an unknown position; the supported actions are the
     * same in both states, so system media controls always offer play, pause, previous and next.
     */
    private void updatePlaybackState(boolean isPlaying) {
        LogUtils.i(TAG, "MediaSession update playback state   isPlaying = "
                + isPlaying);
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(
                        PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                                | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackState.ACTION_SKIP_TO_NEXT);
        if (isPlaying) {
            stateBuilder.setState(PlaybackState.STATE_PLAYING,
                    PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                    SystemClock.elapsedRealtime());
        } else {
            stateBuilder.setState(PlaybackState.STATE_PAUSED,
                    PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                    SystemClock.elapsedRealtime());
        }
        mSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Turns a button release into a hook broadcast or a power request. For example, presses at
     * 1000 ms and 1500 ms differ by 500 < 800, so the second carries extra 1 and resets the timer
     * to 0; a third at 2000 ms counts as a new first press.
     */
    private void handleMediaButtonUp(Context context, KeyEvent keyEvent) {
        Intent intentHeadsetHook = new Intent(ACTION_HEADSETHOOK);
        long eventTime = keyEvent.getEventTime();
        int repeatCount = keyEvent.getRepeatCount();
        Log.i("FMMediaButtonReceiver", " ==mLastClickTime " + mLastClickTime);
        // Only the first event of a held key is counted; auto-repeated events are ignored.
        if (repeatCount == 0) {
            if (eventTime - mLastClickTime < 800) {
                intentHeadsetHook.putExtra("extras_headset_hook",
                        1);
                mLastClickTime = 0;
            } else {
                mLastClickTime = eventTime;
            }

            Cursor cursor = null;
            try {
                // Reads fm_status from the status row with _id 1: status 1 forwards the hook
                // broadcast; any other value, or no row, starts the service with the widget power
                // action instead. A null cursor ends in the catch block.
                cursor = context.getContentResolver().query(
                        FMContentUri.STATUS_URI, null, "_id=1", null,
                        null);
                int statusIndex = cursor
                        .getColumnIndex("fm_status");
                int fmStatus = 0;
                if (cursor.moveToNext()) {
                    fmStatus = cursor.getInt(statusIndex);
                }
                if (fmStatus == 1) {
                    context.sendBroadcast(intentHeadsetHook);
                } else {
                    Intent powerIntent = new Intent(
                            FMMiniAppProcessor.ACTION_WIDGET_POWER);
                    powerIntent.setClass(context, FMService.class);
                    context.startService(powerIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    /**
     * To register the phone state listener.
     */
    private void registPhoneStateListner() {
        // Listens for call state changes and also reads the current state once, so mHasCalls is
        // right straight away; any failure is only printed.
        try {
            mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            /**
             * LISTEN_CALL_STATE: Listen for changes to the device call state.
             */
            if (mTelephonyManager != null) {
                mTelephonyManager.listen(mPhoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
                int callState = mTelephonyManager.getCallState();
                /**
                 * CALL_STATE_RINGING: Device call state: Ringing. A new call arrived and is ringing or waiting. In the latter case, another call is already
                 * active.
                 */
                if (callState == TelephonyManager.CALL_STATE_RINGING /**
                 * CALL_STATE_OFFHOOK: Device call state: Off-hook. At least one call exists that is dialing, active, or on hold, and no calls are ringing or
                 * waiting.
                 */
                        || callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    mHasCalls = true;
                } else {
                    mHasCalls = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the device on demand with the same listener as onCreate; the result may still be
     * null when no supported chip is found.
     */
    public FMDevice getFMDevice() {
        if (mDevice == null) {
            mDevice = new FMDeviceImpl().createFMDevice(this, mDeviceListener);
        }
        return mDevice;
    }

    /**
     * Clients that bind with the FMService action get the IFMService stub; every other bind gets
     * the in-process ServiceBinder that returns this object.
     */
    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return intent.getAction() != null && intent.getAction().equals(
                "com.ralsalia.fmradio.service.FMService")
                ? mFMServiceStub : mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public static boolean isGuestModeEnable() {
        return sIsGuestModeEnable;
    }

    /**
     * Teardown order matters: receivers and the session go first, then RDS and device power, then
     * the saved frequency, and finally the messenger and threads that the earlier steps still use.
     */
    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "FMService destroyied");
        closeToast();
        // Wrapped in try because these receivers are only registered by powerOn and may never have
        // been registered.
        if (mMusicCommandListener != null) {
            try {
                unregisterReceiver(mMusicCommandListener);
            } catch (Throwable e) {
                LogUtils.e(TAG, e, "error occurred when unregisterReceiver mMusicCommandListener");
            }
        }
        if (mAlarmListener != null) {
            try {
                unregisterReceiver(mAlarmListener);
            } catch (Throwable e) {
                LogUtils.e(TAG, e, "error occurred when unregisterReceiver mAlarmListener");
            }
        }

        if (mSession != null) {
            LogUtils.d(TAG, "release session here");

            mSession.setActive(false);
            mSession.release();
        }

        super.onDestroy();

        unregisterReceiver(userSwitcherReceiver);
        unregisterReceiver(mStopNotificationReceiver);

        if (mAudioManager != null) {
            int result = mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                LogUtils.e(TAG, "Abandon audio focus failed");
            }
        }
        // Stores whether the device is in idle (doze) mode at the moment of destruction.
        checkDozeMode();

        unregisterReceiver(mHeadsetMonitor);
        unregisterReceiver(mAirplaneModeMonitor);
        unregisterReceiver(mHeadsetIntentReceiver);
        unregisterReceiver(mGuestModeReceiver);
        // Fetches the telephony manager again if registPhoneStateListner never ran, then stops the
        // call state callbacks.
        try {
            if (mTelephonyManager == null) {
                mTelephonyManager = (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
            }
            mTelephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called before the power off below because setRDS does nothing once the radio is off.
        setRDS(false);

        if (FMDeviceImpl.FM_MTK == FMDeviceImpl.mCurrentFM) {
            if (Utils.getBoolean(this, "def_feature_fmradio_rds_on")
                    && isRDSSupported()) {
                LogUtils.i(TAG, "onDestroy: RDS is supported. Stop the RDS thread.");
                stopRDSThread();
            }
        }

        // Powers off only if still on and tells clients about the new power state before the
        // device is closed.
        if (mDevice != null) {
            if (isFMPowerOn()) {
                LogUtils.i(TAG, "power OFF during destory");
                mDevice.powerOff();
                broadcastStatus(0, isFMPowerOn());
            }

            mDevice.closeDevice();
        }
        // Save last frequency
        dbManager.updateStatus(mStatusFrequency, 0);
        // Runs after every broadcast above, because clients are dropped here; the handler thread
        // is then stopped with quitSafely, which lets the queued messages finish.
        mMessenger.disconnectAll();
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
       if (mMiniAppProcessor != null) {
            mMiniAppProcessor.exitThread();
            mMiniAppProcessor = null;
        }
    }

    /**
     * Handles power, next and previous actions and the widget and notification actions; it returns
     * START_NOT_STICKY, so the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            LogUtils.i(TAG, "onStartCommand: action=" + action);

            if (action != null) {
                // Toggles power: when off, it posts power on and unmute and queues the start-up
                // settings; when on, it posts power off and mute. Both paths then refresh the mini
                // app and the widget.
                if (action.equals("com.ralsalia.fmradio.service.power")) {
                    if (!isFMPowerOn()) {
                        // The mini flag only ever switches test mode on; initOnPowerOn then tunes
                        // MINI_TEST_STATION instead of the stored frequency.
                        boolean mini = intent.getBooleanExtra("mini", false);
                        if (mini) {
                            LogUtils.d(TAG, "onStartCommand() mini is true");
                            mMiniTest = true;
                        }

                        // First of all, note down the power up/down action
                        // into local queue
                        postActionToLocal(0, true);
                        postActionToLocal(6, false);
                        initOnPowerOn();
                    } else {
                        postActionToLocal(0, false);
                        postActionToLocal(6, true);
                    }
                    sendBroadcast(new Intent(
                            MINIAPP_UPDATE_STATION_ACTION));

                    Intent update = new Intent(
                            FMMiniAppProcessor.ACTION_WIDGET_UPDATE);
                    handWidgetUpdate(update);
                }
                // Next and previous are ignored while the radio is off; the frequency broadcast
                // right after the step is read from the device at once, before the posted tune
                // runs.
                if (isFMPowerOn()
                        && action.equals("com.ralsalia.fmradio.service.next")) {
                    tuneNextSaveChannel(1);
                    mMessenger.broadcastAction(1, getFrequency());
                    sendBroadcast(
                            new Intent(MINIAPP_UPDATE_STATION_ACTION));
                }
                if (isFMPowerOn()
                        && action.equals("com.ralsalia.fmradio.service.previous")) {
                    tuneNextSaveChannel(-1);
                    mMessenger.broadcastAction(1, getFrequency());
                    sendBroadcast(new Intent(
                            MINIAPP_UPDATE_STATION_ACTION));
                }

            }

            // Widget disabled: the processor is destroyed and set to null, so the next widget
            // intent creates a new one.
            if (FMMiniAppProcessor.ACTION_WIDGET_DISABLED.equals(action)) {
                if (mMiniAppProcessor != null) {
                    mMiniAppProcessor.onDestroy();
                    mMiniAppProcessor = null;
                }
            } else if (FMMiniAppProcessor.ACTION_WIDGET_LASTSAVED.equals(action)
                    || FMMiniAppProcessor.ACTION_WIDGET_NEXTSAVED.equals(action)
                    || FMMiniAppProcessor.ACTION_WIDGET_POWER.equals(action)
                    || FMMiniAppProcessor.ACTION_WIDGET_UPDATE.equals(action)
                    || FMMiniAppProcessor.ACTION_WIDGET_FORCE_STOP.equals(action)) {
                // While seeking, the step and power buttons only show a toast; update and
                // force-stop still go through.
                if ((mIsSeekInProgress || mIsSeekAllInProgress)
                        && (FMMiniAppProcessor.ACTION_WIDGET_LASTSAVED.equals(action)
                        || FMMiniAppProcessor.ACTION_WIDGET_NEXTSAVED.equals(action)
                        || FMMiniAppProcessor.ACTION_WIDGET_POWER.equals(action))) {
                    showToast(R.string.search_msg);
                } else {
                    // Debounces all other widget actions: with the last accepted action at 10000
                    // ms, one at 10500 ms is dropped (500 < 800) and one at 10900 ms is accepted
                    // and becomes the new reference.
                    long thisEventTime = System.currentTimeMillis();
                    if ((thisEventTime - lastClickTime) < 800) {
                        LogUtils.i(TAG, "Click too fast!");
                    } else {
                        lastClickTime = thisEventTime;
                        handWidgetUpdate(intent);
                    }
                }

            } else if (FMMiniAppProcessor.ACTION_WIDGET_ADD_FAVORITE.equals(action)) {
                if (mIsSeekAllInProgress || mIsSeekInProgress) {
                    Toast.makeText(this, R.string.search_msg, Toast.LENGTH_SHORT).show();
                } else {
                    // The selection restricts the cursor to channels with a favourite image;
                    // markFavoriteChannel resets it to null before its own lookup.
                    dbManager.setSelection("channelImage!=0");
                    Cursor cr = dbManager.getCursor(this);

                    int starImageId = dbManager.getStarImageId(this, mStatusFrequency);
                    boolean isMark = starImageId != 0;

                    try {

                        // At most six favourites: with six already marked, adding the current
                        // unmarked station only shows a toast, while removing a marked one is
                        // still allowed.
                        if ((cr.getCount()) >= 6 && !isMark && isHeadsetPlugged() && isFMPowerOn()) {
                            if (mToast == null) {
                                mToast = Toast.makeText(this,
                                        getResources().getString(
                                                R.string.favorite_outsize_notify),
                                        Toast.LENGTH_SHORT);
                            }
                            mToast.cancel();
                            mToast = Toast.makeText(this,
                                    getResources().getString(
                                            R.string.favorite_outsize_notify),
                                    Toast.LENGTH_SHORT);
                            mToast.show();
                        }
                        // The favourite is toggled only with headset and power on and no task
                        // running; the intent is kept in mTmpIntent so onPostExecute can send it
                        // back to the widget.
                        if ((!mIsProcessingFavorite && isHeadsetPlugged() && isFMPowerOn())
                                && (cr.getCount() < 6 || isMark)) {
                            mTmpIntent = intent;

                            markFavoriteChannel();
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, e, "onStartCommand().Cursor throws exception");
                    } finally {
                        if (cr != null) {
                            cr.close();
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Queues the start-up settings after the power-on and unmute actions: audio mode, RDS enable
     * (skipped when the product system property matches one value), then a single tune or one full
     * scan.
     */
    private void initOnPowerOn() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        postActionToLocal(2, dbManager.getAudioMode(sp));
        if (!(SystemProperties.get("ro.tct.product").equals("ningbo"))) {
            postActionToLocal(8, dbManager.getrdsEnable(sp));
        }

        LogUtils.d(TAG, "initOnPowerOn() mMiniTest = %b", mMiniTest);
        // Test mode wins over everything else; otherwise the auto scan flag causes one scan and is
        // cleared first, so later power-ons tune the last frequency.
        if (mMiniTest) {
            postActionToLocal(1, MINI_TEST_STATION);
        } else if (dbManager.autoSeekAllChannels(sp)) {
            // Seek all channels only once
            dbManager.setAutoSeekAllChannels(sp, false);
            postActionToLocal(5, null);
        } else {
            postActionToLocal(1, dbManager.getLastFreq(sp));
        }
    }

    /**
     * Toggles the favourite mark of the current frequency on a background task, using the
     * frequency captured when the call starts, not when the task runs.
     */
    private void markFavoriteChannel() {
        final int freq = mStatusFrequency;
        mIsProcessingFavorite = true;
        new AsyncTask<Integer, Void, FMChannelBean>() {

            @Override
            protected FMChannelBean doInBackground(Integer... params) {

                dbManager.setSelection(null);
                FMChannelBean channel = dbManager
                        .getChannel(params[0].intValue());
                if (channel != null) {
                    // An existing channel has its image switched between 0 (not a favourite) and
                    // the favourite icon; a missing channel is inserted already marked.
                    if (channel.getChannel_image() != 0) // mark icon for favorite
                    {
                        channel.setChannel_image(0);
                    } else {
                        channel.setChannel_image(R.drawable.icon_favorite);
                    }
                    dbManager.updateChannel(channel);// if the channel exists, update!

                } else {
                    channel = new FMChannelBean();
                    channel.setFrequency(params[0].intValue());
                    channel.setChannel_image(R.drawable.icon_favorite);
                    // The new name is the default name plus the highest channel number plus 1, or
                    // 1 when there is none. With the highest number 9 the suffix is " 10"; if that
                    // name reaches 21 characters, " 9" is used instead.
                    long number = dbManager.getMaxChannelNumber();

                    if (number != -1) {
                        number += 1;
                    } else {
                        number = 1;
                    }

                    String channelName = mDefaultName + " " + number;

                    if (channelName.length() >= 21) {
                        channelName = mDefaultName + " " + (number - 1);
                    }

                    channel.setChannel_name(channelName);
                    int maxID = dbManager.getMaxID();
                    LogUtils.d(TAG, "maxID = %d", maxID);
                    // The id is the highest id plus 1, or 1 for an empty table; a failed insert is
                    // only logged, and the unsaved bean is still returned.
                    channel.setId(maxID > -1 ? maxID + 1 : 1);
                    try {
                        dbManager.insertChannel(channel);
                    } catch (SQLException e) {
                        LogUtils.e(TAG, e, "Insert channel error,Exception happened");
                        e.printStackTrace();
                    }
                }

                return channel;
            }

            @Override
            protected void onPostExecute(FMChannelBean result) {
                boolean isMark = false;
                if (result.getChannel_image() == 0) {
                    isMark = false;
                    showToast(R.string.toast_channel_deleted);
                } else {
                    isMark = true;
                    showToast(R.string.toast_channel_added);
                }
                // Tell the widget whether the current station is marked
                mTmpIntent.putExtra("isMarked", isMark);
                handWidgetUpdate(mTmpIntent);

                mIsProcessingFavorite = false;
            }

            @Override
            protected void onCancelled(FMChannelBean result) {
                mIsProcessingFavorite = false;

                super.onCancelled(result);
            }

            @Override
            protected void onCancelled() {
                mIsProcessingFavorite = false;

                super.onCancelled();
            }

        }.execute(freq);
    }

    /**
     * Cancels any toast still showing, so repeated messages replace each other instead of queueing
     * up.
     */
    private void showToast(int strId) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, strId, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * FMRadio RDS
     *
     * @param on set rds on
     * @return -1 if FM is off or RDS is not available, otherwise the device result
     */
    private int setRDS(final boolean on) {
        // Returns -1 when the radio is off or RDS is unsupported. When powered it also clears the
        // shown programme name and radio text by broadcasting empty status 2 and 4.
        int ret = -1;

        if (!isFMPowerOn()) {
            ret = -1;
        } else {
            LogUtils.d(TAG, "FMRadioService.setRDS: %b", on);

            if (mDevice != null && isRDSSupported()) {
                ret = mDevice.rdsset(on);
            }

            broadcastStatus(2, "");
            broadcastStatus(4, "");
            LogUtils.d(TAG, "FMRadioService.setRDS: %d", ret);
        }

        return ret;
    }

    /**
     * Volatile because the polling loop compares itself with this field to decide whether to keep
     * running.
     */
    private volatile Thread mRDSThread = null;
    private boolean mIsRDSThreadExit = false;

    /**
     * Starts the MTK RDS polling thread unless one is already running; the exit flag is reset
     * first, so a request after a stop starts a fresh thread.
     */
    private void startRDSThread() {
        LogUtils.i(TAG, "FMRadioService.startRDSThread");

        mIsRDSThreadExit = false;

        if (mRDSThread != null) {
            LogUtils.w(TAG, "startRDSThread: return as thread exist");
        } else {
            mRDSThread = new Thread() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "RDS Thread run()");

                    // The identity test lets a stopped thread end even after a new start resets
                    // the exit flag: stopRDSThread sets the field to null, so the old thread no
                    // longer equals it.
                    while (!mIsRDSThreadExit && mRDSThread == this) {
                        int iRDSEvents = 0;

                        if (mDevice != null) {
                            iRDSEvents = mDevice.readrds();
                        }

                        if (iRDSEvents != 0) {
                            LogUtils.i(TAG, "mRDSThread: RDSEvents=" + iRDSEvents);
                        }

                        if ((mDevice != null) && mDevice.isRDSEnabled()) {
                            // Each event is tested by its own bit. For example, a readrds result
                            // of 0x48 includes the programme name (0x08) and radio text (0x40)
                            // bits but not AF (0x80), so only the first two blocks broadcast.
                            if (RDS_EVENT_PROGRAMNAME == (iRDSEvents & RDS_EVENT_PROGRAMNAME)) {
                                LogUtils.d(TAG, "RDS_EVENT_PROGRAMNAME");

                                final String rdsPS = mDevice.getMtkRdsPS();

                                if (rdsPS != null && !(rdsPS.trim().isEmpty())) {
                                    broadcastStatus(2, rdsPS);
                                }
                            }
                        }

                        if ((mDevice != null) && mDevice.isRDSEnabled()) {
                            if (RDS_EVENT_LAST_RADIOTEXT == (iRDSEvents & RDS_EVENT_LAST_RADIOTEXT)) {
                                LogUtils.d(TAG, "RDS_EVENT_LAST_RADIOTEXT");

                                final String rdsLastRadioText = mDevice.getMtkRdsRT();

                                if (rdsLastRadioText != null && !(rdsLastRadioText.trim().isEmpty())) {
                                    broadcastStatus(4, rdsLastRadioText);
                                }
                            }
                        }

                        if ((mDevice != null) && mDevice.isRDSEnabled()) {
                            if (RDS_EVENT_AF == (iRDSEvents & RDS_EVENT_AF)) {
                                LogUtils.d(TAG, "RDS_EVENT_AF");

                                // An AF event is ignored during a seek or scan and while powered
                                // off, so polling never retunes in the middle of a search.
                                if (!mIsSeekAllInProgress && !mIsSeekInProgress) {
                                    if (!isFMPowerOn()) {
                                        LogUtils.d(TAG,
                                                "RDSThread. fm is power down, do nothing.");
                                    } else {
                                        int iFreq = mDevice.activeAF();

                                        // The activeAF value is multiplied by 100 before the
                                        // validity check and the comparison with mStatusFrequency;
                                        // only a different, valid result clears the RDS text and
                                        // retunes.
                                        iFreq *= 100;

                                        if (FMRadioUtils.isValidStation(iFreq)) {
                                            if (mStatusFrequency == iFreq) {
                                                LogUtils.d(TAG,
                                                        "RDSThread. the new frequency is the same as current.");
                                            } else {
                                                broadcastStatus(2, "");
                                                broadcastStatus(4, "");

                                                if (!mIsSeekAllInProgress && !mIsSeekInProgress) {
                                                    if (mDevice != null) {
                                                        LogUtils.d(TAG,
                                                                "RDSThread. seek or scan not going, need to tune here");
                                                        mDevice.setFrequency(iFreq);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    LogUtils.d(TAG,
                                            "RDSThread. seek or scan going, no need to tune here");
                                }
                            }
                        }

                        // Polls about twice a second; an interrupt only ends the current sleep,
                        // and the loop conditions decide whether to stop.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    LogUtils.d(TAG, "RDS Thread run()");
                }
            };

            mRDSThread.start();
            LogUtils.i(TAG, "FMRadioService.startRDSThread");
        }
    }

    /**
     * Only signals the thread; it stops after its current sleep, and nothing waits for it.
     */
    private void stopRDSThread() {
        if (mRDSThread != null) {
            mIsRDSThreadExit = true;
            mRDSThread = null;
        }
    }

    /**
     * Handles action 0 and saves the real power state afterwards, so the stored flag matches the
     * device even when the requested change failed.
     */
    private void onPowerOn(IBinder remote, boolean bPowerOn) {
        int flag = 0;
        LogUtils.i(TAG, "onPowerOn: bPowerOn=" + bPowerOn);
        boolean result;

        if (bPowerOn) {
            result = powerOn();
        } else {
            result = powerOff();
        }

        // Result code 1 means success and 2 failure; powerOff always returns true, so a power-off
        // request always reports success.
        mMessenger.postResult(remote, 0, (result) ? 1
                : 2, null);
        // Save current power status
        boolean status = isFMPowerOn();
        LogUtils.i(TAG, " bPowerOn = %b, result = %b, power status = %b",
                bPowerOn, result, status);
        if (status) {
            flag = 1;
        }
        if (dbManager == null) {
            dbManager = new FMDataOperator(this);
        }
        dbManager.updateStatus(mStatusFrequency, flag);

    }

    /**
     * Ignored while the radio is off. The frequency is cached even if the device refused it, then
     * the notification (headset plugged, airplane mode off) and the widget are refreshed.
     */
    private void onSetFrequency(IBinder remote, int frequencyKHz) {
        if (isFMPowerOn()) {

            boolean result = mDevice.setFrequency(frequencyKHz);
            mStatusFrequency = frequencyKHz;// save current frequency
            mMessenger.postResult(remote, 1, result ? 1
                    : 2, null);
          if (isHeadsetPlugged() && !mIsAirplaneModeOn) {
              updateNotification();
           }
            Intent updateWidget = new Intent(
                    FMMiniAppProcessor.ACTION_WIDGET_UPDATE);
            handWidgetUpdate(updateWidget);

        }
    }

    /**
     * Mode 0 turns the speaker off and 1 turns it on; any other mode, or a Bluetooth headset in
     * use, reports failure. Nothing at all is posted while in airplane mode or powered off.
     */
    private void onSetAudioMode(IBinder remote, int mode) {
        LogUtils.i(TAG, "onSetAudioMode mode=" + mode);
        boolean result = false;
        if (!mIsAirplaneModeOn && isFMPowerOn()) { // if airplane mode is not on
            if (mDevice.isBluetoothHeadsetInUse()) {
                // Do not bypass headset when bt headset is connected
                result = false;
            } else {
                switch (mode) {
                    case 0:
                        result = mDevice.disableSpeaker();
                        break;
                    case 1:
                        result = mDevice.enableSpeaker();
                        break;
                    default:
                        break;
                }
            }
            if (result) {
                mMessenger.postResult(remote, 2, 1, null);
                broadcastStatus(5, mode);
            } else {
                mMessenger.postResult(remote, 2, 2, null);
            }
        }
    }

    /**
     * Answers each requested status code in order using the labels in the cases; a null list posts
     * nothing.
     */
    private void onGetStatus(IBinder remote, ArrayList<Integer> statusList) {
        if (statusList != null) {
            for (int status : statusList) {
                switch (status) {
                    case 0: // power
                        boolean isPowerOn = isFMPowerOn();
                        LogUtils.d(TAG,
                                "onGetStatus, broadcastStatus power on result is: %b",
                                isPowerOn);
                        mMessenger.postStatus(remote, status, isPowerOn);
                        break;
                    case 1: // frequency
                        int freq = mDevice.getFrequency();
                        LogUtils.d(TAG,
                                "Frequency Status result is: %d",
                                freq);
                        mMessenger.postStatus(remote, status, freq);
                        break;
                    case 2: // RDS PS
                        mMessenger.postStatus(remote, status, mDevice.getRdsPS());
                        break;
                    case 3: // RDS AF
                        mMessenger.postStatus(remote, status, mDevice.getRdsAF());
                        break;
                    case 4: // RDS RT
                        mMessenger.postStatus(remote, status, mDevice.getRdsRT());
                        break;
                    case 5: // audio mode
                        mMessenger.postStatus(remote, status,
                                mDevice.isSpeakerEnabled() ? 1 : 0);
                        break;
                    case 6: // mute
                        mMessenger.postStatus(remote, status, isMuted());
                        break;
                    case 7: // NFL
                        mMessenger.postStatus(remote, status, mDevice.getNFL());
                        break;
                    case 8: // RDS enabled
                        mMessenger.postStatus(remote, status, mDevice.isRDSEnabled());
                        break;
                    case 9: // headset plugged
                        mMessenger.postStatus(remote, status, mIsHeadsetPlugged);
                        break;
                    case 10: // airplane mode
                        mMessenger.postStatus(remote, status, mIsAirplaneModeOn);
                        break;
                    case 11: // phone call
                        mMessenger.postStatus(remote, status, mHasCalls);
                        break;
                    // Code 12 is answered with scan (13) or seek (14) status; when neither runs,
                    // both are posted as false.
                    case 12: // search status, answered as scan (13) and seek (14)
                        if (mIsSeekAllInProgress) {
                            mMessenger.postStatus(remote, 13, true);
                        } else if (mIsSeekInProgress) {
                            mMessenger.postStatus(remote, 14, true);
                        } else {
                            mMessenger.postStatus(remote, 13, false);
                            mMessenger.postStatus(remote, 14, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The remote is kept for the listener. A refused seek fails at once with result 2; otherwise
     * the seek flag stays set until the listener reports completion or abort.
     */
    private void onSeek(IBinder remote, boolean bDown) {
        mPendingRemote = remote;
        boolean result;
        if (bDown) {
            result = mDevice.seekDown();
        } else {
            result = mDevice.seekUp();
        }
        if (!result) {
            mMessenger.postResult(remote, 4, 2, null);
        } else {
            mIsSeekInProgress = true;
        }
        mDevice.onSeekComplete();
    }

    /**
     * Does nothing without a wired headset. Non-MTK devices are first tuned to the default
     * frequency, and RDS is turned off while seekAll runs and back on afterwards.
     */
    private void onSeekAll(IBinder remote) {
        mPendingRemote = remote;
        boolean result;
        if (isHeadsetPlugged()) {
            if (!Utils.isMTKPlatform()) {
                mDevice.setFrequency(Utils.getDefaultFreq(getApplication()));
            }
            setRDS(false);
            FMActivity.mIsSeekingAll = true;
            mIsSeekAllInProgress = true;
            result = mDevice.seekAll();
            setRDS(true);
            // The mute state saved here is what onSeekAllComplete posts afterwards, so a scan
            // keeps the earlier mute state.
            mIsMuted = isMuted();
            if (!result) {
                mMessenger.postResult(remote, 5, 2, null);
                mIsSeekAllInProgress = false;
            }
            mDevice.onSearchListComplete();
        }

    }

    /**
     * Ignored while off. Muting also drops the notification and stores status 0; unmuting shows it
     * and stores status 1, both with the current frequency.
     */
    private void onMute(IBinder remote, boolean bMute) {
        if (!isFMPowerOn()) {
            LogUtils.w(TAG, "onMute: fmradio is not power on");
        } else {
            mIsMuted = bMute;
            boolean result;
            if (bMute) {
                result = mDevice.mute();
            } else {
                result = mDevice.unmute();
            }
            if (bMute) {
                stopNotification();
                dbManager.updateStatus(mStatusFrequency, 0);
            } else {
                updateNotification();
                dbManager.updateStatus(mStatusFrequency, 1);
            }
            LogUtils.i(TAG, "set mute = %b, result is = %b", bMute, result);
            mMessenger.postResult(remote, 6, result ? 1
                    : 2, null);
            broadcastStatus(6, isMuted());
        }
    }

    /**
     * method for dismiss toast
     */
    private void closeToast() {
        if (mToast != null) {
            try {
                mToast.cancel();
            } catch (Exception e) {
                LogUtils.e(TAG, e, "dismiss toast error");
            }
        }
    }

    /**
     * Sets the NFL level.
     */
    private void onSetNFL(IBinder remote, int level) {
        // Sets the level with no power check and broadcasts the value read back from the device,
        // not the requested one.
        boolean result = mDevice.setNFL(level);
        mMessenger.postResult(remote, 7, (result) ? 1
                : 2, null);
        broadcastStatus(7, mDevice.getNFL());
    }

    /**
     * FMRadio RDS
     *
     * @param remote remote
     * @param bEnable true to enable RDS
     */
    private void onEnableRds(IBinder remote, boolean bEnable) {
        // Works only while powered; the broadcast carries the device's actual RDS state, which may
        // differ from the request if it failed.
        if (isFMPowerOn()) {
            boolean result;

            if (bEnable) {
                result = mDevice.enableRDS();
            } else {
                result = mDevice.disableRDS();
            }

            LogUtils.d(TAG, "now, get the RDS enable result: %b", result);
            mMessenger.postResult(remote, 8, result ? 1
                    : 2, null);
            broadcastStatus(8, mDevice.isRDSEnabled());
        }
    }

    private void onAbortSeek(IBinder remote) {
        // The pending remote is cleared, so a later abort or completion callback has no remote to
        // answer.
        boolean result = mDevice.abortSeek();
        mPendingRemote = null;
        mMessenger
                .postResult(remote, 9, (result) ? 1
                        : 2, null);
    }

    /**
     * Static so the stub can call it without a service reference; false when no device exists.
     */
    @Deprecated
    public static boolean isPowerOn() {
        return mDevice != null ? mDevice.isPowerOn() : false;
    }

    /**
     * False when there is no device, so callers treat a missing device as unmuted.
     */
    public boolean isMuted() {
        boolean muted = false;

        if (mDevice != null) {
            muted = mDevice.isMuted();
        }

        LogUtils.i(TAG, "isMuted: " + muted);
        return muted;
    }

    public boolean isSearching() {
        return mIsSeekInProgress || mIsSeekAllInProgress;
    }

    /**
     * Creates mAudioManager on demand; only the wired headset state is checked, not Bluetooth.
     */
    public boolean isHeadsetPlugged() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager.isWiredHeadsetOn();
    }

    /**
     * Checks, in order, wired headset, airplane mode and active call; each failure broadcasts the
     * unchanged power state. Only then are receivers registered, focus requested and the device
     * powered.
     */
    private boolean powerOn() {
        boolean result = false;
        // Below Android O a second power on is refused while isBackStaged is still set; it is set
        // before the checks, so even a failed attempt counts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isBackStaged) {
            return result;
        }

        isBackStaged = true;
        // Without an antenna headset the toast appears only when mIsStartNeededAfterPlugged allows
        // it, and any notification is removed.
        if (!isHeadsetPlugged()) {
            if (mIsStartNeededAfterPlugged) {
                LogUtils.i(TAG, "Power on failed! show toast as foreground");
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(this, R.string.antenna_alert, Toast.LENGTH_SHORT);
                mToast.show();
            }
            stopNotification();
            LogUtils.e(TAG, "Power on failed! Headset not plugged.");
            broadcastStatus(0, isFMPowerOn());
        } else if (mIsAirplaneModeOn) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(this, R.string.airplane_dialog_title, Toast.LENGTH_LONG);
            mToast.show();
            LogUtils.e(TAG, "Power on failed! It's in airplane mode");
            broadcastStatus(0, isFMPowerOn());
        } else if (mHasCalls) {
            LogUtils.e(TAG, "Power on failed! A telephone call is in progress");
            broadcastStatus(0, isFMPowerOn());
        } else {
            // Each registration is wrapped separately so one failure does not stop the others; the
            // flag lets powerOff undo them.
            try {
                registerReceiver(mMusicCommandListener,
                        new IntentFilter("com.android.settings.action.FORCE_STOP"));
            } catch (Throwable e) {
                LogUtils.e(TAG, e, "register receiver mMusicCommandListener(force stop) failed");
            }
            try {
                registerReceiver(mMusicCommandListener,
                        new IntentFilter(Intent.ACTION_SHUTDOWN));
            } catch (Throwable e) {
                LogUtils.e(TAG, e, "register receiver mMusicCommandListener(shut down) failed");
            }
            IntentFilter alarmIntentFilter = new IntentFilter("com.ralsalia.timetool.ALARM_ALERT");
            alarmIntentFilter.addAction("com.ralsalia.timetool.ALARM_DONE");
            try {
                registerReceiver(mAlarmListener, alarmIntentFilter);
            } catch (Throwable e) {
                LogUtils.e(TAG, e, "register receiver mAlarmListener failed");
            }
            mRegisterReceiverFlag = true;

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                LogUtils.i(TAG, "Power on failed! Get audio service failed");
            } else {
                // Power on stops here if focus is refused; with focus granted, the session is
                // activated and the saved audio mode is posted before the device is powered.
                if (am.requestAudioFocus(mAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    LogUtils.i(TAG, "Power on failed! Request audio focus failed");
                    broadcastStatus(0, isFMPowerOn());
                } else {
                    mHasAudioFocus = true;
                    mSession.setActive(true);
                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    if (dbManager == null) {
                        dbManager = new FMDataOperator(this);
                    }
                    postActionToLocal(2, dbManager.getAudioMode(sp));

                    result = mDevice.powerOn();
                    broadcastStatus(0, isFMPowerOn());

                    if (!result) {
                        LogUtils.i(TAG, "Power on failed! Cannot turn on device");
                    } else {

                      // On MTK with the RDS feature flag and hardware support, RDS is read by the
                      // polling thread; setRDS(true) is then applied on every platform.
                      if (FMDeviceImpl.FM_MTK == FMDeviceImpl.mCurrentFM) {
                            if (Utils.getBoolean(this, "def_feature_fmradio_rds_on")
                                    && isRDSSupported()) {
                                LogUtils.i(TAG, "RDS is supported. Start the RDS thread.");
                                startRDSThread();
                            }
                        }

                        setRDS(true);
                        setServiceInUse(true);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Powers the device off, waits 300 ms, then undoes the powerOn registrations, RDS, the polling
     * thread and the notification; it always returns true.
     */
    private boolean powerOff() {
        LogUtils.i(TAG, "powerOff");
        boolean result = false;
        // The device call happens when the radio reports on, or when isBackStaged is false even
        // though the device is already off.
        if (mDevice.isPowerOn() || isBackStaged == false) {
            try {
                LogUtils.i(TAG, "power off & wait");
                result = mDevice.powerOff();
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        broadcastStatus(0, isFMPowerOn());

        if (!result) {
            LogUtils.i(TAG, "Power off failed! Cannot turn off device");
        }

        // isBackStaged is cleared only while focus is held; after a focus loss it stays set, and
        // below O the next powerOn is refused.
        if (mHasAudioFocus) {
            isBackStaged = false;
        }
        if (mRegisterReceiverFlag) {
            try {
                unregisterReceiver(mMusicCommandListener);
            } catch (Exception e) {
                LogUtils.e(TAG, e, "unregist music command receiver failed");
            }
            try {
                unregisterReceiver(mAlarmListener);
            } catch (Exception e) {
                LogUtils.e(TAG, e, "unregist alarm receiver failed");
            }
            mRegisterReceiverFlag = false;
        }
        /**
         * FMRadio RDS
         */
        setRDS(false);

        if (FMDeviceImpl.FM_MTK == FMDeviceImpl.mCurrentFM) {
          if (Utils.getBoolean(this, "def_feature_fmradio_rds_on")
                    && isRDSSupported()) {
                LogUtils.i(TAG, "RDS is supported. Stop the RDS thread.");
                stopRDSThread();
            }
        }

        stopNotification();

        LogUtils.i(TAG, "mInterrupted == %b", mInterrupted);
        // An interrupted power off, from a call or a focus loss, keeps the service marked in use
        // so it can resume later.
        if (!mInterrupted) {
            setServiceInUse(false);
        }
        return true;
    }

    private void startNotification() {
        Notification.Builder nb = new Notification.Builder(this);
        nb.setContentTitle(getResources().getString(R.string.app_name));
        nb.setContentText(getResources().getString(R.string.comment));
        nb.setOngoing(true);
        nb.setSmallIcon(R.drawable.fm_status);

        Intent intent = new Intent("com.ralsalia.fmradio.radio");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        nb.setContentIntent(pendingIntent);

        startForeground(NOTIFICATION_ID, nb.build());
    }

    private void createNotification() {
        Notification.Builder notification = new Notification.Builder(this);

        notification.setVisibility(Notification.VISIBILITY_PUBLIC);
        notification.setSmallIcon(R.drawable.fm_status);
        notification.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                R.drawable.fm_status_notification));
        notification.setStyle(new NotificationStyle(this)
                .setShowActionsInCompactView(0, 1, 2));

        notification.setContentTitle(getResources().getString(
                R.string.app_name));
        notification.setShowWhen(false);

        int freq = getCurrentStation();

        double frequencyMHz = Utils.formatFreqToDouble(freq);
        if ((int) frequencyMHz == 0) {
            notification.setContentText("");
        } else if ((frequencyMHz < Utils.formatFreqToDouble(
                Utils.getMinFrequence(getApplication())))
                || (frequencyMHz > Utils.formatFreqToDouble(
                Utils.getMaxFrequence(getApplication())))) {
            notification.setContentText("");
        } else if (frequencyMHz >= 100) {
            if (Utils.isSeparatorComma()) {
                notification.setContentText(
                        String.format("%.1f", frequencyMHz).replace(".", ",") + " "
                                + getResources().getString(R.string.enter_fre_constant_text));
            } else {
                notification.setContentText(
                        String.format(Locale.ENGLISH, "%.1f", frequencyMHz) + " "
                                + getResources().getString(R.string.enter_fre_constant_text));
            }
        } else {
            if (Utils.isSeparatorComma()) {
                notification.setContentText(
                        String.format("%.2f", frequencyMHz).replace(".", ",") + " "
                                + getResources().getString(R.string.enter_fre_constant_text));
            } else {
                notification.setContentText(
                        String.format(Locale.ENGLISH, "%.2f", frequencyMHz) + " "
                                + getResources().getString(R.string.enter_fre_constant_text));
            }
        }

        Intent powerIntent = new Intent(FMMiniAppProcessor.ACTION_WIDGET_POWER)
                .setComponent(SERVICE_COMPONENT_NAME);
        PendingIntent power = PendingIntent.getService(this, 0, powerIntent, 0);

        Intent lastSavedIntent = new Intent(FMMiniAppProcessor.ACTION_WIDGET_LASTSAVED)
                .setComponent(SERVICE_COMPONENT_NAME);
        PendingIntent lastSaved = PendingIntent.getService(this, 0, lastSavedIntent, 0);

        Intent nextSavedIntent = new Intent(FMMiniAppProcessor.ACTION_WIDGET_NEXTSAVED)
                .setComponent(SERVICE_COMPONENT_NAME);
        PendingIntent nextSaved = PendingIntent.getService(this, 0, nextSavedIntent, 0);

        Intent intent = new Intent("com.ralsalia.fmradio.radio")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        notification.addAction(R.drawable.former, "Previous", lastSaved);
        notification.addAction(R.drawable.notify_stop, "Pause",
                power);
        notification.addAction(R.drawable.next, "Next", nextSaved);
        notification.setContentIntent(pendingIntent);
        startForeground(NOTIFICATION_ID, notification.build());

    }

    /**
     * Skipped during calls. Otherwise it builds the custom layouts and keeps the service in the
     * foreground with them; an out-of-memory error while building the views is logged and ignored.
     */
    private void updateNotification() {
      if (mHasCalls) {
            LogUtils.d(TAG, "FMService updateNotification return mHasCalls = %b",
                   mHasCalls);

         return;
        }
        try {
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.newstatusbar);
            RemoteViews bigViews = new RemoteViews(
                    getPackageName(), R.layout.newstatusbar_big);
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notificationStatus;
            Notification.Builder builderStatus;

            // From Android O a low-importance channel must exist before posting; it is created on
            // every update, while stopNotification deletes it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_FM, "fmradio",
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);

                builderStatus = new Notification.Builder(this, NOTIFICATION_CHANNEL_FM);
                builderStatus.setChannelId(NOTIFICATION_CHANNEL_FM);
                notificationStatus = builderStatus.build();
                notificationStatus.bigContentView = updateRemoteView(bigViews);
                notificationStatus.contentView = updateRemoteView(views);
                notificationStatus.flags |= Notification.FLAG_ONGOING_EVENT;
                notificationStatus.icon = R.drawable.fm_status_white;
                notificationStatus.visibility = Notification.VISIBILITY_PUBLIC;
                startForeground(NOTIFICATION_ID, notificationStatus);
            } else {
                notificationStatus = new Notification();
                notificationStatus.bigContentView = updateRemoteView(bigViews);
                notificationStatus.contentView = updateRemoteView(views);
                notificationStatus.flags |= Notification.FLAG_ONGOING_EVENT;
                notificationStatus.icon = R.drawable.fm_status_white;
                notificationStatus.visibility = Notification.VISIBILITY_PUBLIC;
                startForeground(NOTIFICATION_ID, notificationStatus);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.e(TAG,"out of memory when try to inflate notification");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the frequency text and button intents of one layout. A zero or out-of-range frequency
     * shows blank, 100 MHz and above shows one decimal and lower values two, so 101.7 shows
     * "101.7" and 99.5 shows "99.50", with a comma in comma-separator locales.
     */
    private RemoteViews updateRemoteView(RemoteViews views) {
        int freq = getCurrentStation();

        double frequencyMHz = Utils.formatFreqToDouble(freq);

        if ((int) frequencyMHz == 0) {
            views.setTextViewText(R.id.txt_freqinfo, "");
        } else if ((frequencyMHz < Utils.formatFreqToDouble(Utils.getMinFrequence(getApplication()))) || (
                frequencyMHz > Utils
                        .formatFreqToDouble(Utils.getMaxFrequence(getApplication())))) {
            views.setTextViewText(R.id.txt_freqinfo, "");
        } else if (frequencyMHz >= 100) {
            if (Utils.isSeparatorComma()) {
                views.setTextViewText(R.id.txt_freqinfo, String
                        .format("%.1f",frequencyMHz).replace(".", ","));
            } else {
                views.setTextViewText(R.id.txt_freqinfo, String
                        .format(Locale.ENGLISH, "%.1f", frequencyMHz));
            }
        } else {
            if (Utils.isSeparatorComma()) {
                views.setTextViewText(R.id.txt_freqinfo, String
                        .format("%.2f", frequencyMHz).replace(".", ","));
            } else {
                views.setTextViewText(R.id.txt_freqinfo, String
                        .format(Locale.ENGLISH, "%.2f", frequencyMHz));
            }
        }

        // All three buttons use request code 0, but the different actions keep their
        // PendingIntents apart; each one restarts this service with a widget action.
        Intent powerIntent = new Intent(FMMiniAppProcessor.ACTION_WIDGET_POWER)
                .setComponent(SERVICE_COMPONENT_NAME);
        PendingIntent power = PendingIntent.getService(this, 0, powerIntent, 0);
        views.setOnClickPendingIntent(R.id.btn_pause, power);

        Intent lastSavedIntent = new Intent(FMMiniAppProcessor.ACTION_WIDGET_LASTSAVED)
                .setComponent(SERVICE_COMPONENT_NAME);
        PendingIntent lastSaved = PendingIntent.getService(this, 0, lastSavedIntent, 0);

        Intent nextSavedIntent = new Intent(FMMiniAppProcessor.ACTION_WIDGET_NEXTSAVED)
                .setComponent(SERVICE_COMPONENT_NAME);
        PendingIntent nextSaved = PendingIntent.getService(this, 0, nextSavedIntent, 0);
        views.setOnClickPendingIntent(R.id.btn_prev, lastSaved);
        views.setOnClickPendingIntent(R.id.btn_next, nextSaved);

        Intent intent = new Intent("com.ralsalia.fmradio.radio")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        views.setOnClickPendingIntent(R.id.rl_newstatus, pendingIntent);
        return views;
    }

    /**
     * Removes the channel (Android O and later), cancels the notification and leaves the
     * foreground state, so the service may then be stopped while idle.
     */
    private void stopNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.deleteNotificationChannel(NOTIFICATION_CHANNEL_FM);
        }
        nm.cancel(NOTIFICATION_ID);
        stopForeground(true);// Leave the foreground state
    }

    private void postActionToLocal(int action, Object parameter) {
        // Posts through a new FMMessenger to the service's own local binder, so internal requests
        // pass through the same onAction dispatch as client ones.
        FMMessenger messenger = new FMMessenger();
        messenger.postAction(mMessenger.getLocalBinder(), action, parameter);
    }

    private void broadcastStatus(int status, Object value) {
        // Sends the status code and value to every connected client; the codes follow the labels
        // in onGetStatus.
        mMessenger.broadcastStatus(status, value);
        Log.d(TAG, " messenger= " + mMessenger + " status= " + status + " value= " + value);
    }

    /**
     * Exits FM radio from the super power saving mode
     */
    private void exitFMFromSuperMode() {
        // Called through the stub; it powers off directly instead of posting, then broadcasts the
        // new state a second time.
        LogUtils.i(TAG, "exitFMFromSuperMode");
        powerOff();
        broadcastStatus(0, isFMPowerOn());
    }

    /**
     *
     * @return frequency in kHz
     */
    private int getFrequency() {
        // Reads the live frequency from the device, unlike getCurrentStation; it needs mDevice to
        // be set.
        return mDevice.getFrequency();
    }

    /**
     * Tunes to the neighbouring saved channel, or seeks when there is none.
     *
     * @param direct 1 for the next channel, -1 for the previous one
     */
    private void tuneNextSaveChannel(int direct) {
        // Tunes to the neighbouring saved channel when one exists; otherwise it seeks up for 1 and
        // down for -1, and does nothing for 0. RDS and the notification are refreshed in every
        // case.
        int idkey = dbManager.getRoundPosition(getFrequency(), direct);
        if (idkey != -1) {
            postActionToLocal(1, dbManager.getFrequency(idkey));
        } else if (direct > 0) {
            postActionToLocal(4, false);
        } else if (direct < 0) {
            postActionToLocal(4, true);
        }

        if (FMDeviceImpl.FM_MTK == FMDeviceImpl.mCurrentFM) {
            if (Utils.getBoolean(this, "def_feature_fmradio_rds_on")
                    && isRDSSupported()) {
                LogUtils.i(TAG, "tuneNextSaveChannel: RDS is supported. Start the RDS thread.");
                startRDSThread();
            }
        }
        setRDS(true);
        updateNotification();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Any toast still showing is cancelled when a client unbinds.
        closeToast();
        return super.onUnbind(intent);
    }

    /**
     * Binder returned for the FMService bind action; it reaches the service through a
     * SoftReference rather than a strong reference.
     */
    static class FMServiceStub extends IFMService.Stub {
        SoftReference<FMService> mFMService;

        FMServiceStub(FMService service) {
            mFMService = new SoftReference<FMService>(service);
        }

        @Override
        public boolean isPowerOn() {
            return FMService.isPowerOn();
        }

        @Override
        public void exitFMFromSuperMode() {
            FMService service = mFMService.get();
            service.exitFMFromSuperMode();
        }

        @Override
        public int getFrequency() {
            FMService service = mFMService.get();
            return service.getFrequency();
        }

        @Override
        public int getCurrentStation() {
            FMService service = mFMService.get();
            return service.getCurrentStation();
        }

        @Override
        public boolean isSearching() {
            return mFMService.get().isSearching();
        }
    }

    /**
     * Local binder for in-process clients, which receive the service object itself.
     */
    public class ServiceBinder extends Binder {
        public FMService getService() {
            return FMService.this;
        }
    }

    private static final String TAG = "FMRadio.FMService";

    private TelephonyManager mTelephonyManager;
    /**
     * Registered only while powered; a force-stop or shutdown broadcast posts power off if the
     * radio is on.
     */
    private BroadcastReceiver mMusicCommandListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.i(TAG, "BroadcastReceiver mMusicCommandListener action = %s", action);
            if (action.equals("com.android.settings.action.FORCE_STOP")) {
                if (isFMPowerOn()) {
                    postActionToLocal(0, false);
                }
            } else if ((Intent.ACTION_SHUTDOWN.equals(action))
                    || (Intent.ACTION_REBOOT.equals(action))) {
                if (isFMPowerOn()) {
                    postActionToLocal(0, false);
                }
            }
        }
    };
    /**
     * Mute state saved by onSeekAll and posted again as a mute action once the scan completes.
     */
    private boolean mIsMuted = false;
    /**
     * Registered only while powered; an alarm mutes an unmuted radio and remembers this, and the
     * end of the alarm unmutes only in that case.
     */
    private BroadcastReceiver mAlarmListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.i(TAG, "BroadcastReceiver mAlarmListener action = %s", action);
            if (action.equals("com.ralsalia.timetool.ALARM_ALERT")) {
                if (isFMPowerOn()) {
                    if (!isMuted()) {
                        postActionToLocal(6, true);
                        mutedByAlarm = true;
                    }
                }
            } else if (action.equals("com.ralsalia.timetool.ALARM_DONE")) {
                if (isFMPowerOn()) {
                    if (mutedByAlarm) {
                        postActionToLocal(6, false);
                        mutedByAlarm = false;
                    }
                }
            }
        }
    };
    /**
     * Runs on the main looper and carries delayed tunes; the frequency is sent in arg1 as a tune
     * action to the local binder.
     */
    private Handler mDelayedCommand = new Handler() {
        @Override
        public void handleMessage(Message message) {
            LogUtils.i(TAG, "mDelayedCommand msg=" + message.what);
            switch (message.what) {
                case 1: // tune
                    mMessenger.postAction(mMessenger.getLocalBinder(), 1, message.arg1);
                    break;
            }
        }
    };
    /**
     * Callbacks from the device; seek and scan results are sent to mPendingRemote because the
     * callbacks carry no remote.
     */
    private FMDeviceListener mDeviceListener = new FMDeviceListener() {
        @Override
        public void onSeekAbort() {
            // Both pending searches, if any, are answered with result 2 and their flags cleared.
            Util.recoverLightMode(FMService.this);
            LogUtils.i(TAG, "FMDeviceListener onSeekAbort");
            if (mIsSeekInProgress) {
                mMessenger.postResult(mPendingRemote, 4, 2, null);
                mIsSeekInProgress = false;
            }
            if (mIsSeekAllInProgress) {
                mMessenger.postResult(mPendingRemote, 5, 2, null);
                mIsSeekAllInProgress = false;
            }
        }

        @Override
        public void onSeekComplete(int frequencyKHz) {
            LogUtils.i(TAG, "FMDeviceListener onSeekComplete frequencyKHz = %d", frequencyKHz);
            mMessenger.postResult(mPendingRemote, 4, 1, frequencyKHz);
            broadcastStatus(1, frequencyKHz);
            mIsSeekInProgress = false;
            // The frequency is cached and the notification and widget refreshed only when a
            // headset is plugged and airplane mode is off; clients are told about it in every
            // case.
            if (isHeadsetPlugged() && !mIsAirplaneModeOn) {
                mStatusFrequency = frequencyKHz;
                updateNotification();
                if (mHandler != null) {
                    LogUtils.d(TAG, "FMService onSeekComplete");
                    mHandler.sendEmptyMessage(MSG_UPDATE_WIDGET);
                }
            }
            mMessenger.broadcastStatus(14, mIsSeekInProgress);
        }

        @Override
        public void onTuneStatusChanged(int frequencyKHz) {
            LogUtils.i(TAG, "FMDeviceListener onTuneStatusChanged frequencyKHz = %d", frequencyKHz);
            broadcastStatus(1, frequencyKHz);
            broadcastStatus(0, isFMPowerOn());
        }

        @Override
        public void onSeekAllComplete(int[] result) {
            LogUtils.i(TAG, "FMDeviceListener onSeekAllComplete");
            Util.recoverLightMode(FMService.this);
            // If the remote that started the scan has disconnected, the result goes to the most
            // recently registered remote instead, when there is one.
            if (!mMessenger.mRemoteMessengerBinders.contains(mPendingRemote)) {
                int index = mMessenger.mRemoteMessengerBinders.size() - 1;
                if (index >= 0) {
                    mPendingRemote = mMessenger.mRemoteMessengerBinders.get(index);
                }
            }
            mMessenger.postResult(mPendingRemote, 5, 1, result);

            mIsSeekAllInProgress = false;
            mMessenger.broadcastStatus(13, mIsSeekAllInProgress);

            // Sorted ascending, so the first value inside the band is tuned. With results {0,
            // 87500, 99100} and a lower limit of 87500, 0 is skipped and 87500 is tuned after 20
            // ms; any earlier pending tune is removed first.
            if (result != null && (result.length > 0)) {
                Arrays.sort(result);
                for (int i = 0; i < result.length; i++) {
                    if (result[i] >= Utils.getMinFrequence(getApplication())
                            && (result[i] <= Utils.getMaxFrequence(getApplication()))) {
                        // Tune to the lowest valid frequency found
                        mDelayedCommand.removeCallbacksAndMessages(null);
                        Message msg = mDelayedCommand.obtainMessage();
                        msg.what = 1;
                        msg.arg1 = result[i];
                        mDelayedCommand.sendMessageDelayed(msg, 20);

                        broadcastStatus(1, result[i]);
                        break;
                    }
                }
            }
            mMessenger.postAction(mMessenger.getLocalBinder(), 6, mIsMuted);

        }

        @Override
        public void onRdsPS(String psText) {
            LogUtils.i(TAG, "FMDeviceListener onRdsPS psText = %s", psText);
            broadcastStatus(2, psText);
        }

        @Override
        public void onRdsAF(int[] frequencyKHz) {
            LogUtils.i(TAG, "FMDeviceListener onRdsAF");
            broadcastStatus(3, frequencyKHz);
        }

        @Override
        public void onRdsRT(String rtText) {
            LogUtils.i(TAG, "FMDeviceListener onRdsRT rtText = %s", rtText);
            broadcastStatus(4, rtText);
        }

        @Override
        public void onA2dpConnectent(boolean connectent) {
            // The flag is read and cleared by the noisy-audio branch of mHeadsetMonitor on MTK.
            LogUtils.i(TAG, "FMDeviceListener onA2dpConnectent a2dpConnected = %b", connectent);
            mA2dpStateChange = connectent;
        }
    };
    /**
     * Dispatches every numbered action; each one is first acknowledged with result code 0, then
     * the handler posts 1 or 2 when it finishes.
     */
    private FMMessenger.OnActionListener mOnActionListener = new FMMessenger.OnActionListener() {
        @Override
        public void onAction(IBinder remote, int action, Object parameter) {
            LogUtils.i(TAG, "OnActionListener onAction()# action: " + action
                    + ", parameter: " + parameter);
            mMessenger.postResult(remote, action, 0, null);
            switch (action) {
                case 2: // set audio mode
                    onSetAudioMode(remote, (int) parameter);
                    break;
                case 4: // seek
                    onSeek(remote, (boolean) parameter);
                    break;
                case 5: // seek all
                    onSeekAll(remote);
                    break;
                case 3: // get status
                    onGetStatus(remote, (ArrayList<Integer>) parameter);
                    break;
                case 7: // NFL
                    onSetNFL(remote, (int) parameter);
                    break;
                case 8: // enable RDS
                    onEnableRds(remote, (boolean) parameter);
                    break;
                case 9: // abort seek
                    onAbortSeek(remote);
                    break;
                case 0: // power on/off
                    onPowerOn(remote, (boolean) parameter);
                    // The session state follows the request, not the power-on result.
                    updatePlaybackState((boolean) parameter);
                    if ((boolean) parameter) {
                        // After a power off caused by airplane mode, RDS is enabled again if it
                        // was on at that time.
                        if (mSaveRdsStatusBeforeAirMode) {
                            postActionToLocal(8, mSaveRdsStatusBeforeAirMode);
                        }
                    }
                    break;
                case 1: // tune
                    onSetFrequency(remote, (int) parameter);
                    break;
                case 6: // mute
                    onActionMute(remote, parameter);
                    break;
                case 11: // interrupt
                    // Interrupt reuses the mute path; mInterrupted controls whether powerOff
                    // releases the service.
                    mInterrupted = (Boolean) parameter;
                    LogUtils.i(TAG, "Action.INTERRUPT_FM mInterrupted = %b",
                            mInterrupted);
                    onActionMute(remote, parameter);
                    break;
                default:
                    LogUtils.d(TAG, "Invalid action received");
                    break;
            }
        }
    };
    /**
     * Acts only on real transitions; turning it on aborts a search, saves the RDS state and posts
     * power off, and clients get status 10 both ways.
     */
    private BroadcastReceiver mAirplaneModeMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.i(TAG, "BroadcastReceiver mAirplaneModeMonitor action = %s", action);
            if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
                if (isAirplaneModeOn) {
                    if (mIsAirplaneModeOn == false) {
                        LogUtils.d(TAG, "Airplane mode enabled");
                        mIsAirplaneModeOn = true;
                        if (isFMPowerOn()) {
                            if (mIsSeekInProgress || mIsSeekAllInProgress) {
                                postActionToLocal(9, null);
                            }
                            mSaveRdsStatusBeforeAirMode = mDevice.isRDSEnabled();
                            postActionToLocal(0, false);
                        }
                        broadcastStatus(10, mIsAirplaneModeOn);
                    }
                } else {
                    if (mIsAirplaneModeOn == true) {
                        LogUtils.d(TAG, "Airplane mode disabled");
                        mIsAirplaneModeOn = false;
                        broadcastStatus(10, mIsAirplaneModeOn);
                    }
                }
            }
        }
    };

    private BroadcastReceiver mHeadsetMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogUtils.i(TAG, "BroadcastReceiver mHeadsetMonitor action=%s, curState=%b", action,
                    mIsHeadsetPlugged);

            // State 0 means unplugged: power off if on. When plugged and not back-staged, powerOff
            // is called directly rather than posted.
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {
                    LogUtils.i(TAG, "headset state is zero ");
                    if (isFMPowerOn()) {
                        postActionToLocal(0, false);
                    }
                    mIsHeadsetPlugged = false;
                    broadcastStatus(9, mIsHeadsetPlugged);
                } else {
                    LogUtils.i(TAG, "Headset plugged");
                    mIsHeadsetPlugged = true;
                    broadcastStatus(9, mIsHeadsetPlugged);

                    if (!isBackStaged) {
                        LogUtils.i(TAG, "isBackeStaged is flase & powerOff()");
                        powerOff();
                    }
                }
            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                LogUtils.i(TAG, "Headset unplugged");
                if (isFMPowerOn()) {
                    // On noise, any search is aborted. On MTK, a wired headset with a pending A2DP
                    // change is treated as route switching and ignored once; otherwise the headset
                    // is marked unplugged and power off is posted.
                    if (mIsSeekInProgress || mIsSeekAllInProgress) {
                        postActionToLocal(9, null);
                    }
                    if (isMTKPlatform() && FMActivity.mIsSeekingAll) {
                        mDevice.abortSeek();
                        FMActivity.mIsSeekingAll = false;
                    }
                    if (isMTKPlatform() && mIsHeadsetPlugged && mA2dpStateChange) {
                        // Do nothing
                        mA2dpStateChange = false;
                    } else {
                        mIsHeadsetPlugged = false;
                        broadcastStatus(9, mIsHeadsetPlugged);
                        postActionToLocal(0, false);
                    }
                } else {
                    if (isMTKPlatform() && isHeadsetPlugged() && mA2dpStateChange) {
                        // Do nothing
                        mA2dpStateChange = false;
                    }
                }
            } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // Connect and disconnect events matter only while playing unmuted: the device is
                // told about the new A2DP state, and the speaker is turned off when Bluetooth
                // drops.
                mA2dpConnected = false;
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                LogUtils.i(TAG, "BroadcastReceiver   " + "isFMPowerOn: " + isFMPowerOn()
                        + " !isMuted: " + !isMuted() + " state: " + state);
                /*
                 * If BT headset is connected and FM mutes, we don't send any commands to A2DP service even the BT
                 * headset state is changed.
                 */
                if (state == BluetoothA2dp.STATE_CONNECTED) {
                    mA2dpConnected = true;
                }
                if ((state == BluetoothA2dp.STATE_CONNECTED || state == BluetoothA2dp.STATE_DISCONNECTED)
                        && isFMPowerOn() && !isMuted()) {
                    mDevice.handleA2dpConnection(mA2dpConnected);
                    broadcastStatus(5, 0);
                    // On MTK with a wired headset, power on is retried 1 s after Bluetooth drops,
                    // if the radio is then off.
                    if (isMTKPlatform() && mIsHeadsetPlugged && (!mA2dpConnected)) {
                        mHandler.sendEmptyMessageDelayed(MSG_POWER_ON, 1000);
                    }
                    if (!mA2dpConnected) {
                        mDevice.disableSpeaker();
                        broadcastStatus(5, 0);
                    }

                }
            } else if (action.equals(ACTION_REGISTERMEDIABUTTON)) {
                // nothing to do
            }

        }
    };
    private boolean mIsCallInProgress = false;
    /**
     * Ringing and off-hook share one branch; the state change acts only on the first transition
     * into or out of a call.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {
            super.onCallStateChanged(state, ignored);
            LogUtils.i(TAG, "PhoneStateListener mPhoneStateListener state = %d, mHasCalls = %b",
                    state, mHasCalls);
            switch (state) {
            /**
             * CALL_STATE_RINGING: Device call state: Ringing. A new call
             * arrived and is ringing or waiting. In the latter case, another
             * call is already active.
             */
                case TelephonyManager.CALL_STATE_RINGING:
                    // no break as the same case
                    /**
                     * CALL_STATE_OFFHOOK: Device call state: Off-hook. At least
                     * one call exists that is dialing, active, or on hold, and
                     * no calls are ringing or waiting.
                     */
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (!mHasCalls) {
                        mHasCalls = true;
                        if (!mIsStartNeededAfterLoss) {
                            // Remembers whether to resume: true only if the radio was on and
                            // unmuted; an earlier pending resume is kept.
                            mIsStartNeededAfterLoss = isFMPowerOn() ? !isMuted() : false;
                            if (mIsStartNeededAfterLoss) {
                                LogUtils.i(TAG,
                                        "mPhoneStateListener need to start after phone call");
                            }
                        }
                        if (isFMPowerOn() && isMTKPlatform()) {
                            if (FMActivity.mIsSeekingAll) {
                                LogUtils.i(TAG, "mDevice.abortSeek()");
                                mDevice.abortSeek();
                                FMActivity.mIsSeekingAll = false;
                            }
                            mIsCallInProgress = true;
                        }

                        LogUtils.d(TAG, "mPhoneStateListener hascall");
                        // Clients learn about the call before the interrupt action is posted to
                        // mute.
                        broadcastStatus(11, mHasCalls);
                        postActionToLocal(11, true);
                    }
                    break;
                default: // Call Ended (CALL_STATE_IDLE)
                    if (mHasCalls) {
                        mHasCalls = false;
                        // Resumes after the call only with focus held and a resume pending; on MTK
                        // mIsCallInProgress is cleared 600 ms later.
                        if (mHasAudioFocus && mIsStartNeededAfterLoss) {
                            LogUtils.i(TAG, "mPhoneStateListener start after phone call");
                            postActionToLocal(11, false);
                        }
                        if (isMTKPlatform()) {
                            mHandler.sendEmptyMessageDelayed(MSG_SET_CALLSTATE, 600);
                        }
                        broadcastStatus(11, mHasCalls);
                    }
                    break;
            }
        }
    };
    private boolean mA2dpStateChange = false;
    /**
     * Main-looper handler for delayed internal work; MSG_MUTE_RADIO unmutes only when arg1 is 0.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            LogUtils.i(TAG, "mHandler message " + message.what);
            switch (message.what) {
                case MSG_MUTE_RADIO:
                    if (message.arg1 == 0) {
                        postActionToLocal(6, false);
                        mInterrupted = false;
                    }
                    break;
                case MSG_SET_CALLSTATE:
                    mIsCallInProgress = false;
                    break;
                case MSG_MUTE_MTKRADIO:
                    postActionToLocal(6, true);
                    break;
                case MSG_POWER_ON:
                    if (!isFMPowerOn()) {
                        postActionToLocal(0, mIsHeadsetPlugged);
                    }
                    break;
                case MSG_UPDATE_WIDGET:
                    Log.d(TAG, "FMService MSG_UPDATE_WIDGET");
                    updateWidget();
                    break;
                case MSG_REGIST_PHONE_STATE_LISTNER:
                    registPhoneStateListner();
                    break;
            }
            super.handleMessage(message);
        }
    };
    /**
     * Speaker reset runs through this handler; removeCallbacks before posting keeps at most one
     * reset pending.
     */
    private Handler mSpeakerDisableHandler = new Handler();
    private Runnable mSpeakerDisableTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.i(TAG, "Disabling Speaker");
            setForceSpeaker(false);
        }
    };
    /**
     * Permanent loss powers off, abandons focus and deactivates the session; transient loss only
     * interrupts (mutes). Both remember whether to resume.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtils.i(TAG, "OnAudioFocusChangeListener mAudioFocusChangeListener focusChange = %d",
                    focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    LogUtils.i(TAG, "OnAudioFocusChangeListener AUDIOFOCUS_LOSS isPowerOn");
                    mHasAudioFocus = false;
                    if (!mIsStartNeededAfterLoss) {
                        mIsStartNeededAfterLoss = isFMPowerOn() ? !isMuted() : false;
                        if (mIsStartNeededAfterLoss) {
                            LogUtils.i(TAG,
                                    "OnAudioFocusChangeListener need to start after audio gain");
                        }
                    }

                    if (mDevice.isSpeakerEnabled()) {
                        mSpeakerDisableHandler.removeCallbacks(mSpeakerDisableTask);
                        mSpeakerDisableHandler.postDelayed(mSpeakerDisableTask, 0);
                    }

                    // Power off is posted, but focus is abandoned at once, so it is no longer held
                    // when the power off runs.
                    postActionToLocal(0, false);

                    if (mAudioManager == null) {
                        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    }

                    int result = mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        LogUtils.e(TAG,
                                "OnAudioFocusChangeListener AUDIOFOCUS_LOSS Abandon audio focus failed");
                    }

                    mSession.setActive(false);

                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    LogUtils.i(TAG, "OnAudioFocusChangeListener AUDIOFOCUS_LOSS_TRANSIENT");
                    mHasAudioFocus = false;
                    if (!mIsStartNeededAfterLoss) {
                        mIsStartNeededAfterLoss = isFMPowerOn() ? !isMuted() : false;
                        if (mIsStartNeededAfterLoss) {
                            LogUtils.i(TAG,
                                    "OnAudioFocusChangeListener need to start after audio gain");
                        }
                    }
                    if (mDevice.isSpeakerEnabled()) {
                        mSpeakerDisableHandler.removeCallbacks(mSpeakerDisableTask);
                        mSpeakerDisableHandler.postDelayed(mSpeakerDisableTask, 0);
                    }
                    postActionToLocal(11, true);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    LogUtils.i(TAG, "OnAudioFocusChangeListener AUDIOFOCUS_GAIN::mHasCalls "
                            + mHasCalls);
                    mHasAudioFocus = true;
                    // Gaining focus resumes only when no call is active and a resume is pending;
                    // permanent gain also reactivates the session.
                    if (!mHasCalls && mIsStartNeededAfterLoss) {
                        LogUtils.i(TAG, "OnAudioFocusChangeListener start after interrupted");
                        postActionToLocal(11, false);
                    }
                    mSession.setActive(true);

                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    LogUtils.i(TAG,
                            "OnAudioFocusChangeListener AUDIOFOCUS_GAIN_TRANSIENT::mHasCalls "
                                    + mHasCalls);
                    mHasAudioFocus = true;
                    if (!mHasCalls && mIsStartNeededAfterLoss) {
                        LogUtils.i(TAG, "OnAudioFocusChangeListener start after interrupted");
                        postActionToLocal(11, false);
                    }

                    break;
                default:
                    break;
            }
        }
    };

    boolean background = false;
    private final BroadcastReceiver userSwitcherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.i(TAG, "BroadcastReceiver userSwitcherReceiver action = %s",
                    action);
            // Moving the user to background also clears mInterrupted, so a later powerOff releases
            // the service.
            if (TextUtils.equals(action, Intent.ACTION_USER_BACKGROUND)) {
                background = true;
                mInterrupted = false;
            } else if (TextUtils.equals(action, Intent.ACTION_USER_FOREGROUND)) {
                background = false;
            }
        }
    };
    private boolean mediaButtonPress = false;

    /**
     * mediaButtonPress is cleared after either press type, so the next hook broadcast starts a new
     * detection window.
     */
    private Handler mediaButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            switch (msg.what) {
                case SINGLE_PRESS:
                    LogUtils.i(TAG, "SINGLE_PRESS");
                    handleSinglePress(intent);
                    break;
                case DOUBLE_PRESS:
                    LogUtils.i(TAG, "DOUBLE_PRESS");
                    handleDoublePress(intent);
                    break;
            }
            mediaButtonPress = false;
        }

    };
    private BroadcastReceiver mHeadsetIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;

            if (intent != null) {
                action = intent.getAction();
            }

            LogUtils.i(TAG, "BroadcastReceiver mHeadsetIntentReceiver action = %s", action);

            // During a search the hook only shows a toast. Otherwise the first press waits 600 ms
            // as a single press, and a second press within that window cancels it and sends a
            // double press.
            if (ACTION_HEADSETHOOK.equals(action)) {
                if (mIsSeekInProgress || mIsSeekAllInProgress) {
                    showToast(R.string.search_msg);
                } else {
                    Message msg = new Message();
                    msg.obj = intent;
                    if (!mediaButtonPress) {
                        mediaButtonPress = true;
                        msg.what = SINGLE_PRESS;
                        mediaButtonHandler.sendMessageDelayed(msg, 600);
                    } else {
                        mediaButtonPress = false;
                        mediaButtonHandler.removeMessages(SINGLE_PRESS);
                        msg.what = DOUBLE_PRESS;
                        mediaButtonHandler.sendMessage(msg);
                    }
                }
            }
        }
    };
    private final Handler mHandlerKey = new Handler();

    private final MediaSession.Callback mSessionCallback = new MediaSession.Callback() {

        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            String intentAction = intent.getAction();
            boolean handled = false;
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                // The event is kept in a field for mMediaButtonRun; only releases of the hook,
                // play and pause keys are acted on, yet any event with a key event is reported as
                // handled.
                event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    handled = false;
                } else {
                    int keycode = event.getKeyCode();
                    int action = event.getAction();
                    LogUtils.i(TAG,
                            "FMMediaButtonReceiver received.getAction : %d ,getKeyCode : %d", action,
                            keycode);
                    switch (keycode) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            if (action == KeyEvent.ACTION_UP) {
                                // Removing earlier callbacks before posting keeps one pending run,
                                // which reads the newest stored event.
                                mHandlerKey.removeCallbacks(mMediaButtonRun);
                                mHandlerKey.post(mMediaButtonRun);
                            }
                            break;
                    }
                    handled = true;
                }
            }
            return handled;
        }
    };
    private KeyEvent event;
    private final Runnable mMediaButtonRun = new Runnable() {
        @Override
        public void run() {
            handleMediaButtonUp(
                    getApplicationContext(), event);
        }
    };

    /**
     * receive states for notification
     */
    private final BroadcastReceiver mStopNotificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogUtils.i(TAG, "FMService BroadcastReceiver stopNotificationReceiver = %s", action);
            // During a call the notification is removed; the broadcast is ignored at other times.
            if (STOP_NOTIFICATION_ACTION.equalsIgnoreCase(action)) {
                if (mHasCalls) { // when phone call is in progress
                    stopNotification();
                }
            }
        }
    };
    private void updateWidget() {
        // Refreshes the widget through the mini app processor; mHandler calls this after a seek
        // completes.
        LogUtils.i(TAG, "FMService updateWidget");
        Intent updateWidget = new Intent(
                FMMiniAppProcessor.ACTION_WIDGET_UPDATE);
        handWidgetUpdate(updateWidget);
    }


    /**
     * To set a flag that whether closed FM by doze mode or not
     * @param close If true, closed by doze
     */
    public void setClosedByDoze(final boolean close) {
        if (dbManager == null) {
            dbManager = new FMDataOperator(this);
        }
        final SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Stores the flag in the default shared preferences through the data operator, creating
        // the operator if needed.
        dbManager.setClosedByDoze(sharedPrefs, close);
    }

    private class GuestModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as disabled; the static flag changes only when the value
            // differs.
            boolean guestModeEnable = intent.getBooleanExtra(EXTRA_GUEST_ENABLE, false);
            if (guestModeEnable != sIsGuestModeEnable) {
                LogUtils.d(TAG, "guestModeEnable,GuestModeReceiver: %b", guestModeEnable);
                sIsGuestModeEnable = guestModeEnable;
            }
        }
    }

    /**
     * check doze mode
     */
    private void checkDozeMode() {
        // only works with Android M or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checking the power manager
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Records true when the device is in idle (doze) mode at the moment of the check.
            setClosedByDoze(pm.isDeviceIdleMode());
        }
    }

    public void setStartFlagForHeadset(boolean needStart) {
        LogUtils.i(TAG, "setStartFlagForHeadset: " + needStart);
        // Read by powerOn to decide whether to show the antenna toast.
        mIsStartNeededAfterPlugged = needStart;
    }

    public boolean getStartFlagForHeadset() {
        return mIsStartNeededAfterPlugged;
    }

    public void connect(FMMessenger m) {
        // Connects the caller's messenger to this service's local binder; it does nothing before
        // onCreate has built mMessenger.
        if (mMessenger != null)
            m.connect(mMessenger.getLocalBinder());
    }

    public boolean isFMPowerOn() {
		// False whenever no device exists, so callers can use it before the device is ready.
		boolean poweredOn = false;
        if (mDevice != null) {
            poweredOn = mDevice.isPowerOn();
        }
        Log.d(TAG, "isFMPowerOn: " + poweredOn);
        return poweredOn;
    }

    public void stoppedByUser(boolean status) {
        this.isStoppedByUser = status;
    }

    public boolean isStoppedByUser() {
        return this.isStoppedByUser;
    }

    public void backStaged(boolean status) {
        // Sets the flag that powerOn, powerOff and the headset monitor check.
        this.isBackStaged = status;
    }

    public boolean isBackStaged() {
        return this.isBackStaged;
    }

    private void registerStopNotification() {
        // Registered from onCreate and removed in onDestroy.
        IntentFilter stopNotificationFilter = new IntentFilter();
        stopNotificationFilter.addAction(STOP_NOTIFICATION_ACTION);
        registerReceiver(mStopNotificationReceiver, stopNotificationFilter);
    }

}
