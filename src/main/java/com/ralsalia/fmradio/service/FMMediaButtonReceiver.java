/*
 * Turns media-button key events into FMService's headset-hook broadcast and leaves FMService to
 * decide what a press means.
 */
package com.ralsalia.fmradio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Hands a headset hook, play or pause key-up to FMService as its ACTION_HEADSETHOOK broadcast,
 * where single and double presses are told apart.
 */
public class FMMediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-up events pass, so each press yields one broadcast instead of one for the key
        // going down and one for it coming up.
        if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        // Other keys, such as next or previous, are ignored.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                context.sendBroadcast(new Intent(FMService.ACTION_HEADSETHOOK));
                break;
            default:
                break;
        }
    }
}
