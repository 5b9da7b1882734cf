/*
 * Presents a BTreeCursor as a one-way scan: when forward is false, first and last, and next and
 * previous, are swapped, so moveNext always walks the chosen way from the remembered entry, which
 * becomes null once a move passes the end.
 */
package app.ui;

public class DirectedCursor {
   private final BTreeCursor cursor;
   private final boolean forward;
   private KeyRecord current;

   public DirectedCursor(BTreeCursor cursor, boolean forward) {
      this.cursor = cursor;
      this.forward = forward;
      this.current = null;
   }

   public boolean isClosed() {
      return this.cursor.isClosed();
   }

   public synchronized KeyRecord createKey() {
      return new KeyRecord(this.cursor.getDefinition());
   }

   public synchronized void seekTo(KeyRecord key) {
      this.current = this.cursor.getExact(key);
   }

   public synchronized void seekNeighbor(KeyRecord key, boolean inclusive) {
      // Going backward the flag is flipped, so an inclusive request yields the nearest entry below
      // key instead of above.
      this.current = this.forward?this.cursor.findNeighbor(key, inclusive):this.cursor.findNeighbor(key, !inclusive);
   }

   public synchronized void moveFirst() {
      this.current = this.forward?this.cursor.first():this.cursor.last();
   }

   public synchronized void moveLast() {
      this.current = this.forward?this.cursor.last():this.cursor.first();
   }

   public synchronized void moveNext() {
      this.current = this.forward?this.cursor.next(this.current):this.cursor.previous(this.current);
   }

   public synchronized KeyRecord getCurrent() {
      return this.current;
   }

   public synchronized boolean hasCurrent() {
      return this.current != null;
   }

   public synchronized boolean isPositioned() {
      return this.current != null;
   }
}
