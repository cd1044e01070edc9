/*
 * Test support: stands in for the part of the phone's system that Robolectric leaves out. Service
 * threads sleep on the simulated clock, started services are created and started, services that
 * stopped themselves are destroyed, due alarms fire and the vibrator counts its vibrations, one
 * simulated second at a time. Register the shadows with @Config(shadows = {Phone.Clock.class,
 * Phone.CountingVibrator.class}).
 */
package com.example.x.cyclops;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.os.SystemVibrator;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemVibrator;
import org.robolectric.util.ReflectionHelpers;

public class Phone {

    /** SystemClock whose sleep, off the main thread, lasts until the simulated clock gets there. */
    @Implements(SystemClock.class)
    public static class Clock extends ShadowPausedSystemClock {
        /**
         * Maps each sleeping thread to the uptime at which it wakes. Guarded by the map's own
         * monitor.
         */
        static final Map<Thread, Long> sleepers = new HashMap<>();

        @Implementation
        protected static void sleep(long millis) {
            // The main thread is the test thread that drives the clock, so it can't block. Its
            // sleep moves the clock on instead.
            if (Looper.getMainLooper().isCurrentThread()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
                return;
            }
            long wakeUp = SystemClock.uptimeMillis() + millis;
            synchronized (sleepers) {
                sleepers.put(Thread.currentThread(), wakeUp);
                try {
                    // awaitWorkers wakes every sleeper each millisecond, so each one checks its
                    // own wake-up time again.
                    while (SystemClock.uptimeMillis() < wakeUp) {
                        sleepers.wait();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the service thread can see it and end. The
                    // finally still removes the entry.
                    Thread.currentThread().interrupt();
                } finally {
                    sleepers.remove(Thread.currentThread());
                }
            }
        }
    }

    /** The phone's vibrator, counting each vibration that it is asked for. */
    @Implements(SystemVibrator.class)
    public static class CountingVibrator extends ShadowSystemVibrator {
        static int vibrations;

        @Implementation
        protected void vibrate(int uid, String opPkg, VibrationEffect effect, String reason,
                VibrationAttributes attributes) {
            vibrations++;
            super.vibrate(uid, opPkg, (Object) effect, reason, (Object) attributes);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new LinkedHashMap<>();
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    private int startIds;

    /** A phone that starts the app as a new process would, with no state left from an earlier run. */
    public Phone() {
        // The singleton keeps receivers from an earlier test. Clearing it makes getInstance build
        // a new one for this test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The count is static, so it would otherwise carry over between tests in the same JVM.
        CountingVibrator.vibrations = 0;
        // Screen frames are drawn at once, without moving the clock on.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
    }

    public int vibrations() {
        return CountingVibrator.vibrations;
    }

    public Service running(Class<? extends Service> serviceClass) {
        return running.get(serviceClass);
    }

    /** Lets the phone run for the given seconds; 0 only hands on what is waiting. */
    public void run(int seconds) {
        // Settling first makes run(0) hand on whatever is already waiting.
        settle();
        for (int second = 0; second < seconds; second++) {
            // Moving one second at a time lets sleepers and alarms due in between act at their own
            // second, not all at the end.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            settle();
        }
    }

    /** Runs until every service has finished and been destroyed, for at most the given seconds. */
    public void runUntilStopped(int seconds) {
        for (int second = 0; second < seconds && !running.isEmpty(); second++) {
            run(1);
        }
    }

    private void settle() {
        boolean changed = true;
        // Each pass can cause more work: a start may set an alarm, an alarm may start a service,
        // and a main-thread sleep moves the clock. Repeat until a pass changes nothing.
        while (changed) {
            long before = SystemClock.uptimeMillis();
            awaitWorkers();
            // Non-short-circuit | so that all three steps run on every pass.
            changed = deliverStarts() | destroyStopped() | fireDueAlarms();
            shadowOf(Looper.getMainLooper()).idle();
            changed |= SystemClock.uptimeMillis() != before;
        }
    }

    private void awaitWorkers() {
        synchronized (Clock.sleepers) {
            while (!workersSettled()) {
                // Wakes the sleepers to check their times again. wait(1) gives up the monitor for
                // one real millisecond so they can run.
                Clock.sleepers.notifyAll();
                try {
                    Clock.sleepers.wait(1);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Each worker is asleep until later, or waits in its looper with nothing to do. */
    private boolean workersSettled() {
        long now = SystemClock.uptimeMillis();
        for (Service service : running.values()) {
            // Every running service must have a field by this name; otherwise the reflection
            // fails.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            Long wakeUp = Clock.sleepers.get(looper.getThread());
            MessageQueue queue = looper.getQueue();
            // A sleeper counts as settled only if its wake-up is still ahead. A thread that is not
            // sleeping must be polling an empty queue.
            if (wakeUp != null ? wakeUp <= now : !(queue.isPolling() && queue.isIdle())) {
                return false;
            }
        }
        return true;
    }

    private boolean deliverStarts() {
        boolean delivered = false;
        // getNextStartedService takes each intent off the queue, so the loop ends once the queue
        // is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            Class<? extends Service> serviceClass = serviceClass(intent);
            Service service = running.get(serviceClass);
            // One instance per class: a later start goes to onStartCommand of the running service,
            // without another create.
            if (service == null) {
                service = Robolectric.buildService(serviceClass, intent).create().get();
                running.put(serviceClass, service);
            }
            // Start ids rise across all services, so a stop with an older id never matches.
            lastStartId.put(service, ++startIds);
            service.onStartCommand(intent, 0, startIds);
        }
        return delivered;
    }

    private boolean destroyStopped() {
        boolean destroyed = false;
        // Iterates over a copy, because the loop removes entries from running.
        for (Service service : running.values().toArray(new Service[0])) {
            // A service is destroyed only when it stopped itself with its latest start id.
            if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartId.get(service)) {
                running.remove(service.getClass());
                service.onDestroy();
                destroyed = true;
            }
        }
        return destroyed;
    }

    /** The alarm that fires next, or null when none is set. */
    public ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return alarms().peekNextScheduledAlarm();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
    }

    private boolean fireDueAlarms() {
        ShadowAlarmManager alarms = alarms();
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                alarms.fireAlarm(alarm);
                fired = true;
            }
        }
        return fired;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
