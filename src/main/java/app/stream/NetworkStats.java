/*
 * Collects traffic and latency figures in one shared instance: per-sender byte counts in rolling
 * windows for received and sent data, and accumulated delay for tracked packets keyed by a
 * millisecond timestamp. recordRx and recordTx add bytes to the current slot, tick advances every
 * window by one slot and increments generation, and getRateKbps averages the send window.
 * trackPacket registers a packet and updateRtt adds presentation delay to it until it is ten
 * seconds old. While enabled is false, updates and reset return early but getRateKbps still
 * answers.
 */
package app.stream;

import com.taldalio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkStats {

  public static NetworkStats instance = new NetworkStats();

  public Map<Long, Long> rttByPacket = new HashMap<Long, Long>();
  public Map<Integer, RateWindow> rxWindows = new HashMap<Integer, NetworkStats.RateWindow>();
  public Map<Integer, RateWindow> txWindows = new HashMap<Integer, NetworkStats.RateWindow>();
  public Long generation = 0l;
  /**
   * Scratch list reused by updateRtt so entries can be removed after the map iteration ends.
   */
  public List<Long> lostKeys = new ArrayList<Long>();

  public Boolean enabled = true;

  // Byte counts over a ring of 30 slots, advanced by tick()
  public class RateWindow {
    public long totalBytes = 0;       // lifetime
    public long slots[] = new long[30];
    public int cursor = 0;
    public long windowSum = 0;
    /**
     * Starts at 1 because the current slot counts before the first tick.
     */
    public long validSlots = 1;

    public void rotate() {
      // The cursor moves onto the oldest slot, whose bytes leave windowSum before it is cleared,
      // keeping windowSum equal to the sum of all 30 slots.
      cursor = (cursor >= 29 ? 0 : cursor + 1);
      windowSum = windowSum - slots[cursor];
      slots[cursor] = 0;
      if (validSlots < 30) {
        validSlots++;
      } else {
        validSlots = 30;
      }
    }

    public void add(long n) {
      // Zero and negative counts are ignored, so the sums only grow between rotations.
      if(n > 0) {
        totalBytes += n;
        slots[cursor]+=n;
        windowSum += n;
      }
    }
  }

  public synchronized void reset() {
    if(!enabled) {
      return;
    }
    synchronized (rttByPacket) {
      rttByPacket.clear();
    }
    synchronized (rxWindows) {
      rxWindows.clear();
    }
    synchronized (txWindows) {
      txWindows.clear();
    }
    resetGeneration();
  }

  /*
   * Average send rate in Kbps over the valid slots, -1 for an unknown sender
   */
  public long getRateKbps(int senderType) {
    long avgRateKbps = 0l;
    synchronized (txWindows) {
      if (!txWindows.containsKey(senderType)) {
        return -1;
      }
      RateWindow txWindow = txWindows.get(senderType);
      // For example, windowSum 256000 over 10 valid slots gives 256000 * 8 / 10240 = 200.
      avgRateKbps = txWindow.validSlots > 0 ? (txWindow.windowSum * 8 / (1024 * txWindow.validSlots)) : 0;
    }

    return avgRateKbps;
  }

  public void recordTx(int senderType, long n) {
    if (senderType <= 0 || n<0) {
      return;
    }
    if (!enabled) {
      return;
    }
    synchronized (txWindows) {
      RateWindow txWindow;
      if (txWindows.containsKey(senderType)) {
        txWindow = txWindows.get(senderType);
      } else {
        // A window is created on a sender's first count and is removed only by reset.
        txWindow = new RateWindow();
      }
      txWindow.add(n);
      txWindows.put(senderType, txWindow);
    }
  }
  
  public void recordRx(int senderType, long n) {
    if (senderType <= 0 || n<0) {
      return;
    }
    if (!enabled) {
      return;
    }
    synchronized (rxWindows) {
      RateWindow rxWindow;
      if (rxWindows.containsKey(senderType)) {
        rxWindow = rxWindows.get(senderType);
      } else {
        rxWindow = new RateWindow();
      }
      rxWindow.add(n);
      rxWindows.put(senderType, rxWindow);
    }
  }

  public void trackPacket(long packetId) {
    if(!enabled) {
      return;
    }
    synchronized (rttByPacket) {
      if (packetId <= 0) {
        return;
      }
      if (!rttByPacket.containsKey(packetId)) {
        // A packet already tracked keeps its accumulated value; a new one starts at 0.
        rttByPacket.put(packetId, 0l);
      }
    }
  }

  /**
   * Generation is incremented in tick().
   */
  public final void resetGeneration() {
    synchronized (generation) {
      this.generation = 0l;
    }
  }
  
  public void setEnabled(boolean e) {
    synchronized(enabled) {
      enabled = e;
    }
  }

  /**
   * update RTT for all packets during rendering; packets older than 10s are
   * removed as lost
   */
  public void updateRtt(long presentationTs, long presentationTime) {
    
    if(!enabled) {
      return;
    }
    synchronized (rttByPacket) {
      // Time from packet creation to rendering
      long timeTakenSincePacketCreation = presentationTime - presentationTs;
      if (timeTakenSincePacketCreation <= 0) {
        return;
      }
      lostKeys.clear();
      for (Map.Entry<Long, Long> rttEntry : rttByPacket.entrySet()) {
        long pktTs = rttEntry.getKey().longValue();
        // Keys are compared with the wall clock, so the ten-second cutoff applies only when packet
        // ids are millisecond timestamps.
        if (System.currentTimeMillis() - pktTs < 10000) {
          long rtt = rttEntry.getValue().longValue();
          // For presentationTs 1000 and presentationTime 1050, a packet at 1020 gains 30, one at
          // 990 gains the full 50, and one at 1060 gains nothing.
          if (presentationTs < pktTs) {
            if (presentationTime > pktTs) {
              rtt += presentationTime - pktTs;
            }
          } else {
            rtt += timeTakenSincePacketCreation;
          }
          rttEntry.setValue(rtt);
        } else {
          Log.e("nubo.NetworkStats",
          "updateRTTRenderMap. Lost packet is removed: " + pktTs);
          lostKeys.add(pktTs);
        }
      }
      // Removal waits until the loop ends, since removing from the map while iterating its
      // entrySet would throw ConcurrentModificationException.
      if (!lostKeys.isEmpty()) {
        for (Long lostKey : lostKeys) {
          rttByPacket.remove(lostKey);
        }
      }
    }
  }

  /**
   * Advance all rate windows by one slot
   */
  public void tick() {
    if(!enabled) {
      return;
    }
    synchronized (rxWindows) {
      for (int senderType : rxWindows.keySet()) {
        RateWindow rxWindow = rxWindows.get(senderType);
        if (senderType <= 0 || rxWindow == null) {
          continue;
        }
        // Windows are rotated in place, so every sender's window drops its oldest slot on each
        // tick even if it received no bytes.
        rxWindow.rotate();
        rxWindows.put(senderType, rxWindow);
      }
    }
    synchronized (txWindows) {
      for (int senderType : txWindows.keySet()) {
        RateWindow txWindow = txWindows.get(senderType);
        if (senderType <= 0 || txWindow == null) {
          continue;
        }
        txWindow.rotate();
        txWindows.put(senderType, txWindow);
      }
    }
    synchronized (generation) {
      generation++;
    }
  }
}
