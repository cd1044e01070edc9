/*
 * Starts the app in Robolectric as Android would, with Phone standing in for the rest of the phone,
 * and does the steps given in -Dsteps, printing what the screen shows after each. Left out of the
 * default test run; see the README.
 */
package com.example.x.cyclops;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing the decor view into a bitmap give real pixels for screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Clock.class, Phone.CountingVibrator.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Phone phone = new Phone();
    private ActivityController<MainActivity> controller;

    @Test
    public void run() throws IOException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // run(0) hands the queued TimerService start on and idles the main looper without moving
        // the clock.
        phone.run(0);
        // Steps are separated by ';', for example -Dsteps="touch right; wait 5; pause"; without
        // the property it waits 3 seconds, and blank steps are skipped.
        for (String step : System.getProperty("steps", "wait 3").split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                doStep(step);
                // One line per step: step | title | button text | picture | vibration count so
                // far.
                System.out.println(step + " | " + controller.get().getTitle() + " | "
                        + controller.get().PauseResumeButton.getText() + " | " + picture(controller.get())
                        + " | vibrated " + phone.vibrations());
            }
        }
        // The screen is drawn before teardown, while the activity's views are still laid out.
        View window = controller.get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        controller.pause().stop().destroy();
        phone.runUntilStopped(60);
        // The path is relative to the working directory, so target must already exist there or an
        // IOException ends the run.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void doStep(String step) {
        String[] words = step.split("\\s+");
        // Runs of whitespace are collapsed so that "touch   left" matches, while words keeps the
        // split words for the branches.
        switch (step.replaceAll("\\s+", " ")) {
            case "touch left":
            case "touch right":
                // 0.25 and 0.75 are the middles of the left and right halves of the frame.
                touch(controller.get(), words[1].equals("left") ? 0.25f : 0.75f);
                phone.run(0);
                return;
            case "pause":
                controller.get().PauseResumeButton.performClick();
                phone.run(0);
                return;
            case "reset":
                controller.get().ResetButton.performClick();
                phone.run(0);
                return;
            case "rotate":
                controller.recreate();
                phone.run(0);
                return;
            default:
                // Only "wait" followed by digits passes; "wait -1" or "wait 1.5" reach the
                // exception, and too many digits make parseInt throw.
                if (words.length == 2 && words[0].equals("wait") && words[1].matches("\\d+")) {
                    phone.run(Integer.parseInt(words[1]));
                    return;
                }
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /** A finger's ACTION_DOWN at the given fraction of the picture frame's width. */
    static void touch(MainActivity activity, float fraction) {
        FrameLayout frame = activity.FLforHalfView;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                frame.getWidth() * fraction, frame.getHeight() / 2f, 0);
        frame.dispatchTouchEvent(down);
        // The event goes back to MotionEvent's pool once it has been dispatched.
        down.recycle();
    }

    /** Which picture the frame shows: left, right or none. */
    static String picture(MainActivity activity) {
        if (activity.FLforHalfView.getChildCount() == 0) {
            // An empty frame is the off half of a blink.
            return "none";
        }
        // Any child other than v_left counts as right.
        return activity.FLforHalfView.getChildAt(0) == activity.v_left ? "left" : "right";
    }
}
