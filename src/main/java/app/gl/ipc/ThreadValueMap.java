/*
 * Wraps one nested map of integers, kept in insertion order at the outer level.
 */
package app.gl.ipc;

import java.util.LinkedHashMap;
import java.util.Map;

public class ThreadValueMap {
    public Map<Integer, Map<Integer, Integer>>  tidCounts;
    public ThreadValueMap() {
        tidCounts = new LinkedHashMap<>();
    }
}
