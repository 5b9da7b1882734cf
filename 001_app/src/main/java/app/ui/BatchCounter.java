/*
 * Steps through a TableWriter's row ids: fetchCount loads the last id, each advance replaces it
 * with getNextRowId, and zero means no current id, after which advance does nothing.
 */
package app.ui;

public class BatchCounter {
   private TableWriter source;
   private int count;

   public BatchCounter(TableWriter source) {
      this.source = source;
      this.count = 0;
   }

   public boolean isExhausted() {
      return this.source == null || this.source.isClosed();
   }

   public synchronized void fetchCount() {
      this.count = this.source.getLastId();
   }

   public synchronized void advance() {
      if(this.count > 0) {
         this.count = this.source.getNextRowId(this.count);
      }

   }

   public synchronized boolean hasCount() {
      return this.count != 0;
   }

   public synchronized int getCount() {
      return this.count;
   }
}
