package app.ui;

import java.awt.EventQueue;

// ---------------------------------------------------------------------------------------------------------------------
// Runnable that gets passed to EventQueue.invokeLater() and postpones the task execution a given number of times
// ---------------------------------------------------------------------------------------------------------------------
//
final class DelayedInvoker implements Runnable {
   /**
    * Constructor
    *
    * @param  count - number of postponements
    * @param  task  - the executable target task
    */
   DelayedInvoker(int count, Runnable task) {
      this.delay = count;
      this.task = task;
   }
   @Override
   public void run() {
      // Each run queues a new invoker with the count lowered by one. At count 1, delayRunnable
      // returns the task, which is then queued directly.
      EventQueue.invokeLater(UiHelper.delayRunnable(delay-1, task));
   }
   private final int delay;
   private final Runnable task;
}
