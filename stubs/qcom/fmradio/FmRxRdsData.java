package qcom.fmradio;

/**
 * Stand-in for Qualcomm's FM framework (a part of the phone): the RDS name and text of the tuned
 * station.
 */
public class FmRxRdsData {
    private final String mPs;
    private final String mRt;

    FmRxRdsData(String ps, String rt) {
        mPs = ps;
        mRt = rt;
    }

    public String getPrgmServices() {
        return mPs;
    }

    public String getRadioText() {
        return mRt;
    }
}
