package fmair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the air that the FM chip stand-ins (qcom.fmradio, com.mediatek.fmradio) receive:
 * which stations are on the band. It is read from the Java system property "fm.stations": a
 * comma-separated list of stations, each a frequency in kHz, optionally followed by "/" and its
 * RDS name and "/" and its RDS text, e.g. -Dfm.stations="87900/KISS/Top hits,98500,101700/JAZZ".
 * Unset, the air is empty.
 */
public final class SimulatedAir {
    public static final String PROPERTY = "fm.stations";

    public static final class Station {
        public final int frequency;
        public final String ps;
        public final String rt;

        Station(int frequency, String ps, String rt) {
            this.frequency = frequency;
            this.ps = ps;
            this.rt = rt;
        }
    }

    private SimulatedAir() {
    }

    /** @return the stations on the air between low and high, lowest first */
    public static List<Station> stations(int low, int high) {
        List<Station> result = new ArrayList<Station>();
        String setting = System.getProperty(PROPERTY, "").trim();
        for (String entry : setting.isEmpty() ? new String[0] : setting.split(",")) {
            String[] fields = entry.trim().split("/", 3);
            int frequency = Integer.parseInt(fields[0].trim());
            if (frequency >= low && frequency <= high) {
                result.add(new Station(frequency, fields.length > 1 ? fields[1] : null,
                        fields.length > 2 ? fields[2] : null));
            }
        }
        result.sort((a, b) -> a.frequency - b.frequency);
        return result;
    }

    /** @return the station on frequency, or null */
    public static Station at(int frequency) {
        List<Station> on = stations(frequency, frequency);
        return on.isEmpty() ? null : on.get(0);
    }

    /**
     * @return the first station past from, upward or downward, wrapping round the band; null
     *         when the air is empty
     */
    public static Station next(int from, boolean up, int low, int high) {
        List<Station> on = stations(low, high);
        if (on.isEmpty()) {
            return null;
        }
        for (int i = 0; i < on.size(); i++) {
            Station s = on.get(up ? i : on.size() - 1 - i);
            if (up ? s.frequency > from : s.frequency < from) {
                return s;
            }
        }
        return on.get(up ? 0 : on.size() - 1);
    }

    /** @return the frequencies of the other stations with the same RDS name */
    public static int[] alternatives(Station station, int low, int high) {
        List<Integer> found = new ArrayList<Integer>();
        for (Station s : stations(low, high)) {
            if (s != station && s.ps != null && s.ps.equals(station.ps) && s.frequency != station.frequency) {
                found.add(s.frequency);
            }
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = found.get(i);
        }
        return result;
    }
}
