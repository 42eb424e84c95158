/*
 * Stand-in for the poller of the vendor's Modbus TCP client library (see ModbusClient): a
 * thread that runs every registered handler once a period, and measures the request times.
 */
package modbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Poller implements Runnable {

  private final List<RequestHandler> handlers = new CopyOnWriteArrayList<RequestHandler>();
  private volatile int period = 1000;
  private volatile Thread thread;
  private int last;
  private int max;
  private long total;
  private int count;

  /** sets the period in ms */
  public void setPeriod(int period) {
    this.period = period;
  }

  public int getPeriod() {
    return period;
  }

  /** starts polling */
  public synchronized void start() {
    last = max = count = 0;
    total = 0;
    thread = new Thread(this, "modbus poller");
    thread.setDaemon(true);
    thread.start();
  }

  /** stops polling */
  public void stop() {
    Thread t = thread;
    thread = null;
    if (t != null) t.interrupt();
  }

  /** time of the last request, ms */
  public synchronized int getLastTime() {
    return last;
  }

  /** average request time, ms */
  public synchronized int getAverageTime() {
    return count == 0 ? 0 : (int) (total / count);
  }

  /** longest request time, ms */
  public synchronized int getMaxTime() {
    return max;
  }

  void add(RequestHandler handler) {
    handlers.add(handler);
  }

  void remove(RequestHandler handler) {
    handlers.remove(handler);
  }

  public void run() {
    Thread self = Thread.currentThread();
    while (thread == self) {
      long start = System.currentTimeMillis();
      RequestHandler lost = null;
      for (RequestHandler handler : handlers) {
        if (thread != self) return;
        long t0 = System.nanoTime();
        if (!handler.poll(lost != null)) lost = handler;
        measured((int) ((System.nanoTime() - t0) / 1000000));
      }
      // a broken connection is closed after the cycle: the next polls report NO_TCP_CNX
      if (lost != null) lost.getTransport().disconnect();
      try {
        Thread.sleep(Math.max(1, period - (System.currentTimeMillis() - start)));
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private synchronized void measured(int ms) {
    last = ms;
    max = Math.max(max, ms);
    total += ms;
    count++;
  }
}
