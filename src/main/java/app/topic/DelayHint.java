/*
 * Throttle statistics whose computed delay is whatever setDelay last stored.
 */
package app.topic;

import throttle.ThrottleStats;

public class DelayHint extends ThrottleStats
{
  public void setDelay(long delay)
  {
    this.delay = delay;
  }

  public long computeDelay()
  {
    return delay;
 }
}
