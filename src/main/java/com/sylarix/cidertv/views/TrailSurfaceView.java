/*
 * Draws a fading trail of circles under the user's finger on a SurfaceView and forwards touch
 * events to an EventHandler. surfaceCreated prepares a pool of 30 circles, the circle texture and
 * the EventHandler, then starts DrawThread, which redraws roughly every 20 ms; surfaceDestroyed
 * stops that thread and the handler. Touches on the UI thread recycle circles in circleList while
 * the draw thread iterates and ages them, hence a CopyOnWriteArrayList. Each forwarded event
 * restarts a delayed TimeoutRunnable, so EventHandler.acceptTimeout runs only after a pause in
 * input.
 */
package com.sylarix.cidertv.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sylarix.cidertv.R;
import com.sylarix.cidertv.utils.EventHandler;
import com.sylarix.cidertv.utils.http.DeviceHttpConnector;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrailSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static String TAG = "TrailSurfaceView";

    /**
     * Delays in ms before acceptTimeout fires after the last forwarded event: 250 after a lift,
     * 300 after a move, 600 after a press.
     */
    private static long DOUBLE_TAP_INTERVAL = 250;
    private static long LONG_SWIPE_INTERVAL = 300;
    private static long LONG_TAP_INTERVAL = 600;

    private DrawThread drawThread;
    private EventHandler eventHandler;

    /**
     * Pool of 30 circles, newest first; addCircle takes from the end and inserts at the front, so
     * the size stays fixed.
     */
    private CopyOnWriteArrayList<FadingCircle> circleList;
    private ArrayBlockingQueue<FadingCircle> fadingCirclesQueue;
    private Bitmap texture;

    private RedrawTask redrawTask;
    private Timer timer;

    private DeviceHttpConnector dhc;

    private TimeoutRunnable timeoutRunnable;

    /**
     * Time of the previous frame in ms, so draw ages circles by the real time elapsed.
     */
    private long timePrev;

    /**
     * Copy of the last forwarded event, the reference point for the 15 px move threshold.
     */
    private MotionEvent previousEvent = null;

    public TrailSurfaceView(Context context) {
        super(context);
        init();
    }

    public TrailSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public TrailSurfaceView(Context context, AttributeSet set,  int defaultStyle) {
        super(context, set, defaultStyle);
        init();
    }

    private void init() {
        timePrev = System.currentTimeMillis();

        getHolder().addCallback(this);
    }

    /**
     * Called by DrawThread with a locked canvas. Each circle with lifetime left is drawn at its
     * current alpha, then aged by the time since the last frame. Example: with frames 20 ms apart,
     * a new circle goes from lifetime 75 and alpha 255 to 55 and 187, then 35 and 119, then 15 and
     * 51. After dropping to -5 it is no longer drawn, so a trail point lasts about 75 ms.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawRGB(47, 50, 59);
        long timeNow = System.currentTimeMillis();
        long timeInterval = timeNow - timePrev;
        Paint p = new Paint();
        if (circleList != null) {
            for (FadingCircle circle : circleList) {
                if (circle.getLifeTime() > 0) {
                    p.setAlpha(circle.getAlpha());
                    canvas.drawBitmap(texture, circle.getX(), circle.getY(), p);
                    circle.decreaseLifeTime(timeInterval);
                }
            }
        }
        timePrev += timeInterval;
    }

    /**
     * Recycles the oldest circle instead of allocating: the last element moves to the front,
     * centred on the touch point, with full alpha and lifetime. Example: a touch at (100, 200)
     * with the 75 px texture puts its top-left corner at (63, 163). Needs surfaceCreated to have
     * built the list and texture. Does nothing if the pool is empty.
     */
    public void addCircle(float x, float y) {
        int newX = (int) x;
        int newY = (int) y;
        if (circleList.size() == 0) {
            return;
        }
        FadingCircle circle = circleList.get(circleList.size() - 1);
        circleList.remove(circleList.size() - 1);

        circle.setX(newX - texture.getWidth()/2);
        circle.setY(newY - texture.getHeight()/2);
        circle.setAlpha(255);
        circle.reInitLifeTime();
        circleList.add(0, circle);
    }

    private void addCircleToQueue(double x, double y) { // x, y - центр нового круга
        int newX = (int) x;
        int newY = (int) y;

        if (fadingCirclesQueue.remainingCapacity() <= 0) {
            fadingCirclesQueue.poll();
        }

        fadingCirclesQueue.add(new FadingCircle(newX - texture.getWidth()/2, newY - texture.getHeight()/2));
    }

    /**
     * Returns true for every event so the view keeps receiving the rest of the gesture after
     * ACTION_DOWN. Each forwarded event first cancels the pending timeout, then reposts it, so
     * only the last event's delay counts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (circleList != null) {
                    addCircle(event.getX(), event.getY());
                }
                getHandler().removeCallbacks(timeoutRunnable);
                eventHandler.accept(event);
                getHandler().postDelayed(timeoutRunnable, LONG_TAP_INTERVAL);
                // A copy is kept because the framework may recycle the event object it passes in.
                previousEvent = MotionEvent.obtain(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (circleList != null) {
                    // Points batched into this move event also get circles, so fast swipes leave a
                    // continuous trail. Only the first pointer is traced.
                    for(int j = 0; j < event.getHistorySize(); j++){
                        addCircle(event.getHistoricalX(0, j), event.getHistoricalY(0, j));
                    }
                    addCircle(event.getX(), event.getY());
                }
                // Only movements beyond 15 px are passed on
                if(Math.abs(previousEvent.getX() - event.getX()) > 15 || Math.abs(previousEvent.getY() - event.getY()) > 15) {
                        // Smaller moves neither reach the handler nor restart the timer, and the
                        // threshold is measured from the last forwarded position. So a press held
                        // with slight jitter still times out 600 ms after the down event.
                        getHandler().removeCallbacks(timeoutRunnable);
                        eventHandler.accept(event);
                        getHandler().postDelayed(timeoutRunnable, LONG_SWIPE_INTERVAL);
                    previousEvent = MotionEvent.obtain(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A lift gets the shortest delay, 250 ms; a new press within that time cancels the
                // timeout before it fires.
                getHandler().removeCallbacks(timeoutRunnable);
                eventHandler.accept(event);
                getHandler().postDelayed(timeoutRunnable, DOUBLE_TAP_INTERVAL);
                previousEvent = MotionEvent.obtain(event);
        }
        return true;
    }

    /**
     * Posted on the view's handler, so acceptTimeout runs on the UI thread.
     */
    private class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            if (eventHandler != null) {
                eventHandler.acceptTimeout();
            }
        }
    }

    /**
     * Runs on each surface creation, so the pool, queue and texture are rebuilt every time. An
     * existing EventHandler is kept, which preserves callbacks and settings made earlier.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        fadingCirclesQueue = new ArrayBlockingQueue<FadingCircle>(30);
        circleList = new CopyOnWriteArrayList<FadingCircle>();
        for (int i = 0; i < 30; i++) {
            FadingCircle c = new FadingCircle(0, 0);
            // Pool circles start hidden: a lifetime of 0 keeps them out of draw until addCircle
            // reuses them.
            c.setAlpha(0);
            circleList.add(c);
        }

        if (eventHandler == null) {
            eventHandler = new EventHandler(getContext());
        }

        timeoutRunnable = new TimeoutRunnable();

        // Scaled to SIZE by SIZE with filtering, which gives the 75 px width that addCircle
        // centres on.
        texture = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.circle_blur),
                FadingCircle.SIZE, FadingCircle.SIZE, true);

        startDrawing();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (redrawTask != null) {
            redrawTask.cancel();
            redrawTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        stopDrawing();
        fadingCirclesQueue.clear();
        fadingCirclesQueue = null;
        // The handler is stopped but not cleared, so a later surfaceCreated reuses this same
        // instance.
        eventHandler.stop();
    }

    public void startDrawing() {
        drawThread = new DrawThread(getHolder(), this);
        drawThread.setRunning(true);
        drawThread.start();
    }

    /**
     * Blocks the caller until the draw thread has left its loop. An interrupt during join is
     * logged and the join retried, so the method does not return while the thread still runs.
     */
    public void stopDrawing() {
        boolean retry = true;
        drawThread.setRunning(false);
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        drawThread = null;

    }

    private class DrawThread extends Thread{

        /**
         * Volatile so that setRunning(false) from the UI thread is seen by the loop without
         * locking.
         */
        private volatile boolean running = false;
        private final SurfaceHolder surfaceHolder;
        private final TrailSurfaceView surfaceView;

        public DrawThread(SurfaceHolder surfaceHolder, TrailSurfaceView surfaceView) {
            this.surfaceHolder = surfaceHolder;
            this.surfaceView = surfaceView;
        }

        public void setRunning(boolean run) {
            running = run;
        }

        @Override
        public void run() {
            while (running) {
                Canvas canvas = null;

                try {
                    canvas = surfaceHolder.lockCanvas(null);

                    synchronized (surfaceHolder) {
                        if (canvas != null) {
                            surfaceView.draw(canvas);
                        }
                    }

                    sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finally {
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }

            }
        }
    }

    private class RedrawTask extends TimerTask {
        private final SurfaceHolder surfaceHolder;
        private final TrailSurfaceView surfaceView;

        public RedrawTask(SurfaceHolder surfaceHolder, TrailSurfaceView surfaceView) {
            this.surfaceHolder = surfaceHolder;
            this.surfaceView = surfaceView;
        }

        @Override
        public void run() {
            Log.d(TAG, "Starting redraw");
            Canvas canvas = null;
            try {
                canvas = surfaceHolder.lockCanvas(null);
                synchronized (surfaceHolder) {
                    if (canvas != null) {
                        Log.d(TAG, "Redrawing");
                        surfaceView.draw(canvas);
                    }
                }
            } finally {
                if (canvas != null) {
                    Log.d(TAG, "Posting");
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Small drawable circle object, which fades out over its lifetime
     */
    private static class FadingCircle {
        /**
         * Width and height in px of the scaled texture; also the initial lifetime, 75 ms.
         */
        public final static int SIZE = 75;
        private final static int INIT_LIFETIME = SIZE;
        private int alpha = 255;
        private long lifeTime = 0;
        /**
         * Top-left corner where the texture is drawn, not the touch point.
         */
        private float x, y;

        public FadingCircle(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public long getLifeTime() {
            return lifeTime;
        }

        /**
         * Alpha follows the remaining lifetime linearly, 255 at 75 ms down to 0 at 0. Once the
         * lifetime is no longer positive, draw stops showing the circle, so values past zero are
         * never used.
         */
        public void decreaseLifeTime(long decrement) {
            lifeTime -= decrement;
            setAlpha((int) (((float)lifeTime / (float)INIT_LIFETIME) * 255));
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        public void reInitLifeTime() {
            lifeTime = INIT_LIFETIME;
        }
    }

    /**
     * Builds a connector for the given host, port and location and gives it this session id. Also
     * makes sure an EventHandler exists.
     */
    public void initDhc(String host, int port, String location, int sessionId) {
        dhc = new DeviceHttpConnector(host, port, location);
        dhc.setSessionId(sessionId);
        if (eventHandler == null) {
            eventHandler = new EventHandler(getContext());
        }
    }

    public DeviceHttpConnector getDhc() {
        return dhc;
    }

    /**
     * Shares an existing connector instead of building a new one.
     */
    public void initDhc(DeviceHttpConnector dhc) {
        this.dhc = dhc;
        if (eventHandler == null) {
            eventHandler = new EventHandler(getContext());
        }
    }

    /**
     * Creating the handler here keeps a callback set before the surface exists, since
     * surfaceCreated only creates a handler when none is present.
     */
    public void initEventCallback(EventHandler.CommandCallback callback) {
        if (eventHandler == null) {
            eventHandler = new EventHandler(getContext());
        }
        eventHandler.setCmdCallback(callback);
    }

    /**
     * Passes the flag to the EventHandler, creating the handler first if needed so the setting
     * survives until surfaceCreated.
     */
    public void setVibration(boolean value) {
        if (eventHandler == null) {
            eventHandler = new EventHandler(getContext());
        }
        eventHandler.setVibrate(value);
    }
}
