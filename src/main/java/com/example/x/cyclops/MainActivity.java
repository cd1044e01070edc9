package com.example.x.cyclops;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Screen that shows one active side at a time and mirrors the left/right elapsed times pushed once
 * a second by TimerService; the service owns the counting, this activity only displays and sends
 * control broadcasts.
 */
public class MainActivity extends ActionBarActivity {

    //Data variables
    float t_right = 0;
    float t_left = 0;
    String CurrentSide ="Left";
    String StringForFloat = "Default";
    String StatusString;
    int BlinkFlag = 1;
    SharedPreferences AppPersistentState;
    SharedPreferences.Editor AppPersistentStateEditor;
    /**
     * 30*60*1000 = 1,800,000 ms; must stay equal to TimerService.maxTimeDiff, or the blinking
     * starts at a different moment than the vibration alarm.
     */
    float maxTimeDiff = 30*60*1000; //30 min---millis(30 min)
    DateUtils TimeFormatter = new DateUtils();
    boolean PauseState = false;

    //Intents
    IntentService TimerServiceIns;
    IntentFilter IntentFilterIns;
    ResponseReceiver ResponseReceiverIns;
    Intent InitIntent; // Intent that starts the timer service
    Intent StopIntent; // Intent that stops the timer service
    Intent PauseIntent; // Intent sent to the timer-service when the timer is paused or resumed
    Intent ResetIntent; // Intent sent to the timer-service when the timer is reset

    //Visual interface
    Resources Res;
    Drawable CurrentDrawable;
    FrameLayout FLforHalfView; //Object that contains the exercise picture box
    View v_left;
    View v_right;
    Button PauseResumeButton; //Object that is a pause button
    Button ResetButton; //Object that is a reset button

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Get object that allows to read the application's resources
        Res = getResources();

        //Begin initiation
        super.onCreate(savedInstanceState);

        //Start timer service if the screen is just loaded (and nothing is frozen)
        if (savedInstanceState == null) {
            //If nothing is saved (savedInstanceState==null), the screen is just loaded and we have to start the service
            InitIntent =  new Intent(getApplicationContext(), TimerService.class);
            // Extras are read back by key in TimerService.onHandleIntent; the names must match
            // exactly.
            InitIntent.putExtra("CurrentSide", CurrentSide); // Then we know the active side when we receive the intent
            InitIntent.putExtra("t_left", t_left); // When the service stops, it saves its current parameters
            InitIntent.putExtra("t_right", t_right); //  to be able to proceed from where it has stopped
            getApplicationContext().startService(InitIntent);
        }

        setContentView(R.layout.activity_main);

        // Create view-objects in MainActivity, that will later be attached to FrameLayouts
        v_left = new HalfView(this, "Left");
        v_right = new HalfView(this, "Right");
        CurrentDrawable = Res.getDrawable(R.drawable.left); //Getting exercise pictures (left and right)
        ((ImageView) v_left).setImageDrawable(CurrentDrawable); //Attaching one of the pictures
        CurrentDrawable = Res.getDrawable(R.drawable.right);
        ((ImageView) v_right).setImageDrawable(CurrentDrawable);
        FLforHalfView = (FrameLayout) findViewById(R.id.HalfViews); // Getting FrameLayout from the activity layout

        //If we are returning from back-stack state ('rotation', etc), the current frame will be cleared, so we must restore it
        //If we are initiating, FLforHalfView is empty, anyway....
        if(CurrentSide.compareTo("Left") == 0) FLforHalfView.addView(v_left);
        else FLforHalfView.addView(v_right);

        //Setting the intent-filer for receiving intent-carried data from 'Service'
        IntentFilterIns = new IntentFilter("DATAForGUI");
        // Registered here and unregistered in onRestoreInstanceState and onDestroy; registering
        // twice without unregistering would handle each update twice.
        ResponseReceiverIns =  new ResponseReceiver();
        //Registering ResponseReceiver for receiving all thousands of intents from service
        LocalBroadcastManager.getInstance(this).registerReceiver(ResponseReceiverIns, IntentFilterIns);

        //Initiating Pause and Reset buttons
        PauseResumeButton = (Button) findViewById(R.id.PauseButton);
        PauseResumeButton.setOnClickListener(new PauseResumeOnClickListener());
        ResetButton = (Button) findViewById(R.id.ResetButton);
        ResetButton.setOnClickListener(new ResetOnClickListener());

    }

    // Called when the screen is restored
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        //Unregister the previous receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ResponseReceiverIns);

        //Stopping the intent service
        StopIntent = new Intent("TimerStop");
        // Any running timer loop is stopped first so the restart below continues from the saved
        // times instead of running two loops.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(StopIntent);

        //Restore from persistent state
        AppPersistentState = getSharedPreferences("CyclopsPersistentState", MODE_PRIVATE);
        //Check whether a persistent state was saved
        if (AppPersistentState.contains("CurrentSide")) {
            CurrentSide = AppPersistentState.getString("CurrentSide", "Left");
            t_right = AppPersistentState.getFloat("t_right", 0);
            t_left = AppPersistentState.getFloat("t_left", 0);
            PauseState = AppPersistentState.getBoolean("PauseState", false);
        }

        // Refresh button
        if(PauseState) PauseResumeButton.setText("Resume");

        // Restore the view
        if (FLforHalfView.getChildCount()>0) FLforHalfView.removeViewAt(0); //Delete the previous view
        // This works only because v_left and v_right were just created again in onCreate and have
        // no parent, otherwise addView would throw.
        if(CurrentSide.compareTo("Left") == 0) FLforHalfView.addView(v_left); //Add new view
        else FLforHalfView.addView(v_right);

        //Restore the service
        InitIntent =  new Intent(getApplicationContext(), TimerService.class);
        InitIntent.putExtra("CurrentSide", CurrentSide);
        InitIntent.putExtra("t_left", t_left);
        InitIntent.putExtra("t_right", t_right);
        getApplicationContext().startService(InitIntent);

        //Register and start a broadcast receiver
        IntentFilterIns = new IntentFilter("DATAForGUI");
        ResponseReceiverIns =  new ResponseReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(ResponseReceiverIns, IntentFilterIns);

        //Pause the timer and put the text on the pause button
        if(PauseState){
            PauseIntent = new Intent("TimerPause");
            PauseResumeButton.setText("Resume");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(PauseIntent);
        }
    }

    /**
     * Image covering the whole frame; a touch on its left or right half selects that side.
     */
    private class HalfView extends ImageView {
        protected String ScreenSide;

        HalfView(Context context, String Side) {
            super(context);
            ScreenSide = Side;
            setOnTouchListener(new MyOnTouchListener());
        }

        public class MyOnTouchListener implements OnTouchListener {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int v_wdth;
                // Treat only DOWN touches
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!PauseState) {
                        v_wdth = v.getWidth();
                        // Switch sides when the other half of the screen is touched
                        if ((event.getX() < v_wdth / 2) && (CurrentSide.compareTo("Right") == 0)) {
                            CurrentSide = "Left";
                            // Swap the displayed half-view
                            FLforHalfView.removeViewAt(0);
                            FLforHalfView.addView(v_left);
                            //Stopping the intent service upon changes in dynamics
                            StopIntent = new Intent("TimerStop");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(StopIntent);
                        }
                        if ((event.getX() >= v_wdth / 2) && (CurrentSide.compareTo("Left") == 0)) {
                            CurrentSide = "Right";
                            // Swap the displayed half-view
                            FLforHalfView.removeViewAt(0);
                            FLforHalfView.addView(v_right);
                            //Stopping the intent service upon changes in dynamics
                            StopIntent = new Intent("TimerStop");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(StopIntent);
                        }
                    }
                }
                // Consuming every event, including non-DOWN ones, keeps later events of the
                // gesture coming to this view.
                return true;
            }
        }
    }

    //BroadcastReceiver class
    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract the broadcasted data
            t_right = intent.getFloatExtra("t_right", 0);
            t_left = intent.getFloatExtra("t_left", 0);

            // Load numbers into a string for the app title
            if(CurrentSide.compareTo("Left")==0) StatusString="Active eye -- left, ";
            else StatusString="Active eye -- right, ";
            // Times are in ms; dividing by 1000 gives seconds for formatElapsedTime, e.g. 95,000
            // ms gives "01:35". When the two times are equal the "right" wording is used.
            if ((t_left-t_right)>0) StatusString = StatusString.concat("T(left)>T(right) by  ".concat(DateUtils.formatElapsedTime((long) ((t_left-t_right)/1000.0F))));
            else StatusString = StatusString.concat("T(right)>T(left) by  ".concat(DateUtils.formatElapsedTime((long) ((t_right-t_left)/1000.0F))));
            if(PauseState) StatusString = StatusString.concat(", timer's paused");
            else StatusString = StatusString.concat(", timer's running");
            setTitle(StatusString);

            //Flashing of left or right images depending on state and to be visible immediately if screen changed
            if( ((t_left-t_right)>maxTimeDiff)&&(CurrentSide.compareTo("Left")==0) || ((t_right-t_left)>maxTimeDiff)&&(CurrentSide.compareTo("Right")==0) ) {
                switch (BlinkFlag){
                    case 1:
                        if (FLforHalfView.getChildCount()>0) FLforHalfView.removeViewAt(0);
                        break;
                    case -1:
                        if (FLforHalfView.getChildCount()==0){
                            if(CurrentSide.compareTo("Left") == 0) FLforHalfView.addView(v_left);
                            else FLforHalfView.addView(v_right);}
                        break;
                }
                BlinkFlag = -BlinkFlag;
            }
            else {
                // Outside the blinking condition the view is restored, so a blink never leaves the
                // frame empty.
                if (FLforHalfView.getChildCount()==0){
                    if(CurrentSide.compareTo("Left") == 0) FLforHalfView.addView(v_left);
                    else FLforHalfView.addView(v_right);}
            }

            //Restart the TimerService if it stopped
            if (intent.getStringExtra("IsTimerStopped").compareTo("true")==0){
                InitIntent =  new Intent(getApplicationContext(), TimerService.class);
                InitIntent.putExtra("CurrentSide", CurrentSide);
                InitIntent.putExtra("t_left", t_left);
                InitIntent.putExtra("t_right", t_right);
                // The short delay gives the stopping service time to finish before a new start is
                // requested.
                SystemClock.sleep(100);
                getApplicationContext().startService(InitIntent);
            }
        }
    }

    /**
     * Persists the state that onRestoreInstanceState reads back, then stops the service; commit()
     * writes synchronously before the activity goes away.
     */
    @Override
    protected void onDestroy(){

        //'Save' our current info into the persistent files
        AppPersistentState = getSharedPreferences("CyclopsPersistentState",MODE_PRIVATE);
        AppPersistentStateEditor = AppPersistentState.edit();
        AppPersistentStateEditor.putFloat("t_right",t_right);
        AppPersistentStateEditor.putFloat("t_left",t_left);
        AppPersistentStateEditor.putString("CurrentSide", CurrentSide);
        AppPersistentStateEditor.putBoolean("PauseState", PauseState);
        // Saving has to happen before the stop broadcast, since the service's final update can no
        // longer reach this unregistered receiver.
        AppPersistentStateEditor.commit();

        //Deregister the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ResponseReceiverIns);

        //Stopping the intent service, in case it is still running (like on rotation)
        StopIntent = new Intent("TimerStop");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(StopIntent);

        super.onDestroy();
    }

    //Class for the 'Pause' button listener
    public class PauseResumeOnClickListener implements View.OnClickListener{
        /**
         * Switches between pause and resume; the button label always shows the action the next
         * click will perform.
         */
        @Override
        public void onClick(View v) {
            if(!PauseState){
                PauseState = true;
                PauseIntent = new Intent("TimerPause");
                PauseResumeButton.setText("Resume");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(PauseIntent);
            }
            else {
                PauseState = false;
                PauseIntent = new Intent("TimerResume");
                PauseResumeButton.setText("Pause");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(PauseIntent);
            }
        }
    }

    //Class for the 'Reset' button listener
    public class ResetOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // TimerService clears its PauseFlag on reset, so the local state has to match.
            PauseState = false; //It is reset in both places (service and activity)
            PauseResumeButton.setText("Pause");
            ResetIntent = new Intent("TimerReset");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(ResetIntent);
        }
    }



}
