/*
 * Covers the main screen's reactions to the outside world. Headset unplug, airplane mode, calls
 * and a user switch power off or mute the radio and show a message, and the busy, audio-mode and
 * scan dialogs act on the service. Each test opens the app through Radio.open, except the first
 * launch, which builds FMActivity itself after setting the stations and the screen brightness.
 */
package com.ralsalia.fmradio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.Radio;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.service.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The dialogs of the main screen and what leads to them; the first launch. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @After
    public void close() {
        Radio.close();
    }

    private static String latestMessage() {
        // String.valueOf turns a missing message into "null", so a startsWith or equals check
        // fails instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void unpluggingTheHeadsetPowersOffAndOffersToLeave() {
        FMActivity activity = Radio.open();
        // The wired state is cleared before the plug broadcast so the audio manager agrees with
        // state 0.
        Radio.audio().setWiredHeadsetOn(false);
        Radio.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(Radio.until(() -> !Radio.current().isFMPowerOn()));
        assertTrue(Radio.until(() -> latestMessage().startsWith("No headset")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Radio.until(activity::isFinishing));
    }

    @Test
    public void airplaneModePowersOffAndOffersToLeave() {
        FMActivity activity = Radio.open();
        // The setting is written before the broadcast so any reaction that reads it already sees
        // 1.
        Settings.Global.putInt(Radio.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Radio.app().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertTrue(Radio.until(() -> !Radio.current().isFMPowerOn()));
        assertTrue(Radio.until(() -> latestMessage().equals("FM radio is off in airplane mode")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Radio.until(activity::isFinishing));
    }

    @Test
    public void aCallMutesTheRadioUntilItEnds() {
        Radio.open();
        TelephonyManager telephony = Radio.app().getSystemService(TelephonyManager.class);
        // Off-hook mutes and shows the call message; going idle unmutes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(Radio.until(() -> Radio.current().isMuted()));
        assertTrue(Radio.until(() -> latestMessage().equals("FM radio is paused during a call")));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Radio.until(() -> !Radio.current().isMuted()));
    }

    @Test
    public void busyWhilePoweringOnAndAudioModeAndScanDialogsAct() {
        FMActivity activity = Radio.open();
        activity.findViewById(R.id.play_stop).performClick();
        // The first click powers off; the wait is not asserted and only lets the button show off
        // before the second click.
        Radio.until(() -> !activity.findViewById(R.id.play_stop).isSelected());
        activity.findViewById(R.id.play_stop).performClick();
        // Checked right after the click, before the radio is on: the Please wait… dialog shows
        // while the radio powers on.
        assertEquals("Please wait…", latestMessage());
        assertTrue(Radio.until(() -> Radio.current().isFMPowerOn()));
        Radio.settle();
        // Dialog 2 lists the audio modes with Speaker first, and choosing it turns the device
        // speaker on; the positive button of dialog 4 starts a scan, which shows the Searching
        // dialog.
        activity.showDialog(2);
        AlertDialog audioMode = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Speaker", shadowOf(audioMode).getItems()[0].toString());
        shadowOf(audioMode).clickOnItem(0);
        assertTrue(Radio.until(() -> Radio.current().getFMDevice().isSpeakerEnabled()));
        activity.showDialog(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Radio.until(() -> latestMessage().startsWith("Searching")));
    }

    @Test
    public void firstLaunchAsksForTheDozeWhitelistAndScanNowScansAndPutsTheBrightnessBack() {
        System.setProperty("fm.stations", Radio.AIR);
        // Automatic mode (1) with a manual level of 40: during the scan the mode goes to manual
        // (0), then it returns to 1 and the manual level is still 40.
        Settings.System.putInt(Radio.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(Radio.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 40);
        FMService service = Radio.service();
        FMActivity activity = Robolectric.buildActivity(FMActivity.class).setup().get();
        // On a first launch the first activity started for a result is the battery-optimisation
        // request.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(Radio.until(service::isFMPowerOn));
        Radio.settle();
        android.view.View scanNow = activity.findViewById(R.id.scan_now);
        scanNow.performClick();
        // Tapping scan now clears the first-time flag at once.
        assertFalse(ScanChannelsTips.isFirstTime(activity));
        assertTrue(Radio.until(() -> Util.getCurrentLightMode(activity) == 0));
        assertTrue(Radio.until(() -> new FMDataOperator(activity).isInDB(101700)));
        assertTrue(Radio.until(() -> Util.getCurrentLightMode(activity) == 1));
        assertEquals(40, Util.getManualLightness(activity));
    }

    @Test
    public void switchingUserPowersTheRadioOff() {
        Radio.open();
        Radio.app().sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        assertTrue(Radio.until(() -> !Radio.current().isFMPowerOn()));
    }
}
