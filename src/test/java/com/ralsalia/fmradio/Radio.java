package com.ralsalia.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralsalia.fmradio.service.FMService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part, as the host does it here: the headset, the audio HAL's answer, the service
 * created and bound, and the main looper run while the radio's threads work.
 */
public final class Radio {
    private Radio() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Plugs in the wired headset, creates FMService and has bindService hand it out. */
    public static FMService service() {
        audio().setWiredHeadsetOn(true);
        FMService service = Robolectric.buildService(FMService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), FMService.class),
                service.onBind(new Intent(app(), FMService.class)));
        return service;
    }

    /** Runs the main looper until the condition holds; false after five seconds. */
    public static boolean until(BooleanSupplier condition) {
        return run(condition, 250);
    }

    /** Runs the main looper for a while, for what should not happen. */
    public static void settle() {
        run(() -> false, 25);
    }

    private static boolean run(BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
