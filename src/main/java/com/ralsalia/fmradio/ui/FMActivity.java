/*
 * This activity is the main screen of an FM radio. It binds to FMService, sends numbered actions
 * through a static FMMessenger, and turns the status and result callbacks the messenger delivers
 * into changes to an FMReceiveView, managed dialogs and the options menu. Channels, last
 * frequency, audio mode and the RDS setting are kept through FMDataOperator and the default
 * SharedPreferences, which are held in static fields. Power and mute are queried from the bound
 * service rather than trusted locally, and updatePowerButtonStatus recomputes mIsPowerOn from
 * them. Automatic power-on runs through mSwitchStateRun, which is posted from the
 * headset-connected path and gated by call, airplane, connection and saved-state flags that the
 * broadcast receivers maintain. bindservice attaches the listeners before binding, and until
 * onServiceConnected runs, every service query answers false.
 */
package com.ralsalia.fmradio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.device.FMDevice;
import com.ralsalia.fmradio.messenger.FMMessenger;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.FMMiniAppProcessor;
import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.service.Util;
import com.ralsalia.fmradio.service.Utils;
import com.ralsalia.fmradio.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FMActivity extends AppCompatActivity implements IRadioViewRxTouchEventHandler {

    /**
     * Last value pushed to the power button: true only when the service reports the radio powered
     * and not muted. updatePowerButtonStatus redraws only when this or mCanPowerOn changes, and
     * switchPlayState reads it to decide between powering off and simply unmuting.
     */
    private boolean mPowerButtonStatus = false;
    /**
     * Cached result of "headset plugged, no call, not airplane mode" from the last
     * updatePowerButtonStatus call, compared there so the view is only touched on a change.
     */
    private boolean mCanPowerOn = false;
    /**
     * Cached copy of the RDS-enabled preference. Most readers refresh it from dbManager first, so
     * the stored preference, not this field, is what decides.
     */
    private boolean mRDSStatus = false;
    private boolean mHeadsetExist = false;
    /**
     * Written by powerStatusUpdate and then overwritten by updatePowerButtonStatus as "powered and
     * not muted", so a muted radio counts as off for play/stop, exitApp and the screen-off
     * receiver.
     */
    private boolean mIsPowerOn = false;
    /**
     * Static so dialogs and other screens reach the same data operator; onCreate replaces it on
     * each creation, and the doze helpers create it lazily if it is still null.
     */
    public static FMDataOperator dbManager;
    private boolean mIsMuted = false;
    private boolean mAirplaneMode = false;
    private boolean mHasCall = false;
    /**
     * Latest RDS radio text and programme-service strings; updateRDSText joins them with a space,
     * and a frequency change or an RDS toggle resets both to empty.
     */
    private String mStatusRT = "";
    private String mStatusPS = "";
    /**
     * Frequency in the integer unit the service uses; changeToString divides by 1000 for display,
     * so 98500 shows as 98.50.
     */
    private int mCurrentFreq = Utils.DEFAULT_OTNER_FREQUENCY;
    private int mCurrentAudioMode = 0;
    private String mCurrentRDS = "";
    private static final int ILLEGAL_FREQ = -1;

    /**
     * Base text for generated channel names, loaded from resources in onCreate; also shown as the
     * channel name when the current frequency has no saved channel.
     */
    private String mDefaultName;
    private static final String TAG = "FMRadio.FMActivity";
    private static final String MY_TAG = "DebugByBing";

    public static final String[] PERMISSIONS = new String[] {
            "android.permission.RECORD_AUDIO" };


    private static final int AUTO_SEARCH_ID = R.id.menu_auto_search;
    private static final int ENTER_FREQUENCE_ID = R.id.menu_enter_frequency;
    private static final int EDIT_NAME_ID = R.id.menu_edit_name;
    private static final int DELETE_ID = R.id.menu_delete;
    private static final int RDS_ENABLE_ID = R.id.menu_rds_enable;
    private static final int AUDIO_MODE_ID = R.id.menu_audio_mode;
    private static final int SAVE_CHANNEL_ID = R.id.menu_save_channel;
    private static final int CHANNEL_LIST_ID = R.id.menu_channel_list;
    private static final int EXIT_ID = R.id.menu_exit;
    public static final String FMRADIO_EXIT_APP = "fmradioExitApp";

    /**
     * Background thread handed to FMReceiveView.init; started in onCreate and stopped with
     * quitSafely in onDestroy.
     */
    private HandlerThread mFavHandlerThread;

    private Context mContext;

    private FMReceiveView mView;
    /**
     * Static and created on demand; bindservice attaches this activity's result and status
     * listeners to it, and unbindservice disconnects everything from it.
     */
    private static FMMessenger mMessenger;
    public static boolean mFMstart = false;
    /**
     * Read by mSwitchStateRun: automatic power-on only happens while this is true, and each run
     * resets it to true. The screen-off and user-background receivers copy the current power state
     * here, so a radio that was off is not turned on again by itself.
     */
    public static boolean sPowerStateSaved = true;
    /**
     * Set when system dialogs close because of the home or recent-apps key; while set, a
     * screen-off does not overwrite sPowerStateSaved. mSwitchStateRun clears it.
     */
    public static boolean sIsHomeKeyPressed = false;

    /**
     * Explicit target for the widget-update intents sent with startService after play state,
     * favourites or names change.
     */
    public static final ComponentName SERVICE_COMPONENT_NAME = new ComponentName("com.ralsalia.fmradio.bb", FMService.class.getName());
    public static SharedPreferences mSharedPrefs;

    /**
     * Frequencies the user set by dragging the seek bar. updateRadioView consumes one matching
     * entry instead of moving the seek bar and frequency text, so the bar is not repositioned when
     * the service confirms the frequency the user already chose.
     */
    private static final List<Integer> list = new ArrayList<Integer>();

    /**
     * Cleared by every seek, seek-all and abort result and by abortSearch; onCreate and onResume
     * read it on the first-run path to abort a scan or show the searching dialog again.
     */
    public static boolean mIsSeekingAll = false;
    private AudioManager mAudioManager;
    private TelephonyManager mTelephonyManager;

    private Toast mToast = null;

    private boolean mIsFromWidget = false;
    /**
     * True while the favourites view shakes because six favourites already exist and the user
     * tried to add one more. prepareOptionsMenu disables its items meanwhile; pause, Back, headset
     * loss, power-off or a finished replacement clear it.
     */
    private boolean mIsInShakeMode = false;
    /**
     * Only created in onCreate on the first-run path, so it stays null otherwise and every use
     * checks for null.
     */
    private ScanChannelsTips mTips = null;

    private boolean mIsSpeakerMode = false;
    /**
     * Set on each service connection and cleared by each headset-connected update. When a
     * headset-connected update finds it already false, it also replays the remembered airplane and
     * call states.
     */
    private boolean mIsInitial = false;

    /**
     * Gates RDS text updates. It is cleared when the search popup dialog is built in the
     * orientation recorded at the last pause, and set again when a seek-all result arrives.
     */
    private boolean flagRds = true;
    /**
     * True between service connection and disconnection; mSwitchStateRun refuses to power on while
     * it is false.
     */
    private boolean mIsConnected = false;
    private boolean mIsPopupMenuShow = false;
    private ImageButton mTuneUpButton;
    private ImageButton mTuneDownButton;

    /**
     * Orientation captured in onPause, compared in onCreateDialog for dialog 4.
     */
    private int mScreenOrientation = Configuration.ORIENTATION_UNDEFINED;

    private FMService mService = null;

    /**
     * Result of the doze-whitelist request in checkDozeMode. While true, onServiceConnected tells
     * the service backStaged(true); onActivityResult for request code 0 sets it back to false.
     */
    private boolean isDozePermissionOn = false;

    public ServiceConnection mConnection = new ServiceConnection() {

        // Casts the binder to FMService's own binder class to get the service object, then
        // connects the shared messenger so status updates can flow back to mOnStatusListener.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((FMService.ServiceBinder) service).getService();
            if (mService == null) {
                LogUtils.e(TAG, "onServiceConnected, mService is null");
                finish();
                return;
            }
            LogUtils.i(TAG, "mConnection onServiceConnected");
            mService.connect(mMessenger);
            mIsInitial = true;
            // Ask the service for its current states
            ArrayList<Integer> list = new ArrayList<Integer>();
            // Action 3 asks for a batch of states. The numbers are the same codes
            // mOnStatusListener dispatches on: 9 headset, 10 airplane, 11 call, 0 power, 8 RDS
            // enable, 2 and 4 RDS texts, 6 mute, 1 frequency.
            list.add(9);
            list.add(10);
            list.add(11);
            list.add(0);
            // On the product named ningbo the three RDS-related codes are not requested; the same
            // property also hides the RDS menu item.
            if (!(SystemProperties.get("ro.tct.product").equals("ningbo"))) {
                list.add(8);
                list.add(2);
                list.add(4);
            }
            list.add(6);
            list.add(1);
            list.add(12);
            mMessenger.broadcastAction(3, list);
            mIsConnected = true;
            // The doze flag from checkDozeMode is applied only here, because the service did not
            // exist yet when onCreate computed it.
            if (isDozePermissionOn) {
                mService.backStaged(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtils.i(TAG, "mConnection onServiceDisconnected");
            // mService is kept, so calls made after this point still reach the old service object;
            // only mIsConnected blocks automatic power-on.
            mIsConnected = false;
        }
    };
    private final Handler mHandler = new Handler();

    private final BroadcastReceiver mScreenChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off stores whether the radio is on, unless the home or recent-apps key was
            // just pressed; those keys instead force sPowerStateSaved to true so the radio may
            // restart when the user returns.
            final String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (!sIsHomeKeyPressed) {
                    LogUtils.i(TAG, "mScreenChangedReceiver, mIsPowerOn: %b", mIsPowerOn);
                    sPowerStateSaved = mIsPowerOn;
                }
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                LogUtils.i(TAG, "reason: %s", reason);
                // The "reason" extra distinguishes the home and recent-apps keys from other causes
                // of ACTION_CLOSE_SYSTEM_DIALOGS; any other reason leaves both flags untouched.
                if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                    sPowerStateSaved = true;
                    sIsHomeKeyPressed = true;
                }
            }
        }
    };

    /** Whether the activity is in the foreground of the foreground user.*/
    public static final int USER_UNDEFINED = -1;
    public static final int USER_BACKGROUND = 0;
    public static final int USER_FOREGROUND = 1;

    /**
     * Together with offBySwitchUser, lets mSwitchStateRun restart the radio after a restart of
     * this activity only when it was this receiver that turned it off and the user is back in the
     * foreground.
     */
    private int switchUserStatus = USER_UNDEFINED;
    private boolean offBySwitchUser = false;

    private final BroadcastReceiver userSwitcherReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogUtils.i(TAG, "userSwitcherReceiver, action: %s, mIsPowerOn: %b", action, mIsPowerOn);

            // When the user goes to the background, the power state is remembered and a running
            // radio is powered off and marked as turned off by the switch. Coming to the
            // foreground only records the status; the restart happens later in mSwitchStateRun.
            if (TextUtils.equals(action, Intent.ACTION_USER_BACKGROUND)) {
                switchUserStatus = USER_BACKGROUND;
                sPowerStateSaved = mIsPowerOn;
                if (mIsPowerOn) {
                    setPowerOff();
                    offBySwitchUser = true;
                }
            } else if (TextUtils.equals(action, Intent.ACTION_USER_FOREGROUND)) {
                switchUserStatus = USER_FOREGROUND;
            }
        }
    };

    private FMMessenger.OnResultListener mOnResultListener = new FMMessenger.OnResultListener() {
        @Override
        public void onResult(IBinder binder, int which, int state, Object value) {
            // States 1 and 2 are handled alike, and any other state is ignored. The which values
            // match actions this class sends: 4 seek one, 5 seek all with the found frequencies as
            // an int[] value, 9 abort. Each branch clears mIsSeekingAll first.
            LogUtils.i(TAG, "mOnResultListener, action: %d, result: %d", which, state);
            switch (state) {
                case 1:
                case 2:
                    if (which == 4) {
                        mIsSeekingAll = false;
                        seekOneResultUpdate();
                    } else if (which == 5) {
                        mIsSeekingAll = false;
                        seekAllResultUpdate((int [])value);
                    } else if (which == 9) {
                        mIsSeekingAll = false;
                        abortResultUpdate();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private FMMessenger.OnStatusListener mOnStatusListener = new FMMessenger.OnStatusListener() {
        @Override
        public void onStatus(IBinder binder, int status, Object value) {
            // Routes each status code to its update method. The casts assume a fixed value type
            // per code (boolean for power, mute, RDS, headset, airplane, call and search, int for
            // frequency and audio mode); texts for codes 2 and 4 are skipped when null.
            LogUtils.i(TAG, "OnStatusListener status: " + status + " value: " + value);
            if (status == 0) {
                // After a power change the last persisted RDS text is shown again if RDS is
                // enabled; setRDSFromSharedPrefs itself does nothing unless mIsPowerOn is true and
                // the saved frequency matches.
                powerStatusUpdate((boolean) value);
                if(getCurrentRdsEnable()) {
                    setRDSFromSharedPrefs();
                }
            } else if (status == 1) {
                frequencyStatusUpdate((int) value);
            } else if (status == 2) {
                if (value != null) {
                    RDS_PS_statusUpdate((String) value);
                }
            } else if (status == 4) {
                if (value != null) {
                    RDS_RT_StatusUpdate((String) value);
                }
            } else if (status == 5) {
                audioModeStatusUpdate((int) value);
            } else if (status == 6) {
                muteStatusUpdate((boolean) value);
            } else if(status == 8){
                // RDS enable reports are only stored while the radio is powered, so reports
                // arriving while off do not change the preference.
                if(isFMPowerOn()){
                    rdsStatusUpdate((boolean) value);
                }
            } else if(status == 9) {
                headsetStatusUpdate((boolean) value);
            } else if (status == 10) {
                airplaneStatusUpdate((boolean) value);
            } else if(status == 11) {
                callStatusUpdate((boolean) value);
                // On an MTK platform the calling-state dialog is removed right after
                // callStatusUpdate, including one callStatusUpdate may have just shown.
                if (Utils.isMTKPlatform()) {
                    removeDialog(8);
                    LogUtils.i(TAG, "DISMISS_DIALOG");
                }
            } else if(status == 13) {
                searchAllStatusUpdate((boolean) value);
            } else if(status == 14) {
                searchOneStatusUpdate((boolean) value);
            }

        }
    };

    private boolean mPhoneStateHasCalls = false;
    /**
     * Tracks calls through telephony, separate from the service-reported mHasCall. Offhook and
     * ringing count as a call; any other state counts as idle, and the end of a call makes the
     * power button clickable again. mPhoneStateHasCalls blocks power-on in
     * updatePowerButtonStatus, switchPlayState and mSwitchStateRun.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            LogUtils.i(TAG, "mPhoneStateListener state: " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mPhoneStateHasCalls == false) {
                        mPhoneStateHasCalls = true;
                    }
                    break;
                default:
                    if (mPhoneStateHasCalls == true) {
                        mPhoneStateHasCalls = false;
                        mView.setPowerButtonClickable(true);
                    }
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * True from onRestart until onStop; while true, mSwitchStateRun powers on only to undo a
     * power-off caused by a user switch.
     */
    private boolean isRestart = false;

    /**
     * Refreshes the RDS flag from preferences before saving it with the power and mute state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        if (dbManager != null) {
            mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
        }
        // The one-argument overload stores the power and mute keys too. onCreate reads them back.
        outState.putBoolean("mIsPowerOn", isFMPowerOn());
        outState.putBoolean("mIsMuted", isMuted());
        outState.putBoolean("mRDSStatus", mRDSStatus);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Items are enabled only when the radio is powered, unmuted and not in shake mode. With a data
     * operator, a saved current frequency shows Edit name, enables Delete and hides Save, and an
     * unsaved one does the reverse. The RDS checkbox mirrors the stored preference either way.
     * Always returns true.
     */
    public boolean prepareOptionsMenu(Menu menu) {
        boolean flagdbcount = false;
        if (isFMPowerOn() && !isMuted() && !mIsInShakeMode) {
            menu.findItem(AUDIO_MODE_ID).setEnabled(true);
            menu.findItem(RDS_ENABLE_ID).setEnabled(true);
            menu.findItem(SAVE_CHANNEL_ID).setEnabled(true);
            menu.findItem(ENTER_FREQUENCE_ID).setEnabled(true);
            menu.findItem(AUTO_SEARCH_ID).setEnabled(true);
            menu.findItem(CHANNEL_LIST_ID).setEnabled(true);
            if (dbManager != null) {
                flagdbcount = dbManager.isInDB(mCurrentFreq);
                LogUtils.d(TAG, "prepareOptionsMenu, mRDSStatus: %b ,flagdbcount: %b", mRDSStatus, flagdbcount);
                if (flagdbcount) {
                    menu.findItem(DELETE_ID).setEnabled(true);
                    menu.findItem(SAVE_CHANNEL_ID).setVisible(false);
                    menu.findItem(EDIT_NAME_ID).setVisible(true);
                } else {
                    menu.findItem(DELETE_ID).setEnabled(false);
                    menu.findItem(SAVE_CHANNEL_ID).setVisible(true);
                    menu.findItem(EDIT_NAME_ID).setVisible(false);
                }
            }
            if (dbManager != null && dbManager.getrdsEnable(mSharedPrefs)) {
                menu.findItem(RDS_ENABLE_ID).setChecked(true);
            } else {
                menu.findItem(RDS_ENABLE_ID).setChecked(false);
            }
        } else {
            menu.findItem(DELETE_ID).setEnabled(false);
            menu.findItem(AUDIO_MODE_ID).setEnabled(false);
            menu.findItem(ENTER_FREQUENCE_ID).setEnabled(false);
            menu.findItem(SAVE_CHANNEL_ID).setEnabled(false);
            menu.findItem(EDIT_NAME_ID).setVisible(false);
            menu.findItem(RDS_ENABLE_ID).setEnabled(false);
            menu.findItem(AUTO_SEARCH_ID).setEnabled(false);
            menu.findItem(CHANNEL_LIST_ID).setEnabled(false);
            if (dbManager != null && dbManager.getrdsEnable(mSharedPrefs)) {
                menu.findItem(RDS_ENABLE_ID).setChecked(true);
            }
            else {
                menu.findItem(RDS_ENABLE_ID).setChecked(false);
            }
        }
        // The RDS item is hidden on the ningbo product or when the def_feature_fmradio_rds_on flag
        // is off, regardless of what the branches above set.
        if (SystemProperties.get("ro.tct.product").equals("ningbo") ||
                !Utils.getBoolean(mContext, "def_feature_fmradio_rds_on") ) {
            menu.findItem(RDS_ENABLE_ID).setVisible(false);
        }

        return true;
    }

    /**
     * Last dialog built by onCreateDialog; onKeyUp checks whether it is showing before scheduling
     * removal of the busy dialog.
     */
    AlertDialog dialogRet = null;


    /**
     * True only while the edit-name dialog (id 5) is the one being built.
     */
    boolean isEditName = false;

    /**
     * Delegates to the two-argument form with no arguments.
     */
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        return onCreateDialog(id, null);
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle args) {

        // Maps dialog ids used across this class to FMDialog factories: 1 earphone, 2 audio mode,
        // 4 search popup, 5 edit name, 6 airplane, 7 delete channel, 8 calling state, 9 busy, 10
        // progress (logged as the searching dialog), 12 frequency entry. removeDialog discards a
        // cached instance so the next showDialog builds a fresh one here.
        switch (id) {
            case 1:
                isEditName = false;
                dialogRet = (AlertDialog) FMDialog.getEarphoneDialog(this);
                break;
            case 2:
                isEditName = false;
                dialogRet = (AlertDialog) FMDialog.getAudioModeDialog(this);
                break;
            case 4:
                isEditName = false;
                dialogRet = (AlertDialog) FMDialog.getPopSearchDialog(this);
                // Building the search popup in the same orientation as at the last pause stops RDS
                // text updates until a seek-all result sets flagRds again.
                if (mScreenOrientation == mContext.getResources().getConfiguration().orientation) {
                    flagRds = false;
                }
                break;
            case 5:
                isEditName = true;
                dialogRet = (AlertDialog) FMDialog.getOptionMenuEditNameDialog(this);
                break;
            case 6:
                isEditName = false;
                dialogRet = (AlertDialog) FMDialog.getAirplaneDialog(this);
                break;
            case 7:
                isEditName = false;
                dialogRet = (AlertDialog) FMDialog.getDeleteChannelDialog(this);
                break;
            case 8:
                isEditName = false;
                dialogRet = (AlertDialog) FMDialog.getCallingStateDialog(this);
                break;
            case 9:
                isEditName = false;
                dialogRet = (AlertDialog) FMDialog.showBusyDialog(this);
                break;
            case 10:
                isEditName = false;
                dialogRet = (AlertDialog) FMDialog.getProgressDialog(this);
                break;
            case 12:
                isEditName = false;
                dialogRet = (AlertDialog) FMDialog.getFrequecySettingDialog(this);
                break;
            default:
                break;
        }

        // dialogRet is a shared field holding whichever dialog was created last, and isEditName is
        // set per dialog above, so the key listener keeps this dialog's own value.
        final boolean editName = isEditName;
        dialogRet.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode,
                    android.view.KeyEvent event) {

                boolean result = false;
                // The search key is always consumed; Back is consumed only for the edit-name
                // dialog, and every other key goes to the dialog's default handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        result = true;
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        if (editName) {
                            try {
                                Field field = dialog.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                // mark the dialog as showing so that dismiss() really closes it
                                field.set(dialog, true);
                                dialog.dismiss();
                            } catch (Exception e) {
                                LogUtils.e(TAG, e, "DIALOG_BACK_DISMISS_ERR occurred when the user press a dialog key.");
                                e.printStackTrace();
                            }
                            result = true;
                        }
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        });

        return dialogRet;
    }

    /**
     * Closes the searching dialog, re-enables the buttons and asks the service again for codes 2,
     * 4 and 1 (RDS texts and frequency), so the screen reflects the station the aborted scan
     * stopped on.
     */
    private void abortResultUpdate() {
        LogUtils.i(TAG, "abortResultUpdate");
        removeDialog(10);
        LogUtils.i(TAG, "DISMISS_SEARCHING_DIALOG");
        mView.enableButton();
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(2);
        list.add(4);
        list.add(1);
        mMessenger.broadcastAction(3, list);
        if (mView != null) {
            mView.updateFavoriteView();
        }
    }

    /**
     * Calls abortSeek on the device from a newly constructed FMService and then sends action 9
     * through the messenger, creating the messenger first when this runs from onCreate before
     * bindservice. Any exception is only logged.
     */
    protected void abortSearch() {
        LogUtils.i(TAG, "abortSearch");
        try {
            FMService fms = new FMService();
            FMDevice device = fms.getFMDevice();
            device.abortSeek();
            mIsSeekingAll = false;
            if (mMessenger == null) {
                mMessenger = new FMMessenger();
            }
            mMessenger.broadcastAction(9, null);
        } catch (Exception e) {
            LogUtils.e(TAG, e, "Exception happened when user abort seek.");
            e.printStackTrace();
        }
    }

    /**
     * Persists the reported RDS state, so prepareOptionsMenu and later reads of the preference see
     * the service's value.
     */
    private void rdsStatusUpdate(boolean value) {
        LogUtils.i(TAG, "rdsStatusUpdate: %b", value);
        mRDSStatus = value;
        if (dbManager != null) {
            dbManager.putrdsEnable(mSharedPrefs, mRDSStatus);
        }
    }

    /**
     * Listeners are attached before bindService, so statuses requested in onServiceConnected are
     * guaranteed a receiver. BIND_AUTO_CREATE starts the service if it is not running.
     */
    public void bindservice() {
        LogUtils.i(TAG, "bindservice() : FMService") ;
        if (mMessenger == null) {
            mMessenger = new FMMessenger();
        }
        mMessenger.setOnResultListener(mOnResultListener);
        mMessenger.setOnStatusListener(mOnStatusListener);
        bindService(new Intent(this, FMService.class), mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Disconnects every listener from the shared messenger, then unbinds; an unbind failure, for
     * example when no binding exists, is only logged.
     */
    public void unbindservice(){
        LogUtils.i(TAG, "unbindservice() : FMService");
        mMessenger.disconnectAll();
        try{
            unbindService(mConnection);
        }catch(Exception e){
            LogUtils.e(TAG, e, "unbind FM Service failed");
        };
    }

    /**
     * The PS text is stored and shown only while flagRds is true and the RDS preference is on;
     * otherwise it is dropped, not queued.
     */
    private void RDS_PS_statusUpdate(String value) {
        // Ensure that RDS information can be updated to UI timely.
        if (dbManager != null) {
            mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
        }
        if (flagRds && mRDSStatus) {
            mStatusPS = value;
            updateRDSText();
        }
    }

    private void RDS_RT_StatusUpdate(String value) {
        // Ensure that RDS information can be updated to UI timely.
        if (dbManager != null) {
            mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
        }
        if (flagRds && mRDSStatus) {
            mStatusRT = value;
            updateRDSText();
        }
    }

    /**
     * Joins PS and RT with a space, so PS "ABC" and empty RT give "ABC ". Only printable-ASCII
     * text is persisted with the current frequency and shown; other text stays in mCurrentRDS
     * without reaching the view or preferences.
     */
    private void updateRDSText() {
        mCurrentRDS = mStatusPS + " " + mStatusRT;
        LogUtils.i(TAG, "updateRDSText: " + mCurrentRDS);

        if (TextUtils.isPrintableAsciiOnly(mCurrentRDS)) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putString(RDS_TEXT, mCurrentRDS);
            editor.putInt(RDS_FREQ, mCurrentFreq);
            editor.commit();
            mView.setRdsText(0, mCurrentRDS);
        }
    }

    /**
     * A value of -1 means the service has no frequency, and the last saved one is used instead.
     * The previous frequency is kept in temp so RDS text is cleared only on a real change, for
     * example 98500 to 101700, and not when the same frequency is reported again.
     */
    private void frequencyStatusUpdate(int value) {
        int temp = mCurrentFreq;
        LogUtils.i(TAG, "frequencyStatusUpdate value= %d", value);
        if (value == -1) {
            value = dbManager.getLastFreq(mSharedPrefs);
        }
        mCurrentFreq = value;
        if (mView != null) {
            mView.setCurrentFreq(mCurrentFreq);
        }

        updateRadioView();
        /**Delete the past RDS text appear*/
        if (dbManager != null) {
            mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
        }
        // Clearing goes through updateRDSText, so the empty text (a single space) also overwrites
        // the persisted RDS text and frequency.
        if (Utils.getBoolean(mContext, "def_feature_fmradio_rds_on") &&
                mRDSStatus && (temp != value)) {
            mCurrentRDS = "";
            mStatusPS = "";
            mStatusRT = "";
            updateRDSText();
        }
        if (mView != null) {
            mView.updateFavoriteView();
        }
    }

    /**
     * Mute changes power-button state because updatePowerButtonStatus treats a muted radio as off,
     * and the menu is invalidated because prepareOptionsMenu disables items while muted.
     */
    private void muteStatusUpdate(boolean value) {
        LogUtils.i(TAG, "muteStatusUpdate: %b", value);
        mIsMuted = value;
        updatePowerButtonStatus();
        invalidateOptionsMenu();
    }

    /**
     * Updates the power flag, redraws the button, toggles the seek bar and on power-off leaves
     * shake mode. The busy dialog (id 9) is removed three seconds later from a plain thread that
     * hops back to the UI thread, because removeDialog must run there.
     */
    private void powerStatusUpdate(boolean value) {
        mIsPowerOn = value;
        LogUtils.i(TAG, "poweronstatusupdate = %b", value);
        updatePowerButtonStatus();

        if (mView != null && value) {
            mView.enableSeekbar();
        } else {
            mView.disableSeekbar();
        }

        if (value == false && mView != null) {
            mIsInShakeMode = false;
            mView.stopShakeAnimation();
        }

        invalidateOptionsMenu();
        new Thread() {
            @Override
            public void run() {
                try {
                    LogUtils.i(TAG, "Remove busy dialog");
                    Thread.sleep(3000);
                    runOnUiThread(() -> removeDialog(9));
                } catch (InterruptedException e) {
                    LogUtils.i(TAG, e.getStackTrace().toString());
                }
            }
        }.start();
    }

    /**
     * Headset connected: allows a saved restart, closes the earphone dialog, and either schedules
     * mSwitchStateRun after 100 ms when the service permits a headset start, or shows the busy
     * dialog on the first run. It also re-enables the scan tips and seek bar and broadcasts the
     * media-button registration action. Headset removed: stops shake mode, disables the seek bar,
     * and unless airplane mode is on, powers off and shows the earphone dialog if no wired headset
     * is really plugged.
     */
    private void headsetStatusUpdate(boolean value) {
        Log.e(TAG, "headsetStatusUpdate " + value);
        mHeadsetExist = value;
        updatePowerButtonStatus();
        if (mHeadsetExist) {
            sPowerStateSaved = true;
            removeDialog(1);
            boolean canStart;
            if (mService != null) {
                canStart = mService.getStartFlagForHeadset();
            } else {
                canStart = false;
            }

            LogUtils.i(TAG, "headsetStatusUpdate: can be start ? " + canStart);
            // Removing before posting keeps at most one pending automatic start; isRestart is
            // cleared so the run takes the plain switchPlayState path.
            if (mSwitchStateRun != null && canStart) {
                sPowerStateSaved = true;
                isRestart = false;
                mHandler.removeCallbacks(mSwitchStateRun);
                mHandler.postDelayed(mSwitchStateRun, 100);
            } else {
                if (ScanChannelsTips.isFirstTime(this)) {
                    showDialog(9);
                    LogUtils.i(TAG, "Show busy dialog");
                }
            }

            // Only a headset update that is not the first after a connection replays the stored
            // airplane and call states; the first one after connection relies on those statuses
            // arriving from the service's own batch reply.
            if (!mIsInitial) {
                airplaneStatusUpdate(mAirplaneMode);
                callStatusUpdate(mHasCall);
            }
            mIsInitial = false;

            if (mTips != null && mTips.isAdd()) {
                mTips.enableScanNowBtn(true);
            }
            if (mView != null) {
                mView.enableSeekbar();
            }
            Intent intentRegisterMediaButton  = new Intent(FMService.ACTION_REGISTERMEDIABUTTON);
            mContext.sendBroadcast(intentRegisterMediaButton);
            if(isResumed()){
	            if (mTips != null && !mTips.isAdd()) {
	                LogUtils.i(TAG, "headsetStatusUpdate: show scan tips view");
	                mTips.onResume();
	            }
            }
        } else {
            removeDialog(8);
            LogUtils.i(TAG, "DISMISS_CALLING_STATE_DIALOG");
            if (mView != null) {
                mView.disableSeekbar();
            }

            if (mView != null) {
                mIsInShakeMode = false;
                mView.stopShakeAnimation();
                invalidateOptionsMenu();
            }

            // isHeadsetPlugged asks AudioManager directly, so a stale headset status from the
            // service does not power off a radio whose headset is still plugged.
            if (!Utils.isAirplaneModeOn(this)) {
                try {
                    Log.d(TAG, "headsetStatusUpdate::isHeadsetPlugged " + isHeadsetPlugged());

                    if(mService != null){
                        if (!isHeadsetPlugged()) {
                            Log.d(TAG, "headsetPlugged() is false & setPowerOff()");
                            setPowerOff();
                        }
                    }
                    if(isResumed()){
                        if (!isHeadsetPlugged()) {
                            showDialog(1);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    LogUtils.e(TAG, e, "SHOW_EARPHONE_PLUG_DIALOG_ERR occurred the headset is unplugged and is not air mode.");
                }

            } else {
                airplaneStatusUpdate(Utils.isAirplaneModeOn(this));
            }
        }
    }

    public void disableSeekbar() {
        if (mView != null) {
            mView.disableSeekbar();
        }
    }

    /**
     * Airplane mode on: the old airplane dialog is removed and a fresh one shown if the activity
     * is resumed. Off: scan tips are re-enabled, the dialog is removed, and if no headset is
     * plugged the unplugged path runs. That path calls back here only when airplane mode is on, so
     * the two methods do not loop.
     */
    private void airplaneStatusUpdate(boolean value) {
        mAirplaneMode = value;
        updatePowerButtonStatus();
        LogUtils.i(TAG, "airplaneStatusUpdate, the value is: %b", value);
        if (mAirplaneMode) {
            removeDialog(6);
            LogUtils.i(TAG, "DISMISS_AIRPLANE_DIALOG");
            try {
                if(isResumed()){
                    showDialog(6);
                }
            } catch (IllegalArgumentException e) {
                LogUtils.e(TAG, e, "SHOW_AIRPLANE_DIALOG_ERR occurred in AirplaneMode.");
            }
        } else {
            if (mTips != null && mTips.isAdd()) {
                mTips.enableScanNowBtn(true);
            }
            removeDialog(6);
            LogUtils.i(TAG, "DISMISS_AIRPLANE_DIALOG");
            if (!isHeadsetPlugged()) {
                headsetStatusUpdate(false);
            }
        }
    }

    /**
     * A call shows the calling-state dialog only while the radio is powered and the activity is
     * resumed. When the call ends, dismissDialog throws IllegalArgumentException if dialog 8 was
     * never shown, which is why that case is caught and logged.
     */
    private void callStatusUpdate(boolean value) {
        LogUtils.i(TAG, "callStatusUpdate: %b", value);
        mHasCall = value;
        updatePowerButtonStatus();

        if (mHasCall) {
            if (isFMPowerOn()) {
                try {
                    if(isResumed()){
                        showDialog(8);
                    }

                } catch (IllegalArgumentException e) {
                    LogUtils.e(TAG, e, "SHOW_CALLING_STATE_DIALOG_ERR occurred when there is a call.");
                }
            }
        } else {
            try {
                dismissDialog(8);
            } catch (IllegalArgumentException e) {
                LogUtils.e("FMRadio", e, "DISMISS_CALLING_STATE_DIALOG_ERR occurred after a call.");
            }
        }
    }

    /**
     * Stores the reported audio mode both in the field and in preferences, so onPrepareOptionsMenu
     * picks the matching icon and the next power-on restores it.
     */
    private void audioModeStatusUpdate(int mode) {
        LogUtils.i(TAG, "audioModeStatusUpdate: " + mode);
        mCurrentAudioMode = mode;
        dbManager.putAudioMode(mSharedPrefs, mCurrentAudioMode);
        invalidateOptionsMenu();
    }

    /**
     * The method is to remove the same item among two or three numbers
     * because some random number will save in Fm device from time to time,
     * such as 0, Software needs to remove them after getting seek all list.
     */
    private int[] RmSameItems(int[] select) {
        // Sorts, then keeps each value only where it differs from its successor, plus the final
        // element, and drops index 0 when it is zero. Example: {98000, 87500, 87500} sorts to
        // {87500, 87500, 98000}; index 0 equals its successor and is skipped, 87500 is kept, then
        // 98000 is added, giving {87500, 98000}. Only a zero at index 0 is dropped; a second zero
        // would be kept. The caller passes only non-empty arrays.
        Arrays.sort(select);
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < select.length - 1; i++) {
            if (i == 0 && 0 == select[i]) {
                // ignore it
            } else if (select[i] != select[i + 1]) {
                list.add(select[i]);
            }
        }
        list.add(select[select.length - 1]);

        int[] temp = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            temp[i] = list.get(i);
        }
        return temp;
    }

    /**
     * A null result only closes the searching dialog. Otherwise the first-scan flag is cleared and
     * only frequencies within the configured band are kept. If any remain, all saved channels are
     * deleted and the sorted, de-duplicated list saved in their place; a -1 from the delete skips
     * saving, so existing channels survive a failed delete.
     */
    private void seekAllResultUpdate(int[] frequency) {
        if (frequency == null) {
            mView.enableButton();
            removeDialog(10);
            LogUtils.i(TAG, "DISMISS_SEARCHING_DIALOG");
        } else {
            if (dbManager.autoSeekAllChannels(mSharedPrefs)) {
                dbManager.setAutoSeekAllChannels(mSharedPrefs, false);
            }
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

            if (list.size() > 0) {
                int rows = dbManager.deleteAllChannels();
                if (rows != -1) {
                    LogUtils.d(TAG, "delete Channels %d", rows);
                    Arrays.sort(select);
                    int[] newSelect = RmSameItems(select);
                    dbManager.saveAllChannels(newSelect);
                }
            }
            mView.enableButton();
            mView.setPowerButtonStatus(isFMPowerOn());
            removeDialog(10);
            LogUtils.i(TAG,"DISMISS_SEARCHING_DIALOG");
            flagRds = true;
            if (mView != null) {
                mView.updateFavoriteView();
            }
        }
    }

    /**
     * Action 5 starts the full scan. With the brightness-control feature on, the current
     * brightness mode is stored in Util; in automatic mode the manual level is saved too and the
     * screen switched to manual at the current automatic level, so brightness stays fixed while
     * scanning.
     */
    private void seekAllChannels(){
        mMessenger.broadcastAction(5,null);
        LogUtils.i(TAG, "Action.SEEK_ALL seekAllChannels");
        if (Utils.getBoolean(mContext, "def_feature_fmradio_brightness_control")) {
            Util.mHistoryMode = Util.getCurrentLightMode(mContext);
            // switch from automatic to manual brightness while scanning
            if (Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == Util.mHistoryMode) {
                int currentAutoLightness = Util.getAutoLightness(mContext);
                Util.mManualLightness = Util.getManualLightness(mContext);
                Util.setLightMode(mContext, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Util.setManualLightNess(mContext,currentAutoLightness);
            }
        }
    }

    /**
     * These senders just post an action: 4 seek one (the boolean is the direction flag the
     * long-press handlers pass), 1 frequency, 8 RDS, 6 mute, 0 power, 2 audio mode. Results come
     * back asynchronously through mOnStatusListener and mOnResultListener, not as return values.
     */
    private void seekOneChannel(boolean direct){
        mMessenger.broadcastAction(4,direct);
    }

    private void setFrequency(int frequency) {
        mMessenger.broadcastAction(1, frequency);
    }

    private void rdsChange(boolean rdsStatus){
        mMessenger.broadcastAction(8,rdsStatus);
    }

    private void setMute(Boolean value) {
        mMessenger.broadcastAction(6, value);
    }

    private void setPowerOn() {
        mMessenger.broadcastAction(0, true);
    }

    private void setPowerOff() {
        mMessenger.broadcastAction(0, false);
    }

    private void setAudioMode(int audioMode) {
        mMessenger.broadcastAction(2, audioMode);
    }

    /**
     * Closes the searching dialog and re-enables the buttons; the new frequency itself arrives
     * separately as status 1.
     */
    private void seekOneResultUpdate() {
        mView.enableButton();
        removeDialog(10);
        LogUtils.i(TAG, "DISMISS_SEARCHING_DIALOG");
        if (mView != null) {
            mView.updateFavoriteView();
        }
    }

    /**
     * Cancels any pending automatic power-on first, so a delayed mSwitchStateRun cannot flip the
     * state again right after the user's press.
     */
    private void playOrStop() {
        if (mSwitchStateRun != null) {
            mHandler.removeCallbacks(mSwitchStateRun);
            LogUtils.i(TAG, "playOrStop: remove callbacks since user clicks button");
        }
        switchPlayState();
    }

    /**
     * Powers on only when there is no telephony call, the service is connected, airplane mode is
     * off, the radio is not already on and sPowerStateSaved allows it. After a restart it also
     * needs the user to be back in the foreground after a switch that turned the radio off. Both
     * static flags are reset whatever the outcome.
     */
    private Runnable mSwitchStateRun = new Runnable() {
        @Override
        public void run() {
            boolean isAirplaneModeOn = Utils.isAirplaneModeOn(mContext);
            LogUtils.i(TAG,"isAirplaneModeOn: %b, sPowerStateSaved: %b", isAirplaneModeOn, sPowerStateSaved);
            if (!mPhoneStateHasCalls && mIsConnected && !isAirplaneModeOn && !isFMPowerOn() && sPowerStateSaved) {
                LogUtils.i(TAG, "mSwitchStateRun switchPlayState");
                if (!isRestart) {
                    switchPlayState();
                } else {
                    if (switchUserStatus == USER_FOREGROUND && offBySwitchUser) {
                        switchUserStatus = USER_UNDEFINED;
                        offBySwitchUser = false;
                        switchPlayState();
                    }
                }
            }
            sPowerStateSaved = true;
            sIsHomeKeyPressed = false;
        }
    };

    /**
     * When off, power-on is refused without a service, after a user stop, without a wired headset,
     * during a call or in airplane mode. Otherwise it powers on, disables buttons, shows the busy
     * dialog, then sends unmute, the saved audio mode, the saved RDS setting and the last
     * frequency in that order. When powered and unmuted it powers off and mutes; when powered but
     * muted it only unmutes.
     */
    private void switchPlayState() {
        LogUtils.i(TAG, "switchPlayState mIsPowerOn= %b, mPowerButtonStatus= %b", mIsPowerOn,mPowerButtonStatus);
        if (!mIsPowerOn) {
            if (mService == null) {
                return;
            } else if (mService.isStoppedByUser() || !isHeadsetPlugged() || mPhoneStateHasCalls	|| mAirplaneMode) {
                LogUtils.w(TAG, "switchPlayState can not be power on");
                return;
            }
            setPowerOn();
            mView.disableButton();
            try {
                if(isResumed()){
                    showDialog(9);
                }
            } catch (IllegalArgumentException e) {
                LogUtils.e(TAG, e, "DISMISS_SHOW_BUSY_DIALOG_ERR occurred when the user switch the play status.");
            }
            setMute(false);
            setAudioMode(dbManager.getAudioMode(mSharedPrefs));
            rdsChange(dbManager.getrdsEnable(mSharedPrefs));
            setFrequency(dbManager.getLastFreq(mSharedPrefs));
        } else {
            if (mPowerButtonStatus) {
                setPowerOff();
                mView.disableButton();
                setMute(true);
            } else {
                mView.disableButton();
                setMute(false);
            }
        }
        // to update widget
        Intent intent = new Intent(FMMiniAppProcessor.ACTION_WIDGET_UPDATE);
        // The widget update is sent to the explicit service component, whether or not the state
        // actually changed.
        intent.setComponent(SERVICE_COMPONENT_NAME);
        startService(intent);
    }

    /**
     * Converts to MHz and returns an empty string outside 87.5 to 108. Values of 100 MHz or more
     * get one decimal and lower ones two: 101700 gives "101.7", 98500 gives "98.50". With a comma
     * separator, the default-locale format has its dots replaced by commas, so 98500 gives
     * "98,50".
     */
    public static String changeToString(int frequence) {
        float fre = frequence * 1.0f / 1000;
        return (fre < 87.5 || fre > 108) ? "" :
            (fre >= 100.0) ? Utils.isSeparatorComma() ? String.format("%.1f", fre).replace(".", ",") :
                String.format(Locale.ENGLISH, "%.1f", fre) : Utils.isSeparatorComma() ?
                String.format("%.2f", fre).replace(".", ",") : String.format(
                        Locale.ENGLISH, "%.2f", fre);
    }

    /**
     * Same formatting as the one-argument version, except the valid range comes from the
     * configured band limits converted with Utils.formatFreqToDouble instead of the fixed 87.5 to
     * 108.
     */
    public static String changeToString(Context context, int frequence) {
        double fre = Utils.formatFreqToDouble(frequence);
        return (fre < Utils.formatFreqToDouble(Utils.getMinFrequence(context)) || fre > Utils
                .formatFreqToDouble(Utils.getMaxFrequence(context))) ? ""
                : (fre >= 100.0) ? (Utils.isSeparatorComma() ? String.format("%.1f", fre)
                        .replace(".", ",") : String.format(Locale.ENGLISH, "%.1f", fre))
                        : (Utils.isSeparatorComma() ? String.format("%.2f", fre)
                                .replace(".", ",") : String.format(Locale.ENGLISH, "%.2f", fre));
    }

    /**
     * Looks up the channel on a background thread and applies the name and star on the UI thread.
     * A missing channel, or a RuntimeException from the lookup, yields a null name, replaced by
     * mDefaultName, and star id 0. Frequencies outside the band update nothing.
     */
    private void updateRadioView() {
        final int frequency = mCurrentFreq;
        if (frequency >= Utils.getMinFrequence(mContext) && frequency <= Utils.getMaxFrequence(mContext)) {
            new AsyncTask<Integer, Void, ArrayList<Object>>() {
                @Override
                protected ArrayList<Object> doInBackground(Integer... params) {
                    ArrayList<Object> result = new ArrayList<Object>();
                    FMChannelBean channel = null;
                    try {
                        channel = dbManager.getChannel(params[0]);
                    } catch (java.lang.RuntimeException e) {
                        LogUtils.e(TAG, e, "AsyncTask,doInBackground,Exception happened");
                        e.printStackTrace();
                    }
                    if (channel != null) {
                        result.add(channel.getChannel_name());
                        result.add(channel.getChannel_image());
                    } else {
                        result.add(null);
                        result.add(0);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(ArrayList<Object> result) {
                    String name = (String) result.get(0);
                    Integer starImageId = (Integer) result.get(1);
                    if (name == null) {
                        name = mDefaultName;
                    }

                    // A frequency found in the static list came from a seek-bar drag: one entry is
                    // removed and the bar and text are left where the user put them. Any other
                    // frequency moves both to match.
                    if (!list.contains(Integer.valueOf(frequency))) {
                        mView.setSeekBarFre(frequency);
                        mView.setFreText(frequency);
                    } else {
                        list.remove(Integer.valueOf(frequency));
                    }
                    mView.setStarImage(starImageId);
                    mView.setChannelText(name);

                }
            }.execute(frequency);
        }
    }

    /**
     * Derives "can power on" (wired headset, no telephony call, not airplane mode) and "button on"
     * (service powered and not muted), writing the latter into mIsPowerOn. The view changes only
     * when either value differs from the cached one. When power-on is not possible, the buttons
     * are disabled and the power button made inactive.
     */
    private void updatePowerButtonStatus() {
        boolean canPowerOn  = isHeadsetPlugged() &&
            !mPhoneStateHasCalls && !mAirplaneMode;
        boolean powerButtonStatus = !isMuted() && isFMPowerOn();

        mIsPowerOn = powerButtonStatus;
        // Once powered, the busy dialog is closed immediately except on the first run, where the
        // scan tips flow closes it.
        if (mIsPowerOn && !ScanChannelsTips.isFirstTime(this)) {
            LogUtils.i(TAG, "Just close busy dialog");
            removeDialog(9);
        }

        LogUtils.i(TAG, "updatePowerButtonStatus: canPowerOn: %b, powerButtonStatus: %b", canPowerOn, powerButtonStatus);
        if (mCanPowerOn != canPowerOn || mPowerButtonStatus != powerButtonStatus) {
            mCanPowerOn = canPowerOn;
            mPowerButtonStatus = powerButtonStatus;
            LogUtils.i(TAG, "updatePowerButtonStatus: setPowerButton");
            if (mCanPowerOn) {
                mView.setPowerButtonStatus(mPowerButtonStatus);
                mView.setPowerButtonClickable(true);
                if (mPowerButtonStatus) {
                    mView.enableButton();
                } else {
                    mView.disableButton();
                }
            } else {
                mView.disableButton();
                mView.setPowerButtonActive(false);
            }
        }
    }

    /**
     * The buttons are enabled only when no single seek is running and the radio is not muted.
     */
    private void searchOneStatusUpdate(boolean value) {
        boolean isMute= isMuted();
        LogUtils.i(TAG, "searchOneStatusUpdate= %b, isMuted = %b", value, isMute);
        if (!value && !isMute) {
            mView.enableButton();
        } else {
            mView.disableButton();
        }
    }

    /**
     * After any permission answer, the airplane dialog takes priority over the earphone dialog;
     * showing a dialog in a state that cannot show it throws IllegalStateException, which is
     * logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (mAirplaneMode) {
                showDialog(6);
            } else if (!isHeadsetPlugged()) {
                showDialog(1);
            }
        } catch (IllegalStateException e) {
            LogUtils.e(TAG, e, "SHOW_DIALOG_ERR occurred when the system apply permissions.");
            e.printStackTrace();
        }
    }

    /**
     * A running full scan shows the searching dialog when resumed and disables the buttons; the
     * end of the scan reverses both.
     */
    private void searchAllStatusUpdate(boolean value) {
        LogUtils.i(TAG, "searchAllStatusUpdate " + value);
        if (value) {
            try {
                if(isResumed()){
                    showDialog(10);
                }
            } catch (IllegalArgumentException e) {
                LogUtils.e(TAG, e, "SHOW_SEARCHING_DIALOG_ERR occurred when fm is searching all.");
            }
            mView.disableButton();
        } else {
            removeDialog(10);
            mView.enableButton();
            LogUtils.i(TAG, "DISMISS_SEARCHING_DIALOG");
        }
    }

    /**
     * Plain clicks on tune_down and tune_up step the frequency; the other ids are ignored here.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tune_down:
                    tuneNextChannel(-1);
                    break;
                case R.id.tune_up:
                    tuneNextChannel(1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Steps by 100 units from the current frequency, truncating first: 98550 going up gives 985 +
     * 1 = 986, so 98600; going down gives 98400. Past the band maximum it wraps to the minimum,
     * and below the minimum to the maximum.
     */
    private void tuneNextChannel(int direct){
        LogUtils.i(TAG, "tuneNextChannel direct: %d", direct);
        int frequency = (mCurrentFreq / 100) + direct;
        frequency *= 100;
        if (frequency > Utils.getMaxFrequence(mContext)) {
            frequency = Utils.getMinFrequence(mContext);
        } else if (frequency < Utils.getMinFrequence(mContext)) {
            frequency = Utils.getMaxFrequence(mContext);
        }
        setFrequency(frequency);
    }

    /**
     * Jumps to the neighbouring saved channel in the given direction. When dbManager returns -1
     * (no saved neighbour), it falls back to a seek with the same direction flags the long-press
     * handlers use: false upward, true downward.
     */
    private void tuneNextSaveChannel(int direct) {
        LogUtils.i(TAG, "tuneNextSaveChannel direct:%d", direct);
        int idkey = dbManager.getRoundPosition(mCurrentFreq, direct);
        LogUtils.d(TAG, "tuneNextSaveChannel idkey:%d", idkey);
        if (idkey != -1) {
            int frequency = dbManager.getFrequency(idkey);
            mMessenger.broadcastAction(1, frequency);
        } else if (direct > 0) {
            mMessenger.broadcastAction(4, false);
        } else if (direct < 0) {
            mMessenger.broadcastAction(4, true);
        }
    }

    private void gotoChannelList() {
        Intent intent = new Intent()
                .setClass(this, FMChannelList.class);
        startActivity(intent);

    }

    /**
     * Without a wired headset nothing happens. If six or more favourites exist and the current
     * frequency is not one, a toast is shown, shake mode starts and the method returns so the user
     * can pick one to replace. Otherwise the star is disabled and toggled on a background thread.
     */
    private void markFavoriteChannel(final ImageButton event) {

        if (isHeadsetPlugged()) {

            FMDataOperator dataManager = new FMDataOperator(this);
            dataManager.setSelection("channelImage!=0");
            Cursor cr = dataManager.getCursor(this);
            int starImageId = new FMDataOperator(
                    this).getStarImageId(this, mCurrentFreq);

            try {
                boolean isMark = starImageId != 0;

                // A star image id of 0 means not a favourite; this test is what lets an existing
                // favourite be removed even when six are already marked.
                if (cr.getCount() >= 6 && !isMark) {

                    if (mToast == null) {
                        mToast = Toast.makeText(this,
                                this.getResources().getString(R.string.replace_favorite_notify),
                                Toast.LENGTH_SHORT);
                    }
                    // The previous toast is cancelled before a new one is made, so repeated taps
                    // replace the message instead of queuing it.
                    mToast.cancel();
                    mToast = Toast.makeText(this,
                            this.getResources().getString(R.string.replace_favorite_notify),
                            Toast.LENGTH_SHORT);
                    mToast.show();

                    // start shake animation if set favorite items is 6
                    mIsInShakeMode = true;
                    mView.startShakeAnimation();
                    invalidateOptionsMenu();
                    return;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, e, "markFavoriteChannel.Cursor throws exception");
            } finally {
                if (cr != null)
                    cr.close();
            }

            // Frequency and button are captured now, so the task works on the station current at
            // the tap even if the frequency changes meanwhile.
            final int freq = mCurrentFreq;
            final ImageButton starButton = event;
            mView.setStarEable(false);
            new AsyncTask<Integer, Void, FMChannelBean>() {
                @Override
                protected FMChannelBean doInBackground(Integer... params) {
                    // An existing channel has its favourite flag flipped. An unknown frequency is
                    // inserted as a new favourite with a generated name and an id one above the
                    // current maximum, or 1 when getMaxID returns -1.
                    FMChannelBean channel = dbManager.getChannel(params[0]);
                    if (channel != null) {
                        if ((channel.getChannel_image()) != 0) {
                            channel.setChannel_image(0);
                        } else {
                            channel.setChannel_image(R.drawable.icon_favorite);
                        }
                        dbManager.updateChannel(channel);
                    } else {
                        channel = new FMChannelBean();
                        channel.setFrequency(freq);
                        channel.setChannel_image(R.drawable.icon_favorite);

                        long number = dbManager.getMaxChannelNumber();
                        String channelName = judgeIfOutOfLength(number, mDefaultName);

                        channel.setChannel_name(channelName);
                        int maxID = dbManager.getMaxID();
                        channel.setId((maxID > -1 ? (maxID + 1) : 1));
                        dbManager.insertChannel(channel);
                    }
                    return channel;
                }

                @Override
                protected void onPostExecute(FMChannelBean result) {
                    // Runs on the UI thread; the star icon and toast follow the stored flag, so
                    // the message matches what was saved, and the star is re-enabled.
                    if ((result.getChannel_image()) == 0) {
                        starButton.setImageResource(R.drawable.icon_favoritedisable);
                        showToast(R.string.toast_channel_deleted);
                    } else {
                        starButton.setImageResource(R.drawable.icon_favorite);
                        showToast(R.string.toast_channel_added);
                    }
                    mView.setChannelText(result.getChannel_name());
                    mView.setStarEable(true);
                    // to update widget
                    Intent intent = new Intent(FMMiniAppProcessor.ACTION_WIDGET_UPDATE);
                    intent.setComponent(SERVICE_COMPONENT_NAME);
                    startService(intent);

                    if (mView != null) {
                        mView.updateFavoriteView();
                    }
                }
            }.execute(freq);
        }
    }

    /**
     * Takes the next channel number (max plus one, or 1 when the max is -1) and, if the name would
     * reach 21 characters, falls back to the max number itself. Example: an 18-character default
     * name with max 9 gives an 21-character name ending in " 10", so the name ending in " 9" is
     * used.
     */
    private String judgeIfOutOfLength(long number, String defaultName) {
        number = number != -1 ? (number + 1) : 1;
        // judge channel name if it will be out of length 20
        String channelName = defaultName + " " + number;
        if (channelName.length() >= 21) {
            channelName = defaultName + " " + (number - 1);
        }
        return channelName;
    }

    /**
     * Without a headset this only leaves shake mode. Otherwise, in the background, the channel at
     * aFreq loses its favourite flag and the current frequency becomes a favourite, inserted with
     * a generated name if it is not saved yet. The UI thread then updates the star, toast and
     * name, leaves shake mode and refreshes the favourites.
     */
    private void replaceFavoriteChannel(ImageButton event, final int aFreq) {

        if (!isHeadsetPlugged()) {
            mIsInShakeMode = false;
            mView.stopShakeAnimation();
            invalidateOptionsMenu();
        } else {

            final int freq = mCurrentFreq;
            final ImageButton starButton = event;
            mView.setStarEable(false);
            new AsyncTask<Integer, Void, FMChannelBean>() {
                @Override
                protected FMChannelBean doInBackground(Integer... params) {
                    FMChannelBean channel = dbManager.getChannel(params[0]);
                    FMChannelBean channelTobeReplace = dbManager.getChannel(params[1]);
                    channelTobeReplace.getId();
                    if (channelTobeReplace != null) {
                        channelTobeReplace.setChannel_image(0);
                        dbManager.updateChannel(channelTobeReplace);
                    }

                    if (channel != null) {
                        channel.setChannel_image(R.drawable.icon_favorite);
                        dbManager.updateChannel(channel);
                    } else {
                        channel = new FMChannelBean();
                        // The frequency captured when the task was started, as in the lookup above.
                        channel.setFrequency(params[0]);
                        channel.setChannel_image(R.drawable.icon_favorite);

                        long number = dbManager.getMaxChannelNumber();
                        String channelName = judgeIfOutOfLength(number, mDefaultName);

                        channel.setChannel_name(channelName);
                        int maxID = dbManager.getMaxID();
                        // The new id is maxID + 1 when maxID is positive, otherwise 1.
                        channel.setId((maxID > 0) ? (maxID + 1) : 1);
                        dbManager.insertChannel(channel);
                    }
                    return channel;
                }

                @Override
                protected void onPostExecute(FMChannelBean result) {
                    if ((result.getChannel_image()) == 0) {
                        starButton.setImageResource(R.drawable.icon_favoritedisable);
                        showToast(R.string.toast_channel_deleted);
                    } else {
                        starButton.setImageResource(R.drawable.icon_favorite);
                        showToast(R.string.toast_channel_added);
                    }
                    mView.setChannelText(result.getChannel_name());
                    mView.setStarEable(true);
                    // to update widget
                    Intent intent = new Intent(FMMiniAppProcessor.ACTION_WIDGET_UPDATE);
                    intent.setComponent(SERVICE_COMPONENT_NAME);
                    startService(intent);
                    mIsInShakeMode = false;
                    mView.stopShakeAnimation();
                    invalidateOptionsMenu();

                    if (mView != null) {
                        mView.updateFavoriteView();
                    }
                }
            }.execute(freq, aFreq);
        }
    }

    /**
     * Keeps at most one toast from this method on screen by cancelling the previous one.
     */
    private void showToast(int strId) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, strId, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /** For menu item : Auto Search start */
    protected void searchChannels() {
        // To avoid activity is paused when the activity is not on the
        // top of screen.
        try {
            if(isResumed()){
                showDialog(10);
            }
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, e, "SHOW_BUSY_DIALOG_ERR occurred when searching channels.");
        }
        mView.disableButton();
        // On the first run the scan starts three seconds later through seekAllChannelsRun;
        // removing the callback first keeps repeated taps from queuing several scans.
        if (ScanChannelsTips.isFirstTime(this)) {
            // On first launch the scan starts after a delay
            LogUtils.e(TAG, "Seek all channels at first time");
            mHandler.removeCallbacks(seekAllChannelsRun);
            mHandler.postDelayed(seekAllChannelsRun, 3000);
        } else {
            seekAllChannels();
        }

    }

    private Runnable seekAllChannelsRun = new Runnable() {

        @Override
        public void run() {
            seekAllChannels();
        }
    };

    /**
     * Shows the searching dialog when resumed, disables the buttons, then seeks;
     * seekOneResultUpdate undoes the first two when the result arrives.
     */
    protected void searchOneChannel(boolean direct){
        if(isResumed()){
            showDialog(10);
        }
        mView.disableButton();
        seekOneChannel(direct);
    }

    /** For menu item : Auto Search end */

    /** For menu item : exit start */
    protected void exitApp() {
        // Only a powered, unmuted radio (see mIsPowerOn) is muted and then powered off before
        // finishing; a muted radio is left as it is.
        if(mIsPowerOn){
            setMute(true);
            setPowerOff();
        }
        mFMstart = false;
        finish();
    }
    /**
     * Finishes without touching power or mFMstart.
     */
    protected void exitAppByListener(){
        finish();
    }
    /** For menu item : exit end */

    /** For menu item : add favorite start */
    protected void saveCurrentChannel() {
        // Saves the current frequency as a non-favourite channel (image 0) with a generated name
        // and the next id, and shows the name at once.
        int frequency = mCurrentFreq;
        long maxNumber = dbManager.getMaxChannelNumber();
        String channelName = judgeIfOutOfLength(maxNumber, mDefaultName);

        int maxID = dbManager.getMaxID();
        FMChannelBean channel = new FMChannelBean();
        channel.setChannel_image(0);
        channel.setId((maxID > -1 ? (maxID + 1) : 1));
        channel.setFrequency(frequency);
        channel.setChannel_name(channelName);
        dbManager.insertChannel(channel);
        mView.setChannelText(channelName);
    }

    /** For menu item : add favorite end */

    /** For menu item : delete favorite start */
    protected void deleteChannel() {
        // After deleting the current channel, moves to the next saved channel upward, or seeks
        // upward when none is left.
        int frequency = mCurrentFreq;
        FMChannelBean channel = dbManager.getChannel(frequency);
        dbManager.deleteChannel(channel);
        tuneNextSaveChannel(1);
        if (mView != null) {
            mView.updateFavoriteView();
        }
    }

    /** For menu item : delete favorite end */

    /** For menu item : edit channel name start */
    protected boolean editChannelName(DialogInterface dialog, int id, int lastFrequency) {
        // Returns true when the name was rejected. A valid name (check result 0) updates the
        // channel at lastFrequency; only if that is still the current frequency are the screen and
        // widget updated too. Results 1, 2 and 3 show the empty, illegal or repeated-name toast
        // after cancelling the dialog's own toast.
        boolean failed;
        EditText v = ((Dialog) dialog).findViewById(R.id.edit_view);
        String text = v.getText().toString();
        int frequency = mCurrentFreq;

        int textType = Util.legitimateCheck(text, dbManager);

        if ((text != null) && (textType == 0)) {
            if (lastFrequency != frequency) {
                FMChannelBean channel = dbManager.getChannel(lastFrequency);
                channel.setChannel_name(text);
                dbManager.updateChannel(channel);
            } else {
                FMChannelBean channel = dbManager.getChannel(frequency);
                channel.setChannel_name(text);
                dbManager.updateChannel(channel);
                mView.setChannelText(text);
                // to update widget
                Intent intent = new Intent(FMMiniAppProcessor.ACTION_WIDGET_UPDATE);
                intent.setComponent(SERVICE_COMPONENT_NAME);
                startService(intent);
            }
            failed = false;
        } else {
            Toast toast = FMDialog.getDialogToast();
            if (toast != null) {
                toast.cancel();
            }
            switch (textType) {
                case 1:
                    if (mToast == null) {
                        mToast = Toast.makeText(this, this
                                .getResources().getString(R.string.name_empty_msg),
                                Toast.LENGTH_SHORT);
                    }
                    mToast.cancel();
                    mToast = Toast.makeText(this, this.getResources()
                            .getString(R.string.name_empty_msg),
                            Toast.LENGTH_SHORT);
                    mToast.show();
                    break;
                case 2:
                    if (mToast == null) {
                        mToast = Toast.makeText(this, this
                                .getResources().getString(R.string.name_illegal_msg),
                                Toast.LENGTH_SHORT);
                    }
                    mToast.cancel();
                    mToast = Toast.makeText(this, this.getResources()
                            .getString(R.string.name_illegal_msg),
                            Toast.LENGTH_SHORT);
                    mToast.show();
                    break;
                case 3:
                    if (mToast == null) {
                        mToast = Toast.makeText(this, this
                                .getResources().getString(R.string.name_repeat_msg),
                                Toast.LENGTH_SHORT);
                    }
                    mToast.cancel();
                    mToast = Toast.makeText(this, this.getResources()
                            .getString(R.string.name_repeat_msg),
                            Toast.LENGTH_SHORT);
                    mToast.show();
                    break;
            }
            failed = true;
        }
        return failed;
    }

    /** For menu item : edit channel name end */

    /** For menu item : sound control start */
    protected void audioModeChange(DialogInterface dialog, int item) {
        // Item 0 sends audio mode 1 and any other item sends 0; the new mode comes back as status
        // 5.
        if (item == 0) {
            mMessenger.broadcastAction(2, 1);
        } else {
            mMessenger.broadcastAction(2, 0);
        }
        dialog.cancel();
    }

    /** For menu item : sound control end */

    /** For menu item : rds control start */
    protected void rdsEnable(boolean enable) {
        // Sends the RDS change and drops cached texts. When enabling, the persisted text for the
        // current frequency is shown at once and the current PS and RT are requested.
        LogUtils.i(TAG, "rdsEnable: " + enable);
        rdsChange(enable);

        mCurrentRDS = "";
        mStatusRT = "";
        mStatusPS = "";
        if (enable) {
            /*Display a RDS information have been read last time when RDS is on*/
            setRDSFromSharedPrefs();
            getRDS();
        }
    }

    protected boolean enterFrequency(View v, int keyCode, KeyEvent event) {
        // Uses the hint when the field is empty and turns a comma into a dot, then on Enter
        // converts MHz to the service unit: "98.5" gives 98.5 * 1000 = 98500, set if within the
        // band; otherwise a toast. Returns false so the key event continues to the EditText.
        EditText editText = (EditText) v;
        String text = editText.getText().toString();
        String cur_fre;
        if (text.equals("")) {
            cur_fre = editText.getHint().toString();
        } else {
            cur_fre = editText.getText().toString();
        }
        if (Utils.isSeparatorComma()) {
            cur_fre = cur_fre.replace(",", ".");
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Only a lone "." (or a lone "," turned into one) is rejected before parsing. Other
            // text goes straight to Double.valueOf.
            if (cur_fre.equals(".")) {
                showToast(R.string.enterfre_not_right);
            } else {
                int usr_enter = (int) (Double.valueOf(cur_fre) * 1000);
                if (usr_enter >= Utils.getMinFrequence(mContext) && usr_enter <= Utils.getMaxFrequence(mContext)) {
                    removeDialog(12);
                    LogUtils.i(TAG, "ENTER_FREQUENCE_DIALOG");
                    setFrequency(usr_enter);
                } else {
                    showToast(R.string.enterfre_not_right);
                }
            }
        }
        return false;
    }

    /** For menu item : rds control end */

    private void initFavHandlerThread() {
        // Must run before mView.init, which receives this thread.
        mFavHandlerThread = new HandlerThread("FavHandlerThread");
        mFavHandlerThread.start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the view, data operator and last frequency, registers the screen and user-switch
        // receivers, restores power and mute from saved state, seeds the telephony call flag, and
        // binds the service last.
        super.onCreate(savedInstanceState);

        LogUtils.i(TAG, "onCreate");
        initFavHandlerThread();
        // On the first run an unfinished scan from a previous instance is aborted and the scan
        // tips are created.
        if (ScanChannelsTips.isFirstTime(this)) {
            if (mIsSeekingAll) {
                abortSearch();
            }
            mTips = new ScanChannelsTips(this);
        }

        checkDozeMode();
        mDefaultName = this.getString(R.string.default_name_text);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (getIntent() != null) {
            mIsFromWidget   = getIntent().getBooleanExtra("isFromWidget", false);
        }
        mFMstart = true;
        mContext = this;
        try{
            mView = (FMReceiveView) FMReceiveView.inflate(this, R.layout.activity_fm, null);
        } catch (InflateException e) {
            LogUtils.e(TAG, e, "Error inflating class <unknown> in onCreate function");
            finish();
        }
        // Preferences and the data operator must exist before getLastFreq, because the view is
        // initialised with the stored frequency.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        dbManager = new FMDataOperator(this);
        mCurrentFreq = dbManager.getLastFreq(mSharedPrefs);
        mView.setCurrentFreq(mCurrentFreq);

        if (mView == null) {
            finish();
        } else {
            mView.init(mFavHandlerThread, this);
            setContentView(mView);
            mView.disableButton();
            mView.setPowerButtonActive(false);
        }

        mView.setSeekBarFre(mCurrentFreq);
        mView.setFreText(mCurrentFreq);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mScreenChangedReceiver, screenFilter);

        mTuneUpButton = findViewById(R.id.tune_up);
        mTuneDownButton = findViewById(R.id.tune_down);

        //Register a listener to btnDown and btnUp.
        mTuneUpButton.setOnClickListener(mOnClickListener);
        mTuneDownButton.setOnClickListener(mOnClickListener);

        // for listening switch user event
        IntentFilter switchUserFilter = new IntentFilter(Intent.ACTION_USER_BACKGROUND);
        switchUserFilter.addAction(Intent.ACTION_USER_FOREGROUND);
        registerReceiver(userSwitcherReceiver, switchUserFilter);

        // Power and mute come from saved state, while RDS is re-read from preferences and written
        // back, since the preference is the stored copy.
        if (savedInstanceState != null) {
            mIsPowerOn = savedInstanceState.getBoolean("mIsPowerOn", false);
            mIsMuted = savedInstanceState.getBoolean("mIsMuted", false);
            mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
            if (dbManager != null) {
                dbManager.putrdsEnable(mSharedPrefs, mRDSStatus);
            }
        }

        try {
            // Registers for call-state changes and seeds mPhoneStateHasCalls from the current call
            // state; any exception here is only printed, leaving the flag false.
            mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager != null) {
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                int callState = mTelephonyManager.getCallState();
                if (callState == TelephonyManager.CALL_STATE_OFFHOOK
                        || callState == TelephonyManager.CALL_STATE_RINGING) {
                    mPhoneStateHasCalls = true;
                } else {
                    mPhoneStateHasCalls = false;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (dbManager == null) {
            dbManager = new FMDataOperator(this);
        }

        isRestart = false;
        bindservice();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.i(TAG, "onStart");
        // Broadcasts the service's stop-notification action each time the screen becomes visible.
        check2StopNotification();
    }

    private void check2StopNotification() {
        sendBroadcast(new Intent(FMService.STOP_NOTIFICATION_ACTION));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.i(TAG, "onRestart");
        // Marks the activity as restarted so mSwitchStateRun only auto-starts after a user switch;
        // onStop clears it.
        isRestart = true;
    }

    @Override
    protected void onResume() {
        // Tells the service the UI is in front and allows headset-triggered starts, replays the
        // headset state (via the scan tips on the first run), reloads frequency, audio mode and
        // channel from storage, and shows persisted RDS text when enabled. super.onResume is
        // called last.
        LogUtils.i(TAG, "onResume");
        if (mService != null) {
            mService.setStartFlagForHeadset(true);
            mService.backStaged(false);
        }
        if (mTips != null && !mTips.isAdd()) {
            if (isHeadsetPlugged()) {
                mTips.onResume();
                headsetStatusUpdate(true);
            } else {
                headsetStatusUpdate(false);
            }
        }
        // there is no need to show tips view repeatedly
        if(mTips == null && !isHeadsetPlugged()){
            headsetStatusUpdate(false);
        }

        // On the first run a scan still in progress gets its searching dialog back.
        if(mIsSeekingAll && ScanChannelsTips.isFirstTime(this)){
            showDialog(10);
        }
        mCurrentFreq = dbManager.getLastFreq(mSharedPrefs);
        mCurrentAudioMode = dbManager.getAudioMode(mSharedPrefs);
        FMChannelBean channel = dbManager.getChannel(mCurrentFreq);
        if (channel != null) {
            mView.setStarImage(channel.getChannel_image());
            mView.setChannelText(channel.getChannel_name());
        }
        mView.setCurrentFreq(mCurrentFreq);
        mView.setFreText(mCurrentFreq);
        mView.setSeekBarFre(mCurrentFreq);

        mView.updateFavoriteView();
        if(getCurrentRdsEnable()){
            setRDSFromSharedPrefs();
            getRDS();
        }
        super.onResume();
    }

    private static final String RDS_TEXT = "RDS_TEXT";
    private static final String RDS_FREQ = "RDS_FREQ";

    /**
     * Shows the persisted RDS text only while mIsPowerOn is true and the saved RDS frequency
     * equals the current one; the default -1 never matches a real frequency.
     */
    private void setRDSFromSharedPrefs() {
        LogUtils.i(TAG, "mIsPowerOn" + mIsPowerOn);
        if (mIsPowerOn) {
            String rdsText = mSharedPrefs.getString(RDS_TEXT, "");
            // set rds freq -1 initial value for compare
            int rdsFreq = mSharedPrefs.getInt(RDS_FREQ, -1);
            LogUtils.i(TAG, "rdsText: %s , rdsFreq: %d", rdsText, rdsFreq);
            LogUtils.i(TAG, "mCurrentFreq" + mCurrentFreq);
            if (mCurrentFreq == rdsFreq) {
                mView.setRdsText(0, mSharedPrefs.getString(RDS_TEXT, ""));
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Stores power and mute as reported by the service, both false when unbound; onCreate reads
     * them back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mIsPowerOn", isFMPowerOn());
        outState.putBoolean("mIsMuted", isMuted());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        LogUtils.i(TAG, "onPause");
        // Tells the service the UI went to the background, pauses the scan tips, leaves shake
        // mode, and persists frequency and audio mode. After the first run, headset-triggered
        // starts are disabled until the next resume.
        if (mService != null) {
            mService.backStaged(true);
        }
        if (mTips != null && mTips.isAdd()) {
            mTips.onPause();
        }

        if (mView != null) {
            mIsInShakeMode = false;
            mView.stopShakeAnimation();
            invalidateOptionsMenu();
        }

        dbManager.putLastFreq(mSharedPrefs, mCurrentFreq);
        dbManager.putAudioMode(mSharedPrefs, mCurrentAudioMode);
        // Recorded for the orientation check when the search popup dialog is created.
        mScreenOrientation = mContext.getResources().getConfiguration().orientation;
        if(mService != null && !ScanChannelsTips.isFirstTime(this)){
            mService.setStartFlagForHeadset(false);
        }
        super.onPause();
    }


    /**
     * Dispatches menu items. Audio mode toggles between 0 and 1 from the stored value; edit name
     * and frequency entry remove their dialog first so it is rebuilt with current data; RDS sends
     * the opposite of the item's checked state.
     */
    public boolean optionsItemSelected(MenuItem item) {
        boolean result = true;
        LogUtils.i(TAG, "optionsItemSelected: id=" + item.getTitle());
        switch (item.getItemId()) {
            case AUDIO_MODE_ID:
                if (dbManager.getAudioMode(mSharedPrefs) == 0) {
                    mMessenger.broadcastAction(2, 1);
                } else {
                    mMessenger.broadcastAction(2, 0);
                }
                break;
            case CHANNEL_LIST_ID:
                gotoChannelList();
                break;
            case SAVE_CHANNEL_ID:
                saveCurrentChannel();
                break;
            case AUTO_SEARCH_ID:
                searchChannels();
                break;
            case EDIT_NAME_ID:
                try {
                    removeDialog(5);
                    if(isResumed()){
                        showDialog(5);
                    }
                } catch (IllegalArgumentException e) {
                    LogUtils.e(TAG, e, "SHOW_BUSY_DIALOG_ERR occurred when user is click edit channel name.");
                }
                break;
            case DELETE_ID:
                try {
                    if(isResumed()){
                        showDialog(7);
                    }
                } catch (IllegalArgumentException e) {
                    LogUtils.e(TAG, e, "SHOW_DIALOG_DELETE_CHANNEL_DIALOG_ERR occurred when delete is show.");
                }
                break;
            case ENTER_FREQUENCE_ID:
                try {
                    removeDialog(12);
                    if(isResumed()){
                        showDialog(12);
                    }
                } catch (IllegalArgumentException e) {
                    LogUtils.e(TAG, e, "SHOW_ENTER_FREQUENCE_DIALOG_ERR occurred when the enter frequency is show.");
                }
                break;
            case RDS_ENABLE_ID:
                rdsEnable(!item.isChecked());
                break;
            case EXIT_ID:
                exitApp();
                break;
        }
        return result;
    }

    @Override
    protected void onStop() {
        LogUtils.i(TAG, "onStop()");
        super.onStop();
        // Leaves the restarted state, so mSwitchStateRun behaves normally on the next start.
        isRestart = false;
        if (mTips != null && mTips.isAdd()) {
            mTips.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.i(TAG, "onDestroy()");
        // Unbinds, clears the persisted RDS text so a later launch shows none, unregisters both
        // receivers, stops call-state listening and quits the background thread.
        unbindservice();

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(RDS_TEXT, "");
        editor.commit();

        unregisterReceiver(mScreenChangedReceiver);
        unregisterReceiver(userSwitcherReceiver);

        try {
            if (mTelephonyManager == null) {
                mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            }
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE );
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mFavHandlerThread != null) {
            mFavHandlerThread.quitSafely();
            mFavHandlerThread = null;
        }

        super.onDestroy();
    }

    /** For menu item : start */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Applies the power, mute and database driven enablement, then chooses the audio-mode
        // icon: any non-zero mode shows the speaker icon, 0 shows the headset icon.
        prepareOptionsMenu(menu);
        if (mCurrentAudioMode != 0) {
            menu.findItem(AUDIO_MODE_ID).setIcon(R.drawable.icon_speakerout);
        } else {
            menu.findItem(AUDIO_MODE_ID).setIcon(R.drawable.icon_headset);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        optionsItemSelected(item);

        return super.onOptionsItemSelected(item);
    }
    /** For menu item : end */

    public FMReceiveView getMainView() {
        return mView;
    }

    public int getCurrentFrequency() {
        return mCurrentFreq;
    }

    public int getCurrentAudioMode() {
        return mCurrentAudioMode;
    }

    /**
     * Re-reads the preference on every call and returns the cached value only when there is no
     * data operator.
     */
    public boolean getCurrentRdsEnable(){
        if (dbManager != null) {
            mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
        }
        return mRDSStatus;
    }

    /**
     * Requests the current PS and RT texts (codes 2 and 4) from the service.
     */
    public void getRDS(){
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(2);
        list.add(4);
        mMessenger.broadcastAction(3, list);
    }

    public boolean isAirplaneModeOn() {
        // Reads the airplane setting from Settings.System, treating any non-zero value as on.
        boolean isAirMode = (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0);
        LogUtils.i(TAG, "isAirMode,isAirplaneModeOn: %b", isAirMode);
        return isAirMode;
    }

    /**
     * Long presses seek: tune_down seeks with direction true and tune_up with false.
     */
    @Override
    public void handleLongClickButtonEvent(int buttonId, ImageButton event) {
        switch (buttonId) {
            case R.id.tune_down:
                searchOneChannel(true);
                break;
            case R.id.tune_up:
                searchOneChannel(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleClickButtonEvent(int buttonId, ImageButton event) {
        boolean radioStatus = getRadioStatus();
        LogUtils.i(TAG, "handleClickButtonEven,radioStatus:%b", radioStatus);
        switch (buttonId) {
            case R.id.star_button:
                markFavoriteChannel(event);
                break;
            case R.id.saved_down:
                tuneNextSaveChannel(-1);
                break;
            case R.id.tune_down:
                tuneNextChannel(-1);
                break;
            case R.id.play_stop:
                if (mIsPowerOn) {
                    mService.stoppedByUser(true);
                } else {
                    if (mService.isStoppedByUser()) {
                        mService.stoppedByUser(false);
                    }
                }
                playOrStop();
                break;
            case R.id.tune_up:
                tuneNextChannel(1);
                break;
            case R.id.saved_up:
                tuneNextSaveChannel(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void handlerOnProgressChangedEvent(SeekBar seekBar, int progress, boolean fromUser) {
        // While dragging, only the frequency text follows the bar; the frequency is sent when the
        // drag ends.
        int fre = mView.getFreFromBar(progress) * 10;
        mView.setFreText(fre);
    }

    @Override
    public void handleOnStopTrackingTouch(SeekBar seekBar) {
        // Records the chosen frequency in the static list before sending it, so updateRadioView
        // will not move the bar the user just set.
        int progress = seekBar.getProgress();
        int fre = mView.getFreFromBar(progress) * 10;
        list.add(Integer.valueOf(fre));
        setFrequency(fre);
    }

    @Override
    public boolean get_enable_btn_onTouch() {
        return false;
    }

    @Override
    public boolean getRadioStatus() {
        return mIsPowerOn;
    }

    @Override
    public void setFrequencyNow(int aFreq) {
        setFrequency(aFreq);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first schedules removal of the busy dialog, 800 ms later on the UI thread, when the
        // radio is off outside the first run and the last built dialog is showing. Otherwise Back
        // leaves shake mode if active, and only then falls through to the default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Recomputed from the service, so a stale mIsPowerOn cannot affect Back handling.
                boolean isPowerOn = !isMuted() && isFMPowerOn();
                if (!isPowerOn &&
                        !ScanChannelsTips.isFirstTime(this)
                        && dialogRet != null && dialogRet.isShowing()) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                LogUtils.i(TAG, "on back key,remove busy dialog");
                                Thread.sleep(800);
                                runOnUiThread(() -> removeDialog(9));
                            } catch (InterruptedException e) {
                                LogUtils.i(TAG, e.getStackTrace().toString());
                            }
                        }
                    }.start();
                } else if(mView != null && mIsInShakeMode){
                    mIsInShakeMode = false;
                    mView.stopShakeAnimation();
                    invalidateOptionsMenu();
                } else {
                    result = super.onKeyUp(keyCode, event);
                }
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void replaceFavorite(ImageButton aFavorBtn, int aFreq) {
        replaceFavoriteChannel(aFavorBtn, aFreq);
    }

    protected Toast getToast() {
        return mToast;
    }

    /**
     * Both state queries answer false while no service is bound.
     */
    private boolean isFMPowerOn() {
        boolean poweredOn = false;
        if (mService != null) {
            poweredOn = mService.isFMPowerOn();
        }
        return poweredOn;
    }

    private boolean isMuted() {
        boolean muted = false;
        if (mService != null) {
            muted = mService.isMuted();
        }
        return muted;
    }

    /**
     * Lazily fetches AudioManager and reports only wired headsets.
     */
    private boolean isHeadsetPlugged() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager.isWiredHeadsetOn();
    }

    /**
     * On the first launch, or after the stored closed-by-doze flag was set, asks to be whitelisted
     * from doze and clears that flag.
     */
    private void checkDozeMode() {
        if (isFirstTime() || (getClosedByDoze()) ) {
            isDozePermissionOn = Utils.requestToDozeWhitelist(this, getPackageName());
            setClosedByDoze(false);
        }
    }

    public void setClosedByDoze(boolean doze) {
        if (dbManager == null) {
            dbManager = new FMDataOperator(this);
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        dbManager.setClosedByDoze(sharedPrefs, doze);
    }

    public boolean getClosedByDoze() {
        if (dbManager == null) {
            dbManager = new FMDataOperator(this);
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return dbManager.getClosedByDoze(sharedPrefs);
    }

    private static final String LAUNCHER_TIMES_FOR_DOZE = "launcher_times_for_doze";

    /**
     * The stored flag defaults to true and stays true until onActivityResult for request code 0
     * writes false.
     */
    private boolean isFirstTime(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean(LAUNCHER_TIMES_FOR_DOZE, true);
    }

    private void setCountForDoze() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(LAUNCHER_TIMES_FOR_DOZE, false);
        editor.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 clears the doze flag, tells the service the UI is in front, and marks the
        // first-launch doze step as done; other codes are ignored.
        switch (requestCode) {
            case 0:
                isDozePermissionOn = false;
                if(mService != null){
                    mService.backStaged(false);
                }
                setCountForDoze();
                break;
        }
    }
}
