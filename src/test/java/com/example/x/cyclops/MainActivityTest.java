/*
 * Robolectric tests of MainActivity that drive it on Phone's simulated clock, one second at a
 * time, and check the title, the button labels, which picture the frame shows, the TimerService
 * start intent, the next alarm and the saved preferences. Each test gets its own Phone and a
 * freshly set-up activity in launch. close tears the activity down and then lets the phone run
 * until every service has been destroyed, for at most 60 simulated seconds. Touches and picture
 * reads go through Start's static helpers, so both classes see the frame in the same way.
 */
package com.example.x.cyclops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Clock.class, Phone.CountingVibrator.class})
public class MainActivityTest {
    // Half an hour in milliseconds, 30 * 60 * 1000 = 1,800,000, the same unit as
    // SystemClock.elapsedRealtime().
    private static final long HALF_HOUR = 30 * 60 * 1000;
    // JUnit makes a new instance for each test, so each test gets a new Phone, which clears the
    // LocalBroadcastManager instance and the vibration count.
    private final Phone phone = new Phone();
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() {
        // setup() takes the activity to resumed; the TimerService start it asks for stays queued
        // until a phone.run hands it on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        // Tearing down first lets TimerService hear that the activity is gone and stop itself
        // before the next test.
        phone.runUntilStopped(60);
    }

    private MainActivity activity() {
        return controller.get();
    }

    private String title() {
        return activity().getTitle().toString();
    }

    private String button() {
        return activity().PauseResumeButton.getText().toString();
    }

    @Test
    public void launchStartsTheTimerOnTheLeftAndCounts() {
        // peek leaves the start queued, so Phone can still deliver it on the next run.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(TimerService.class.getName(), start.getComponent().getClassName());
        assertEquals("Left", start.getStringExtra("CurrentSide"));
        // -1 is the default, so a missing extra fails the assertion instead of reading as 0.
        assertEquals(0, start.getFloatExtra("t_left", -1), 0);
        assertEquals(0, start.getFloatExtra("t_right", -1), 0);

        assertEquals("Pause", button());
        assertEquals("Reset", activity().ResetButton.getText().toString());
        phone.run(3);
        assertEquals("left", Start.picture(activity()));
        assertEquals("Active eye -- left, T(left)>T(right) by  00:03, timer's running", title());
    }

    @Test
    public void touchOnTheOtherHalfSwitchesTheEye() {
        phone.run(5);
        TimerService timer = (TimerService) phone.running(TimerService.class);
        Start.touch(activity(), 0.25f);
        phone.run(2);
        assertEquals("left", Start.picture(activity()));
        // Switching sides is expected to reuse the running TimerService, not start another one.
        assertSame(timer, phone.running(TimerService.class));
        assertEquals("Active eye -- left, T(left)>T(right) by  00:07, timer's running", title());

        Start.touch(activity(), 0.75f);
        assertEquals("right", Start.picture(activity()));
        phone.run(1);
        assertEquals("Active eye -- right, T(left)>T(right) by  00:07, timer's running", title());
        phone.run(4);
        assertEquals("Active eye -- right, T(left)>T(right) by  00:03, timer's running", title());

        activity().PauseResumeButton.performClick();
        // While paused, a touch on the left half is expected to leave the right picture in place.
        Start.touch(activity(), 0.25f);
        phone.run(2);
        assertEquals("right", Start.picture(activity()));
        assertEquals("Active eye -- right, T(left)>T(right) by  00:03, timer's paused", title());
    }

    @Test
    public void pauseFreezesTheTimesAndResumeGoesOnWithoutThePause() {
        phone.run(5);
        assertNotNull(phone.nextAlarm());
        activity().PauseResumeButton.performClick();
        assertEquals("Resume", button());
        phone.run(10);
        // The ten paused seconds do not count: the lead still reads 00:05.
        assertEquals("Active eye -- left, T(left)>T(right) by  00:05, timer's paused", title());
        // Pausing is expected to cancel the vibration alarm, and resuming to set it again.
        assertNull(phone.nextAlarm());

        activity().PauseResumeButton.performClick();
        assertEquals("Pause", button());
        phone.run(3);
        assertEquals("Active eye -- left, T(left)>T(right) by  00:07, timer's running", title());
        assertNotNull(phone.nextAlarm());
    }

    @Test
    public void resetClearsTheTimesAndThePause() {
        phone.run(5);
        activity().PauseResumeButton.performClick();
        phone.run(1);
        activity().ResetButton.performClick();
        assertEquals("Pause", button());
        phone.run(1);
        // The expected time is taken from the clock at the assertion, one second after the reset,
        // plus HALF_HOUR.
        assertEquals(SystemClock.elapsedRealtime() + HALF_HOUR, phone.nextAlarm().triggerAtTime);
        phone.run(1);
        assertEquals("Active eye -- left, T(left)>T(right) by  00:01, timer's running", title());
    }

    @Test
    public void pictureBlinksOnlyWhileTheActiveEyeLeadsByMoreThanHalfAnHour() {
        List<String> pictures = new ArrayList<>();
        // 1800 seconds is exactly HALF_HOUR, so left now leads right by half an hour.
        phone.run(1800);
        for (int second = 0; second < 4; second++) {
            pictures.add(Start.picture(activity()));
            phone.run(1);
        }
        // The picture is expected to turn off and on again with each simulated second.
        assertEquals(Arrays.asList("left", "none", "left", "none"), pictures);

        assertEquals("left", Start.picture(activity()));
        // Right trails far behind, so after the switch the picture is expected to stay on.
        Start.touch(activity(), 0.75f);
        for (int second = 0; second < 3; second++) {
            phone.run(1);
            assertEquals("right", Start.picture(activity()));
        }
    }

    @Test
    public void rotationKeepsSideTimesAndPause() {
        phone.run(4);
        Start.touch(activity(), 0.75f);
        phone.run(3);
        activity().PauseResumeButton.performClick();
        phone.run(1);
        String paused = title();

        // recreate destroys and rebuilds the activity as a rotation would; the state is read back
        // from the CyclopsPersistentState preferences.
        controller.recreate();
        SharedPreferences saved = activity().getSharedPreferences("CyclopsPersistentState", Context.MODE_PRIVATE);
        assertEquals("Right", saved.getString("CurrentSide", null));
        // Left ran 4 seconds before the switch, stored as 4000 milliseconds in a float.
        assertEquals(4000, saved.getFloat("t_left", -1), 0);
        assertEquals(activity().t_right, saved.getFloat("t_right", -1), 0);
        // Right ran after the switch, so its saved time must be non-zero and match the activity's
        // field.
        assertFalse(saved.getFloat("t_right", -1) == 0);
        assertEquals(true, saved.getBoolean("PauseState", false));

        phone.run(3);
        assertEquals("right", Start.picture(activity()));
        assertEquals("Resume", button());
        assertEquals(paused, title());
        assertNull(phone.nextAlarm());
    }
}
