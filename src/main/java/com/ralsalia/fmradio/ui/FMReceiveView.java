/*
 * Custom layout that binds its child views in init and forwards touches to an
 * IRadioViewRxTouchEventHandler, while the host pushes state in through setters. The seek bar
 * covers the band in steps of 100 counted from Utils' minimum frequency. Favourite buttons are
 * rebuilt on request: the query runs on the supplied HandlerThread and the buttons are built on
 * the main looper. Shake mode, held in mShaking, sends favourite presses to replaceFavorite
 * instead of tuning, and it survives rebuilds.
 */
package com.ralsalia.fmradio.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.Utils;

import java.util.ArrayList;

/**
 * The main screen: frequency, channel name, RDS text, star, seek bar over the band, up to six
 * favourite buttons, and the power, tune and saved-channel buttons. Touches go to the
 * IRadioViewRxTouchEventHandler.
 */
public class FMReceiveView extends LinearLayout {
    private static final int MAX_FAVORITES = 6;
    /** The seek bar moves in steps of 100 kHz. */
    private static final int BAR_STEP = 100;

    private IRadioViewRxTouchEventHandler mHandler;
    private Handler mFavHandler;
    /**
     * Views may be touched only on the main thread, so favourite results are posted back through
     * this handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private TextView mFreqText;
    private TextView mChannelText;
    private TextView mRdsText;
    private ImageButton mStarButton;
    private ImageButton mPowerButton;
    private SeekBar mSeekBar;
    private LinearLayout mFavoriteList;
    private final ArrayList<ImageButton> mButtons = new ArrayList<ImageButton>();
    /**
     * Remembered so that favourite buttons created later take the same enabled state.
     */
    private boolean mButtonsEnabled = true;
    private boolean mShaking = false;
    /**
     * Read only when the favourite buttons are built, to mark the one on this frequency.
     */
    private int mCurrentFreq;

    public FMReceiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after the layout is inflated and before any other method, since every view field
     * and mFavHandler stay null until then.
     */
    public void init(HandlerThread favThread, IRadioViewRxTouchEventHandler handler) {
        mHandler = handler;
        mFavHandler = new Handler(favThread.getLooper());
        mFreqText = findViewById(R.id.freq_text);
        mChannelText = findViewById(R.id.channel_name);
        mRdsText = findViewById(R.id.rds_text);
        mStarButton = findViewById(R.id.star_button);
        mPowerButton = findViewById(R.id.play_stop);
        mFavoriteList = findViewById(R.id.favorite_list);
        mSeekBar = findViewById(R.id.seek_bar);
        // One progress step per 100 of the band: a band from 87500 to 108000 gives a maximum of
        // 205.
        mSeekBar.setMax((Utils.getMaxFrequence(getContext()) - Utils.getMinFrequence(getContext())) / BAR_STEP);

        for (int id : new int[] { R.id.play_stop, R.id.tune_up, R.id.tune_down, R.id.saved_up,
                R.id.saved_down, R.id.star_button }) {
            final ImageButton button = findViewById(id);
            // All six buttons report their own id and view. Power and star are kept out of
            // mButtons, so the group enable and disable treats them separately.
            button.setOnClickListener(v -> mHandler.handleClickButtonEvent(v.getId(), button));
            if (id != R.id.play_stop && id != R.id.star_button) {
                mButtons.add(button);
            }
        }
        for (int id : new int[] { R.id.tune_up, R.id.tune_down }) {
            findViewById(id).setOnLongClickListener(v -> {
                mHandler.handleLongClickButtonEvent(v.getId(), (ImageButton) v);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded, so moving the bar through setSeekBarFre does not
                // echo back into the handler.
                if (fromUser) {
                    mHandler.handlerOnProgressChangedEvent(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.handleOnStopTrackingTouch(seekBar);
            }
        });
    }

    /** @return the frequency / 10 at progress */
    public int getFreFromBar(int progress) {
        // The inverse of setSeekBarFre, but divided by 10: with a minimum of 87500, progress 10
        // gives (87500 + 1000) / 10 = 8850.
        return (Utils.getMinFrequence(getContext()) + progress * BAR_STEP) / 10;
    }

    public void setSeekBarFre(int frequency) {
        // Integer division drops any remainder below one step: with a minimum of 87500, 87550
        // lands at progress 0.
        mSeekBar.setProgress((frequency - Utils.getMinFrequence(getContext())) / BAR_STEP);
    }

    public void setFreText(int frequency) {
        mFreqText.setText(FMActivity.changeToString(getContext(), frequency));
    }

    public void setCurrentFreq(int frequency) {
        mCurrentFreq = frequency;
    }

    public void setChannelText(String name) {
        mChannelText.setText(name);
    }

    public void setRdsText(int type, String text) {
        // type is ignored; only the text is shown.
        mRdsText.setText(text);
    }

    /** @param imageId the favourite's drawable id, 0 when the channel is no favourite */
    public void setStarImage(int imageId) {
        mStarButton.setImageResource(imageId != 0 ? R.drawable.icon_favorite : R.drawable.icon_favoritedisable);
    }

    public void setStarEable(boolean enable) {
        mStarButton.setEnabled(enable);
    }

    /** @param playing true shows the radio playing */
    public void setPowerButtonStatus(boolean playing) {
        // The selected state drives the button's look; its enabled state is left alone.
        mPowerButton.setSelected(playing);
    }

    public void setPowerButtonActive(boolean active) {
        // Writes the same enabled flag as setPowerButtonClickable, so whichever runs last decides.
        mPowerButton.setEnabled(active);
    }

    public void setPowerButtonClickable(boolean clickable) {
        mPowerButton.setEnabled(clickable);
    }

    /** Enables the tune, saved-channel, star and favourite buttons. */
    public void enableButton() {
        setButtonsEnabled(true);
    }

    public void disableButton() {
        setButtonsEnabled(false);
    }

    private void setButtonsEnabled(boolean enabled) {
        mButtonsEnabled = enabled;
        for (ImageButton button : mButtons) {
            button.setEnabled(enabled);
        }
        // The star joins the group here even though it is kept out of mButtons; the power button
        // is never touched.
        mStarButton.setEnabled(enabled);
        // Reaches only the favourite buttons already built; buttons built later read
        // mButtonsEnabled instead.
        for (int i = 0; i < mFavoriteList.getChildCount(); i++) {
            mFavoriteList.getChildAt(i).setEnabled(enabled);
        }
    }

    public void enableSeekbar() {
        mSeekBar.setEnabled(true);
    }

    public void disableSeekbar() {
        mSeekBar.setEnabled(false);
    }

    /** Reads the favourites on the favourites thread, then shows them. */
    public void updateFavoriteView() {
        // The database read runs on the favourites thread so that it stays off the main thread.
        mFavHandler.post(() -> {
            final ArrayList<Integer> frequencies = new ArrayList<Integer>();
            final ArrayList<String> names = new ArrayList<String>();
            FMDataOperator dataOperator = new FMDataOperator(getContext());
            // Only rows with a nonzero channelImage are favourites.
            dataOperator.setSelection("channelImage!=0");
            Cursor cursor = dataOperator.getCursor(getContext());
            try {
                // Reading stops after six rows and any further rows are ignored; a null cursor
                // gives no favourites.
                while (cursor != null && cursor.moveToNext() && frequencies.size() < MAX_FAVORITES) {
                    frequencies.add(cursor.getInt(cursor.getColumnIndexOrThrow("frequency")));
                    names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Both lists are complete before this post and are not touched again on this thread,
            // so from here only the main thread reads them.
            mMainHandler.post(() -> showFavorites(frequencies, names));
        });
    }

    private void showFavorites(ArrayList<Integer> frequencies, ArrayList<String> names) {
        // The old buttons go first, so each call shows exactly the latest query.
        mFavoriteList.removeAllViews();
        for (int i = 0; i < frequencies.size(); i++) {
            final int frequency = frequencies.get(i);
            final Button button = new Button(getContext());
            button.setText(names.get(i) + "\n" + FMActivity.changeToString(getContext(), frequency));
            // The selection compares with mCurrentFreq when the button is built; a later
            // setCurrentFreq does not change it until the next rebuild.
            button.setSelected(frequency == mCurrentFreq);
            button.setEnabled(mButtonsEnabled);
            button.setOnClickListener(v -> {
                // mShaking is read when the button is pressed, not when it is built, so entering
                // or leaving shake mode affects the existing buttons.
                if (mShaking) {
                    mHandler.replaceFavorite(mStarButton, frequency);
                } else {
                    mHandler.setFrequencyNow(frequency);
                }
            });
            // Zero width with weight 1 splits the row equally among however many favourites exist.
            mFavoriteList.addView(button, new LinearLayout.LayoutParams(0,
                    LayoutParams.WRAP_CONTENT, 1f));
        }
        if (mShaking) {
            // New buttons start without animation, so shake mode is applied to them again.
            startShakeAnimation();
        }
    }

    /** Shake mode: the favourite pressed next is replaced by the current channel. */
    public void startShakeAnimation() {
        mShaking = true;
        for (int i = 0; i < mFavoriteList.getChildCount(); i++) {
            // Each child gets its own animation: a swing between -3 and 3 degrees about its
            // centre, 100 ms each way, reversing until stopShakeAnimation clears it.
            Animation shake = new RotateAnimation(-3, 3, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            shake.setDuration(100);
            shake.setRepeatMode(Animation.REVERSE);
            shake.setRepeatCount(Animation.INFINITE);
            mFavoriteList.getChildAt(i).startAnimation(shake);
        }
    }

    public void stopShakeAnimation() {
        // Cleared before the loop, so favourite presses tune again straight away.
        mShaking = false;
        for (int i = 0; i < mFavoriteList.getChildCount(); i++) {
            mFavoriteList.getChildAt(i).clearAnimation();
        }
    }
}
