/*
 * Plays the main screen as a user would: clicks, long clicks, real touch events, menu items,
 * dialogs, the seek bar and favourites, checking the shown frequency, the saved channels and the
 * device state. open() sets the stations on the air and the saved channels before Radio.open, and
 * most checks wait through Radio.until, since the screen follows the service. Frequencies are
 * integers in kHz and are shown with four digits, so 87500 reads 87.50 and 101700 reads 101.7.
 */
package com.ralsalia.fmradio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.Radio;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.FMService;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class FMActivityTest {
    /**
     * Set by open(); text, shows, touch, select and data all read it, so open() must run first in
     * each test.
     */
    private FMActivity activity;

    @After
    public void close() {
        Radio.close();
    }

    private FMActivity open(String air, int... saved) {
        // null leaves the fm.stations property as it is.
        if (air != null) {
            System.setProperty("fm.stations", air);
        }
        // Saved before the app opens, so the screen starts with these channels.
        new FMDataOperator(Radio.app()).saveAllChannels(saved);
        activity = Radio.open();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(String frequency) {
        // Compares the exact text, so a value of 100 MHz or more must be written with one decimal,
        // as 101.7.
        return Radio.until(() -> text(R.id.freq_text).equals(frequency));
    }

    private FMDataOperator data() {
        return new FMDataOperator(activity);
    }

    /** A finger's tap at the middle of the view, through the window. */
    private void touch(int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates: a 100 by 40 view at (20, 300) is hit at (70,
        // 320).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart go through dispatchTouchEvent, so the window's touch path runs
        // as it does for a finger, which performClick skips.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Chooses a menu item as it stands after onPrepareOptionsMenu. */
    private void select(int item) {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        // Prepares the menu first so each item is hidden or disabled as the current state demands
        // before it is chosen.
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(item));
    }

    private AlertDialog menuDialog(int item) {
        select(item);
        // Runs posted work so the dialog the item opens is shown before the latest dialog is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void opensOnTheLastFrequencyWithTheRadioOn() {
        // The stored lastFrequency decides where the radio starts; a frequency that is not saved
        // is named Channel.
        PreferenceManager.getDefaultSharedPreferences(Radio.app()).edit().putInt("lastFrequency", 98500).commit();
        open(null);
        assertTrue(Radio.current().isFMPowerOn());
        assertTrue(shows("98.50"));
        assertEquals("Channel", text(R.id.channel_name));
        assertTrue(activity.findViewById(R.id.play_stop).isSelected());
    }

    @Test
    public void powerButtonTurnsTheRadioOffAndOn() {
        FMService service = open(null) != null ? Radio.current() : null;
        // The wake lock is held only while the radio plays: it is released after power off and
        // held again after power on, which also leaves the radio unmuted.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.findViewById(R.id.play_stop).performClick();
        assertTrue(Radio.until(() -> !service.isFMPowerOn()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Not asserted: waits for the button to show off before the second click.
        Radio.until(() -> !activity.findViewById(R.id.play_stop).isSelected());
        activity.findViewById(R.id.play_stop).performClick();
        assertTrue(Radio.until(service::isFMPowerOn));
        assertFalse(service.isMuted());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tuneButtonsStepAndWrapAtTheBandEdges() {
        open(null);
        // Steps are 100 kHz, so 87.50 up gives 87.60. Down from the band's bottom, 87.50, wraps to
        // 108.0, and up from 108.0 wraps back to 87.50.
        touch(R.id.tune_up);
        assertTrue(shows("87.60"));
        activity.findViewById(R.id.tune_down).performClick();
        assertTrue(shows("87.50"));
        activity.findViewById(R.id.tune_down).performClick();
        assertTrue(shows("108.0"));
        activity.findViewById(R.id.tune_up).performClick();
        assertTrue(shows("87.50"));
    }

    @Test
    public void longClickSeeksToTheNextStationWrappingRound() {
        open(Radio.AIR);
        // A long click seeks: up from 87.50 stops at the first station, 87.90, whose RDS text then
        // shows; down from 87.90 wraps round to 101.7, and tune_up must be enabled again
        // afterwards.
        activity.findViewById(R.id.tune_up).performLongClick();
        assertTrue(shows("87.90"));
        assertTrue(Radio.until(() -> text(R.id.rds_text).equals("KISS Top hits")));
        activity.findViewById(R.id.tune_down).performLongClick();
        assertTrue(shows("101.7"));
        assertTrue(Radio.until(() -> activity.findViewById(R.id.tune_up).isEnabled()));
    }

    @Test
    public void scanSavesTheStationsAndTunesToTheLowest() {
        open(Radio.AIR);
        // Starts from 87.60 so that the scan, not the starting point, puts the tuner on 87.90, the
        // lowest station found.
        activity.findViewById(R.id.tune_up).performClick();
        assertTrue(shows("87.60"));
        assertTrue(shadowOf(menuDialog(R.id.menu_auto_search)).getMessage().toString().startsWith("Searching"));
        assertTrue(Radio.until(() -> data().isInDB(101700)));
        assertTrue(shows("87.90"));
        // Found stations are named in order of frequency: 87900 is Channel 1 and 101700 is Channel
        // 3, three in all.
        assertEquals("Channel 1", data().getChannel(87900).getChannel_name());
        assertEquals("Channel 3", data().getChannel(101700).getChannel_name());
        assertEquals(3, data().getMaxID());
    }

    @Test
    public void abortingTheSearchingDialogStopsTheScan() {
        open(Radio.AIR);
        // The negative button aborts; once tune_up is enabled and the looper settled, nothing is
        // saved and the service no longer searches.
        menuDialog(R.id.menu_auto_search).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Radio.until(() -> activity.findViewById(R.id.tune_up).isEnabled()));
        Radio.settle();
        assertEquals(-1, data().getMaxID());
        assertFalse(Radio.current().isSearching());
    }

    @Test
    public void savedChannelButtonsMoveBetweenChannelsAndSeekPastTheLast() {
        open(Radio.AIR, 87900, 101700);
        // Saved 87900 and 101700: from 87.50 the first press goes to 87.90 and the next to 101.7,
        // a press past the last ends on 87.90 again, and saved_down from 87.90 goes back to 101.7.
        activity.findViewById(R.id.saved_up).performClick();
        assertTrue(shows("87.90"));
        activity.findViewById(R.id.saved_up).performClick();
        assertTrue(shows("101.7"));
        activity.findViewById(R.id.saved_up).performClick();
        assertTrue(shows("87.90"));
        activity.findViewById(R.id.saved_down).performClick();
        assertTrue(shows("101.7"));
    }

    @Test
    public void starMarksAFavouriteWhoseButtonTunes() {
        open(null);
        activity.findViewById(R.id.star_button).performClick();
        // Starring 87500 stores the favourite icon and adds one button to the favourite list;
        // tapping that button tunes back from 87.60 to 87.50.
        assertTrue(Radio.until(() -> data().getStarImageId(activity, 87500) == R.drawable.icon_favorite));
        LinearLayout favorites = activity.findViewById(R.id.favorite_list);
        assertTrue(Radio.until(() -> favorites.getChildCount() == 1));
        activity.findViewById(R.id.tune_up).performClick();
        assertTrue(shows("87.60"));
        favorites.getChildAt(0).performClick();
        assertTrue(shows("87.50"));
        // Not asserted: waits for the star to be usable again before unstarring.
        Radio.until(() -> activity.findViewById(R.id.star_button).isEnabled());
        activity.findViewById(R.id.star_button).performClick();
        assertTrue(Radio.until(() -> data().getStarImageId(activity, 87500) == 0));
        assertTrue(Radio.until(() -> favorites.getChildCount() == 0));
    }

    @Test
    public void aSeventhFavouriteReplacesThePressedOne() {
        open(null, 88000, 89000, 90000, 91000, 92000, 93000);
        // Marks 88000 to 93000 as favourites straight in the store, six in all, then asks the main
        // view to rebuild its list from the store.
        for (int frequency = 88000; frequency <= 93000; frequency += 1000) {
            FMChannelBean channel = data().getChannel(frequency);
            channel.setChannel_image(R.drawable.icon_favorite);
            data().updateChannel(channel);
        }
        activity.getMainView().updateFavoriteView();
        LinearLayout favorites = activity.findViewById(R.id.favorite_list);
        assertTrue(Radio.until(() -> favorites.getChildCount() == 6));
        // With six favourites the star does not mark 87500: a toast asks which to replace and the
        // first button gets an animation. Tapping that button moves the mark from 88000 to 87500
        // and clears the animation.
        activity.findViewById(R.id.star_button).performClick();
        assertEquals("Six favourites at most: tap the one to replace", ShadowToast.getTextOfLatestToast());
        assertEquals(0, data().getStarImageId(activity, 87500));
        assertNotNull(favorites.getChildAt(0).getAnimation());
        favorites.getChildAt(0).performClick();
        assertTrue(Radio.until(() -> data().getStarImageId(activity, 87500) != 0));
        assertEquals(0, data().getStarImageId(activity, 88000));
        assertNull(favorites.getChildAt(0).getAnimation());
    }

    @Test
    public void draggingTheSeekBarTunes() {
        open(null);
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        // The listener is then called with fromUser true, as a drag would call it. Progress 110 is
        // 110 steps of 100 kHz above 87500, so the text reads 98.50 at once, while the device
        // tunes to 98500 only when tracking stops.
        bar.setProgress(110);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 110, true);
        assertEquals("98.50", text(R.id.freq_text));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(Radio.until(() -> Radio.current().getFMDevice().getFrequency() == 98500));
    }

    private void enter(EditText edit, String frequency) {
        edit.setText(frequency);
        // Only the key-down of Enter is sent.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void enteredFrequencyTunesUnlessOutOfBandOrADot() {
        open(null);
        AlertDialog dialog = menuDialog(R.id.menu_enter_frequency);
        EditText edit = findEdit(dialog.getWindow().getDecorView());
        // The hint holds the current frequency.
        assertEquals("87.50", edit.getHint().toString());
        // Each refused entry adds a toast and leaves the dialog open: a lone dot, 120, which is
        // above 108.0, and a lone comma under a Russian locale; the toast count shows each
        // refusal.
        enter(edit, ".");
        assertEquals("That frequency is not in the band", ShadowToast.getTextOfLatestToast());
        enter(edit, "120");
        assertEquals(2, ShadowToast.shownToastCount());
        Locale.setDefault(new Locale("ru"));
        enter(edit, ",");
        assertEquals(3, ShadowToast.shownToastCount());
        // The default locale is process-wide, so it is put back before the last entry and before
        // other tests.
        Locale.setDefault(Locale.US);
        assertTrue(dialog.isShowing());
        enter(edit, "98.5");
        assertTrue(shows("98.50"));
    }

    private static EditText findEdit(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Searches depth-first with children in order, returns the first EditText found and gives
        // null when there is none.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void saveRenameAndDeleteTheCurrentChannel() {
        // 90000 is saved first as Channel 1, so saving the current 87500 names it Channel 2.
        open(null, 90000);
        select(R.id.menu_save_channel);
        assertEquals("Channel 2", data().getChannel(87500).getChannel_name());
        AlertDialog dialog = menuDialog(R.id.menu_edit_name);
        EditText edit = dialog.findViewById(R.id.edit_view);
        assertEquals("Channel 2", edit.getText().toString());
        // Each refused name shows its toast and keeps the dialog open; an accepted name closes it
        // and updates both the store and the channel name on screen.
        for (String[] refused : new String[][] { { "", "The name is empty" },
                { "a/b", "The name is too long or holds characters that are not allowed" },
                { "Channel 1", "Another channel has this name" } }) {
            edit.setText(refused[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(refused[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        edit.setText("News");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("News", data().getChannel(87500).getChannel_name());
        assertEquals("News", text(R.id.channel_name));
        // Deleting the current channel leaves 90000 as the only saved channel, and the screen
        // moves to it.
        menuDialog(R.id.menu_delete).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Radio.until(() -> !data().isInDB(87500)));
        assertTrue(shows("90.00"));
    }

    @Test
    public void menuOffersWhatThePlayingRadioAllows() {
        open(null);
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        // While playing, scan is enabled, saving is offered for the unsaved 87500 and renaming is
        // not; after power off scan is disabled but exit stays enabled.
        assertTrue(menu.findItem(R.id.menu_auto_search).isEnabled());
        assertTrue(menu.findItem(R.id.menu_save_channel).isVisible());
        assertFalse(menu.findItem(R.id.menu_edit_name).isVisible());
        assertTrue(menu.findItem(R.id.menu_rds_enable).isChecked());
        activity.findViewById(R.id.play_stop).performClick();
        Radio.until(() -> !Radio.current().isFMPowerOn());
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_auto_search).isEnabled());
        assertTrue(menu.findItem(R.id.menu_exit).isEnabled());
    }

    @Test
    public void audioModeRdsAndExitFromTheMenu() {
        open(Radio.AIR, 101700);
        // From 87.50 the first saved channel up is 101.7, whose RDS text then shows.
        activity.findViewById(R.id.saved_up).performClick();
        assertTrue(Radio.until(() -> text(R.id.rds_text).equals("JAZZ Smooth jazz")));
        // Audio mode switches to the speaker and the activity reports mode 1; the RDS item turns
        // RDS off in both the device and the activity; exit finishes the activity and powers the
        // radio off.
        select(R.id.menu_audio_mode);
        assertTrue(Radio.until(() -> Radio.current().getFMDevice().isSpeakerEnabled()));
        assertTrue(Radio.until(() -> activity.getCurrentAudioMode() == 1));
        select(R.id.menu_rds_enable);
        assertTrue(Radio.until(() -> !Radio.current().getFMDevice().isRDSEnabled()));
        assertFalse(activity.getCurrentRdsEnable());
        select(R.id.menu_exit);
        assertTrue(activity.isFinishing());
        assertTrue(Radio.until(() -> !Radio.current().isFMPowerOn()));
    }
}
