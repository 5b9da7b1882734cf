/*
 * Builds the pages of an alphabetic list for an AlphabeticListReport. The constructor runs one
 * query over the report's table, sorted by name then code or by code alone, with optional INICIO
 * and FIN code bounds. Each pageAt call then lays the next rows side by side in up to
 * report.nameLength columns. Every column is a copy of one template row built on first use. The
 * query cursor is shared by all pageAt calls and only moves forward, so pages have to be requested
 * in order.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.TextUtil;

class AlphabeticListPage extends PageSource {

  SQLQuery query;
  ColumnTable templateRow;
  ArrayList templateColumns;
  final AlphabeticListReport report;

  AlphabeticListPage(AlphabeticListReport report, Rectangle bounds, Connection c, Row params) {
    super(bounds);
    this.report = report;

    // ALFABETICO true sorts by "NOMBRE,CODIGO"; false sorts by "CODIGO" only.
    String order =
      params.getBooleanByName("ALFABETICO")
      ? "NOMBRE,CODIGO" : "CODIGO";

    ArrayList conditions = new ArrayList();
    int col = 1;

    if (!params.isNullByName("INICIO")) {
      conditions.add("CODIGO>?");
    }
    if (!params.isNullByName("FIN")) {
      conditions.add("CODIGO<?");
    }
    // The bound conditions follow the order list after " INDEX ", INICIO first, so their
    // placeholders line up with the set calls below.
    if (conditions.size() > 0) {
      order += " INDEX " + TextUtil.joinCsv(conditions);
    }

    query = new SQLQuery(c,
      "SELECT CODIGO,NOMBRE FROM " + report.tableName + " ORDER BY " + order);
    // col numbers placeholders from 1, so when only FIN is given its value fills placeholder 1.
    if (!params.isNullByName("INICIO")) {
      query.set(col++, params.getValueByName("INICIO"));
    }
    if (!params.isNullByName("FIN")) {
      query.set(col++, params.getValueByName("FIN"));
    }
    query.run();
  }

  ColumnTable createRow(int cursor) {
    Dimension dim = getSize();
    // The page width is split into nameLength columns that share 90% of it, and the rest becomes
    // the gaps: width 1000 and nameLength 3 give ctxWidth 9000/30 = 300 and gap (1000 - 900) / 2 =
    // 50.
    int ctxWidth = dim.width * 9 / (10 * report.nameLength),
      gap = (dim.width - ctxWidth * report.nameLength) / (report.nameLength - 1);
    if (templateRow == null) {
      Dimension size = new Dimension(ctxWidth, dim.height);
      templateRow = new ColumnTable(size, FontStyles.VAR_9);
      templateRow.addColumn("CODIGO", report.codeAlign, "Código", report.codeFormat);
      templateRow.addSpacerAtEnd();
      templateRow.addColumn("NOMBRE", report.nameAlign, "Nombre", -1);
      templateColumns = templateRow.getColumnOrder();
      templateRow.fitWidth();
      templateRow.underlineGroup(templateColumns);
    }
    ColumnTable row = new ColumnTable(templateRow);
    // Column cursor starts at cursor * (ctxWidth + gap), so with the numbers above column 2 starts
    // at x 700.
    row.getBounds().x = cursor * (ctxWidth + gap);
    return row;
  }

  @Override
  public PageFrame pageAt(int pageIndex) {
    PageFrame page = createElement();
    boolean done = false;

    // done becomes true only once a row is filled, so a page on which no row was placed comes back
    // as null.
    for (int cursor = 0; cursor < report.nameLength && query.hasNext(); ++cursor) {
      ColumnTable row = createRow(cursor);
      page.addChild(row);
      while (row.getMinX() > 0 && query.hasNext()) {
        done = true;
        report.fillCells(query, templateColumns, row);
        query.next();
      }
    }
    return done ? page : null;
  }
}
