package com.mediatek.fmradio;

/**
 * Stand-in for MTK's FM radio utilities (a part of the phone).
 */
public class FMRadioUtils {
    public static final int LOWEST_STATION = 87500;
    public static final int HIGHEST_STATION = 108000;

    /** @return true for a frequency in kHz inside the band and on its 100 kHz grid */
    public static boolean isValidStation(int frequency) {
        return frequency >= LOWEST_STATION && frequency <= HIGHEST_STATION && frequency % 100 == 0;
    }
}
