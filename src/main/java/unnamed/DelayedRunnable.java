/*
 * Runnable base holding a millisecond time and a periodic flag; subclasses supply run.
 */
package unnamed;

public abstract class DelayedRunnable implements Runnable {
  public long timeMillis;
  public boolean periodic;

  public DelayedRunnable(long timeMillis, boolean periodic) {
    this.timeMillis = timeMillis;
    this.periodic = periodic;
  }
}
