/*
 * Orders TextMark and Integer values by their integer position, so marks and bare positions can be
 * compared in one ordering; a negative result means the first comes earlier.
 */
package app.ui;

import java.util.Comparator;

class ColumnIndexComparator implements Comparator
{
  final TextBlock column;

  ColumnIndexComparator(TextBlock column)
  {
    this.column = column;
  }

  @Override
  public int compare(Object textMark, Object indexObj)
  {
    return ((textMark instanceof TextMark) ? ((TextMark) textMark).position : ((Integer) textMark).intValue()) - ((indexObj instanceof TextMark) ? ((TextMark) indexObj).position : ((Integer) indexObj).intValue());
  }
}
