/*
 * Last-in first-out stack on an array that grows by half plus one when full. Equality and hash go
 * by identity, so a stack can serve as a key whatever it holds.
 */
package app.ui;

import java.util.Arrays;

public final class ObjectStack {
  
  private Object[] items;
  private int count;
  
  public ObjectStack() {
    this.items = new Object[10];
  }
  
  private void grow() {
    assert count == items.length;
    final int newLength = count + (count >> 1) + 1;
    items = Arrays.copyOf(items, newLength);
  }
  
  @Override
  public int hashCode() {
    // Sobreescribo el hash original para evitar el cálculo si luego cambian los contenidos.
    return System.identityHashCode(this);
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj;
  }

  public void push(Object item) {
    if (count == items.length) { grow(); }
    items[count++] = item; 
  }
  
  public Object pop() {
    // Callers must check isEmpty first; popping an empty stack fails on the array index.
    return items[--count]; 
  }
  
  public int size() {
    return count;
  }
  
  public boolean isEmpty() {
    return count == 0;
  }
  
  public void clear() {
    count = 0;
  }
  
  
}
