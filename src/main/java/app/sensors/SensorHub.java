/*
 * Forwards device sensor readings that remote processes ask for to the platform. getInstance keeps
 * one hub, which holds per process id a ProcessSensors with a SensorListener per thread id.
 * registerListener creates these on demand and registers the listener with the SensorManager. Each
 * listener sends readings, throttled per sensor type, through OutStreamManager, and
 * unregisterListeners detaches the listeners of one process or of all and drops their entries.
 */
package app.sensors;

import app.stream.OutStreamManager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.taldalio.client.NuboClientActivity;

import java.util.HashMap;
import java.util.Map;

public class SensorHub {
    public HashMap<Integer, ProcessSensors> listenersByProcess = new HashMap<>();
    public SensorManager sensorManager;
    public static SensorHub instance;

    public SensorHub(NuboClientActivity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Builds the hub on the first call from that activity; later calls return it and ignore the
     * argument.
     */
    public static SensorHub getInstance(NuboClientActivity activity) {
        if (instance != null) {
            return instance;
        }
        instance = new SensorHub(activity);
        return instance;
    }

    public class SensorListener implements SensorEventListener {

        public int processId;
        public int threadId;
        /**
         * Wall-clock milliseconds of the last event sent for each sensor type.
         */
        public HashMap<Integer, Long> lastEventTimes = new HashMap<>();

        public void onAccuracyChanged(Sensor sensor, int accuracy) { }

        @Override
        public void onSensorChanged(SensorEvent event) {
            int type = event.sensor.getType();
            long time = System.currentTimeMillis();
            // send at most one event per sensor type every 500 ms
            Long lastEventTime = lastEventTimes.get(type);
            // E.g. events at 0, 300 and 600 ms send only those at 0 and 600.
            if (lastEventTime != null && time - lastEventTime < 500) {
                return;
            }
            // Command 64 carries the process, the constant 1, the thread, the sensor type, values,
            // accuracy and the sensor's own timestamp.
            OutStreamManager.getInstance().sendCmd((byte) 64, processId, 1, threadId, type, event.values, event.accuracy, event.timestamp);
            // Stamped only after sending, so skipped events do not extend the quiet window.
            lastEventTimes.put(type, time);
        }
    }

    public class ProcessSensors {
        public int                          processId;
        public HashMap<Integer,SensorListener> threadListeners = new HashMap<>();
    }

    /**
     * Registers the listener of the process's thread for a sensor type the platform asked for;
     * its samples go to the platform as command 64. A type the device lacks is ignored.
     */
    public void registerListener(int processId, int threadId, int sensorType, int samplingPeriodUs) {
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        if (sensor == null) {
            return;
        }
        synchronized (listenersByProcess) {
            ProcessSensors ps = listenersByProcess.get(processId);
            if (ps == null) {
                ps = new ProcessSensors();
                ps.processId = processId;
                listenersByProcess.put(processId, ps);
            }
            // One listener per thread serves all sensor types of that thread, throttled per type.
            SensorListener sl = ps.threadListeners.get(threadId);
            if (sl == null) {
                sl = new SensorListener();
                sl.processId = processId;
                sl.threadId = threadId;
                ps.threadListeners.put(threadId, sl);
            }
            sensorManager.registerListener(sl, sensor, samplingPeriodUs);
        }
    }

    /**
     *
     * @param processId NuboClientActivity.ALL_PROCESSES for all processes
     */
    public void unregisterListeners(int processId) {
        // Same lock as registerListener, so registration and removal do not interleave on the map.
        synchronized (listenersByProcess)  {
            for (Map.Entry<Integer, ProcessSensors> pProcessEntry : listenersByProcess.entrySet()) {
                ProcessSensors ps = pProcessEntry.getValue();
                if (processId == NuboClientActivity.ALL_PROCESSES || ps.processId == processId) {
                    for (Map.Entry<Integer, SensorListener> pSensorListenerEntry : ps.threadListeners.entrySet()) {
                        SensorListener sl = pSensorListenerEntry.getValue();
                        sensorManager.unregisterListener(sl);
                    }
                }
            }
            // Entries are dropped after the loop, since removing from a HashMap while iterating
            // its entry set would throw ConcurrentModificationException.
            if (processId != NuboClientActivity.ALL_PROCESSES)
                listenersByProcess.remove(processId);
            else
                listenersByProcess.clear();
        };
    }
}
