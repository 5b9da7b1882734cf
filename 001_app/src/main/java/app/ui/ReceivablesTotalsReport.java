/*
 * Lays out the collections listing as printed pages. The constructor reads the totalize, selection
 * and observation options, prepares the selection text and the column template, then opens the
 * query. Each pageAt call fills one page from a copy of that template. It takes query rows, any
 * notes still pending from the last row, group totals, the grand total and finally the selection
 * block. The query cursor, pending notes, current group key and running totals carry over between
 * calls, so pages are produced strictly in sequence whatever pageNum is passed.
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

class ReceivablesTotalsReport extends PageSource {

  final CollectionsReport report;

  private SQLQuery query;
  private ColumnTable table;
  /**
   * Stays null unless TOTALIZAR is set. Otherwise it holds the ORDENACION code, "C" to group by
   * client or "F" to group by due date.
   */
  private String totalizeBy;
  /**
   * Null unless SELECCION is set. It is reset to null once printed, so the block appears only
   * once, after the last row.
   */
  private ArrayList selectionLines;
  /**
   * Null when notes are off. Otherwise it holds the wrapped note lines of the last row that are
   * still waiting to be printed. A non-null empty list means notes are on but nothing is pending.
   */
  private LinkedList observationLines;
  /**
   * The key of the group being summed. It stays null until the first row is reached.
   */
  private Object currentGroupKey;
  /**
   * Both totals are set to null once printed, and that null is what stops them being printed again
   * on a later page.
   */
  private BigDecimal groupTotal = AppConstants.CERO;
  private BigDecimal grandTotal = AppConstants.CERO;

  ReceivablesTotalsReport(final CollectionsReport report0, final Rectangle docBounds,
                                                         final Connection con,
                                                         final Row symTab)
  throws SQLException {
    super(docBounds);
    report = report0;

    if (symTab.getBooleanByName("TOTALIZAR")) {
      totalizeBy = symTab.getStringByName("ORDENACION");
    }
    if (symTab.getBooleanByName("SELECCION")) {
      buildSelectionLines(symTab);
    }
    if (symTab.getBooleanByName("OBSERV")) {
      observationLines = new LinkedList();
    }
    buildColumns();
    query = report.buildQuery(con,symTab);
  }

  /**
   * Builds the SELECCIÓN block from the bound filter values. Labels are left-padded so the colons
   * line up. Optional values add a line only when set.
   */
  private void buildSelectionLines(final Row symTab) {
    selectionLines = new ArrayList();
    selectionLines.add("SELECCIÓN:");
    selectionLines.add("");
    Object value;
    if (null != (value = symTab.getValueByName("CLIENTE"))) {
      selectionLines.add("                Cliente:  " + value +
                             "  " + symTab.getValueByName("CLIENTE_NOM"));
    }
    if (null != (value = symTab.getValueByName("REPRESENTANTE"))) {
      selectionLines.add("          Representante:  " + value +
                             "  " +
                             symTab.getValueByName("REPRESENTANTE_NOM"));
    }
    String str;
    if (null != (str = TextUtil.toDisplayString(symTab.getValueByName("FVENINI")))) {
      selectionLines.add("     Vencimiento Inicio:  " + str);
    }
    if (null != (str = TextUtil.toDisplayString(symTab.getValueByName("FVENFIN")))) {
      selectionLines.add("        Vencimiento Fin:  " + str);
    }
    // Each ticked status adds a leading ", ", and substring(2) then drops the first one. For
    // example, Pendiente and Pagado ticked give ", Pendiente, Pagado", which becomes "Pendiente,
    // Pagado". With none ticked, all four are listed.
    str = "";
    if (symTab.getBooleanByName("PENDIENTE")) {
      str += ", Pendiente";
    }
    if (symTab.getBooleanByName("IMPAGADO")) {
      str += ", Impagado";
    }
    if (symTab.getBooleanByName("REMESADO")) {
      str += ", Remesado";
    }
    if (symTab.getBooleanByName("PAGADO")) {
      str += ", Pagado";
    }
    if (str.length() == 0) {
      str = "Pendiente, Impagado, Remesado, Pagado";
    } else {
      str = str.substring(2);
    }
    selectionLines.add("              Situación:  " + str);
    // A chosen payment form code takes precedence. The payment type checkboxes are listed only
    // when no code is set, using the same comma handling as the status line.
    if (null != (value = symTab.getValueByName("FORMAPAGO"))) {
      selectionLines.add("          Forma de Pago:  " + value +
                             "  " + symTab.getValueByName("FORMAPAGO_NOM"));
    } else {
      str = "";
      if (symTab.getBooleanByName("FPAGT1")) {
        str += ", Giro";
      }
      if (symTab.getBooleanByName("FPAGT2")) {
        str += ", Recibo";
      }
      if (symTab.getBooleanByName("FPAGT3")) {
        str += ", Reposición";
      }
      if (symTab.getBooleanByName("FPAGT4")) {
        str += ", Pagaré";
      }
      if (symTab.getBooleanByName("FPAGT5")) {
        str += ", Contado";
      }
      if (str.length() == 0) {
        str = "Giro, Recibo, Reposición, Pagaré, Contado";
      } else {
        str = str.substring(2);
      }
      selectionLines.add("Tipos de Formas de Pago:  " + str );
    }
    if (null != (value = symTab.getValueByName("ORDENACION"))) {
      String str2;
      if (value.equals("C")) {
        str2 = "Cliente";
      } else if (value.equals("F")) {
        str2 = "Fecha";
      } else {
        throw new AssertionError();
      }
      selectionLines.add("         Ordenación por:  "+str2);
    }
    // These four codes must match the items added in ReceivablesFilterDialog.syncBorder. Any other
    // value throws AssertionError.
    if (null != (value = symTab.getValueByName("GESTIPO"))) {
      String str3;
      if (value.equals("#")) {
        str3 = "Caja";
      } else if (value.equals("B")) {
        str3 = "Banco";
      } else if (value.equals("R")) {
        str3 = "Cobrador";
      } else if (value.equals("A")) {
        str3 = "Reembolso";
      } else {
        throw new AssertionError();
      }
      selectionLines.add("           Tipo Gestión:  "+str3);
    }
    if (null != (value = symTab.getValueByName("GESCODIGO"))) {
      selectionLines.add("                Gestión:  " + value +
                               "  " + symTab.getValueByName("GESNOMBRE"));
    }
    if (null != (str = TextUtil.toDisplayString(symTab.getValueByName("FDOCINI")))) {
      selectionLines.add(" Fecha Documento Inicio:  " + str);
    }
    if (null != (str = TextUtil.toDisplayString(symTab.getValueByName("FDOCFIN")))) {
      selectionLines.add("    Fecha Documento Fin:  " + str);
    }
    if (null != (str = TextUtil.toDisplayString(symTab.getValueByName("FPAGINI")))) {
      selectionLines.add("      Fecha Pago Inicio:  " + str);
    }
    if (null != (str = TextUtil.toDisplayString(symTab.getValueByName("FPAGFIN")))) {
      selectionLines.add("         Fecha Pago Fin:  " + str);
    }
    if (null != (str = TextUtil.toDisplayString(symTab.getValueByName("FIVAINI")))) {
      selectionLines.add("   Fecha Reg.IVA Inicio:  " + str);
    }
    if (null != (str = TextUtil.toDisplayString(symTab.getValueByName("FIVAFIN")))) {
      selectionLines.add("      Fecha Reg.IVA Fin:  " + str);
    }
    if (null != (value = symTab.getValueByName("IMPORTEINI"))) {
      str = new DecimalFormatter(9,2).format(value);
      selectionLines.add("         Importe Inicio:  " + str);
    }
    if (null != (value = symTab.getValueByName("IMPORTEFIN"))) {
      str = new DecimalFormatter(9,2).format(value);
      selectionLines.add("            Importe Fin:  " + str);
    }
  }

  /**
   * Builds the column template that pageAt copies for each page. The order of the column keys
   * captured in headerKeys is taken before TTOTAL and TOTAL are added, so underlineGroup covers
   * only the detail headers. TTOTAL and TOTAL are laid out to end at the right edge of IMPORTE.
   * OBSERV comes after a spacer equal to NOMBRE's x offset. TEXTO carries the selection lines.
   */
  private void buildColumns() {
    TextFormatter accountLookup = new TextFormatter(report.owner.getSummaryLevel());
    DateFormatter dateFormat = new DateFormatter(false);
    table = new ColumnTable(getSize(),FontStyles.VAR_9_SCALED_80);
    table.addColumn("SITUACION","S.","Rem");
    table.addSpacer(4);
    table.addColumn("CLIENTE","",accountLookup);
    table.addSpacer(4);
    table.addColumn("NOMBRE","Cliente",-10);
    table.addSpacer(6);
    table.addColumn("FECHAVEN","Vencim.",dateFormat);
    table.addSpacer(4);
    table.addColumn("DOCUMENTO","Documento",-6);
    table.addSpacer(6);
    table.addColumn("FECHADOC","Fec.Doc.",dateFormat);
    table.addSpacer(4);
    table.addColumn("FECHAPAG","Fec.Pago",dateFormat);
    table.addSpacer(4);
    table.addColumn("F.NOMBRE","Forma Pago",-5);
    table.addSpacer(6);
    table.addColumn("GESTIPO","Tipo","XXX");
    table.addSpacer(4);
    table.addColumn("TG.NOMBREF","Gestión",-5);
    table.addSpacer(6);
    table.addColumn("REMESA","Rem.",new TextFormatter(6));
    table.addSpacer(4);
    table.addColumn("IMPORTE","Importe",new DecimalFormatter(9,2));
    ArrayList headerKeys = table.getColumnOrder();
    table.fitWidth();
    table.underlineGroup(headerKeys);
    table.addColumn("TTOTAL",-1,HAlign.RIGHT);
    table.addSpacerAtEnd();
    table.addColumn("TOTAL",new DecimalFormatter(12,2));
    Rectangle headerRect = table.getColumnBounds("IMPORTE");
    table.layoutColumns(0,headerRect.x + headerRect.width);
    table.addSpacer(table.getColumnBounds("NOMBRE").x);
    table.addColumn("OBSERV",FontStyles.FIX_9);
    table.addSpacer(headerRect.width);
    table.fitWidth();
    table.addColumn("TEXTO",FontStyles.FIX_9);
    table.fitWidth();
  }

  @Override
  public PageFrame pageAt(final int pageNum) {
    PageFrame page = createElement();
    boolean rowsWritten = false;
    ColumnTable table2 = new ColumnTable(table);
    page.addChild(table2);
    while (true) {
      if (table2.getMinX() <= 0 || !query.hasNext() && (observationLines == null || observationLines.isEmpty())) {
        break;
      }
      // Notes left over from the previous row are printed before the next record, even across a
      // page break. Blank lines are skipped while nothing has yet been written on this page.
      if (observationLines != null && ! observationLines.isEmpty()) {
        String line = (String) observationLines.removeFirst();
        if (! rowsWritten && line.length() <= 0) {
          continue;
        }
        rowsWritten = true;
        table2.setColumnValue("OBSERV",(Object) line);
        table2.updateHeights();
        continue;
      }
      if (totalizeBy != null) {
        Object currentGroup = null;
        Object groupKey;
        if (totalizeBy.equals("C")) {
          groupKey = query.get("CLIENTE");
        } else if (totalizeBy.equals("F")) {
          groupKey = query.get("FECHAVEN");
        } else {
          throw new AssertionError();
        }
        // On a key change the group total is printed first, and the loop continues without
        // advancing the query. The same row is then read again with currentGroupKey already equal
        // to its key. For client keys 10, 10, 12: the row with 12 prints the total of the two rows
        // with 10, then is added on the next pass. If there is no room, the key is left unchanged
        // so that the next page retries the break.
        if (currentGroupKey != null && ! currentGroupKey.equals(groupKey)) {
          if (table2.getMinX() < 1) {
            break;
          }
          table2.setColumnValue("TOTAL",groupTotal);
          table2.setColumnValue("TTOTAL",(Object) "Total:");
          table2.layoutAndUnderline("TOTAL","TOTAL");
          groupTotal = AppConstants.CERO;
          rowsWritten = true;
          currentGroupKey = groupKey;
          if (table2.getMinX() > 0) {
            table2.updateHeights();
          }
          continue;
        }
        currentGroupKey = groupKey;
      }
      // The row amount goes into both running totals before the row is laid out, so the group and
      // grand totals include every row that has been printed.
      BigDecimal rowTotal = CollectionsReport.collectedAmount(query);
      grandTotal = grandTotal.add(rowTotal);
      groupTotal = groupTotal.add(rowTotal);
      table2.setColumnValue("SITUACION",(Object) report.statusLabel(query, true));
      table2.setColumnValue("CLIENTE",query.get("CLIENTE"));
      table2.setColumnValue("NOMBRE",query.get("C.NOMBREF"));
      table2.setColumnValue("FECHAVEN",query.get("FECHAVEN"));
      table2.setColumnValue("DOCUMENTO",query.get("DOCUMENTO"));
      table2.setColumnValue("FECHADOC",query.get("FECHADOC"));
      table2.setColumnValue("FECHAPAG",query.get("FECHAPAG"));
      table2.setColumnValue("F.NOMBRE",query.get("F.NOMBRE"));
      table2.setColumnValue("GESTIPO",(Object) CollectionsReport.managementLabel(query, true));
      table2.setColumnValue("TG.NOMBREF",query.get("TG.NOMBREF"));
      table2.setColumnValue("REMESA",query.get("R.REMESA"));
      table2.setColumnValue("IMPORTE",rowTotal);
      table2.layoutAndUnderline("SITUACION","IMPORTE");
      // The row's notes are split into cells for OBSERV and printed on the following passes. This
      // replaces the list, which is empty at this point.
      if (observationLines != null) {
        observationLines = table2.getCells("OBSERV",query.getString("OBSERV"));
      }
      rowsWritten = true;
      query.next();
    }
    // Once the query is exhausted, the trailing items are printed in order: the last group total,
    // then the grand total, then the selection block. Each needs its own amount of room. An item
    // that does not fit stays non-null and waits for the next page.
    if (! query.hasNext()) {
      if (totalizeBy != null && groupTotal != null && table2.getMinX() > 1) {
        table2.setColumnValue("TTOTAL",(Object) "Total:");
        table2.setColumnValue("TOTAL",groupTotal);
        table2.layoutAndUnderline("TOTAL","TOTAL");
        table2.updateHeights();
        groupTotal = null;
        rowsWritten = true;
      }
      if (grandTotal != null && table2.getMinX() > 0) {
        table2.setColumnValue("TTOTAL",(Object) "Total General:");
        table2.setColumnValue("TOTAL",grandTotal);
        table2.layoutAndUnderline("TOTAL","TOTAL");
        grandTotal = null;
        rowsWritten = true;
      }
      // The selection block is printed only when all of its lines fit on this page. Otherwise it
      // moves whole to a later page.
      if (selectionLines != null && table2.getMinX() > selectionLines.size()) {
        table2.updateHeights();
        for (String line : (ArrayList<String>) selectionLines) {
          table2.setColumnValue("TEXTO", (Object) line);
        }
        table2.updateHeights();
        selectionLines = null;
        rowsWritten = true;
      }
    }
    // A page that received nothing returns null rather than an empty page.
    return rowsWritten ? page : null;
  }

}

//end of ReceivablesTotalsReport.java
