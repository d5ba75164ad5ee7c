package qcom.fmradio;

/**
 * Stand-in for Qualcomm's FM framework (a part of the phone): the events of FmReceiver, which
 * come on the chip's own thread.
 */
public interface FmRxEvCallbacksAdaptor {
    void FmRxEvEnableReceiver();

    void FmRxEvDisableReceiver();

    void FmRxEvRadioReset();

    void FmRxEvRadioTuneStatus(int freq);

    void FmRxEvRdsLockStatus(boolean rdsAvail);

    void FmRxEvStereoStatus(boolean stereo);

    void FmRxEvServiceAvailable(boolean service);

    void FmRxEvSearchInProgress();

    void FmRxEvSearchCancelled();

    void FmRxEvSearchComplete(int freq);

    void FmRxEvSearchListComplete();

    void FmRxEvRdsGroupData();

    void FmRxEvRdsPsInfo();

    void FmRxEvRdsAfInfo();

    void FmRxEvRdsRtInfo();

    void FmRxEvEnableSlimbus(int status);
}
