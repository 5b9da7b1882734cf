/*
 * Paginates the journal listing from the INF_DIARIO stored procedure. The constructor lays out a
 * column template and runs the query; a leading row with null ASIENTO and LINEA supplies
 * carried-in totals. Rows with a non-null ASIENTO act as entry headers, each followed by its line
 * rows. Each pageAt call copies the template and consumes rows while space remains. Entry, day and
 * grand totals and queued note lines live in fields, so consecutive calls continue where the
 * previous page stopped; pageAt returns null once a call adds nothing.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.XDate;

/***************************************************************************
** Clase que renderiza el informe de diario.
***************************************************************************/

class JournalRowsGenerator extends PageSource{

  private SQLQuery query;
  private ColumnTable table;
  private Row params;

  /**
   * Date and number of the group being printed; both are null before the first row. currentEntry
   * becomes null again once the last entry is closed.
   */
  private XDate currentDate;
  private Integer currentEntry;
  /**
   * Totals read from the current entry's header row, printed as Total Asiento and compared to flag
   * an unbalanced entry.
   */
  private BigDecimal entryDebit = AppConstants.CERO;
  private BigDecimal entryCredit = AppConstants.CERO;
  /**
   * Sums of entry header totals for the current date, printed as Total Diario and reset to zero
   * when the date changes.
   */
  private BigDecimal runningDebit = AppConstants.CERO;
  private BigDecimal runningCredit = AppConstants.CERO;
  /**
   * Grand totals: seeded from the opening row, then increased by each line row's non-null DEBE and
   * HABER. Printed as Suma Anterior, Suma y Sigue and the final Total.
   */
  private BigDecimal totalDebit = AppConstants.CERO;
  private BigDecimal totalCredit = AppConstants.CERO;
  /**
   * Note text split into cell lines by getCells, printed one line per loop pass; it survives
   * across pages.
   */
  private LinkedList pendingNoteLines = new LinkedList();

  final JournalReport owner;

  JournalRowsGenerator (JournalReport owner, Rectangle pageFormat,
                        Connection con, Row d) {
    super(pageFormat);
    this.owner = owner;
    this.params = d;

    buildColumns();

    // Arguments in order: start date, end date, journal type, include-notes flag,
    // show-journal-type flag.
    query = new SQLQuery(con, "CALL INF_DIARIO (?,?,?,?,?)");
    int col = 1;
    query.set(col++, d.getValueByName("FECHAINI"));
    query.set(col++, d.getValueByName("FECHAFIN"));
    query.set(col++, d.getValueByName("DIARIO"));
    query.set(col++, d.getValueByName("OBSERV"));
    query.set(col++, d.getValueByName("INDICARIO"));
    query.run();
    // A non-empty result must begin with the totals row; a first row with ASIENTO or LINEA set
    // throws AssertionError. An empty result leaves the totals at zero.
    if (query.hasNext()) {
      if (query.get("ASIENTO") != null || query.get("LINEA") != null)
        throw new AssertionError();
      totalDebit = (BigDecimal)query.get("DEBE");
      totalCredit = (BigDecimal)query.get("HABER");
      // Skips the totals row so pageAt starts at the first entry header.
      query.next();
    }
  }

  private void buildColumns() {

    DecimalFormatter fmtMoney = new DecimalFormatter(11, 2);

    table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_86);

    table.addColumn("FECHA", "Fecha", new DateFormatter());
    table.addSpacer(4);
    table.addColumn("ASIENTO", "Asiento",
                     new IntegerFormatter(6));
    table.addSpacer(4);
    table.addColumn("LINEA", "Línea",
                     new IntegerFormatter(4));
    table.addSpacerAtEnd();
    table.addColumn("CUENTA", "Cuenta",
                     new TextFormatter(owner.owner.getMovementLevel()));
    table.addSpacerAtEnd();
    table.addColumn("NOMBRE", "", -21);
    table.addSpacerAtEnd();
    table.addColumn("CONCEP", "Concepto", -10);
    table.addSpacerAtEnd();
    table.addColumn("DOCUM", "Documento", -11);
    table.addColumn("DEBE", "Debe", fmtMoney);
    table.addSpacerAtEnd();
    table.addColumn("HABER", "Haber", fmtMoney);
    // Taken before OBSERV, TOTAL and TEXTO are added, so underlineGroup receives only the main
    // listing columns.
    ArrayList allGrouped = table.getColumnOrder();
    table.fitWidth();

    // These bounds exist only after the fitWidth call above. OBSERV runs from NOMBRE's left edge
    // to DOCUM's right edge, and TOTAL from CONCEP's left edge to the same point. Example: NOMBRE
    // at x=100 and DOCUM at x=300 with width 60 give OBSERV a width of 260.
    Rectangle left = table.getColumnBounds("NOMBRE");
    Rectangle right = table.getColumnBounds("DOCUM");
    table.addColumn("OBSERV", FontStyles.FIX_9, left.x,
                     right.width + right.x - left.x);
    left = table.getColumnBounds("CONCEP");
    table.addColumn("TOTAL", FontStyles.FIX_9, left.x,
                     right.width + right.x - left.x);
    table.addColumn("TEXTO", FontStyles.FIX_9, -1);
    table.fitWidth();
    table.underlineGroup(allGrouped);

  }

  /**
   * pageIndex is not read; each call advances the query and totals, so pages must be requested in
   * sequence. Returns null when bottom stays 0, that is, when this call placed nothing, which ends
   * the report.
   */
  @Override
  public PageFrame pageAt(int pageIndex) {

    PageFrame element = createElement();
    ColumnTable t = new ColumnTable(table);
    element.addChild(t);
    int bottom = 0;

    // Runs whenever output remains, including the first page, where the figures come from the
    // opening totals row.
    if (hasPendingOutput()) {
      t.updateHeights();
      t.setColumnValue("OBSERV", "Suma Anterior:");
      t.setColumnValue("DEBE", totalDebit);
      t.setColumnValue("HABER", totalCredit);
      t.addSeparator("OBSERV", "HABER");
      t.updateHeights();
      t.updateHeights();
    }

    // The loop stops once getMinX() falls to 5, or to 6 when a journal-type banner line can
    // precede an entry.
    int minLines = 5;
    if (params.getBooleanByName("INDICARIO"))
      minLines++;

    while (t.getMinX() > minLines &&
           (currentEntry != null || query.hasNext() ||
            !pendingNoteLines.isEmpty())) {

      // Queued note lines drain before any further row. While bottom is still 0 on this page,
      // leading empty lines are dropped so a page never opens with a blank note line.
      if (!pendingNoteLines.isEmpty()) {

        if (bottom == 0) {
          while (!pendingNoteLines.isEmpty() &&
                 ((String)pendingNoteLines.getFirst()).length() == 0)
            pendingNoteLines.removeFirst();
        }

        if (!pendingNoteLines.isEmpty()) {
          bottom = 1;
          t.setColumnValue("OBSERV",
                           (String)pendingNoteLines.removeFirst());
          t.updateHeights();
          continue;
        }
      }

      // Peeks at the current row without advancing. Both values stay null once the query is
      // exhausted.
      Integer posEntry = null;
      XDate posFecha = null;

      if (query.hasNext()) {
        posEntry = (Integer)query.get("ASIENTO");
        posFecha = (XDate)query.get("FECHA");
        if (currentEntry == null)
          currentEntry = posEntry;
        if (currentDate == null)
          currentDate = posFecha;
      }

      // Closes the open group when rows run out, or when a new entry header arrives and either
      // TOTALIZAR is on or the date changed. Example: entries 7 and 8 on one date with TOTALIZAR
      // off close nothing; entry 8 falls through to the header branch, which only adds a
      // separator.
      if (!query.hasNext() ||
          (posEntry != null &&
          !posEntry.equals(currentEntry) &&
          (params.getBooleanByName("TOTALIZAR") ||
          !posFecha.equals(currentDate)))) {

        bottom = 1;
        // When rows are exhausted this sets currentEntry to null, so hasPendingOutput stops
        // reporting the entry as open.
        currentEntry = posEntry;
        t.updateHeights();
        t.addSeparator("TOTAL", "HABER");

        if (params.getBooleanByName("TOTALIZAR")) {
          t.setColumnValue("TOTAL", "Total Asiento");
          t.setColumnValue("DEBE", entryDebit);
          t.setColumnValue("HABER", entryCredit);
          if (entryDebit.compareTo(entryCredit) != 0)
            t.setColumnValue("OBSERV", "### DESCUADRE ###");
          t.updateHeights();
        }

        // posFecha is null when the query is exhausted, so the last day always gets its Total
        // Diario before the day sums reset.
        if (posFecha == null || !posFecha.equals(currentDate)) {
          t.setColumnValue("TOTAL", "Total Diario");
          t.setColumnValue("DEBE", runningDebit);
          t.setColumnValue("HABER", runningCredit);
          t.updateHeights();
          currentDate = posFecha;
          runningDebit = AppConstants.CERO;
          runningCredit = AppConstants.CERO;
          // With SPAGDIAS the page ends after every day total, so each day starts a new page.
          if (params.getBooleanByName("SPAGDIAS"))
            break;
        }

        continue;

      }else{

        // A header row supplies date, entry number and entry totals, and its totals are added to
        // the day sums. The cursor then moves to the first line row. A header without a following
        // line row throws an SQLException that pageAt does not declare.
        if (posEntry != null) {
          currentEntry = posEntry;
          if (bottom != 0) {
            t.updateHeights();
            t.addSeparator("FECHA", "HABER");
            t.updateHeights();
          }
          if (params.getBooleanByName("INDICARIO")) {
            t.setColumnValue("OBSERV",
                             "<<< " + query.get("DIARIO") + " >>>");
            t.updateHeights();
          }
          t.setColumnValue("FECHA", query.get("FECHA"));
          t.setColumnValue("ASIENTO", query.get("ASIENTO"));
          entryDebit = (BigDecimal)query.get("DEBE");
          entryCredit = (BigDecimal)query.get("HABER");
          runningDebit = runningDebit.add(entryDebit);
          runningCredit = runningCredit.add(entryCredit);
          query.next();
          if (!query.hasNext() || query.get("LINEA") == null)
            throw sneakyThrow(new SQLException("El asiento " + currentEntry +
                                   " no tiene apuntes."));
        }

        // After a header this is the entry's first line row; otherwise it is a later line of the
        // open entry.
        t.setColumnValue("LINEA", query.get("LINEA"));
        t.setColumnValue("CUENTA", query.get("CUENTA"));
        t.setColumnValue("NOMBRE", query.get("NOMBRE"));
        t.setColumnValue("CONCEP", query.get("CONCEP"));
        t.setColumnValue("DOCUM", query.get("DOCUM"));
        t.setColumnValue("DEBE", query.get("DEBE"));
        t.setColumnValue("HABER", query.get("HABER"));
        // Header lines are laid out from FECHA so date and entry number show; plain lines start at
        // LINEA.
        if (posEntry == null)
          t.layoutAndUnderline("LINEA", "HABER");
        else
          t.layoutAndUnderline("FECHA", "HABER");

        // Grand totals add line amounts, not header totals; null amounts are skipped.
        BigDecimal debe = (BigDecimal)query.get("DEBE");
        if (debe != null)
          totalDebit = totalDebit.add(debe);
        BigDecimal haber = (BigDecimal)query.get("HABER");
        if (haber != null)
          totalCredit = totalCredit.add(haber);

        if (params.getBooleanByName("OBSERV")) {
          String obs = (String)query.get("OBSERV");
          // The queue is always empty here, because a non-empty queue is drained earlier in the
          // loop, so assigning it discards nothing.
          if (obs != null)
            pendingNoteLines = t.getCells("OBSERV", obs);
        }

        bottom = 1;
        query.next();

      }

    }//while

    // Footer: Suma y Sigue when more output remains, otherwise the final Total, with the end date
    // appended when FECHAFIN is set.
    if (bottom != 0) {
      t.updateHeights();
      t.addSeparator("OBSERV", "HABER");
      if (hasPendingOutput()) {
        t.setColumnValue("OBSERV", "Suma y Sigue:");
      }else{
        String hastaFecha = "";
        if (!params.isNullByName("FECHAFIN"))
          hastaFecha = " Hasta  " + params.getDate("FECHAFIN").getDMY();
        t.setColumnValue("OBSERV", "Total " + hastaFecha);
      }
      t.setColumnValue("DEBE", totalDebit);
      t.setColumnValue("HABER", totalCredit);
      t.updateHeights();
    }

    // Prints only when nothing else remains and getMinX() is at least 10. If the last page lacks
    // that room, the next call finds no rows and tries again. SELECCION is cleared so later calls
    // skip this block and return null.
    if (!hasPendingOutput() && t.getMinX() >= 10 &&
        params.getBooleanByName("SELECCION")) {

      bottom = 1;
      params.setValueByName("SELECCION", false);
      t.updateHeights();
      t.updateHeights();
      t.setColumnValue("TEXTO", "SELECCIÓN:");

      if (!params.isNullByName("FECHAINI"))
        t.setColumnValue("TEXTO", "                 Fecha Inicio:  " +
                         params.getDate("FECHAINI").getDMY());
      if (!params.isNullByName("FECHAFIN"))
        t.setColumnValue("TEXTO", "                    Fecha Fin:  " +
                         params.getDate("FECHAFIN").getDMY());
      if (!params.isNullByName("NOMBRE"))
        t.setColumnValue("TEXTO", "                  Tipo Diario:  " +
                         params.getValueByName("NOMBRE"));
      t.setColumnValue("TEXTO", "     Separar páginas por días:  " +
                       (params.getBooleanByName("SPAGDIAS") ? "Sí" : "No"));
      t.setColumnValue("TEXTO", "           Totalizar asientos:  " +
                       (params.getBooleanByName("TOTALIZAR") ? "Sí" : "No"));
      t.setColumnValue("TEXTO", "Incluir observaciones apuntes:  " +
                       (params.getBooleanByName("OBSERV") ? "Sí" : "No"));
      t.setColumnValue("TEXTO", "       Indicar tipo de diario:  " +
                       (params.getBooleanByName("INDICARIO") ? "Sí" : "No"));
      t.updateHeights();

    }//selección

    if (bottom != 0)
      return element; //página normal

    return null; //final del informe

  }

  // Quedan filas, líneas de observaciones o el cierre del asiento abierto por imprimir
  private boolean hasPendingOutput() {
    return query.hasNext() || !pendingNoteLines.isEmpty() || currentEntry != null;
  }

  // Lanza una excepción comprobada sin declararla en la firma
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The RuntimeException return type is never produced; it lets a caller write throw
    // sneakyThrow(...) so the compiler treats that branch as ending.
    throw (T)thrown;
  }

}
