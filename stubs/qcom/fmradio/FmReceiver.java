package qcom.fmradio;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import fmair.SimulatedAir;

/**
 * Stand-in for Qualcomm's FM receiver (a part of the phone): a chip on the simulated band of
 * fmair.SimulatedAir. Its events come on its own thread, a tune or a search step after the call
 * that caused them has returned; a search takes over from a tune still under way. A scan that
 * finds nothing completes on frequency 0.
 */
public class FmReceiver {
    public static final int FM_RX_UNMUTE = 0;
    public static final int FM_RX_MUTE = 1;

    /** How long the chip takes to tune. */
    private static final int STEP_MS = 30;
    /** How long a search takes to reach the next station. */
    private static final int SEARCH_STEP_MS = 200;

    private final FmRxEvCallbacksAdaptor mCallbacks;
    private final ScheduledExecutorService mChip = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "FmReceiver");
        thread.setDaemon(true);
        return thread;
    });
    private FmConfig mConfig = new FmConfig();
    private volatile int mState = 0;
    private volatile int mFrequency;
    private volatile boolean mRds = false;
    private ScheduledFuture<?> mSearch = null;
    private ScheduledFuture<?> mTune = null;
    private int[] mStationList = new int[0];

    public FmReceiver(String devicePath, FmRxEvCallbacksAdaptor callbacks) throws InstantiationException {
        mCallbacks = callbacks;
    }

    public static boolean isCherokeeChip() {
        return true;
    }

    private ScheduledFuture<?> later(int delayMs, Runnable event) {
        return mChip.schedule(event, delayMs, TimeUnit.MILLISECONDS);
    }

    public boolean EnableSlimbus(int enable) {
        later(0, () -> mCallbacks.FmRxEvEnableSlimbus(enable));
        return true;
    }

    public boolean enable(FmConfig config, Context context) {
        mConfig = config;
        mFrequency = config.mLowerLimit;
        mState = 1;
        later(STEP_MS, mCallbacks::FmRxEvEnableReceiver);
        return true;
    }

    public boolean disable(Context context) {
        return disable();
    }

    public synchronized boolean disable() {
        if (mState == 0) {
            return false;
        }
        if (mSearch != null) {
            mSearch.cancel(false);
            mSearch = null;
        }
        mState = 0;
        mRds = false;
        later(0, mCallbacks::FmRxEvDisableReceiver);
        mChip.shutdown();
        return true;
    }

    public int getFMState() {
        return mState;
    }

    public boolean setStation(int frequencyKHz) {
        if (mState == 0) {
            return false;
        }
        mFrequency = frequencyKHz;
        mTune = later(STEP_MS, () -> {
            mCallbacks.FmRxEvRadioTuneStatus(frequencyKHz);
            sendRds();
        });
        return true;
    }

    public int getTunedFrequency() {
        return mFrequency;
    }

    /**
     * @param mode 0 seeks to the next station on the air, wrapping round the band; 1 scans the
     *            whole band upward
     * @param direction 1 up, 0 down
     */
    public synchronized boolean searchStations(int mode, int dwellPeriod, int direction) {
        if (mState == 0 || mSearch != null) {
            return false;
        }
        // A search takes over from a tune that has not completed: only the search reports.
        if (mTune != null) {
            mTune.cancel(false);
        }
        if (mode == 0) {
            SimulatedAir.Station next = SimulatedAir.next(mFrequency, direction == 1,
                    mConfig.mLowerLimit, mConfig.mUpperLimit);
            final int target = (next != null) ? next.frequency : mFrequency;
            mSearch = later(SEARCH_STEP_MS, () -> {
                synchronized (this) {
                    mSearch = null;
                    mFrequency = target;
                }
                mCallbacks.FmRxEvSearchComplete(target);
                sendRds();
            });
        } else {
            scanStep(SimulatedAir.stations(mConfig.mLowerLimit, mConfig.mUpperLimit), 0);
        }
        return true;
    }

    /** Tunes to station index of the scan; the last one completes it. */
    private void scanStep(final List<SimulatedAir.Station> on, final int index) {
        mSearch = later(SEARCH_STEP_MS, () -> {
            int frequency = 0;
            synchronized (this) {
                if (mSearch == null) {
                    return;
                }
                if (index < on.size()) {
                    frequency = on.get(index).frequency;
                    mFrequency = frequency;
                }
                if (index >= on.size() - 1) {
                    mSearch = null;
                    mStationList = on.stream().mapToInt(s -> s.frequency).toArray();
                } else {
                    scanStep(on, index + 1);
                }
            }
            if (index >= on.size() - 1) {
                mCallbacks.FmRxEvSearchComplete(frequency);
            } else {
                mCallbacks.FmRxEvRadioTuneStatus(frequency);
            }
        });
    }

    public synchronized boolean cancelSearch() {
        if (mSearch != null) {
            mSearch.cancel(false);
            mSearch = null;
            later(0, mCallbacks::FmRxEvSearchCancelled);
        }
        return mState != 0;
    }

    public int[] getStationList() {
        return mStationList;
    }

    public boolean setMuteMode(int mode) {
        return mState != 0;
    }

    public boolean registerRdsGroupProcessing(int groups) {
        if (mState == 0) {
            return false;
        }
        mRds = groups != 0;
        later(STEP_MS, this::sendRds);
        return true;
    }

    public boolean enableAFjump(boolean enable) {
        return mState != 0;
    }

    public boolean setAnalogMode(boolean analog) {
        return mState != 0;
    }

    /** Sends the RDS events of the tuned station, when RDS groups are registered. */
    private void sendRds() {
        SimulatedAir.Station station = SimulatedAir.at(mFrequency);
        if (!mRds || station == null) {
            return;
        }
        if (station.ps != null) {
            mCallbacks.FmRxEvRdsPsInfo();
        }
        if (station.rt != null) {
            mCallbacks.FmRxEvRdsRtInfo();
        }
        if (getAFInfo().length > 0) {
            mCallbacks.FmRxEvRdsAfInfo();
        }
    }

    public FmRxRdsData getPSInfo() {
        SimulatedAir.Station station = SimulatedAir.at(mFrequency);
        return new FmRxRdsData(station != null ? station.ps : null, null);
    }

    public FmRxRdsData getRTInfo() {
        SimulatedAir.Station station = SimulatedAir.at(mFrequency);
        return new FmRxRdsData(null, station != null ? station.rt : null);
    }

    public int[] getAFInfo() {
        SimulatedAir.Station station = SimulatedAir.at(mFrequency);
        return station != null
                ? SimulatedAir.alternatives(station, mConfig.mLowerLimit, mConfig.mUpperLimit)
                : new int[0];
    }
}
