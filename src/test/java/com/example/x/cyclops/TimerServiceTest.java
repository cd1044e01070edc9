/*
 * Tests that start TimerService directly with the same extras MainActivity sends (the active side
 * and each side's time as float milliseconds), and let Phone create and start it. They check when
 * the vibration alarm is set from the active side's lead, that the alarm runs VibrationService for
 * ten vibrations under a wake lock, and that the timer runs in the foreground. stop sends the
 * local "TimerStop" broadcast and runs until the services are destroyed; close calls it after each
 * test.
 */
package com.example.x.cyclops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Clock.class, Phone.CountingVibrator.class})
public class TimerServiceTest {
    private static final long MINUTE = 60 * 1000;
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the timer as MainActivity does, and lets the phone hand the start on. */
    private void start(String side, long left, long right) {
        app.startService(new Intent(app, TimerService.class).putExtra("CurrentSide", side)
                .putExtra("t_left", (float) left).putExtra("t_right", (float) right));
        // No time passes, so alarm times can be checked against the current clock.
        phone.run(0);
    }

    private void stop() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("TimerStop"));
        phone.runUntilStopped(30);
    }

    @After
    public void close() {
        stop();
    }

    @Test
    public void vibrationAlarmIsSetFromTheLeadOfTheActiveSide() {
        // The alarm falls at now + 30 minutes - (active - other): Right 40, Left 25 gives 15
        // minutes, Left gives 30 + 15 = 45, and Right 40 against 5 already leads by 35, so no
        // alarm is set.
        start("Right", 25 * MINUTE, 40 * MINUTE);
        assertEquals(SystemClock.elapsedRealtime() + 15 * MINUTE, phone.nextAlarm().triggerAtTime);
        stop();
        assertNull(phone.nextAlarm());

        start("Left", 25 * MINUTE, 40 * MINUTE);
        assertEquals(SystemClock.elapsedRealtime() + 45 * MINUTE, phone.nextAlarm().triggerAtTime);
        stop();

        start("Right", 5 * MINUTE, 40 * MINUTE);
        assertNull(phone.nextAlarm());
    }

    @Test
    public void alarmVibratesTenTimesUnderAWakeLock() {
        // Left is 2 seconds short of leading by half an hour, so the alarm fires at the second
        // tick.
        start("Left", 30 * MINUTE - 2000, 0);
        phone.run(1);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(0, phone.vibrations());

        phone.run(1);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertNotNull(phone.running(VibrationService.class));
        // Eighteen more seconds bring ten vibrations with the lock still held; two more release it
        // and destroy VibrationService.
        phone.run(18);
        assertEquals(10, phone.vibrations());
        assertTrue(wakeLock.isHeld());
        phone.run(2);
        assertFalse(wakeLock.isHeld());
        assertNull(phone.running(VibrationService.class));
    }

    @Test
    public void timerRunsInTheForegroundUntilDestroyed() {
        start("Left", 0, 0);
        ShadowService timer = shadowOf(phone.running(TimerService.class));
        assertEquals(1, timer.getLastForegroundNotificationId());
        assertNotNull(timer.getLastForegroundNotification());
        assertFalse(timer.isForegroundStopped());
        stop();
        assertTrue(timer.isForegroundStopped());
    }
}
