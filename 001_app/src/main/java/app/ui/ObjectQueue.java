/*
 * First-in first-out queue kept in a circular array. add writes at tail and removeFirst reads at
 * head, and both wrap around. count tells full from empty when head equals tail.
 */
package app.ui;

import java.util.Arrays;

public final class ObjectQueue {
  
  private Object[] items;
  
  private int head;
  private int tail;
  private int count;
  
  public ObjectQueue() {
    this.items = new Object[10];
  }
  
  private void grow() {
    assert head == tail && count == items.length;
    
    // Grows by half plus one, for example from 10 to 16. When head is past 0, the part from head
    // to the end is copied first and the wrapped part after it, so the order is kept.
    final int newLength = count + (count >> 1) + 1;
    
    if (head == 0) {
      items = Arrays.copyOf(items, newLength);
      tail = count;
    } else {
      final Object[] newItems = new Object[newLength];
      System.arraycopy(items, head, newItems, 0, count - head);
      System.arraycopy(items, 0, newItems, count - head, head);
      head = 0;
      tail = count;
      items = newItems;
    }
  }
  
  public void add(Object item) {
    if (count == items.length) { grow(); }
    
    items[tail++] = item;
    tail %= items.length;
    
    count++;
  }
  
  public Object removeFirst() {
    if (count == 0) { throw new RuntimeException("Pila vacía."); }
    final Object item = items[head++];
    head %= items.length;
    count--;
    return item;
  }

  public void clear() {
    count = 0;
    tail = 0;
    head = 0;
  }

  public int size() {
    return count;
  }

  public boolean isEmpty() {
    return count == 0;
  }
  
  public Object takeLast() {
    if (count < items.length) {
      final Object item = items[tail];
      items[tail] = null;
      return item;
    }
    
    return null;
  }
}
