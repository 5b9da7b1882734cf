/*
 * Orders Elements by the top Y of their bounds and Integers by value, so ColumnTable.paint can
 * binary-search its rules with an Integer clip Y.
 */
package app.ui;

import java.util.Comparator;

class RowYComparator implements Comparator
{
  final ColumnTable report;

  RowYComparator(ColumnTable report)
  {
    this.report = report;
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    return ((o1 instanceof Element) ? ((Element) o1).getBounds().y : ((Integer) o1).intValue()) - ((o2 instanceof Element) ? ((Element) o2).getBounds().y : ((Integer) o2).intValue());
  }
}
