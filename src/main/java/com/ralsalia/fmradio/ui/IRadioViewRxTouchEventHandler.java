/*
 * Callbacks for FMReceiveView's input: clicks and long clicks carry the view id and the button,
 * seek-bar progress arrives only for user moves, and favourite buttons call setFrequencyNow or, in
 * shake mode, replaceFavorite.
 */
package com.ralsalia.fmradio.ui;

import android.widget.ImageButton;
import android.widget.SeekBar;

/**
 * What FMReceiveView hands its user's touches to.
 */
public interface IRadioViewRxTouchEventHandler {
    void handleLongClickButtonEvent(int buttonId, ImageButton event);

    void handleClickButtonEvent(int buttonId, ImageButton event);

    void handlerOnProgressChangedEvent(SeekBar seekBar, int progress, boolean fromUser);

    void handleOnStopTrackingTouch(SeekBar seekBar);

    boolean get_enable_btn_onTouch();

    boolean getRadioStatus();

    /** Tunes to a favourite. */
    void setFrequencyNow(int aFreq);

    /** Replaces the favourite on aFreq, pressed in shake mode, with the current channel. */
    void replaceFavorite(ImageButton aFavorBtn, int aFreq);
}
