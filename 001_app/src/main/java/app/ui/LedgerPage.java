/*
 * Paints ledger pages for an entry selection. The query from EntrySelectionReport returns rows
 * grouped by account: a row with a null FECHA heads each group, and every other row is an entry
 * carrying either a debit or a credit. pageAt keeps the cursor, current account, account and grand
 * sums and queued observation lines across calls. It prints carry-forward, account and grand
 * totals, then an optional summary of the selection.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class LedgerPage extends PageSource
{
  private SQLQuery query;
  private ColumnTable table;
  private ArrayList columnNames; // Manteniendo los nombres
  private Row params;
  /**
   * Holds the account open across pages; it is null between accounts, which tells the header
   * branch whether a total is still owed.
   */
  private String currentAccount;
  private BigDecimal accountDebit = AppConstants.CERO,
    grandDebit = AppConstants.CERO,
    accountCredit = AppConstants.CERO,
    grandCredit = AppConstants.CERO;
  /**
   * Observation lines still to print; pageAt prints these before reading further rows, so an
   * observation can continue on the next page.
   */
  private LinkedList observations = new LinkedList();
  
  final EntrySelectionReport owner;  
  LedgerPage(EntrySelectionReport selection, Rectangle rectangle, Connection connection, Row args)
  {
    super(rectangle);
    owner = selection;
    params = args;
    // owner and params must be set before buildColumns, which reads both.
    buildColumns();
    query = selection.buildQuery(connection, args);
  }


  /** Make the actual columns and the header components.
  */
  private void buildColumns()
  {
    DecimalFormatter formatter = new DecimalFormatter(12, 2);
    table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_80);
    table.addColumn("FECHA", "Fecha", new DateFormatter(false));
    table.addSpacer(4);
    table.addColumn("ASIENTO", "Asto.", new IntegerFormatter(6));
    table.addSpacer(4);
    table.addColumn("LINEA", "Ap.", new IntegerFormatter(4));
    table.addSpacerAtEnd();
    table.addColumn("CONCEP", "Concepto", -10);
    table.addSpacer(4);
    table.addColumn("DOCUM", "Documento", -12);
    table.addSpacer(4);
    table.addColumn("DEBE", "Debe", formatter);
    table.addSpacer(4);
    table.addColumn("HABER", "Haber", formatter);
    table.addSpacerAtEnd();
    if(params.getBooleanByName("IMPUTACIONES"))
    {
      table.addColumn("IMPUTACION", FontStyles.FIX_9_SCALED_80, "Impu.", "1234");
      table.addSpacer(4);
    }
    table.addColumn("REPASO", "R", "X");
    table.addSpacer(4);
    table.addColumn("CONTRAP", "Contrap.", new TextFormatter(owner.settings.getMovementLevel()));
    table.addSpacer(4);
    table.addColumn("CONTRNOM", "", -18);

    columnNames = table.getColumnOrder();
    table.fitWidth();

    table.addColumn("TEXTO", FontStyles.FIX_9, -1);
    table.fitWidth();
    table.addSpacer(table.getColumnBounds("ASIENTO").x);
    table.addColumn("CUENTA", FontStyles.BOLD_VAR_9_SCALED_86, -1);
    table.fitWidth();
    Rectangle bounds = table.getColumnBounds("DOCUM");
    // TOTAL runs from x 0 to DOCUM's right edge and is right-aligned, so total labels end just
    // left of the debit column.
    table.addColumn("TOTAL", FontStyles.VAR_9_SCALED_86, 0, bounds.x + bounds.width, HAlign.RIGHT);
    Rectangle rect2 = table.getColumnBounds("CONCEP");
    Rectangle rect3 = table.getColumnBounds("HABER");
    // OBSERV spans from CONCEP's left edge to HABER's right edge. For example, CONCEP at x 100 and
    // HABER at x 300 with width 60 give a width of 260, ending at 360.
    table.addColumn("OBSERV", FontStyles.FIX_9, rect2.x, rect3.width + rect3.x - rect2.x, HAlign.LEFT);

    if(!params.isNullByName("FECHAINI") || !params.isNullByName("FECHAFIN"))
    {
      if(!params.isNullByName("FECHAINI"))
        table.setColumnText("TEXTO", "Desde  " + params.getDate("FECHAINI").getDMY() + "  ");
      if(!params.isNullByName("FECHAFIN"))
        table.setColumnText("TEXTO", "Hasta  " + params.getDate("FECHAFIN").getDMY());
      table.clearColumn("TEXTO");
      table.updateHeights();
      table.updateHeights();
    }
    table.underlineGroup(columnNames);
    // pageAt copies columnNames from each row by name, but it fills these two from CUENTA and
    // NOMBRE instead.
    columnNames.remove("CONTRAP");
    columnNames.remove("CONTRNOM");
  }


  /** Paints the specified page.
  *
  *   @return Null if a page requested that doesn't exist.
  */
  @Override
  public PageFrame pageAt(int page)
  {
    PageFrame ret = createElement();
    ColumnTable render = new ColumnTable(table);
    ret.addChild(render);
    // force means the account total after the loop is still due. It is cleared when a header row
    // prints an account's total, so that total is not printed twice.
    boolean force = true, painted = false;

    while(render.getMinX() > 4 && (query.hasNext() || !observations.isEmpty()))
    {
      if(!observations.isEmpty())
      {
        // On a page with nothing painted yet, leading empty lines are dropped so the page does not
        // open blank; one line is printed per pass.
        if(!painted)
          while(!observations.isEmpty() && ((String) observations.getFirst()).length() == 0) observations.removeFirst();
        if(!observations.isEmpty())
        {
          render.setColumnValue("OBSERV", (String) observations.removeFirst());
          render.updateHeights();
          painted = true;
          continue;
        }
        continue;
      }

      if(query.get("FECHA") == null) // A group header follows.
      {
        if(render.getMinX() < 4)
          break;
        // The previous account is closed before the new header: its sums join the grand sums and
        // its total is printed. With SPAGCUE set, the page ends here, so each account starts a
        // page.
        if(currentAccount != null)
        {
          grandDebit = grandDebit.add(accountDebit);
          grandCredit = grandCredit.add(accountCredit);
          render.addSeparator("DEBE", "HABER");
          render.setColumnValue("TOTAL", "Total  " + currentAccount + ":");
          render.setColumnValue("DEBE", accountDebit);
          render.setColumnValue("HABER", accountCredit);
          render.updateHeights();
          currentAccount = null;
          force = false;
          painted = true;
          if(params.getBooleanByName("SPAGCUE")) break;
        }
        // A new header needs getMinX of at least 8; otherwise it waits for the next page.
        if(render.getMinX() < 8)
          break;
        currentAccount = (String) query.get("CUENTA");
        accountDebit = AppConstants.CERO;
        accountCredit = AppConstants.CERO;
        if(painted)
        {
          render.updateHeights();
          render.addSeparator("FECHA", "CONTRNOM");
        }
        render.updateHeights();
        render.setColumnValue("CUENTA", "Cuenta:   " + currentAccount + "   " + query.get("NOMBRE"));
        render.updateHeights();
        query.next();
      }
      else
      {
        if(render.getMinX() < 4)
          break;
        // An entry that is the first thing on a page continues an account, so that account's sums
        // so far are repeated first.
        if(!painted)
        {
          render.updateHeights();
          render.setColumnValue("TOTAL", "Sumas Anteriores  " + currentAccount + ":");
          render.setColumnValue("DEBE", accountDebit);
          render.setColumnValue("HABER", accountCredit);
          render.layoutAndUnderline("DEBE", "HABER");
        }
        // An entry must have exactly one of DEBE and HABER; having both or neither fails the
        // assertions.
        BigDecimal debit = (BigDecimal) query.get("DEBE");
        if(debit != null)
        {
          if(query.get("HABER") != null) throw new AssertionError(); // An error in the SQL code.
          accountDebit = accountDebit.add(debit);
        }
        else
        {
          BigDecimal credit = (BigDecimal) query.get("HABER");
          if(credit != null)
            accountCredit = accountCredit.add(credit);
          else throw new AssertionError(); // An error in the SQL code.
        }
        for(String name : (ArrayList<String>) columnNames)
        {
          render.setColumnValue(name, query.get(name));
        }
        render.setColumnValue("CONTRAP", query.get("CUENTA"));
        render.setColumnValue("CONTRNOM", query.get("NOMBRE"));

        // Add a observation, if any.
        force = true;
        // With the OBSERV flag set, getCells splits the text into OBSERV lines, which are queued
        // for the following passes.
        if(params.getBooleanByName("OBSERV"))
        {
          String obs = (String) query.get("OBSERV");
          if(obs != null)
          {
            observations = render.getCells("OBSERV", obs);
          }
        }
        query.next();
        // The entry is underlined only when another entry follows and getMinX is still at least 4.
        if(query.hasNext() && query.get("FECHA") != null && render.getMinX() >= 4)
          render.layoutAndUnderline("FECHA", "CONTRNOM");
        else render.updateHeights();
      }
      painted = true; // The page should be non-empty at this point.
    }

    // Post-page cleanups...
    if(force)
    {
      render.addSeparator("DEBE", "HABER");
      // 'Suma y Sigue' carries the sums forward while lines or entries of the account remain.
      // Otherwise the account ends here and its sums join the grand sums.
      if(!observations.isEmpty() || query.hasNext() && query.get("FECHA") != null)
        render.setColumnValue("TOTAL", "Suma y Sigue  " + currentAccount + ":");
      else
      {
        grandDebit = grandDebit.add(accountDebit);
        grandCredit = grandCredit.add(accountCredit);
        render.setColumnValue("TOTAL", "Total  " + currentAccount + ":");
        currentAccount = null;
      }
      render.setColumnValue("DEBE", accountDebit);
      render.setColumnValue("HABER", accountCredit);
      render.updateHeights();
    }
    // Once rows and observations run out, the grand total is painted. On later calls painted stays
    // false, so null ends the report unless the selection summary is still due.
    if(!query.hasNext() && observations.isEmpty())
    {
      render.updateHeights();
      render.addSeparator("FECHA", "CONTRNOM");
      render.setColumnValue("TOTAL", "Total General:");
      render.setColumnValue("DEBE", grandDebit);
      render.setColumnValue("HABER", grandCredit);
    }
    // The selection summary prints once, after the data ends and only when getMinX is at least 10,
    // and SELECCION is then cleared. The page > 1 test lets a later call print it if it did not
    // fit.
    if((painted || page > 1) && !query.hasNext() && render.getMinX() >= 10 && params.getBooleanByName("SELECCION"))
    { // Seleccion for bottom of ledger group.
      painted = true;
      params.setValueByName("SELECCION", false);
      render.updateHeights();
      render.updateHeights();
      DecimalFormatter formatter = new DecimalFormatter(12, 2);
      render.setColumnValue("TEXTO", "SELECCIÓN:");
      // Each criterion line appears only when its parameter is set, and a code line gets ' : name'
      // when a name is present.
      if(!params.isNullByName("CONTRAP"))
      {
        render.setColumnText("TEXTO", "      Contrapartida:  " + params.getValueByName("CONTRAP"));
        if(!params.isNullByName("CONTRAP_NOM"))
          render.setColumnText("TEXTO", " : " + params.getValueByName("CONTRAP_NOM"));
        render.clearColumn("TEXTO");
      }
      if(!params.isNullByName("CONCEP"))
      {
        render.setColumnText("TEXTO", "           Concepto:  " + params.getValueByName("CONCEP"));
        if(!params.isNullByName("CONCEP_NOM"))
          render.setColumnText("TEXTO", " : " + params.getValueByName("CONCEP_NOM"));
        render.clearColumn("TEXTO");
      }
      if(!params.isNullByName("IMPORTEINI"))
        render.setColumnValue("TEXTO", "     Importe Inicio:  " + formatter.format(params.getValueByName("IMPORTEINI")));
      if(!params.isNullByName("IMPORTEFIN"))
        render.setColumnValue("TEXTO", "        Importe Fin:  " + formatter.format(params.getValueByName("IMPORTEFIN")));
      if(!params.isNullByName("REPASO"))
        render.setColumnValue("TEXTO", "    Marca de Repaso:  " + (params.getBooleanByName("REPASO") ? "Sí" : "No"));
      if(!params.isNullByName("ESDEBE"))
        render.setColumnValue("TEXTO", "     Tipo de Apunte:  " + (params.getBooleanByName("ESDEBE") ? "Debe" : "Haber"));
    }
    return painted ? ret : null;
  }
}
