/*
 * Resets the owner's lookup grid query. TableLookupForm.onClose queues it on the event queue.
 */
package app.ui;

class LookupHideTask implements Runnable {
  final TableLookupForm owner;

  LookupHideTask(TableLookupForm owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.lookupTable.resetQuery();
  }
}
