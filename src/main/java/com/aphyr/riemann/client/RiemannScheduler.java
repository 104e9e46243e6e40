/*
 * Runs one client's periodic jobs through a single scheduled executor. Task jobs receive that
 * client as their argument each time they run, and plain Runnables run unchanged.
 */
package com.aphyr.riemann.client;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs a client's periodic tasks at a fixed rate on daemon threads. */
public class RiemannScheduler
{
  public interface Task
  {
    void run(AbstractRiemannClient client);
  }

  private final AbstractRiemannClient client;
  /**
   * With one thread, jobs run one at a time, so a slow job delays the rest. Daemon threads do not
   * keep the JVM alive.
   */
  private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, runnable -> {
    Thread thread = new Thread(runnable);
    thread.setDaemon(true);
    return thread;
  });

  public RiemannScheduler(AbstractRiemannClient client)
  {
    this.client = client;
  }

  public ScheduledFuture every(long interval, long delay, TimeUnit unit, Runnable runnable)
  {
    // A fixed-rate job stops for good if it throws. An interval of zero or less throws
    // IllegalArgumentException.
    return executor.scheduleAtFixedRate(runnable, delay, interval, unit);
  }

  public ScheduledFuture every(long interval, long delay, TimeUnit unit, Task task)
  {
    return every(interval, delay, unit, () -> task.run(client));
  }
}
