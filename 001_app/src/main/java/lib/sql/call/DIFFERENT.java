package lib.sql.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Returns one RESULT row per call, telling whether the compared value matches the first one seen
 * for the same key.
 */
public class DIFFERENT extends SQLResultSetProcedure {
  /**
   * Each instance has its own map, and close on that instance clears it.
   */
  private final HashMap lastValues = new HashMap();

  private final StringBuilder keyBuilder = new StringBuilder();
  private boolean pending;
  private final SQLRow resultRow;

  private static final SQLRowType rowType = new SQLRowType();

  static {
    rowType.add("RESULT", Types.BIT);
  }

  public DIFFERENT() {
    this.resultRow = newReturnRow(rowType);
  }

  // The first parameter tells how many of the following values form the compared value;
  // the remaining values form the key under which the first seen value is remembered.
  public void run(XArray parameters) {
    Iterator it = parameters.iterator();
    int count = ((Integer)it.next()).intValue();
    this.keyBuilder.setLength(0);
    // Each value is wrapped in '#', so ("a","bc") gives "#a##bc#" and ("ab","c") gives "#ab##c#".
    // The two stay distinct.
    for (int i = 0; i < count; i++) {
      this.keyBuilder.append('#');
      this.keyBuilder.append(it.next());
      this.keyBuilder.append('#');
    }
    String oldKey = this.keyBuilder.toString();
    this.keyBuilder.setLength(0);
    while (it.hasNext()) {
      this.keyBuilder.append('#');
      this.keyBuilder.append(it.next());
      this.keyBuilder.append('#');
    }
    String key = this.keyBuilder.toString();
    String lastKey = (String)lastValues.get(key);
    if (lastKey == null)
      lastValues.put(key, oldKey);
    // This is true on the first call for a key and when the value repeats. With count 1 and values
    // 5,"K", the map stores "#K#" -> "#5#".
    this.resultRow.set(1, Boolean.valueOf((lastKey == null) || (lastKey.equals(oldKey))));
    this.pending = true;
  }

  /**
   * Hands out the row once per run call and returns null afterwards.
   */
  public SQLRow next() {
    boolean result = this.pending;
    this.pending = false;
    return result ? this.resultRow : null;
  }

  public void close() {
    lastValues.clear();
  }
}
