/*
 * Vibrates the device ten times, one second each, about twenty seconds in all, then releases the
 * wake lock that VibrationAlarmReceiver took when it started this service.
 */
package com.example.x.cyclops;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;

public class VibrationService extends IntentService {
    Vibrator ExtraTimeVibrator;
    long count;
    public VibrationService() {
        super("VibrationService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        ExtraTimeVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        count=0;
        while(count<10){
            ExtraTimeVibrator.vibrate(1000);
            // vibrate returns at once, so each cycle is one second of vibration and one second of
            // quiet.
            SystemClock.sleep(2000); // Pause between vibrations
            count++;}
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        VibrationAlarmReceiver.completeWakefulIntent(intent);
    }
}
