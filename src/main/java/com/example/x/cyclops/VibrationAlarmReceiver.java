/*
 * Schedules a one-shot wake-up alarm that, when it fires, starts VibrationService while holding a
 * wake lock. setAlarm keeps the AlarmManager and PendingIntent in fields so that cancelAlarm on
 * the same instance can cancel that alarm, and cancelAlarm before any setAlarm does nothing.
 */
package com.example.x.cyclops;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

public class VibrationAlarmReceiver extends WakefulBroadcastReceiver {
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intentReceived) {
        Intent intentToSend = new Intent(context, VibrationService.class);
        startWakefulService(context, intentToSend);
    }

    public void setAlarm(Context context, long tBeforeVibrate) {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, VibrationAlarmReceiver.class);
        // With request code 0 and FLAG_CANCEL_CURRENT, any earlier pending broadcast for this
        // receiver is cancelled, so only the newest alarm can fire.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + tBeforeVibrate, alarmIntent); //The vibration alarm fires tBeforeVibrate millis from now
    }

    public void cancelAlarm(Context context) {
        // If the alarm has been set, cancel it.
        if (alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
        }
    }
}
