/*
 * Lays out the pending payments report page by page from the query that
 * PendingPaymentsReport.buildQuery runs on the chosen options. The constructor reads the option
 * row once, builds a column template and runs the query. pageAt then copies the template for each
 * page and fills it with detail rows and the wrapped observation lines of each row. It adds group
 * subtotals when totalizing, and at the end the grand total and the selection summary. The cursor,
 * the pending observation lines, the last group key and both running totals carry over between
 * calls, so pages must be asked for in order.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.TextUtil;

/**
 * Band of the pending payments report.
 *
 */
class PendingPaymentsBand extends PageSource
{
  /**
   * Open result cursor; pageAt reads the current row with get and calls next only after that row
   * has been placed on the page.
   */
  private SQLQuery query;
  /**
   * Template layout built once in the constructor; every page works on its own copy of it.
   */
  private ColumnTable table;

  /**
   * ORDENACION value ("C" or "F") when totalizing was requested, otherwise null, which turns group
   * totals off.
   */
  private String totalizeOrder;

  /**
   * Summary lines of the chosen filters, printed after the grand total; null when not requested or
   * once printed.
   */
  private ArrayList selectionLines;
  /**
   * Null when observations are off; otherwise holds the wrapped observation lines of the last
   * printed row that still have to go on a page.
   */
  private LinkedList observLines;


  /**
   * Key of the group being summed; null until the first row is read.
   */
  private Object lastGroupKey;

  /**
   * Both totals are set to null once printed at the end, which keeps them from being printed again
   * on a later page.
   */
  private BigDecimal groupTotal= AppConstants.CERO;
  private BigDecimal grandTotal = AppConstants.CERO;

  final PendingPaymentsReport report;

  /**
   * Creates a pending payments band.
   */
  PendingPaymentsBand(PendingPaymentsReport estePendingPaymentsReport,
    Rectangle bounds, Connection conn, Row data)
    throws SQLException
  {
    super(bounds);
    report = estePendingPaymentsReport;

    if (data.getBooleanByName("TOTALIZAR"))
    {
      totalizeOrder = data.getStringByName("ORDENACION");
    }
    if (data.getBooleanByName("SELECCION"))
    {
      buildSelectionText(data);
    }
    if (data.getBooleanByName("OBSERV"))
    {
      observLines = new LinkedList();
    }
    // Columns are built before the query runs; buildColumns reads report.params for the width of
    // the code columns.
    buildColumns();
 
    query = report.buildQuery(conn, data);
  }
 
 
  /**
   * Each filter adds a line only when its value is set; an unexpected code for subject type,
   * ordering or management type stops with an AssertionError.
   */
  private void buildSelectionText(Row data)
  {
    selectionLines = new ArrayList();
    selectionLines.add("SELECCI\u00d3N:");
    selectionLines.add("");
    Object value;
    if (null != (value = data.getValueByName("CONTIP")))
    {
      String label;
      if (value.equals("P"))
      {
        label = "Proveedor";
      }
      else if (value.equals("A"))
      {
        label = "Acreedor";
      }
      else
      {
        throw new AssertionError();
      }
      selectionLines.add("            Tipo Sujeto:  "+label);
    }
    if (null != (value = data.getValueByName("CONCOD")))
    {
      selectionLines.add("          Sujeto Pasivo:  "+value+"  "+
        data.getValueByName("CONNOM"));
    }
    if (null != (value = TextUtil.toDisplayString(data.getValueByName("FECHAINI"))))
    {
      selectionLines.add("     Vencimiento Inicio:  "+value);
    }
    if (null != (value = TextUtil.toDisplayString(data.getValueByName("FECHAFIN"))))
    {
      selectionLines.add("        Vencimiento Fin:  "+value);
    }
    if (null != (value = data.getValueByName("FORMAPAGO")))
    {
      selectionLines.add("          Forma de Pago:  "+value+"  "+
        data.getValueByName("FORMAPAGO_NOM"));
    }
    else
    {
      // With no single payment form, this lists the checked form types. Each gets a ", " prefix
      // and the first two characters are then cut, so Recibo and Pagaré give "Recibo, Pagaré".
      // When none are checked the query has no type filter, so all five are shown.
      String list = "";
      if (data.getBooleanByName("FPAGT1"))
      {
        list += ", Giro";
      }
      if (data.getBooleanByName("FPAGT2"))
      {
        list += ", Recibo";
      }
      if (data.getBooleanByName("FPAGT3"))
      {
        list += ", Reposici\u00f3n";
      }
      if (data.getBooleanByName("FPAGT4"))
      {
        list += ", Pagar\u00e9";
      }
      if (data.getBooleanByName("FPAGT5"))
      {
        list += ", Contado";
      }
      if (list.length() == 0)
      {
        list = "Giro, Recibo, Reposici\u00f3n, Pagar\u00e9, Contado";
      }
      else
      {
        list = list.substring(2);
      }
      selectionLines.add("Tipos de Formas de Pago:  "+list);
    }
    if (null != (value = data.getValueByName("ORDENACION")))
    {
      String label;
      if (value.equals("C"))
      {
        label = "Sujeto";
      }
      else if (value.equals("F"))
      {
        label = "Fecha";
      }
      else
      {
        throw new AssertionError();
      }
      selectionLines.add("         Ordenaci\u00f3n por:  "+label);
    }
    if (null != (value = data.getValueByName("GESTIPO")))
    {
      String label;
      if (value.equals("#"))
      {
        label = "Caja";
      }
      else if (value.equals("B"))
      {
        label = "Banco";
      }
      else
      {
        throw new AssertionError();
      }
      selectionLines.add("           Tipo Gesti\u00f3n:  "+label);
    }
    if (null != (value = data.getValueByName("GESCODIGO")))
    {
      selectionLines.add("                Gesti\u00f3n:  "+value+"  "+
        data.getValueByName("GESNOMBRE"));
    }
  }
 
 
  /**
   * Detail columns come first and are fitted to the width. The column order taken at that point is
   * underlined as one group before the total columns exist.
   */
  private void buildColumns()
  {
    DateFormatter dateFormat = new DateFormatter(false);
    IntegerFormatter codeFormat = new IntegerFormatter(report.params.getSummaryLevel());

    table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_80);
    table.addColumn("CONTIP", "", "X");
    table.addSpacer(4);
    table.addColumn("CONCOD", "", codeFormat);
    table.addSpacerAtEnd();
    table.addColumn("NOMBRE", "Sujeto Pasivo", -11);
    table.addSpacerAtEnd();
    table.addColumn("FECHAVEN", "Vencim.", dateFormat);
    table.addSpacerAtEnd();
    table.addColumn("DOCUMENTO", "Documento", -6);
    table.addSpacerAtEnd();
    table.addColumn("FECHADOC", "F.Doc.", dateFormat);
    table.addSpacerAtEnd();
    table.addColumn("FORMAPAGO", "", new IntegerFormatter(2));
    table.addSpacerAtEnd();
    table.addColumn("F.NOMBRE", "Forma Pago", -5);
    table.addSpacerAtEnd();
    table.addColumn("GESCODIGO", "", codeFormat);
    table.addSpacerAtEnd();
    table.addColumn("GESTION", "Gesti\u00f3n", -4);
    table.addSpacerAtEnd();
    table.addColumn("IMPORTE", "Importe", new DecimalFormatter(9, 2));
 
    ArrayList importeColumns = table.getColumnOrder();
    table.fitWidth();
    table.underlineGroup(importeColumns);

    // The total label and amount are laid out so their right edge meets the right edge of IMPORTE,
    // which puts subtotals under the amounts.
    table.addColumn("TTOTAL", -1, HAlign.RIGHT);
    table.addSpacerAtEnd();
    table.addColumn("TOTAL", new DecimalFormatter(12, 2));

    Rectangle importeBounds = table.getColumnBounds("IMPORTE");
    table.layoutColumns(0, importeBounds.x + importeBounds.width);

    // The observation column starts at the x of NOMBRE, so notes line up under the subject name;
    // TEXTO carries the selection summary.
    table.addSpacer(table.getColumnBounds("NOMBRE").x);
    table.addColumn("OBSERV", FontStyles.FIX_9);
    table.addSpacer(importeBounds.width);
    table.fitWidth();
    table.addColumn("TEXTO", FontStyles.FIX_9, -1);
    table.fitWidth();
  }

  /**
   * Returns null when nothing was placed. getMinX is compared with line counts here: above zero to
   * place one line, and above one for the last group total. It must exceed the selection line
   * count to take the whole summary.
   */
  @Override
  public PageFrame pageAt(int pageIndex)
  {
    boolean added = false;
    PageFrame result = createElement();
    ColumnTable page = new ColumnTable(table);
    result.addChild(page);
    // Runs while there is room and rows or pending observation lines remain; the observation lines
    // of a row are placed before the next row is read.
    while (page.getMinX() > 0 &&
           (query.hasNext() || (observLines != null && !observLines.isEmpty())))
    {
      if (observLines != null && !observLines.isEmpty())
      {
        // Output observation lines.
        String observLine = (String)observLines.removeFirst();
        if (!added && observLine.length() <= 0)
        {
          // Don't start a new page with an empty line.
          continue;
        }
        added = true;
        page.setColumnValue("OBSERV", observLine);
        page.updateHeights();
      }
      else
      {
        // Do totals.
        if (totalizeOrder != null)
        {
          // For subject ordering the key joins type and code, for example "P:125"; for date
          // ordering it is the due date, so any change of value closes the group.
          Object groupKey = null;
          if (totalizeOrder.equals("C"))
          {
            groupKey = query.get("CONTIP")+":"+query.get("CONCOD");
          }
          else if (totalizeOrder.equals("F"))
          {
            groupKey = query.get("FECHAVEN");
          }
          else
          {
            throw new AssertionError();
          }
 
          // On a key change the subtotal is printed and the loop continues without calling next,
          // so the same row is read again and now matches lastGroupKey. If the page is full, break
          // leaves lastGroupKey as it was and the next page starts with this subtotal.
          if (lastGroupKey != null && !lastGroupKey.equals(groupKey))
          {
            if (page.getMinX() < 1)
            {
              // There's no room for the group total.  This is the end of the
              // page.
              break;
            }
            page.setColumnValue("TOTAL", groupTotal);
            page.setColumnValue("TTOTAL", "Total:");
            page.layoutAndUnderline("TOTAL", "TOTAL");
            groupTotal= AppConstants.CERO;
            added = true;
            lastGroupKey = groupKey;
            if (page.getMinX() > 0)
            {
              page.updateHeights();
            }
            continue;
          }
          else
          {
            lastGroupKey = groupKey;
          }
        }
 
 
        // The amount comes from CollectionsReport.collectedAmount and is added to both totals
        // before the row is printed.
        BigDecimal importe = CollectionsReport.collectedAmount(query);
        grandTotal = grandTotal.add(importe);
        groupTotal= groupTotal.add(importe);
 
        page.setColumnValue("CONTIP", query.get("CONTIP"));
        page.setColumnValue("CONCOD", query.get("CONCOD"));
        page.setColumnValue("NOMBRE", query.get("C.NOMBREF"));
        page.setColumnValue("FECHAVEN", query.get("FECHAVEN"));
        page.setColumnValue("DOCUMENTO", query.get("DOCUMENTO"));
        page.setColumnValue("FECHADOC", query.get("FECHADOC"));
        page.setColumnValue("FORMAPAGO", query.get("FORMAPAGO"));
        page.setColumnValue("F.NOMBRE", query.get("F.NOMBRE"));
        page.setColumnValue("GESCODIGO", query.get("BANCO"));
        page.setColumnValue("GESTION", PaymentsReport.bankLabel(query));
        page.setColumnValue("IMPORTE", importe);
        page.layoutAndUnderline("CONTIP", "IMPORTE");
 
        if (observLines != null)
        {
          // Wraps this row's observation text into lines for the OBSERV column; the loop prints
          // them before the next row.
          observLines = page.getCells("OBSERV", query.getString("OBSERV"));
        }
        added = true;
        query.next();
      }
    }
 
    // Runs only once the cursor is exhausted; each closing part is printed once and only if it
    // fits, otherwise it waits for a later page.
    if (!query.hasNext())
    {
      if (totalizeOrder != null && groupTotal != null && page.getMinX() > 1)
      {
        page.setColumnValue("TTOTAL", "Total:");
        page.setColumnValue("TOTAL", groupTotal);
        page.layoutAndUnderline("TOTAL", "TOTAL");
        page.updateHeights();
        groupTotal = null;
        added = true;
      }
      if (grandTotal != null && page.getMinX() > 0)
      {
        page.setColumnValue("TTOTAL", "Total General:");
        page.setColumnValue("TOTAL", grandTotal);
        page.layoutAndUnderline("TOTAL", "TOTAL");
        grandTotal = null;
        added = true;
      }
      // The summary is printed only when all its lines fit on this page.
      if (selectionLines != null && page.getMinX() > selectionLines.size())
      {
        page.updateHeights();
        for (Object line : selectionLines)
        {
          page.setColumnValue("TEXTO", line);
        }
        page.updateHeights();
        selectionLines = null;
        added = true;
      }
    }
 
    return added ? result : null;
  }
}
