/*
 * Test harness that drives FMService and FMActivity through Robolectric controllers kept in static
 * fields. service must run before the activity starts, because it registers the binder that
 * bindService hands out. open does that and waits for power. close tears both down and resets the
 * statics the app keeps. The radio's background threads run for real, so waits alternate idling
 * the main looper with real sleeps.
 */
package com.ralsalia.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.ui.FMActivity;
import com.ralsalia.fmradio.ui.FMMiniAppProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part, as the host does it here: the headset, the service created and bound, the
 * activity started, the main looper run while the radio's threads work, and all of it closed
 * again, since the app's static state outlives a test.
 */
public final class Radio {
    /**
     * Three comma-separated entries: two carry a frequency, a name and a text separated by
     * slashes, and the middle one carries a frequency alone.
     */
    public static final String AIR = "87900/KISS/Top hits,98500,101700/JAZZ/Smooth jazz";

    private static ServiceController<FMService> sService;
    private static ActivityController<FMActivity> sActivity;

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
        // Set before create, so the service starts with a headset present.
        audio().setWiredHeadsetOn(true);
        sService = Robolectric.buildService(FMService.class).create();
        FMService service = sService.get();
        // From here on, binding FMService from the app yields this instance's binder, so the
        // activity talks to the service the test holds.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), FMService.class),
                service.onBind(new Intent(app(), FMService.class)));
        return service;
    }

    /** Starts FMActivity as a returning user, on the bound service, and waits for the radio. */
    public static FMActivity open() {
        // The same preferences file and key that ScanChannelsTips reads, so the first-launch tips
        // stay hidden.
        app().getSharedPreferences("tips", 0).edit().putBoolean("firstTime", false).commit();
        FMService service = service();
        // setup drives create, start and resume, so the activity binds the service registered
        // above.
        sActivity = Robolectric.buildActivity(FMActivity.class).setup();
        // Power-on is polled rather than waited for with a single idle; settle then lets whatever
        // it posted run.
        until(service::isFMPowerOn);
        settle();
        return sActivity.get();
    }

    public static FMService current() {
        // Requires service or open to have run since the last close; otherwise sService is null
        // and this throws.
        return sService.get();
    }

    /** Closes the activity and the service, and clears the app's static state. */
    public static void close() {
        if (sActivity != null) {
            // The activity goes first, so it unbinds while the service still exists.
            sActivity.pause().stop().destroy();
            sActivity = null;
        }
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        // These statics outlive the test instance, so each is reset to its starting value.
        FMMiniAppProvider.isPowerSetOver = true;
        FMActivity.mIsSeekingAll = false;
        System.clearProperty("fm.stations");
    }

    /** Runs the main looper until the condition holds; false after five seconds. */
    public static boolean until(BooleanSupplier condition) {
        // 250 rounds, each 20 ms of looper time plus a 20 ms real sleep, add up to about five
        // seconds of real waiting.
        return run(condition, 250);
    }

    /** Runs the main looper for a while, for what should not happen. */
    public static void settle() {
        // 25 rounds, about half a second, with a condition that never holds, so every round always
        // runs.
        run(() -> false, 25);
    }

    private static boolean run(BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds; i++) {
            // Advances the paused main looper's clock by 20 ms and runs whatever falls due before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The real sleep gives the radio's own threads time to work between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and reports the condition as not met.
                return false;
            }
        }
        return false;
    }
}
