/*
 * A timer task that, on each run, asks its stream to send a keep-alive byte if it is idle.
 */
package app.ui;

import java.util.TimerTask;

class KeepAliveTask extends TimerTask {

  final PeriodicFlushOutputStream owner;

  KeepAliveTask(PeriodicFlushOutputStream stream) {
    owner = stream;
  }

  @Override
  public void run() {
    owner.flushIfIdle();
  }
}
