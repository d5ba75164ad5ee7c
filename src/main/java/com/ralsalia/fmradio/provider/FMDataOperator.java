/*
 * Gives the rest of the app one place to read and write saved FM data. Channel rows and the status
 * row go through the ContentResolver to FMProvider. Settings such as last frequency, audio mode,
 * RDS, mute and power go to the SharedPreferences each caller passes in. Channel rows are mapped
 * to and from FMChannelBean by column name, and single-value lookups share queryInt, which returns
 * -1 when no row or a null value comes back. Preference writes use commit, so each returns only
 * once the value is stored.
 */
package com.ralsalia.fmradio.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.service.FMMiniAppProcessor;
import com.ralsalia.fmradio.service.Utils;
import com.ralsalia.fmradio.ui.FMChannelBean;

/**
 * Reads and writes the saved channels and the status through FMProvider, and the settings in the
 * SharedPreferences handed in.
 */
public class FMDataOperator {
    private static final String KEY_LAST_FREQ = "lastFrequency";
    private static final String KEY_AUDIO_MODE = "audioMode";
    private static final String KEY_RDS_ENABLE = "rdsEnableKey";
    private static final String KEY_MUTE = "muteStatus";
    private static final String KEY_POWER = "powerStatus";
    private static final String KEY_CLOSED_BY_DOZE = "closedByDoze";

    private final Context mContext;
    private final ContentResolver mResolver;
    /**
     * Used only by getCursor; the other queries build their own selections.
     */
    private String mSelection = null;

    public FMDataOperator(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    /** The selection of getCursor, e.g. "channelImage!=0" for the favourites; null for all. */
    public void setSelection(String selection) {
        mSelection = selection;
    }

    /** @return the channels of the selection, lowest frequency first */
    public Cursor getCursor(Context context) {
        // Queries through the given context's resolver, and the rows are limited by the last
        // setSelection, or not limited if none was set.
        return context.getContentResolver().query(FMContentUri.CHANNEL_URI, null, mSelection,
                null, "frequency");
    }

    private FMChannelBean readChannel(String selection, int value) {
        // Only the first matching row is read. The try-with-resources closes the cursor on every
        // path, including the early null return.
        try (Cursor c = mResolver.query(FMContentUri.CHANNEL_URI, null, selection,
                new String[] { String.valueOf(value) }, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            FMChannelBean channel = new FMChannelBean();
            channel.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
            channel.setFrequency(c.getInt(c.getColumnIndexOrThrow("frequency")));
            channel.setChannel_name(c.getString(c.getColumnIndexOrThrow("name")));
            channel.setChannel_image(c.getInt(c.getColumnIndexOrThrow("channelImage")));
            return channel;
        }
    }

    /** @return the channel saved on frequency, or null */
    public FMChannelBean getChannel(int frequency) {
        return readChannel("frequency=?", frequency);
    }

    private static ContentValues values(FMChannelBean channel) {
        ContentValues values = new ContentValues();
        // _id is included, so with FMProvider's replace-on-conflict insert an existing id
        // overwrites that row instead of adding a new one.
        values.put("_id", channel.getId());
        values.put("frequency", channel.getFrequency());
        values.put("name", channel.getChannel_name());
        values.put("channelImage", channel.getChannel_image());
        return values;
    }

    public void insertChannel(FMChannelBean channel) {
        mResolver.insert(FMContentUri.CHANNEL_URI, values(channel));
    }

    public void updateChannel(FMChannelBean channel) {
        mResolver.update(FMContentUri.CHANNEL_URI, values(channel), "_id=?",
                new String[] { String.valueOf(channel.getId()) });
    }

    public void deleteChannel(FMChannelBean channel) {
        mResolver.delete(FMContentUri.CHANNEL_URI, "_id=?",
                new String[] { String.valueOf(channel.getId()) });
    }

    /** @return the rows deleted, -1 on failure */
    public int deleteAllChannels() {
        try {
            // A failing provider, such as one given an unknown URI, is reported as -1 instead of
            // an exception.
            return mResolver.delete(FMContentUri.CHANNEL_URI, null, null);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Saves each frequency as a channel with the default name and its number, from 1 on. */
    public void saveAllChannels(int[] frequencies) {
        String defaultName = mContext.getString(R.string.default_name_text);
        // New ids continue after the highest existing id, and new numbers after the highest number
        // in a default name. For example, with ids up to 7 and the default name followed by 3 as
        // the largest such name, two frequencies get ids 8 and 9 and numbers 4 and 5. On an empty
        // table both counters start at 1.
        int id = getMaxID();
        int number = getMaxChannelNumber();
        for (int frequency : frequencies) {
            FMChannelBean channel = new FMChannelBean();
            // A -1 counter means none exist yet, so the first channel takes 1 and later ones count
            // up from there.
            channel.setId(id > -1 ? ++id : (id = 1));
            channel.setFrequency(frequency);
            channel.setChannel_name(defaultName + " " + (number > -1 ? ++number : (number = 1)));
            insertChannel(channel);
        }
    }

    /** @return true when a saved channel has this name */
    public boolean isNameInDB(String name) {
        return queryInt("_id", "name=?", new String[] { name }, null) != -1;
    }

    public boolean isInDB(int frequency) {
        return getChannel(frequency) != null;
    }

    /** @return the favourite's drawable id of the channel on frequency, 0 when no favourite */
    public int getStarImageId(Context context, int frequency) {
        FMChannelBean channel = getChannel(frequency);
        // With no saved channel the result is 0, the same as for a channel with no favourite
        // image.
        return channel != null ? channel.getChannel_image() : 0;
    }

    /** @return the column of the first channel row in sortOrder, -1 when there is none */
    private int queryInt(String column, String selection, String[] args, String sortOrder) {
        try (Cursor c = mResolver.query(FMContentUri.CHANNEL_URI, new String[] { column }, selection,
                args, sortOrder)) {
            // SQL MAX over an empty table yields a row holding NULL, which the isNull check turns
            // into -1 just like a missing row.
            return (c != null && c.moveToFirst() && !c.isNull(0)) ? c.getInt(0) : -1;
        }
    }

    /** @return the highest channel id, -1 when there is none */
    public int getMaxID() {
        return queryInt("MAX(_id)", null, null, null);
    }

    /** @return the highest number among the default names "default_name_text N", -1 when none */
    public int getMaxChannelNumber() {
        // Only names made of the default name, one space and 1 to 9 digits count, so a renamed
        // channel or a number too long for the pattern is ignored.
        String prefix = mContext.getString(R.string.default_name_text) + " ";
        int max = -1;
        try (Cursor c = mResolver.query(FMContentUri.CHANNEL_URI, new String[] { "name" }, null,
                null, null)) {
            while (c != null && c.moveToNext()) {
                String name = c.getString(0);
                if (name != null && name.startsWith(prefix)
                        && name.substring(prefix.length()).matches("\\d{1,9}")) {
                    max = Math.max(max, Integer.parseInt(name.substring(prefix.length())));
                }
            }
        }
        return max;
    }

    /**
     * @return the id of the nearest saved channel above frequency for direction 1, below it for
     *         -1; -1 when there is none
     */
    public int getRoundPosition(int frequency, int direction) {
        if (direction == 0) {
            return -1;
        }
        // Sorting toward the given frequency makes the first row the nearest neighbour. For
        // example, with 88000 and 95000 saved and a frequency of 90000, direction 1 yields the id
        // of 95000 and -1 the id of 88000. Past the last channel in that direction the result is
        // -1.
        return queryInt("_id", direction > 0 ? "frequency>?" : "frequency<?",
                new String[] { String.valueOf(frequency) },
                direction > 0 ? "frequency ASC" : "frequency DESC");
    }

    /** @return the frequency of channel id, -1 when there is none */
    public int getFrequency(int id) {
        return queryInt("frequency", "_id=?", new String[] { String.valueOf(id) }, null);
    }

    /** Writes the status row _id=1: fm_status (1 playing, 0 not) and the frequency. */
    public void updateStatus(int frequency, int flag) {
        ContentValues values = new ContentValues();
        // The fixed _id, together with the provider's replace-on-conflict insert, keeps a single
        // status row that each call overwrites.
        values.put("_id", 1);
        values.put("fm_status", flag);
        values.put("frequency", frequency);
        mResolver.insert(FMContentUri.STATUS_URI, values);
    }

    public int getLastFreq(SharedPreferences sp) {
        // When no frequency is saved, the platform default from Utils is returned.
        return sp.getInt(KEY_LAST_FREQ, Utils.getDefaultFreq(mContext));
    }

    public void putLastFreq(SharedPreferences sp, int frequency) {
        sp.edit().putInt(KEY_LAST_FREQ, frequency).commit();
    }

    /** @return 1 for the speaker, 0 for the headset */
    public int getAudioMode(SharedPreferences sp) {
        return sp.getInt(KEY_AUDIO_MODE, 0);
    }

    public void putAudioMode(SharedPreferences sp, int mode) {
        sp.edit().putInt(KEY_AUDIO_MODE, mode).commit();
    }

    /** @return the RDS setting; unset, the RDS feature's default */
    public boolean getrdsEnable(SharedPreferences sp) {
        return sp.getBoolean(KEY_RDS_ENABLE, Utils.getBoolean(mContext, "def_feature_fmradio_rds_on"));
    }

    public void putrdsEnable(SharedPreferences sp, boolean enable) {
        sp.edit().putBoolean(KEY_RDS_ENABLE, enable).commit();
    }

    /** @return true until the first scan of all channels has been asked for */
    public boolean autoSeekAllChannels(SharedPreferences sp) {
        // The key is FMMiniAppProcessor.AUTO_SEEK, so this setting is shared with that class.
        return sp.getBoolean(FMMiniAppProcessor.AUTO_SEEK, true);
    }

    public void setAutoSeekAllChannels(SharedPreferences sp, boolean autoSeek) {
        sp.edit().putBoolean(FMMiniAppProcessor.AUTO_SEEK, autoSeek).commit();
    }

    public boolean getMuteStatus(SharedPreferences sp) {
        return sp.getBoolean(KEY_MUTE, false);
    }

    public void putMuteStatus(SharedPreferences sp, boolean muted) {
        sp.edit().putBoolean(KEY_MUTE, muted).commit();
    }

    public void putPowerStatus(SharedPreferences sp, boolean powerOn) {
        sp.edit().putBoolean(KEY_POWER, powerOn).commit();
    }

    public boolean getClosedByDoze(SharedPreferences sp) {
        // Defaults to false, so only an explicit setClosedByDoze(true) marks the radio as closed
        // by doze.
        return sp.getBoolean(KEY_CLOSED_BY_DOZE, false);
    }

    public void setClosedByDoze(SharedPreferences sp, boolean closed) {
        sp.edit().putBoolean(KEY_CLOSED_BY_DOZE, closed).commit();
    }
}
