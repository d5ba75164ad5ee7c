/*
 * Uses Robolectric to check FMChannelList in three steps. With no saved channels it shows an empty
 * list under the title "Channel list". It then lists saved channels sorted by frequency. Picking a
 * channel closes the screen and tunes the FM device to that channel.
 */
package com.ralsalia.fmradio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsalia.fmradio.Radio;
import com.ralsalia.fmradio.provider.FMDataOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FMChannelListTest {

    @After
    public void close() {
        Radio.close();
    }

    @Test
    public void listsTheSavedChannelsInFrequencyOrderAndChoosingOneTunes() {
        Radio.open();
        FMChannelList empty = Robolectric.buildActivity(FMChannelList.class).setup().get();
        assertEquals(0, empty.getListAdapter().getCount());
        assertEquals("Channel list", empty.getActionBar().getTitle());
        // The higher frequency is saved first, so the expected first row, 87.90, shows that the
        // list sorts by frequency and not by save order.
        new FMDataOperator(Radio.app()).saveAllChannels(new int[] { 101700, 87900 });
        FMChannelList list = Robolectric.buildActivity(FMChannelList.class).setup().get();
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals("☆ Channel 2  87.90", list.getListAdapter().getItem(0));
        // Row 1 holds 101700, the frequency the FM device is then expected to reach.
        list.getListView().performItemClick(null, 1, 1);
        assertTrue(list.isFinishing());
        assertTrue(Radio.until(() -> Radio.current().getFMDevice().getFrequency() == 101700));
    }
}
