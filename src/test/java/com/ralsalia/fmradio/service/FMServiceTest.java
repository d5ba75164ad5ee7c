/*
 * Drives FMService directly, with no activity. Start commands go to onStartCommand, broadcasts go
 * through the application, and the widget, notification and headset-button paths are rebuilt from
 * their own views and receivers. Every test gets its service from Radio.service() with Radio.AIR
 * on the air and closes it afterwards. Most checks go through Radio.until, which waits for the
 * device, the store or the views to reach the expected state.
 */
package com.ralsalia.fmradio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.Radio;
import com.ralsalia.fmradio.provider.FMContentUri;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.ui.FMActivity;
import com.ralsalia.fmradio.ui.FMMiniAppProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The service's jobs: widget, notification, media button, start commands, reactions. */
@RunWith(RobolectricTestRunner.class)
public class FMServiceTest {
    private FMService service;

    @Before
    public void create() {
        // Set before Radio.service() so the service starts with these stations on the air.
        System.setProperty("fm.stations", Radio.AIR);
        service = Radio.service();
    }

    @After
    public void close() {
        Radio.close();
    }

    /** A start command, as the widget, the notification or another app sends it. */
    private void command(String action) {
        // Calls the service in place of Android delivering the intent, with flags 0 and start id 1
        // every time.
        service.onStartCommand(new Intent(action), 0, 1);
    }

    /** Widget and notification actions closer than 800 ms apart are dropped as too fast. */
    private void widget(String action) throws InterruptedException {
        // 850 ms clears the 800 ms window by 50 ms, so no widget call in a test is dropped; this
        // also makes the widget test take several seconds.
        Thread.sleep(850);
        command(action);
    }

    /** Delivers what the app started, as Android would. */
    private void deliverStartedServices() {
        Intent intent;
        // Each call takes one intent off the queue and null ends the loop, so an intent started
        // while handling another is delivered as well.
        while ((intent = shadowOf(Radio.app()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    private FMDataOperator data() {
        return new FMDataOperator(Radio.app());
    }

    private boolean tunedTo(int frequency) {
        return Radio.until(() -> service.getFMDevice().getFrequency() == frequency);
    }

    private void powerOn() {
        // AUTO_SEEK is cleared and committed synchronously before the power command, so this
        // power-on skips the first-time full scan that firstPowerOnScansAllChannelsOnce relies on;
        // the radio then starts at 87500, as remoteInterfaceReportsPowerAndFrequency shows.
        PreferenceManager.getDefaultSharedPreferences(Radio.app()).edit()
                .putBoolean(FMMiniAppProcessor.AUTO_SEEK, false).commit();
        command("com.ralsalia.fmradio.service.power");
        assertTrue(Radio.until(service::isFMPowerOn));
        Radio.settle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetPowersScansMovesBetweenSavedChannelsAndMarksFavourites() throws Exception {
        // Creating the widget makes its provider start the service; deliverStartedServices hands
        // those intents to this service before the widget view is read.
        int widgetId = shadowOf(AppWidgetManager.getInstance(Radio.app()))
                .createWidget(FMMiniAppProvider.class, R.layout.fm_widget);
        deliverStartedServices();
        View widget = shadowOf(AppWidgetManager.getInstance(Radio.app())).getViewFor(widgetId);
        widget(FMMiniAppProcessor.ACTION_WIDGET_POWER);
        // AUTO_SEEK is left alone here, so the first widget power-on scans; it is done once 101700
        // is saved and the tuner sits on 87900.
        assertTrue(Radio.until(() -> data().isInDB(101700) && service.getFMDevice().getFrequency() == 87900));
        assertTrue(Radio.until(() -> text(widget, R.id.widget_freq).equals("87.90")));
        assertEquals("On", text(widget, R.id.widget_power));
        // Next saved from 87900 is 98500, and last saved comes back to 87900.
        widget(FMMiniAppProcessor.ACTION_WIDGET_NEXTSAVED);
        assertTrue(tunedTo(98500));
        widget(FMMiniAppProcessor.ACTION_WIDGET_LASTSAVED);
        assertTrue(tunedTo(87900));
        // The same action marks and then unmarks the current channel, flipping the widget star
        // between ★ and ☆.
        widget(FMMiniAppProcessor.ACTION_WIDGET_ADD_FAVORITE);
        assertTrue(Radio.until(() -> text(widget, R.id.widget_star).equals("★")));
        assertTrue(data().getStarImageId(Radio.app(), 87900) != 0);
        widget(FMMiniAppProcessor.ACTION_WIDGET_ADD_FAVORITE);
        assertTrue(Radio.until(() -> text(widget, R.id.widget_star).equals("☆")));
        // previous from 87900 wraps round to 101700, and powering off and on again must return
        // there.
        command("com.ralsalia.fmradio.service.previous");
        assertTrue(tunedTo(101700));
        widget(FMMiniAppProcessor.ACTION_WIDGET_POWER);
        assertTrue(Radio.until(() -> !service.isFMPowerOn()));
        assertTrue(Radio.until(() -> text(widget, R.id.widget_power).equals("Off")));
        widget(FMMiniAppProcessor.ACTION_WIDGET_POWER);
        assertTrue(tunedTo(101700));
        widget(FMMiniAppProcessor.ACTION_WIDGET_NEXTSAVED);
        // Ends with the widget removed and the looper settled, so the work posted by the last two
        // commands finishes inside the test.
        command(FMMiniAppProcessor.ACTION_WIDGET_DISABLED);
        Radio.settle();
    }

    @Test
    public void notificationShowsTheFrequencyAndItsNextButtonReachesTheService() {
        // 98500 is the only saved channel, so next from the start frequency lands on it.
        data().saveAllChannels(new int[] { 98500 });
        powerOn();
        command("com.ralsalia.fmradio.service.next");
        assertTrue(tunedTo(98500));
        assertTrue(Radio.until(() -> shadowOf(service).getLastForegroundNotification() != null
                && text(notification(), R.id.txt_freqinfo).equals("98.50")));
        View shown = notification();
        shown.findViewById(R.id.btn_pause).performClick();
        // Drops whatever the pause click started, so deliverStartedServices below passes on only
        // the previous button's intent; from 98500 that ends on 87900.
        shadowOf(Radio.app()).clearStartedServices();
        shown.findViewById(R.id.btn_prev).performClick();
        deliverStartedServices();
        assertTrue(tunedTo(87900));
    }

    private View notification() {
        // Inflates the notification's RemoteViews into a real view tree so its texts can be read
        // and its buttons clicked; a foreground notification must already have been shown.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(Radio.app(), null);
    }

    private void pressHeadsetHook() {
        // Each press sends only an ACTION_UP key event.
        new FMMediaButtonReceiver().onReceive(Radio.app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
    }

    @Test
    public void headsetHookSinglePressTogglesPowerAndDoublePressGoesToTheNextSavedChannel() {
        data().saveAllChannels(new int[] { 98500 });
        powerOn();
        // Two presses in a row count as a double press and move to the saved 98500; the single
        // press after them powers off.
        pressHeadsetHook();
        pressHeadsetHook();
        assertTrue(tunedTo(98500));
        pressHeadsetHook();
        assertTrue(Radio.until(() -> !service.isFMPowerOn()));
        // mFMstart is static, so it is set only around the press that powers back on and then
        // cleared, to keep it out of other tests.
        FMActivity.mFMstart = true;
        pressHeadsetHook();
        assertTrue(Radio.until(service::isFMPowerOn));
        FMActivity.mFMstart = false;
    }

    @Test
    public void startCommandsPowerTheTestStationAndStepThroughTheAir() {
        // With the mini extra, power tunes to 103600; next wraps round to 87900, and previous from
        // there goes to 101700.
        service.onStartCommand(new Intent("com.ralsalia.fmradio.service.power").putExtra("mini", true), 0, 1);
        assertTrue(tunedTo(103600));
        command("com.ralsalia.fmradio.service.next");
        assertTrue(tunedTo(87900));
        command("com.ralsalia.fmradio.service.previous");
        assertTrue(tunedTo(101700));
        command("com.ralsalia.fmradio.service.power");
        assertTrue(Radio.until(() -> !service.isFMPowerOn()));
    }

    @Test
    public void firstPowerOnScansAllChannelsOnce() {
        command("com.ralsalia.fmradio.service.power");
        assertTrue(Radio.until(() -> service.isFMPowerOn() && data().isInDB(101700)));
        // Returns false once the first power-on has scanned, so the scan is not run again.
        assertFalse(data().autoSeekAllChannels(PreferenceManager.getDefaultSharedPreferences(Radio.app())));
    }

    @Test
    public void remoteInterfaceReportsPowerAndFrequency() throws Exception {
        // asInterface wraps the binder that onBind returns, so the calls below go through the
        // IFMService interface.
        IFMService remote = IFMService.Stub.asInterface(
                service.onBind(new Intent("com.ralsalia.fmradio.service.FMService")));
        assertFalse(remote.isPowerOn());
        powerOn();
        assertTrue(remote.isPowerOn());
        assertTrue(tunedTo(87500));
        assertEquals(87500, remote.getFrequency());
        assertFalse(remote.isSearching());
    }

    private int fmStatus() {
        try (Cursor c = Radio.app().getContentResolver().query(FMContentUri.STATUS_URI, null, "_id=1", null, null)) {
            // Reads fm_status from the row with _id 1 and gives -1 when there is no such row; the
            // cursor is closed on return.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("fm_status")) : -1;
        }
    }

    @Test
    public void statusContentFollowsThePower() {
        powerOn();
        assertTrue(Radio.until(() -> fmStatus() == 1));
        command("com.ralsalia.fmradio.service.power");
        assertTrue(Radio.until(() -> fmStatus() == 0));
    }

    @Test
    public void serviceOutlivesItsClientsWhilePlayingAndStopsAfterPowerOff() {
        powerOn();
        // powerOn also started the service, not only bound it, so dropping the binding with
        // onUnbind leaves it running until power off makes it stop itself.
        assertEquals(FMService.class.getName(),
                shadowOf(Radio.app()).getNextStartedService().getComponent().getClassName());
        service.onUnbind(new Intent());
        assertFalse(shadowOf(service).isStoppedBySelf());
        command("com.ralsalia.fmradio.service.power");
        assertTrue(Radio.until(() -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void audioFocusAndAlarmsMuteAndGiveBack() {
        powerOn();
        // Takes the listener from the service's last audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(Radio.audio()).getLastAudioFocusRequest().listener;
        // A transient loss and an alarm alert only mute; a full loss powers off. After powering on
        // again the media session must be active; it is read through the private field mSession,
        // so this test depends on that field's name.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(Radio.until(service::isMuted));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(Radio.until(() -> !service.isMuted()));
        Radio.app().sendBroadcast(new Intent("com.ralsalia.timetool.ALARM_ALERT"));
        assertTrue(Radio.until(service::isMuted));
        Radio.app().sendBroadcast(new Intent("com.ralsalia.timetool.ALARM_DONE"));
        assertTrue(Radio.until(() -> !service.isMuted()));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(Radio.until(() -> !service.isFMPowerOn()));
        command("com.ralsalia.fmradio.service.power");
        assertTrue(Radio.until(service::isFMPowerOn));
        assertTrue(((MediaSession) ReflectionHelpers.getField(service, "mSession")).isActive());
    }

    @Test
    public void headsetUnplugPowersOffAndGuestModeIsFollowed() {
        powerOn();
        Radio.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(Radio.until(() -> !service.isFMPowerOn()));
        Radio.app().sendBroadcast(new Intent("com.ralsalia.guestmode.ACTION_GUESTMODE_STATUS_CHANGE")
                .putExtra("guest_enable", true));
        // sIsGuestModeEnable is static and is put back to false so later tests start outside guest
        // mode.
        assertTrue(Radio.until(FMService::isGuestModeEnable));
        FMService.sIsGuestModeEnable = false;
    }

    @Test
    public void deviceResetBringsTheRdsSettingBack() {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Radio.app());
        data().putrdsEnable(sp, false);
        // RDS is turned off first so the reset can be seen: afterwards getrdsEnable reads true.
        new ResetReceiver().onReceive(Radio.app(), new Intent("tcl.intent.action.LAUNCH_DEVICE_RESET"));
        assertTrue(data().getrdsEnable(sp));
    }
}
