package qcom.fmradio;

/**
 * Stand-in for Qualcomm's FM framework (a part of the phone): the band settings handed to
 * FmReceiver.enable. Only the band limits matter to the simulated chip.
 */
public class FmConfig {
    int mLowerLimit = 87500;
    int mUpperLimit = 108000;

    /**
     * In this stub, band, spacing, emphasis and RDS settings are dropped, whereas Qualcomm's
     * FmConfig keeps them for enable.
     */
    public void setRadioBand(int band) {
    }

    public void setChSpacing(int spacing) {
    }

    public void setEmphasis(int emphasis) {
    }

    public void setRdsStd(int rdsStd) {
    }

    public void setLowerLimit(int lowerLimit) {
        mLowerLimit = lowerLimit;
    }

    public void setUpperLimit(int upperLimit) {
        mUpperLimit = upperLimit;
    }
}
