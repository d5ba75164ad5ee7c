/*
 * Runs one full start of the app under Robolectric with native graphics, then leaves a picture and
 * a one-line report of the main screen. setup() takes FMActivity through create, start and resume.
 * The test then waits for the radio to be on and lets pending work settle before drawing, so the
 * picture and the printed texts show the tuned state and not the first frame.
 */
package com.ralsalia.fmradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.ui.FMActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not one of the tests: does Android's part when the user taps the icon. It plugs in
 * the wired headset, creates FMService and binds it to FMActivity, starts FMActivity, runs the
 * main looper, then saves the screen as target/fmradio.png and prints what it shows. The
 * stations on the air come from -Dfm.stations (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        FMService service = Radio.service();
        FMActivity activity = Robolectric.buildActivity(FMActivity.class).setup().get();
        Radio.until(service::isFMPowerOn);
        Radio.settle();
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so this needs the decor view to have
        // been laid out by setup().
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream throws if the target directory is missing; try-with-resources closes
        // the file even when compress fails.
        try (FileOutputStream out = new FileOutputStream("target/fmradio.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Radio on: " + service.isFMPowerOn()
                + ", frequency: " + ((TextView) activity.findViewById(R.id.freq_text)).getText()
                + ", channel: " + ((TextView) activity.findViewById(R.id.channel_name)).getText());
    }
}
