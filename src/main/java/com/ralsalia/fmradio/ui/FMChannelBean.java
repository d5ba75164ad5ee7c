/*
 * Plain mutable holder for one saved channel's id, frequency, name and favourite image, read and
 * written only through getters and setters that apply no checks.
 */
package com.ralsalia.fmradio.ui;

/**
 * A saved channel. channel_image is the favourite's drawable id, or 0 when it is no favourite.
 */
public class FMChannelBean {
    private int id;
    private int frequency;
    private String channel_name;
    /**
     * Any nonzero value counts as a favourite.
     */
    private int channel_image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }

    public int getChannel_image() {
        return channel_image;
    }

    public void setChannel_image(int channel_image) {
        this.channel_image = channel_image;
    }
}
