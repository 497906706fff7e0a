/*
 * Turns accelerometer samples into one of four rotations, 0 to 3, and posts updateCallback on the
 * activity's main handler when the accepted rotation changes. onSensorChanged low-pass filters
 * each sample, derives a tilt angle and an orientation angle, and keeps recent tilts in a ring
 * buffer to detect lying flat or swinging. A computed rotation first becomes pending and is
 * accepted only after it and the recent motion have settled. lastNotifiedRotation adds a 22-degree
 * hysteresis. onSensorChanged updates its state under lock, while enable and disable register and
 * unregister with the SensorManager, and disable also resets the state.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.taldalio.client.NuboClientActivity;

public class OrientationListener implements SensorEventListener {


    public SensorManager sensorManager;
    public Sensor accelerometer;
    public final Runnable updateCallback;
    public NuboClientActivity activity;

    /**
     * getDefaultSensor returns null on a device without an accelerometer, and enable then does
     * nothing.
     */
    public OrientationListener(NuboClientActivity activity, Runnable updateCallback) {
        this.activity = activity;
        this.updateCallback = updateCallback;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        reset();
    }

    /**
     * Listens to the accelerometer while the session screen is in front.
     */
    public void enable() {
        // The enabled flag makes repeated calls register only once; samples arrive at the
        // SENSOR_DELAY_UI rate.
        synchronized (lock) {
            if (!enabled && accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                enabled = true;
            }
        }
    }

    public void disable() {
        synchronized (lock) {
            if (enabled) {
                sensorManager.unregisterListener(this);
                enabled = false;
                // Resetting here makes a later enable start with a fresh filter, history and
                // rotation.
                reset();
            }
        }
    }

    /**
     * Long.MIN_VALUE marks a time that never happened, which keeps every blockVector term false,
     * and -1 means no rotation. Slot 0 is marked empty and writing resumes at slot 1, so history
     * walks stop at once.
     */
    public final void reset() {
        lastTimestamp          = Long.MIN_VALUE;
        currentRotation        = -1;
        lastFlatTime           = Long.MIN_VALUE;
        lastSwingTime          = Long.MIN_VALUE;
        stableSince            = Long.MIN_VALUE;
        clearPendingRotation();
        timeHistory[0]  = Long.MIN_VALUE;
        historyIndex    = 1;
    }

    public final void clearPendingRotation() {
        pendingRotation = -1;
        pendingSince = Long.MIN_VALUE;
    }

    public long    lastTimestamp       = Long.MIN_VALUE;
    public int     currentRotation     = -1;
    public long    lastFlatTime        = Long.MIN_VALUE;
    public long    lastSwingTime       = Long.MIN_VALUE;
    public long    stableSince         = Long.MIN_VALUE;
    public int     pendingRotation;
    public long    pendingSince;
    /**
     * Allowed tilt in degrees for rotations 0 to 3; a tilt outside the range of the computed
     * rotation clears the pending one.
     */
    public final int[][] angleRanges      = new int[][]{{-25, 70},{-25, 65},{-25, 60},{-25, 65}};

    private static final int HISTORY_SIZE  = 40;
    /**
     * One second, in the same nanoseconds as the event timestamps.
     */
    private static final int ASSUME_STABLE = 1000000000; /* nanosec */
    public int      lastNotifiedRotation = -1;
    public float[]   angleHistory        = new float[HISTORY_SIZE];
    public long[]    timeHistory         = new long [HISTORY_SIZE];
    public int       historyIndex;
    public final Object lock = new Object();
    public boolean enabled = false;

    public float     filteredX;
    public float     filteredY;
    public float     filteredZ;

    @Override
    public void onSensorChanged(SensorEvent event) {
        int previous;
        int current;
        synchronized (lock) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            long timestamp = event.timestamp;
            boolean unstable = false;
            long deltaTime = (timestamp - lastTimestamp);
            float deltaMs = deltaTime * 1e-6f; // elapsed time in ms
            // After reset lastTimestamp is Long.MIN_VALUE, so the first sample always lands here
            // and only seeds the filter; a timestamp going backward or an all-zero reading does
            // the same.
            if (timestamp < lastTimestamp ||
                    timestamp > lastTimestamp + ASSUME_STABLE || // a gap of more than 1 sec restarts filtering
                    x == 0 && y == 0 && z == 0) {
                reset();
                unstable = true;
            } else {
                // Low-pass filter: value = (sample - value) * factor + value, where factor = dt / (dt + 200 ms)
                float factor = deltaMs / (deltaMs + 200);
                x = (x - filteredX) * factor + filteredX;
                y = (y - filteredY) * factor + filteredY;
                z = (z - filteredZ) * factor + filteredZ;
            }
            lastTimestamp = timestamp;
            filteredX     = x;
            filteredY     = y;
            filteredZ     = z;

            if (!unstable) {
                float r = (float) Math.sqrt(x * x + y * y + z * z);
                // 1G rejection: if we are mostly in free fall, lets wait for a better position
                if (r < 1) {
                    clearPendingRotation();
                } else {
                    if (r < 5.80665f || r > 13.80665f) { // (0.6..1.4)G is max tilt reject (approximately)
                        // A magnitude outside this band restarts the 500 ms wait checked in
                        // blockVector.
                        stableSince = timestamp;
                    }
                    double asinArg = z / r;
                    // 90 degrees when z carries all of r, as when lying face up, and 0 when z is
                    // 0, as when held upright.
                    int tiltAngle = (int) Math.round(Math.asin(asinArg) * (float) (180 / Math.PI));
                    float currentAngle = tiltAngle;

                    angleHistory[historyIndex] = currentAngle;
                    timeHistory [historyIndex] = timestamp;
                    historyIndex = (historyIndex + 1) % HISTORY_SIZE;
                    // The slot after the newest sample always holds Long.MIN_VALUE, so walks with
                    // previousIndex see at most 39 samples.
                    timeHistory[historyIndex] = Long.MIN_VALUE;

                    boolean isFlat = false;
                    // Walks back from the current sample; flat needs every sample of the last
                    // second at 75 degrees or more, with history reaching a full second back.
                    for (int i = previousIndex(historyIndex); i >= 0; i = previousIndex(i)) {
                        if (angleHistory[i] < 75) {
                            break; // '>= 75' is required constantly for the last 1 sec
                        }
                        if (timeHistory[i] + 1000000000 /* nanosec */ <= timestamp) { // history not less than 1 sec
                            isFlat = true;
                            break;
                        }
                    }

                    if (isFlat) {
                        lastFlatTime = timestamp;
                    }

                    boolean isSwinging = false;
                    // Swinging means a sample within the last 0.3 s had a tilt at least 20 degrees
                    // below the current one, e.g. 30 then 52.
                    for (int i = previousIndex(historyIndex); i >= 0; i = previousIndex(i)) {
                        if (timeHistory[i] + 300000000 /* nanosec */ < timestamp) {
                            break; // the delta must occur within the last 0.3 sec
                        }
                        if (angleHistory[i] + 20 <= currentAngle) {
                            isSwinging = true;
                            break;
                        }
                    }

                    if (isSwinging) {
                        lastSwingTime = timestamp;
                    }

                    if (Math.abs(tiltAngle) > 75) {
                        // Nearly flat, remove pending rotation
                        clearPendingRotation();
                    } else {
                        // Rotate [0....360) CCW
                        int orientationVector = (int) Math.round(-Math.atan2(-x, y) * (float) (180 / Math.PI));
                        if (orientationVector < 0) {
                            orientationVector = 360 + orientationVector;
                        }
                        // Find closest orthogonal direction (0..3)
                        int rotation = (orientationVector + 45) / 90;
                        if (rotation == 4) rotation = 0;

                        if (tiltAngle < angleRanges[rotation][0] ||
                                tiltAngle > angleRanges[rotation][1]) {
                            clearPendingRotation();
                        } else {
                            // Moving to an adjacent rotation requires passing its boundary by OFFSET degrees
                            boolean approved = true;
                            // E.g. with last rotation 0, a vector of 60 maps to rotation 1, but
                            // its lower bound is 90 - 45 + 22 = 67, so it stays unapproved until
                            // 67. When the rotation equals the last one both bounds apply, so it
                            // stays pending only within 23 degrees of its centre.
                            if (lastNotifiedRotation >= 0) {
                                final int OFFSET = 22;
                                if (rotation == lastNotifiedRotation || rotation == ((lastNotifiedRotation + 1) % 4)) {
                                    int lowerBound = rotation * 90 - 45 + OFFSET;
                                    if (rotation == 0) {
                                        if (orientationVector >= 315 && orientationVector < lowerBound + 360) {
                                            approved = false;
                                        }
                                    } else if (orientationVector < lowerBound) {
                                        approved = false;
                                    }
                                }
                                if (approved && (rotation == lastNotifiedRotation || rotation == ((lastNotifiedRotation + 3) % 4))) {
                                    int upperBound = rotation * 90 + 45 - OFFSET;
                                    if (rotation == 0) {
                                        if (orientationVector <= 45 && orientationVector > upperBound) {
                                            approved = false;
                                        }
                                    } else if (orientationVector > upperBound) {
                                        approved = false;
                                    }
                                }
                            }
                            if (approved) {
                                // pendingSince is kept while the same rotation stays pending, so
                                // the 40 ms wait counts from its first appearance.
                                if (pendingRotation != rotation) {
                                    pendingRotation = rotation;
                                    pendingSince    = timestamp;
                                }
                            } else {
                                clearPendingRotation();
                            }
                        }
                    }
                }
            }

            previous = currentRotation;
            // Accept the pending rotation only once it and the recent motion have settled
            boolean blockVector = timestamp < pendingSince + 40000000L
                    || timestamp < lastFlatTime      + 500000000L
                    || timestamp < lastSwingTime     + 300000000L
                    || timestamp < stableSince       + 500000000L;

            // A cleared pending rotation (-1) is taken at once, so currentRotation falls to -1
            // without waiting; a real rotation waits until no term of blockVector holds.
            if (pendingRotation < 0 || !blockVector) {
                currentRotation = pendingRotation;
            }
            current = currentRotation;
        }
        // Only a change to a valid rotation posts updateCallback, and it does so outside lock;
        // returning from -1 to the same rotation posts again.
        if (current != previous && current >= 0) {
            lastNotifiedRotation = current;

            Handler handler = activity.mainHandler;
            if (handler != null)
                handler.postDelayed(updateCallback, 0);
        }

    }



    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Steps back one slot, wrapping from 0 to 39, and returns -1 at the empty-slot marker, which
     * ends the history walks.
     */
    public final int previousIndex(int i) {
        if (i == 0) {
            i = HISTORY_SIZE;
        }
        --i;
        if (timeHistory[i] == Long.MIN_VALUE) {
            return -1;
        }
        return i;
    }

    /**
     * Changes the reference that the 22-degree hysteresis compares new rotations against.
     */
    public void setLastNotifiedRotation(int rotation) {
        synchronized (lock) {
            lastNotifiedRotation = rotation;
        }
    }
}
