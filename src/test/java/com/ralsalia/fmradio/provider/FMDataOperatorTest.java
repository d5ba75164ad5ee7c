/*
 * Exercises FMDataOperator on an empty store. getRoundPosition finds the nearest saved channel
 * above or below a frequency and does not wrap. Default names are numbered on from the highest
 * number still in the default form.
 */
package com.ralsalia.fmradio.provider;

import static org.junit.Assert.assertEquals;

import com.ralsalia.fmradio.Radio;
import com.ralsalia.fmradio.service.Util;
import com.ralsalia.fmradio.ui.FMChannelBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that next / previous saved channel and channel naming rest on. */
@RunWith(RobolectricTestRunner.class)
public class FMDataOperatorTest {
    private final FMDataOperator data = new FMDataOperator(Radio.app());

    @Test
    public void roundPositionIsTheNearestSavedChannelInTheDirection() {
        assertEquals(-1, data.getMaxID());
        data.saveAllChannels(new int[] { 95000, 88000, 90000 });
        int id90 = data.getChannel(90000).getId();
        // With 88000, 90000 and 95000 saved: up from 90000 gives 95000 and down gives 88000; up
        // from 89000, which is not saved, gives 90000; past either end the answer is -1.
        assertEquals(data.getChannel(95000).getId(), data.getRoundPosition(90000, 1));
        assertEquals(data.getChannel(88000).getId(), data.getRoundPosition(90000, -1));
        assertEquals(id90, data.getRoundPosition(89000, 1));
        assertEquals(-1, data.getRoundPosition(95000, 1));
        assertEquals(-1, data.getRoundPosition(88000, -1));
        assertEquals(90000, data.getFrequency(id90));
        assertEquals(3, data.deleteAllChannels());
        assertEquals(-1, data.getRoundPosition(80000, 1));
    }

    @Test
    public void channelNumbersCountOnlyDefaultNames() {
        assertEquals(-1, data.getMaxChannelNumber());
        data.saveAllChannels(new int[] { 88000, 90000 });
        FMChannelBean renamed = data.getChannel(90000);
        renamed.setChannel_name("Channel x");
        data.updateChannel(renamed);
        // Renaming 90000 takes its number out of the count, so the highest left is 1 and the next
        // saved channel, 91000, becomes Channel 2.
        assertEquals(1, data.getMaxChannelNumber());
        data.saveAllChannels(new int[] { 91000 });
        assertEquals("Channel 2", data.getChannel(91000).getChannel_name());
        // A 25-character name is refused with code 2, while an unused name in the default style
        // passes with 0.
        assertEquals(2, Util.legitimateCheck("A name longer than twenty", data));
        assertEquals(0, Util.legitimateCheck("Channel 3", data));
    }
}
