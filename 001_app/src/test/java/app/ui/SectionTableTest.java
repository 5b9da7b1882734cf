package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A table placed by a Section gets its columns laid out, also those added before build (invoice FMT_OBSERV). */
class SectionTableTest {

  @Test
  void tableColumnsFitTheSection() {
    ColumnTable table = new ColumnTable(FontStyles.VAR_9);
    table.addColumn("TEXTO", FontStyles.VAR_9, -1);
    table.addColumn("IMPORTE", FontStyles.VAR_9, 60);
    Section s = new Section(0, 0, 500, 400, true);
    s.add(table, -1);
    s.layout();
    assertEquals(440, table.getColumnBounds("TEXTO").width);
    table.addColumn("FMT_OBSERV", FontStyles.VAR_9);
    table.addSpacerAtEnd();
    s.build();
    assertEquals(500 - 8, table.getColumnBounds("FMT_OBSERV").width);
    // Observation rows are counted in rows of the FMT_OBSERV column (same font: one per entry).
    lib.util.XArray out = new lib.util.XArray(), totals = new lib.util.XArray(), notes = new lib.util.XArray();
    out.add("line");
    totals.add("total");
    notes.add("note 1");
    notes.add("note 2");
    ReportBase.padRows(out, totals, notes, table, 110);
    assertEquals("total", out.get(out.size() - 1));
    assertEquals(table.getPageRows(110) - 3, out.size()); // 2 notes + 1 gap row left
  }
}
