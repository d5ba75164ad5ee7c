/*
 * Runs the user's main path with the platform property overridden: power on, a tune step from
 * 87.50 to 87.60, a seek to the 87.90 station with its RDS text, a full scan from the menu, and an
 * alarm broadcast that powers the radio off.
 */
package com.ralsalia.fmradio.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.Radio;
import com.ralsalia.fmradio.device.FMDeviceImpl;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.ui.FMActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** The radio on an MTK platform. */
@RunWith(RobolectricTestRunner.class)
public class MtkFMDeviceImplTest {

    @After
    public void close() {
        Radio.close();
    }

    @Test
    public void powerTuneSeekRdsScanAndMuteOnMtk() {
        // Both overrides come before Radio.open, because mCurrentFM is checked straight after
        // opening and the stations must be on the air when the service starts.
        ShadowSystemProperties.override("ro.mediatek.platform", "MT6765");
        System.setProperty("fm.stations", Radio.AIR);
        FMActivity activity = Radio.open();
        assertEquals(101, FMDeviceImpl.mCurrentFM);
        TextView frequency = activity.findViewById(R.id.freq_text);
        activity.findViewById(R.id.tune_up).performClick();
        assertTrue(Radio.until(() -> frequency.getText().toString().equals("87.60")));
        activity.findViewById(R.id.tune_up).performLongClick();
        assertTrue(Radio.until(() -> frequency.getText().toString().equals("87.90")));
        TextView rds = activity.findViewById(R.id.rds_text);
        assertTrue(Radio.until(() -> rds.getText().toString().equals("KISS Top hits")));
        android.view.Menu menu = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_auto_search));
        // The scan counts as done once 101700, a station of Radio.AIR, has been saved.
        assertTrue(Radio.until(() -> new FMDataOperator(activity).isInDB(101700)));
        Radio.app().sendBroadcast(new Intent("com.ralsalia.timetool.ALARM_ALERT"));
        assertTrue(Radio.until(() -> !Radio.current().isFMPowerOn()));
    }
}
