/*
 * Callbacks through which an FMDevice reports seek, tune, scan, RDS and A2DP results back to
 * FMService, with frequencies in kHz.
 */
package com.ralsalia.fmradio.device;

/**
 * What an FMDevice reports to FMService. Frequencies are in kHz.
 */
public interface FMDeviceListener {
    void onSeekAbort();

    void onSeekComplete(int frequencyKHz);

    void onTuneStatusChanged(int frequencyKHz);

    void onSeekAllComplete(int[] result);

    void onRdsPS(String psText);

    void onRdsAF(int[] frequencyKHz);

    void onRdsRT(String rtText);

    void onA2dpConnectent(boolean connectent);
}
