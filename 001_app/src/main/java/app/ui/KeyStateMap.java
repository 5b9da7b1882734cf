/*
 * Keeps an int array per table, keyed by table.getKey(): element 0 holds a count and element index
 * + 1 the value for key position index, and a missing table or element reads as 0.
 */
package app.ui;

import java.util.Arrays;
import java.util.HashMap;

public class KeyStateMap {
   private final HashMap slots = new HashMap();

   public KeyStateMap() {
   }

   /**
    * Each array is copied, so the two maps share no arrays.
    */
   public KeyStateMap(KeyStateMap clone) {
      for(Object key : clone.slots.keySet()) {
         this.slots.put(key, ((int[])clone.slots.get(key)).clone());
      }
   }

   public void setCount(TableDef table, int value) {
      int[] counts = (int[])this.slots.get(table.getKey());
      if(counts == null) {
         counts = new int[10];
         this.slots.put(table.getKey(), counts);
      }

      counts[0] = value;
   }

   public int getCount(TableDef table) {
      int[] counts = (int[])this.slots.get(table.getKey());
      return counts == null?0:counts[0];
   }

   public void setAt(TableDef table, int index, int value) {
      int[] values = (int[])this.slots.get(table.getKey());
      // Example: index 12 needs 14 elements, so an array of 10 grows to 14 + 7 + 1 = 22, leaving
      // room for later indexes.
      int needed = index + 2;
      if(values == null) {
         values = new int[Math.max(10, needed)];
         this.slots.put(table.getKey(), values);
      } else if(values.length < needed) {
         values = Arrays.copyOf(values, needed + (needed >> 1) + 1);
         this.slots.put(table.getKey(), values);
      }

      values[index + 1] = value;
   }

   public int getAt(TableDef table, int index) {
      assert index < table.getKeyCount();

      int[] values = (int[])this.slots.get(table.getKey());
      return values != null && values.length > index + 1?values[index + 1]:0;
   }

   public void remove(TableDef table) {
      this.slots.remove(table.getKey());
   }
}
