/*
 * Holds a host's latest connection time and its current run of quick connections.
 */
package app.ui;

class ConnectionRecord
{
  long lastTime;
  int hitCount;

  ConnectionRecord() {
    lastTime = System.currentTimeMillis();
    hitCount = 1;
  }
}
