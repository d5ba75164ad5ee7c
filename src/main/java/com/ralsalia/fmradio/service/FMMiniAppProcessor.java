/*
 * Connects the home-screen widget to the FM radio service. Widget intents arrive in onWidgetIntent
 * and become numbered actions sent through an FMMessenger. Status and result callbacks from the
 * service update the cached fields and then redraw the widget. mMessenger is set only by onCreate,
 * so onCreate must run before any widget intent. onCreate also starts the background thread,
 * registers both listeners and asks for the first statuses, and onDestroy undoes all of this.
 * Power, mute and headset state are read live from the FMService given to setFMService.
 */
package com.ralsalia.fmradio.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.ralsalia.fmradio.messenger.FMMessenger;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.ui.FMMiniAppProvider;
import com.ralsalia.fmradio.ui.ScanChannelsTips;
import com.ralsalia.fmradio.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class FMMiniAppProcessor {
    private final String TAG = "FMRadio.FMMAProcessor";
    private Context mContext = null;
    private IBinder mRemote = null;
    private FMMessenger mMessenger = null;
    private HandlerThread mThread = null;
    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs this
     * object. Widget redraws and the 200 ms button re-enables run on that thread.
     */
    private Handler mHandler = new Handler();
    private FMDataOperator mDbManager = null;
    private SharedPreferences mShareP = null;
    private boolean mStatusPowerOn = false;
    private boolean mStatusHasCall = false;
    private boolean mStatusAirplaneMode = false;
    private boolean mStatusHeadset = false;
    /**
     * Cached tuned frequency. onCreate replaces it with the stored last frequency, and status 1
     * reports replace it unless they carry -1.
     */
    private int mStatusFrequency = Utils.DEFAULT_OTNER_FREQUENCY;
    private boolean mIsMarked = false;
    private boolean mWidgetEnabled = false;
    /**
     * Both flags are passed to the widget. Each is cleared while a previous or next saved-channel
     * tune is in progress and set again 200 ms later.
     */
    private boolean mLastSavedEnabled = true;
    private boolean mNextSavedEnabled = true;

    public static final String ACTION_WIDGET_POWER = "com.ralsalia.fmradio.FMService.widget.POWER";
    public static final String ACTION_WIDGET_UPDATE = "com.ralsalia.fmradio.FMService.widget.UPDATE";
    public static final String ACTION_WIDGET_FORCE_STOP = "com.ralsalia.fmradio.FMService.widget.FORCE_STOP";
    public static final String ACTION_WIDGET_ADD_FAVORITE = "com.ralsalia.fmradio.FMService.widget.ADDFAVORITE";
    public static final String ACTION_WIDGET_DISABLED = "com.ralsalia.fmradio.FMService.widget.DISABLED";
    public static final String ACTION_WIDGET_LASTSAVED = "com.ralsalia.fmradio.FMService.widget.LASTSAVED";
    public static final String ACTION_WIDGET_NEXTSAVED = "com.ralsalia.fmradio.FMService.widget.NEXTSAVED";
    public static final String AUTO_SEEK = "autoSeekChannel";
    /**
     * Set when a power toggle is sent. It is cleared only when a power result with a non-zero code
     * arrives, and until then further power taps send nothing.
     */
    private boolean isPowering = false;
    /**
     * Static, so it is shared by every instance and readable through getSearchStatus. Seek-all
     * results and status 13 update it.
     */
    private static boolean isSearching = false;

    private FMService mService = null;

    public FMMiniAppProcessor(Context context, IBinder remote) {
        mContext = context;
        mRemote = remote;
        mDbManager = new FMDataOperator(mContext);
        mShareP = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Stores the cached frequency as the last frequency. It is called on every power status, so
     * turning the radio off keeps the current station.
     */
    private void saveLastFrequency() {
        FMDataOperator dbManager = new FMDataOperator(mContext);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        dbManager.putLastFreq(sp, mStatusFrequency);
    }

    private FMMessenger.OnResultListener mOnResultListener = new FMMessenger.OnResultListener() {
        @Override
        public void onResult(IBinder remote, int action, int result, Object parameter) {
            LogUtils.i(TAG, "mOnResultListener action=" + action
                    + ", result=" + result + ", parameter=" + parameter);
            // Action codes here match those sent with broadcastAction: 0 is power and 5 is seek
            // all channels.
            switch (action) {
            case 0: // power
                if (result != 0) {
                    LogUtils.d(TAG, "OnResultListener received a result.mResult:%b",
                            isPowering);
                    isPowering = false;
                }
                break;

            case 5: // seek all channels
                // Result 1 means the scan finished and parameter holds the found frequencies.
                // Result 0 means the scan is still running.
                if (result == 1) {
                    isSearching = false;
                    seekAllResultUpdate((int[])parameter);
                } else if (result == 0) {
                    isSearching = true;
                }
                break;
            default:
                break;
            }
        }
    };

    public static boolean getSearchStatus() {
        return isSearching;
    }

    /**
     * Keeps only frequencies inside the device's min/max range, then replaces the stored channel
     * list with the sorted, de-duplicated result. If nothing is in range, or deleteAllChannels
     * returns -1, the saved channels are not rewritten.
     */
    private void seekAllResultUpdate(int[] frequency) {
        if (frequency != null) {
            FMDataOperator dbManager = new FMDataOperator(mContext);
            ArrayList<Integer> list = new ArrayList<Integer>();
            for (int temp : frequency) {
                if (temp >= Utils.getMinFrequence(mContext) && temp <= Utils.getMaxFrequence(mContext)) {
                    list.add(temp);
                }
            }
            int[] select = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                select[i] = list.get(i);
            }
            if (list.size() > 0 && dbManager.deleteAllChannels() != -1) {
                Arrays.sort(select);
                int[] newSelect = RmSameItems(select);
                dbManager.saveAllChannels(newSelect);
            }
        }
    }

    /**
     * Sorting puts duplicates next to each other. An entry is kept when it differs from the next
     * one, and the last entry is always appended. A 0 at index 0 is skipped. Example: [0, 875,
     * 875, 901] skips index 0, drops index 1, keeps 875 at index 2, then appends 901, giving [875,
     * 901]. select must not be empty, because select[select.length - 1] would then throw; the
     * caller checks the size first.
     */
    private int[] RmSameItems(int[] select) {
        Arrays.sort(select);
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < select.length - 1; i++) {
            if (i == 0 && select[0] == 0) {
                continue;
            }
            if (select[i] != select[i + 1]) {
                list.add(select[i]);
            }
        }
        list.add(select[select.length - 1]);
        int temp[] = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            temp[i] = list.get(i);
        }

        return temp;
    }

    /**
     * Sends the stored audio mode (action 2). It also sends the RDS setting (action 8) unless the
     * ro.tct.product property has the excluded value. If auto-seek is pending, it starts a full
     * scan (action 5), clearing the flag only when airplane mode is off so the scan is retried on
     * a later power-on. Otherwise it tunes to the last saved frequency (action 1).
     */
    private void initOnPowerOn() {
        FMDataOperator dbManager = new FMDataOperator(mContext);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mMessenger.broadcastAction(2,
                dbManager.getAudioMode(sp));
        if (!SystemProperties.get("ro.tct.product").equals(
                "ningbo")) {
            mMessenger.broadcastAction(8,
                    dbManager.getrdsEnable(sp));
        }
        if (dbManager.autoSeekAllChannels(sp)) {
            if (!Utils.isAirplaneModeOn(mContext)) {
                dbManager.setAutoSeekAllChannels(sp, false);
            }
            mMessenger.broadcastAction(5, null);
        } else {
            mMessenger.broadcastAction(1,
                    dbManager.getLastFreq(sp));
        }
    }

    /**
     * Controls are enabled only when every condition holds. The headset state comes from the
     * service, not from mStatusHeadset.
     */
    private void updateWidgetEnabledState() {
        mWidgetEnabled = isHeadsetPlugged() && !mStatusAirplaneMode
                && !mStatusHasCall && !isMuted() && isFMPowerOn();
        LogUtils.i(TAG, "updateWidgetEnabledState.mWidgetEnabled : %b",
                mWidgetEnabled);
    }

    /**
     * Status codes match those asked for in getStatus, plus 6 and 13. Every status, including
     * unhandled codes, ends by rechecking the favourite mark for the cached frequency and
     * redrawing the widget.
     */
    private FMMessenger.OnStatusListener mOnStatusListener = new FMMessenger.OnStatusListener() {
        @Override
        public void onStatus(IBinder remote, int status, Object value) {
            LogUtils.i(TAG, "OnStatusListener status=" + status + ", value=" + value);
            switch (status) {
                case 0: // power
                    mStatusPowerOn = ((Boolean)value).booleanValue();
                    saveLastFrequency();
                    updateWidgetEnabledState();
                    break;
                case 1: // tuned frequency
                    // -1 is skipped so an invalid report keeps the last known frequency.
                    if (((Integer)value).intValue() != -1) {
                        mStatusFrequency = ((Integer)value).intValue();
                    }
                    break;
                case 6: // mute
                    updateWidgetEnabledState();
                    break;
                case 9: // headset
                    mStatusHeadset = ((Boolean)value).booleanValue();
                    updateWidgetEnabledState();
                    break;
                case 10: // airplane mode
                    mStatusAirplaneMode = ((Boolean)value).booleanValue();
                    updateWidgetEnabledState();
                    break;
                case 11: // call
                    mStatusHasCall = ((Boolean)value).booleanValue();
                    updateWidgetEnabledState();
                    break;
                case 13: // searching
                    isSearching = ((Boolean) value).booleanValue();
                    break;
                default:
                    break;
            }
            mIsMarked = (new FMDataOperator(mContext).getStarImageId(mContext,
                    mStatusFrequency) != 0);
            updateWidget();
        }
    };

    /**
     * Asks the service to report these statuses. The replies arrive through mOnStatusListener.
     */
    private void getStatus() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(9);
        list.add(10);
        list.add(11);
        list.add(0);
        list.add(1);
        list.add(12);
        // Action 3 asks for status reports. Codes 9, 10, 11, 0 and 1 are handled in
        // mOnStatusListener, while 12 falls to its default branch.
        mMessenger.broadcastAction(3, list);
    }

    /**
     * Asks the data layer for the saved channel next to the cached frequency in the given
     * direction and tunes to it with action 1. If there is none (-1), it sends action 4 instead:
     * false for a positive direction and true for a negative one. A direction of 0 sends nothing.
     */
    private void tuneNextSaveChannel(int direct) {
        FMDataOperator dbManager = new FMDataOperator(mContext);
        int idkey = dbManager.getRoundPosition(mStatusFrequency, direct);
        if (idkey != -1) {
            int frequency = dbManager.getFrequency(idkey);
            mMessenger.broadcastAction(1, frequency);
        } else {
            if (direct > 0)
                mMessenger.broadcastAction(4,
                        false);
            else if (direct < 0)
                mMessenger.broadcastAction(4,
                        true);
        }
    }

    public void onWidgetIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_WIDGET_NEXTSAVED.equals(action)) {
            if(isFMPowerOn()) {
                // The button is disabled and redrawn before tuning and re-enabled 200 ms later on
                // mHandler. Taps that arrive in between only repeat the same steps, since nothing
                // checks the flag here.
                mNextSavedEnabled = false;
                updateWidget();
                tuneNextSaveChannel(+1);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNextSavedEnabled = true;
                        updateWidget();
                    }
                }, 200);
            }
        } else if (ACTION_WIDGET_LASTSAVED.equals(action)) {
            if(isFMPowerOn()) {
                mLastSavedEnabled = false;
                updateWidget();
                tuneNextSaveChannel(-1);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLastSavedEnabled = true;
                        updateWidget();
                    }
                }, 200);
            }
        } else if (ACTION_WIDGET_POWER.equals(action)) {
            boolean isCalling = false;

            if (mService != null) {
                mService.stoppedByUser(true);
            }

            // isPowerSetOver is a static flag in FMMiniAppProvider. It is cleared here, so later
            // power taps return early until it is set back to true.
            if (!FMMiniAppProvider.isPowerSetOver) {
                LogUtils.d(TAG, "already is setting power status");
                return;
            } else {
                FMMiniAppProvider.isPowerSetOver = false;
            }


            // Power taps are ignored while a call is ringing or active. Without a telephony
            // service the device counts as not in a call.
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                int callState = tm.getCallState();
                isCalling = (callState == TelephonyManager.CALL_STATE_RINGING) ||
                        (callState == TelephonyManager.CALL_STATE_OFFHOOK);
            }

            if (isCalling) {
                LogUtils.i(TAG, "isCalling");
            } else {
                // A tap on a radio that is on but muted only unmutes it (action 6 with false) and
                // does not turn it off.
                if(isFMPowerOn() && isMuted()) {
                    mMessenger.broadcastAction(6, false);
                } else if (!isPowering) {
                    isPowering = true;

                    // If the radio is on, this asks for power off (action 0 with false). Otherwise
                    // it asks for power on, unmutes, and applies the stored settings through
                    // initOnPowerOn.
                    if(isFMPowerOn()) {
                        mStatusPowerOn = true;
                        mMessenger.broadcastAction(0, false);
                    } else {
                        mMessenger.broadcastAction(0, true);
                        mMessenger.broadcastAction(6, false);
                        initOnPowerOn();
                    }
                }
                // Any power tap made outside a call marks the scan-channels tip as shown, in the
                // "tips" preferences file.
                if (ScanChannelsTips.isFirstTime(mContext)) {
                    SharedPreferences sp = mContext.getSharedPreferences(
                            "tips", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("firstTime", false);
                    editor.commit();
                }
            }
        } else if (ACTION_WIDGET_UPDATE.equals(action)) {
            updateWidget();
        } else if (ACTION_WIDGET_FORCE_STOP.equals(action)) {
            updateWidgetbyForceStop();
        } else if (ACTION_WIDGET_ADD_FAVORITE.equals(action)) {
            if (intent.hasExtra("isMarked")) {
                mIsMarked = intent.getBooleanExtra(
                        "isMarked", false);
            }
            updateWidget();
        } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)
                || "com.mediatek.intent.action.SETTINGS_PACKAGE_DATA_CLEARED".equals(action)) {
            String pkgName = intent.getStringExtra("packageName");
            // Clearing that package's data redraws the widget as powered off.
            if (pkgName != null && "com.ralsalia.fmradio.bb".equals(pkgName)) {
                updateWidgetbyForceStop();
            }
        }
    }

    /**
     * The messenger runs on its own thread's looper. The status listener is set and the connection
     * made, then the last frequency is loaded so early redraws show it. The result listener comes
     * next, and the status request goes last so replies reach both listeners.
     */
    public void onCreate() {
        mThread = new HandlerThread("FMService");
        mThread.start();
        mMessenger = new FMMessenger(mThread.getLooper());
        mMessenger.setOnStatusListener(mOnStatusListener);
        mMessenger.connect(mRemote);
        FMDataOperator dbManager = new FMDataOperator(mContext);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mStatusFrequency = dbManager.getLastFreq(sharedPrefs);
        mMessenger.setOnResultListener(mOnResultListener);
        getStatus();
    }

    /**
     * Drops the messenger, quits the thread, and removes pending redraws and re-enables before
     * clearing mContext. Runnables that ran after the clear would otherwise use a null context.
     */
    public void onDestroy() {
        if (mMessenger != null) {
            mMessenger.disconnectAll();
            mMessenger = null;
        }
        exitThread();
        mHandler.removeCallbacksAndMessages(null);
        mContext = null;
    }

    public void exitThread() {
        LogUtils.i(TAG, "onDestroy mThread=" + mThread);
        if (mThread != null) {
            mThread.quit();
            mThread = null;
        }
    }

    /**
     * Redraws on mHandler's thread. It rechecks the mark from the database, then pushes the full
     * state to FMMiniAppProvider.updateWidget. Exceptions are printed, so
     * WIDGET_UPDATE_STATION_ACTION is still broadcast afterwards.
     */
    private void updateWidget() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsMarked = (new FMDataOperator(mContext).getStarImageId(
                        mContext, mStatusFrequency) != 0);
                try {
                    FMMiniAppProvider.updateWidget(mContext, mStatusFrequency,
                            mIsMarked, mWidgetEnabled,isFMPowerOn(),
                            isMuted(), mLastSavedEnabled, mNextSavedEnabled);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                mContext.sendBroadcast(new Intent(
                        FMService.WIDGET_UPDATE_STATION_ACTION));
            }
        });
    }

    /**
     * Same as updateWidget, except that it always reports power off and does not catch exceptions
     * from the widget update.
     */
    private void updateWidgetbyForceStop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsMarked = (new FMDataOperator(mContext).getStarImageId(
                        mContext, mStatusFrequency) != 0);
                FMMiniAppProvider.updateWidget(mContext, mStatusFrequency,
                        mIsMarked, mWidgetEnabled, false, isMuted(),
                        mLastSavedEnabled, mNextSavedEnabled);
                mContext.sendBroadcast(new Intent(
                        FMService.WIDGET_UPDATE_STATION_ACTION));
            }
        });
    }

    public void setFMService(FMService service) {
        mService = service;
    }

    /**
     * Without a service, the radio counts as off, muted and unplugged, which keeps mWidgetEnabled
     * false.
     */
    private boolean isFMPowerOn() {
        return (mService != null) ? mService.isFMPowerOn() : false;
    }

    private boolean isMuted() {
        return (mService != null) ? mService.isMuted() : true;
    }

    private boolean isHeadsetPlugged() {
        return (mService != null) ? mService.isHeadsetPlugged() : false;
    }
}
