/*
 * Holds the outcome of one ping to an address: reachability, an error text, the time taken and two
 * more text fields, with toString listing them all.
 */
package app.network;

import java.net.InetAddress;

public class PingResult {

    public final InetAddress ia;
    public boolean isReachable;
    /**
     * Null or empty means the round succeeded; PingTask counts only such rounds.
     */
    public String error = null;
    public float timeTaken;
    public String fullString;
    public String result;

    public PingResult(InetAddress address) {
        this.ia = address;
    }

    @Override
    public String toString() {
        return "PingResult{" +
                "ia=" + ia +
                ", isReachable=" + isReachable +
                ", error='" + error + '\'' +
                ", timeTaken=" + timeTaken +
                ", fullString='" + fullString + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
