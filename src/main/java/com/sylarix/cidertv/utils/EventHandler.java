package com.sylarix.cidertv.utils;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.sylarix.cidertv.utils.http.VolleyConnector;

import java.util.Timer;
import java.util.TimerTask;

/**
 * State machine that turns touches and owner-driven timeouts into remote commands. A tap selects,
 * a double tap opens the menu, a long press goes home, a swipe sends a direction, and a held swipe
 * repeats moves. cmdCallback must be set before any gesture completes, because it is called
 * without a null check.
 */
public class EventHandler {

    private static final long HOME_VIBRATION_TIME = 200;
    private static final long MENU_VIBRATION_TIME = 100;
    private static final long SELECT_VIBRATION_TIME = 50;
    private static final long MOVE_VIBRATION_TIME = 25;
    private static final long LONG_SWIPE_INTERVAL = 400;

    private static final int STATE_IDLE = 0;
    private static final int STATE_FIRST_DOWN = 1;
    private static final int STATE_FIRST_UP = 2;
    private static final int STATE_SINGLE_TAP = 3;
    private static final int STATE_SWIPE = 4;
    private static final int STATE_DOUBLE_TAP = 5;
    private static final int STATE_LONG_TAP = 6;
    private static final int STATE_LONG_SWIPE = 7;

    private VolleyConnector volleyConnector;

    private static String TAG = EventHandler.class.getSimpleName();

    /**
     * Sends the raw start and latest points, unlike the normalized vector sent when a swipe ends.
     * It runs on the Timer thread and reads coordinates that accept() writes.
     */
    private class SwipeTask extends TimerTask {

        @Override
        public void run() {
            volleyConnector.keyMove(firstDownX, firstDownY, lastMoveX, lastMoveY);
        }
    }

    private Context mContext;
    private Vibrator vibrator;
    private int firstDownX;
    private int firstDownY;
    private int lastMoveX;
    private int lastMoveY;
    private int state;

    // We need a Timer to track long swipes

    private Timer timer;
    private SwipeTask longSwipeTask;
    private boolean vibrate;

    public interface CommandCallback {
        void onCommandExecute(String command);
    }

    private CommandCallback cmdCallback;


    public EventHandler(Context context) {
        volleyConnector = VolleyConnector.getInstance();
        state = STATE_IDLE;
        mContext = context;
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void accept(MotionEvent event) {
        // Only DOWN, MOVE and UP are handled. Other actions leave the state unchanged.
        switch (event.getAction()) {

            // ------------------------------------------------------------------
            // DOWN event : starts a sequence or completes a double tap

            case MotionEvent.ACTION_DOWN:
                switch (state) {
                    case STATE_IDLE:
                        // First sequence scenario : all subsequent move events
                        // will be tracked until we view another UP event
                        state = STATE_FIRST_DOWN;
                        firstDownX = (int) event.getX();
                        firstDownY = (int) event.getY();
                        break;
                    // A second DOWN before the timeout. The UP that follows returns to idle
                    // through STATE_DOUBLE_TAP.
                    case STATE_FIRST_UP:
                        // Second sequence scenario : a double tap opens the menu
                        state = STATE_DOUBLE_TAP;
                        cmdCallback.onCommandExecute("Menu");
                        vibrate(MENU_VIBRATION_TIME);
                        volleyConnector.keyMenu();
                        break;
                }
                break;

            // ------------------------------------------------------------------
            // MOVE event : always swipe (don't send events yet)

            case MotionEvent.ACTION_MOVE:
                switch (state) {
                    case STATE_FIRST_DOWN:
                        // Promote from first sequence scenario to a swipe
                        state = STATE_SWIPE;
                        // Records a latest point so a long swipe started by the timeout has one to
                        // send.
                        lastMoveX = (int) event.getX();
                        lastMoveY = (int) event.getY();

                        break;
                    case STATE_IDLE:
                        // Accept this event as part of a swipe
                        state = STATE_SWIPE;
                        break;
                    case STATE_LONG_TAP:
                        // Promote from a "single DOWN event" scenario to a swipe
                        state = STATE_SWIPE;
                        break;

                    case STATE_LONG_SWIPE:
                        // Keep tracking movements for long swipes
                        lastMoveX = (int) event.getX();
                        lastMoveY = (int) event.getY();
                        break;
                }
                break;

            // ------------------------------------------------------------------
            // UP event : completes the sequence and forwards it

            case MotionEvent.ACTION_UP:
                switch (state) {

                    case STATE_DOUBLE_TAP:
                        // Finally accept the END of the second sequence
                        state = STATE_IDLE;
                        break;

                    case STATE_SWIPE:
                        // A release on the pressed pixel has no direction: it is a tap, as from
                        // STATE_FIRST_DOWN.
                        if ((int) event.getX() == firstDownX && (int) event.getY() == firstDownY) {
                            state = STATE_FIRST_UP;
                            break;
                        }
                        // Compute the swipe direction and send it

                        state = STATE_IDLE;

                        lastMoveX = (int) event.getX();
                        lastMoveY = (int) event.getY();

                        {
                            // Compute normalized vector, coordinates will be between -1 and 1
                            double mx = lastMoveX - firstDownX;
                            double my = lastMoveY - firstDownY;
                            double length = Math.sqrt(mx*mx + my*my);
                            double mx_norm = mx / length;
                            double my_norm = my / length;
                            String cmd;

                            // Equal components fall to the vertical branch.
                            if (Math.abs(mx_norm) > Math.abs(my_norm)) {
                                // horizontal move
                                if (mx_norm > 0) {
                                    cmd = "Key Right";
                                } else {
                                    cmd = "Key Left";
                                }
                            } else {
                                if (my_norm > 0) {
                                    cmd = "Key Down";
                                } else {
                                    cmd = "Key Up";
                                }
                            }

                            cmdCallback.onCommandExecute(cmd);
                            vibrate(MOVE_VIBRATION_TIME);

                            lastMoveX = 0;
                            lastMoveY = 0;

                            volleyConnector.keyMove(mx_norm, my_norm);

                        }
                        break;

                    case STATE_LONG_TAP:
                        state = STATE_IDLE;
                        break;
                    case STATE_FIRST_DOWN:
                        // Promote from a single "down event" to the
                        // first sequence scenario, don't generate events yet
                        state = STATE_FIRST_UP;
                        break;
                    case STATE_LONG_SWIPE:
                        state = STATE_IDLE;
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        if (longSwipeTask != null) {
                            longSwipeTask.cancel();
                            longSwipeTask = null;
                        }


                        break;
                    case STATE_SINGLE_TAP:
                        // This is not part of a pattern that interests us
                        state = STATE_IDLE;
                        break;
                }
                break;
        }
    }

    /**
     * Called by the owner when its gesture timer expires, and its meaning depends on the state. A
     * press still held sends Home. A tap with no second DOWN sends Select. A swipe still held
     * starts repeating moves.
     */
    public void acceptTimeout() {
        switch (state) {
            case STATE_FIRST_DOWN:
                // Promote from a single DOWN event to a single LONG DOWN event
                state = STATE_LONG_TAP;
                cmdCallback.onCommandExecute("Home");
                vibrate(HOME_VIBRATION_TIME);
                volleyConnector.keyTopMenu();
                break;



            case STATE_FIRST_UP:
                // Promote from a single DOWN event to a single DOWN TAP event
                // Send the select key
                state = STATE_SINGLE_TAP;
                volleyConnector.keySelect();
                vibrate(SELECT_VIBRATION_TIME);
                cmdCallback.onCommandExecute("Select");
                // STATE_SINGLE_TAP is passed through at once, so the machine is idle again before
                // the next event.
                state = STATE_IDLE;
                break;

            case STATE_SWIPE:
                // Promote from a swipe to a "long swipe" state
                // Send a move event every LONG_SWIPE_INTERVAL ms

                state = STATE_LONG_SWIPE;
                // The Timer is kept across long swipes. Every path that cancels it also nulls it,
                // so a cancelled Timer is never scheduled again.
                if (timer == null) timer = new Timer();
                longSwipeTask = new SwipeTask();
                // A delay of 0 sends the first move at once, then one every 400 ms until UP or
                // stop() cancels it.
                timer.scheduleAtFixedRate(longSwipeTask, 0, LONG_SWIPE_INTERVAL);
                break;
        }
    }

    private void vibrate(long time) {
        if (vibrate) {
            vibrator.vibrate(time);
        }
    }

    public void setCmdCallback(CommandCallback cmdCallback) {
        this.cmdCallback = cmdCallback;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Can be called when nothing is scheduled, since each field is checked before cancelling.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (longSwipeTask != null) {
            longSwipeTask.cancel();
            longSwipeTask = null;
        }
    }
}
