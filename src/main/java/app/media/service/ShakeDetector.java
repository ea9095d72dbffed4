/*
 * Turns accelerometer readings into shake events. onSensorChanged() takes samples at least 51 ms
 * apart and scores each by how much the sum of the three axes changed, divided by the elapsed
 * time. A score above 500 counts as a strong reading. The first strong reading opens a 500 ms
 * timer window, and when the window closes with more than three strong readings, onShake() is
 * posted through the handler. startListening() and stopListening() register and unregister the
 * listener; with no sensor service or accelerometer, listening never starts.
 */
package app.media.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import app.logging.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ShakeDetector implements SensorEventListener,
                                               ShakeListener {
    /**
     * Previous sample's axes start at 0 and are updated only on samples that pass the 51 ms
     * throttle.
     */
    private float prevX;
    private float prevY;
    private float prevZ;
    private float currentX;
    private float currentY;
    private float currentZ;
    /**
     * Starting at -1 makes the first event's time difference huge, so it always passes the
     * throttle and its score against the zero axes is close to 0.
     */
    private long lastUpdateTime = -1;
    private long lastEventTime = -1;
    private float shakeForce;
    // Raised on the sensor's thread and cleared on the timer's thread.
    private final AtomicInteger shakeCount = new AtomicInteger();
    /**
     * One Timer per window; an older one is cancelled before a new one is made.
     */
    private Timer shakeTimer;
    private Sensor accelerometer;
    private SensorManager sensorManager;
    private List<Sensor> sensors;
    private Context context;
    /**
     * onShake() runs on this handler's thread, not on the timer's thread.
     */
    private final Handler handler;

    private final int statusIdle = 0;
    private final int statusActive = 1;
    private final int statusDone = 2;

    /**
     * Picks the first accelerometer in the sensor list; it stays null when there is none.
     */
    public ShakeDetector(Context context, Handler handler) {
        super();
        this.handler = handler;
        sensorManager = (SensorManager) context.getSystemService(
                Context.SENSOR_SERVICE);
        // Without a sensor service every field but the handler stays null, and startListening()
        // then skips registration.
        if (sensorManager == null) {
            return ;
        }
        sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            accelerometer = sensors.get(0);
        }
        this.context = context;
    }

    /**
     * Only the reading that lifts the count to 1 schedules the timer; later ones just add to the
     * count. Example: strong readings at 0, 60, 120 and 180 ms give a count of 4 when the timer
     * fires at 500 ms, so onShake() is posted.
     */
    private void scheduleShake() {
        Logger.getInstance().logDebug("");
        if (shakeCount.incrementAndGet() == 1) {
            if (shakeTimer != null) {
                shakeTimer.cancel();
            }
            shakeTimer = new Timer();
            shakeTimer.schedule(new TimerTask() {
                                    public void run() {
                                        if (shakeCount.get() > 3) {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Logger.getInstance().
                                                            logInfo("");
                                                    onShake();
                                                }
                                            });
                                        }
                                        // Reset after the check so the next strong reading opens a
                                        // fresh window.
                                        shakeCount.set(0);
                                    }
                                }
                    , 500
            );
        }
    }

    public void startListening() {
        Logger.getInstance().logInfo("");
        // Sensor data arrives at the SENSOR_DELAY_GAME rate; samples closer than 51 ms are dropped
        // in onSensorChanged().
        if (accelerometer != null && sensorManager != null) {
            sensorManager.
                    registerListener(this, accelerometer,
                                     SensorManager.SENSOR_DELAY_GAME
                    );
        }
    }

    public void stopListening() {
        Logger.getInstance().logInfo("");
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // Ends the window's timer thread; the next strong reading opens a fresh window.
        if (shakeTimer != null) {
            shakeTimer.cancel();
        }
        shakeCount.set(0);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Worked example: if the axis sum rises from 9.8 to 13.4 between samples 60 ms apart, the
     * score is 3.6 / 60 * 10000 = 600, which counts as strong; a rise to 12.8 gives 500, which
     * does not.
     */
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return ;
        }
        long currentTime = System.currentTimeMillis();
        lastEventTime = currentTime;
        long timeDiff = (currentTime - lastUpdateTime);
        if (timeDiff > 50) {
            lastUpdateTime = currentTime;
            currentX = event.values[0];
            currentY = event.values[1];
            currentZ = event.values[2];
            // Сначала получаем разность между последней
            // координатой и текущей. Модуль нужен для
            // того, что в формулу не попали отрицательные
            // значения
            shakeForce = Math.
                                     abs(currentX + currentY + currentZ -
                                         prevX - prevY - prevZ)
                                 / timeDiff * 10000;
            // Если модуль сложения растояний больше 500, то тряска
            // есть, в противном случае считаем, что это просто
            // поворот устройства
            if (shakeForce > 500) {
                scheduleShake();
            }
            // Задаем последние значения координат
            prevX = currentX;
            prevY = currentY;
            prevZ = currentZ;
        }
    }
}
