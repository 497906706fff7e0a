/*
 * Keeps one lazily created shared instance that records, for each stream component name, the time
 * and silence state of its most recent read or write event. Creating a StreamReadEvent updates
 * that record at once; passing the event to reportEvent(EventDef) then calls the event's own
 * reportEvent, which logs only when a report message is set.
 */
package com.taldalio.media;

import com.taldalio.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AudioMonitor
{
    public static final int EVENT_GENERAL = 1;
    public static final int EVENT_STREAM_READ = 2;

    private static final String TAG = "nubo.AudioMonitor";

    private static AudioMonitor instance;

    /**
     * Created on the first call and the same object returned on every later call.
     */
    public static AudioMonitor getInstance()
    {
        if (instance != null) {
            return instance;
        }
        else {
            return (instance = new AudioMonitor());
        }
    }

    /**
     * Keyed by component name, such as a connection ID followed by ".fifo.read", with one entry
     * per component.
     */
    private Map<String, LastStreamEvent> streamLastEvents = new HashMap<String, LastStreamEvent>();


    public void reportEvent(String sourceComponent, String message)
    {
    }

    public class LastStreamEvent
    {
        public long ts;
        public boolean isSilent;

        private LastStreamEvent()
        {
        }
    }

    public class EventDef
    {
        public String component;
        public String message;

        public EventDef(String component, String message)
        {
            this.component = component;
            this.message = message;
        }

        public void reportEvent()
        {

        }
    }

    public class StreamReadEvent extends EventDef
    {
        private String reportMsg = null;

        public StreamReadEvent(String component, String message, boolean isSilent, boolean reportSilence, int reportAfter)
        {
            super(component, message);

            long milli = System.currentTimeMillis();

            boolean lastIsSilence = false;

            // Reuses the component's existing entry if there is one, otherwise creates it.
            LastStreamEvent lastEvent = streamLastEvents.get(component);
            if (lastEvent != null) {
                lastIsSilence = lastEvent.isSilent;
            }
            else {
                lastEvent = new LastStreamEvent();
            }

            // Overwritten even for an existing entry, so each component's record holds only the
            // latest event's time in milliseconds and silence flag.
            lastEvent.ts = milli;
            lastEvent.isSilent = isSilent;

            streamLastEvents.put(component, lastEvent);
        }

        @Override
        public void reportEvent()
        {
            if (reportMsg != null) {
                Log.i(TAG, reportMsg);
            }
        }
    }

    public StreamReadEvent createStreamReadEvent(String component, String message, boolean isSilent, boolean reportSilence, int reportAfter)
    {
        return new StreamReadEvent(component, message, isSilent, reportSilence, reportAfter);
    }

    public void reportEvent(EventDef eventDef)
    {
        // Dispatches on the event's runtime type, so a StreamReadEvent runs its own override,
        // which logs its message when one is set.
        eventDef.reportEvent();
    }
}
