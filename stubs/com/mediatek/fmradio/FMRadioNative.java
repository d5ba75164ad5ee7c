package com.mediatek.fmradio;

import java.util.List;

import fmair.SimulatedAir;

/**
 * Stand-in for MTK's FM native interface (a device's library): a chip on the simulated band of
 * fmair.SimulatedAir. Its calls end before they return, as the native ones do. Frequencies are
 * in kHz. readRds reports the RDS name (0x0008) and text (0x0040) of a newly tuned station once.
 */
public class FMRadioNative {
    public static final short RDS_EVENT_PROGRAMNAME = 0x0008;
    public static final short RDS_EVENT_LAST_RADIOTEXT = 0x0040;

    private static boolean sOpen = false;
    private static boolean sPowered = false;
    private static int sFrequency = FMRadioUtils.LOWEST_STATION;
    private static boolean sRds = false;
    private static short sRdsEvents = 0;
    private static volatile boolean sStopScan = false;

    public static synchronized boolean openDev() {
        sOpen = true;
        return true;
    }

    public static synchronized boolean closeDev() {
        sOpen = false;
        sPowered = false;
        return true;
    }

    public static synchronized boolean powerUp(int frequency) {
        if (!sOpen) {
            return false;
        }
        sPowered = true;
        return tune(frequency);
    }

    public static synchronized boolean powerDown() {
        sPowered = false;
        sRdsEvents = 0;
        return true;
    }

    public static synchronized boolean tune(int frequency) {
        if (!sPowered) {
            return false;
        }
        sFrequency = frequency;
        SimulatedAir.Station station = SimulatedAir.at(frequency);
        sRdsEvents = 0;
        if (station != null && station.ps != null) {
            sRdsEvents |= RDS_EVENT_PROGRAMNAME;
        }
        if (station != null && station.rt != null) {
            sRdsEvents |= RDS_EVENT_LAST_RADIOTEXT;
        }
        return true;
    }

    /** @return the station found past frequency, wrapping round the band, or -1 when none */
    public static synchronized int seek(int frequency, boolean up) {
        SimulatedAir.Station next = SimulatedAir.next(frequency, up,
                FMRadioUtils.LOWEST_STATION, FMRadioUtils.HIGHEST_STATION);
        if (!sPowered || next == null) {
            return -1;
        }
        tune(next.frequency);
        return next.frequency;
    }

    /** @return the stations on the band, lowest first, or null when stopped or off */
    public static int[] autoScan() {
        sStopScan = false;
        List<SimulatedAir.Station> on = SimulatedAir.stations(FMRadioUtils.LOWEST_STATION,
                FMRadioUtils.HIGHEST_STATION);
        int[] found = new int[on.size()];
        for (int i = 0; i < found.length; i++) {
            if (sStopScan || !tune(on.get(i).frequency)) {
                return null;
            }
            found[i] = on.get(i).frequency;
        }
        return found;
    }

    public static boolean stopScan() {
        sStopScan = true;
        return true;
    }

    public static synchronized int setRds(boolean on) {
        sRds = on;
        return sPowered ? 0 : -1;
    }

    /** @return the pending RDS event bits, which this call clears */
    public static synchronized short readRds() {
        short events = (sRds && sPowered) ? sRdsEvents : 0;
        sRdsEvents &= (short) ~events;
        return events;
    }

    public static synchronized String getPs() {
        SimulatedAir.Station station = SimulatedAir.at(sFrequency);
        return station != null ? station.ps : null;
    }

    public static synchronized String getLrText() {
        SimulatedAir.Station station = SimulatedAir.at(sFrequency);
        return station != null ? station.rt : null;
    }

    /** @return the best frequency for the tuned programme, in 100 kHz units: on this air, the tuned one */
    public static synchronized short activeAf() {
        return (short) (sFrequency / 100);
    }

    public static synchronized int setMute(boolean mute) {
        return sPowered ? 0 : -1;
    }
}
