/*
 * Defines the operations FMService uses on an FM chip: power, tuning, speaker, seeks and scans,
 * muting, RDS and Bluetooth audio state. Most calls return a boolean for success, and the getters
 * report the state the implementation has cached. A seek or scan may finish before the call
 * returns. In that case FMService calls onSeekComplete or onSearchListComplete afterwards, so the
 * result still reaches the listener.
 */
package com.ralsalia.fmradio.device;

/**
 * An FM chip, as FMService drives it. Frequencies are in kHz.
 */
public interface FMDevice {
    boolean powerOn();

    boolean powerOff();

    boolean isPowerOn();

    boolean setFrequency(int frequencyKHz);

    int getFrequency();

    boolean enableSpeaker();

    boolean disableSpeaker();

    boolean isSpeakerEnabled();

    boolean seekUp();

    boolean seekDown();

    boolean seekAll();

    boolean abortSeek();

    boolean mute();

    boolean unmute();

    boolean isMuted();

    boolean setNFL(int NFL);

    int getNFL();

    boolean enableRDS();

    boolean disableRDS();

    boolean isRDSEnabled();

    String getRdsPS();

    int[] getRdsAF();

    String getRdsRT();

    boolean isBluetoothHeadsetInUse();

    boolean isA2dpAvailable();

    void onA2dpConnectent(boolean a2dpConnected);

    void handleA2dpConnection(boolean bA2dpConnected);

    /** Called right after a seek returns; a chip that reports by itself does nothing. */
    void onSeekComplete();

    /** Called right after a scan returns; a chip that reports by itself does nothing. */
    void onSearchListComplete();

    void closeDevice();

    boolean isRDSsupport();

    /**
     * Returns a status code. The MTK implementation treats 0 as success and records the new RDS
     * state only then.
     */
    int rdsset(boolean aRdson);

    /** @return the RDS_EVENT_* bits of FMService that are pending */
    short readrds();

    /** @return the alternative frequency in 100 kHz units */
    int activeAF();

    String getMtkRdsPS();

    String getMtkRdsRT();

    boolean enableAutoAF(boolean aEnable);
}
