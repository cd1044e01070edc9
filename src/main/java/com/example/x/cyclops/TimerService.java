package com.example.x.cyclops;

import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Runs one long loop per start intent: it counts elapsed time for the active side, broadcasts both
 * totals every second, and keeps running until a TimerStop broadcast arrives.
 */
public class TimerService extends IntentService {

    Intent DataForGUI_Intent; // Intent for sending data to MainActivity
    /**
     * Flags are set on the main thread by the receivers and read by the worker loop in
     * onHandleIntent, so they are volatile for the loop to see each change.
     */
    volatile boolean StopFlag = false;
    volatile boolean PauseFlag = false;
    volatile boolean ResumeFlag = false;
    volatile boolean ResetFlag = false;
    VibrationAlarmReceiver MyVibrationAlarmReceiver;
    StopCallReceiver MyStopCallReceiver;
    PauseCallReceiver MyPauseCallReceiver;
    ResumeCallReceiver MyResumeCallReceiver;
    ResetCallReceiver MyResetCallReceiver;
    Vibrator ExtraTimeVibrator;//For the vibration
    String CurrentSide;
    float t_right = 0;
    float t_left = 0;
    /**
     * Must match MainActivity.maxTimeDiff (1,800,000 ms).
     */
    float maxTimeDiff = 30*60*1000; // 30 min---millis(30 min)
    long tBeforeVibrate; // If first vibration occurs, in millis
    Notification TimerNotification;

    protected class StopCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent ActivityIntent) {
            StopFlag = true;
        }
    }

    protected class PauseCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent ActivityIntent) {
            PauseFlag = true;
            //Cancel the vibration alarm
            MyVibrationAlarmReceiver.cancelAlarm(getApplicationContext());
        }
    }

    protected class ResumeCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent ActivityIntent) {
            ResumeFlag = true;
        }
    }

    protected class ResetCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent ActivityIntent) {
            ResetFlag = true;
        }
    }

    /**
     * Not registered anywhere in this service.
     */
    protected class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent ActivityIntent) {
            ResetFlag = true;
        }
    }


    //Initiating the service
    public TimerService() {
        super("TimerService");
    }

    @Override
    protected void onHandleIntent(Intent IntentFromActivity) {
        // Retrieve the initial data
        CurrentSide = IntentFromActivity.getStringExtra("CurrentSide");
        float t_right_0 = IntentFromActivity.getFloatExtra("t_right", 0); //Right timer before
        float t_left_0 = IntentFromActivity.getFloatExtra("t_left", 0); //Left timer before
        // Stored as a float, so elapsedRealtime loses precision after about 4.6 hours of uptime
        // (2^24 ms); the elapsed time is still computed relative to this value.
        float SystemTime0 = SystemClock.elapsedRealtime();

        StopFlag = false; // Default service state

        //Set alarm for first vibration, if initiating service with uneven previous timers
        MyVibrationAlarmReceiver = new VibrationAlarmReceiver();
        // Example: right 40 min, left 25 min, a 15 min lead. If Right is active, it vibrates in
        // 30-15 = 15 min; if Left is active, in 30+15 = 45 min. If the lead is already 30 min or
        // more, the result is <= 0 and no alarm is set.
        if(t_right_0>t_left_0){ //If currently right-eye is dominant
            if (CurrentSide.compareTo("Right")==0)
                tBeforeVibrate = (long) (maxTimeDiff - (t_right_0-t_left_0)); //Same eye stays active => just wait for the rest of the difference to accumulate
            else
                tBeforeVibrate = (long) (maxTimeDiff + (t_right_0-t_left_0)); //Other eye is active => it must first catch up, then build up the full difference
        }
        else{ // if left-eye is dominant now:
            if (CurrentSide.compareTo("Left")==0)
                tBeforeVibrate = (long) (maxTimeDiff - (t_left_0-t_right_0)); //Same eye stays active => just wait for the rest of the difference to accumulate
            else
                tBeforeVibrate = (long) (maxTimeDiff + (t_left_0-t_right_0)); //Other eye is active => it must first catch up, then build up the full difference
        }
        // Each setAlarm uses FLAG_CANCEL_CURRENT, so it replaces any earlier pending alarm.
        // A pause received during the previous run of this instance is still in force; resume sets
        // the alarm then.
        if (tBeforeVibrate > 0 && !PauseFlag) MyVibrationAlarmReceiver.setAlarm(getApplicationContext(), tBeforeVibrate);
        //Else, the alarm is not set => the vibration is not scheduled

        //Register Receiver for stopping
        IntentFilter StopIntentFilter = new IntentFilter("TimerStop");
        MyStopCallReceiver = new StopCallReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(MyStopCallReceiver, StopIntentFilter);

        //Register PauseReceiver for pausing
        IntentFilter PauseIntentFilter = new IntentFilter("TimerPause");
        MyPauseCallReceiver = new PauseCallReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(MyPauseCallReceiver, PauseIntentFilter);

        //Register ResumeReceiver for resuming
        IntentFilter ResumeIntentFilter = new IntentFilter("TimerResume");
        MyResumeCallReceiver = new ResumeCallReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(MyResumeCallReceiver, ResumeIntentFilter);

        //Register ResetReceiver for resetting
        IntentFilter ResetIntentFilter = new IntentFilter("TimerReset");
        MyResetCallReceiver = new ResetCallReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(MyResetCallReceiver, ResetIntentFilter);

        //Notification
        TimerNotification = new Notification();
        // Running as foreground keeps this long-lived loop from being killed while the activity is
        // in the background.
        startForeground(1, TimerNotification);

        // While paused the totals are frozen; on resume they are rebased below so the paused time
        // is not counted.
        do { if(!PauseFlag){
                if(CurrentSide.compareTo("Left")==0) {
                    t_left = SystemClock.elapsedRealtime() - SystemTime0 + t_left_0;
                    t_right = t_right_0;}
                if (CurrentSide.compareTo("Right")==0) {
                    t_right = SystemClock.elapsedRealtime() - SystemTime0 + t_right_0;
                    t_left = t_left_0;}
            }
            //If we have resume, then update the counters and the alarm
            if (ResumeFlag){
                PauseFlag = false;
                //Set current timers as current starts
                t_left_0 = t_left;
                t_right_0 = t_right;
                SystemTime0 = SystemClock.elapsedRealtime();

                if(t_right_0>t_left_0){ //If currently right-eye is dominant
                    if (CurrentSide.compareTo("Right")==0)
                        tBeforeVibrate = (long) (maxTimeDiff - (t_right_0-t_left_0)); //Same eye stays active => just wait for the rest of the difference to accumulate
                    else
                        tBeforeVibrate = (long) (maxTimeDiff + (t_right_0-t_left_0)); //Other eye is active => it must first catch up, then build up the full difference
                }
                else{ // if left-eye is dominant now:
                    if (CurrentSide.compareTo("Left")==0)
                        tBeforeVibrate = (long) (maxTimeDiff - (t_left_0-t_right_0)); //Same eye stays active => just wait for the rest of the difference to accumulate
                    else
                        tBeforeVibrate = (long) (maxTimeDiff + (t_left_0-t_right_0)); //Other eye is active => it must first catch up, then build up the full difference
                }
                if (tBeforeVibrate > 0) MyVibrationAlarmReceiver.setAlarm(getApplicationContext(), tBeforeVibrate);
                //else, the alarm is not set => the vibration is not scheduled
                ResumeFlag = false;
            }
            // Reset also clears a pause; the timing restarts from zero and a full maxTimeDiff
            // alarm is scheduled.
            if (ResetFlag){
                ResetFlag = false;
                PauseFlag = false;
                //Set both timers to 0
                t_left_0 = 0;
                t_right_0 = 0;
                SystemTime0 = SystemClock.elapsedRealtime();
                //If an alarm is present, cancel it and reset a new 30 minute period of being on this side
                MyVibrationAlarmReceiver.cancelAlarm(getApplicationContext());
                tBeforeVibrate =(long) maxTimeDiff;
                MyVibrationAlarmReceiver.setAlarm(getApplicationContext(), tBeforeVibrate);
            }

            // Broadcast this data for GUI-update and listening
            DataForGUI_Intent =  new Intent("DATAForGUI");
            DataForGUI_Intent.putExtra("t_right", t_right);
            DataForGUI_Intent.putExtra("t_left", t_left);
            // "false" marks an ordinary update; MainActivity restarts the service only on "true".
            DataForGUI_Intent.putExtra("IsTimerStopped", "false");
            LocalBroadcastManager.getInstance(this).sendBroadcast(DataForGUI_Intent);
            // This sets the update rate and blink rate of about 1 s; a Stop is noticed no later
            // than one iteration afterwards.
            SystemClock.sleep(1000);

        } while (!StopFlag);
        // Each start registers its own receivers, so this run unregisters them before the next
        // start in the same instance or onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MyStopCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MyPauseCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MyResumeCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MyResetCallReceiver);
    }

    //Stopping the service and all its workers
    @Override
    public void onDestroy(){
        //Broadcast the current timer state
        DataForGUI_Intent =  new Intent("DATAForGUI");
        DataForGUI_Intent.putExtra("t_right", t_right);
        DataForGUI_Intent.putExtra("t_left", t_left);
        DataForGUI_Intent.putExtra("IsTimerStopped", "true");
        LocalBroadcastManager.getInstance(this).sendBroadcast(DataForGUI_Intent);
        //Unregister StopReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MyStopCallReceiver);
        //Cancel the vibration alarm
        MyVibrationAlarmReceiver.cancelAlarm(getApplicationContext());
        //Stop foreground service status
        stopForeground(true);
        //Quit the worker thread of the IntentService
        super.onDestroy();
    }
}
