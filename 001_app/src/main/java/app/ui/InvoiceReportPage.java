/*
 * Lays out printed pages from one query whose rows are of three kinds: a TIPORET group header, a
 * contact row with CONCOD, and an invoice detail row with ANYO. The constructor builds a column
 * template from the parameters and runs the query through the owner. Each pageAt call copies the
 * template, writes the group label, then consumes rows until room runs out or the next group
 * header appears. The cursor, the per-percent totals, the group label and the pending selection
 * lines persist between calls, so a group or its totals can carry over to the next page.
 */
package app.ui;

import db.jdbc.SQLQuery;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

public class InvoiceReportPage extends PageSource {

    final WithholdingReport owner;

    private SQLQuery query;
    private ColumnTable table;

    private boolean withInvoices;
    private boolean withRetention;
    private boolean withSelection;
    private ArrayList baseColumns;
    private ArrayList invoiceColumns;
    /**
     * Totals per percentage for the current group; TreeMap orders BigDecimal keys with compareTo,
     * so 7.0 and 7.00 share one entry and totals print in ascending percent. Entries are removed
     * as they print.
     */
    private TreeMap totalsByRate = new TreeMap();
    private StringBuilder addressBuffer = new StringBuilder();
    /**
     * Layout of each totals entry, BASE and IMPORTE, filled in the constructor before any entry is
     * created.
     */
    private SQLRowType totalsRowType = new SQLRowType();
    /**
     * Created only when the selection flag is set; lines are removed as they print.
     */
    private LinkedList selectionLines;
    /**
     * Kept between pages so that a group continuing on the next page repeats its label.
     */
    private String retentionLabel;

    InvoiceReportPage(WithholdingReport owner, Rectangle r,
            Connection conn, Row params) {
        super(r);
        this.owner = owner;
        totalsRowType.add("BASE");
        totalsRowType.add("IMPORTE");
        buildColumns(params);
        query = owner.runQuery(conn, params);
    }

    private void buildColumns(Row params) {
        // Retention columns are used only for the IVASOP tax type, the same test InvoiceRowSource
        // applies.
        this.withInvoices = params.getBooleanByName("FACTURAS");
        this.withRetention = "IVASOP".equals(params.getStringByName("TIPOIVA"));
        this.withSelection = params.getBooleanByName("SELECCION");

        DecimalFormatter baseFormat = new DecimalFormatter(10, 2);
        DecimalFormatter percentFormat = new DecimalFormatter(4, 2);
        DecimalFormatter amountFormat = new DecimalFormatter(9, 2);
        ColumnTable columnTable = table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_80);
        if (withRetention) {
            columnTable.addColumn("TIPORET", FontStyles.BOLD_VAR_9);
            columnTable.fitWidth();
            columnTable.addColumn("CONTIP", "T", "M");
            columnTable.addSpacerAtEnd();
        }
        columnTable.addColumn("CONCOD", "Cód.",
                new IntegerFormatter(owner.reportData.getSummaryLevel()));
        columnTable.addSpacerAtEnd();
        columnTable.addColumn("NOMBRE", "Sujeto Pasivo", -4);
        columnTable.addSpacerAtEnd();
        columnTable.addColumn("DOMICILIO", "Domicilio", -7);
        columnTable.addSpacerAtEnd();
        columnTable.addColumn("BASE", "Base", baseFormat);
        columnTable.addSpacerAtEnd();
        columnTable.addColumn("PORCENT", "%", percentFormat);
        columnTable.addSpacerAtEnd();
        columnTable.addColumn("IMPORTE", "Importe", amountFormat);
        // Captured before the optional columns are added, for underlining in addRetentionColumns.
        baseColumns = columnTable.getColumnOrder();
        columnTable.fitWidth();
        Rectangle domicilioBounds = columnTable.getColumnBounds("DOMICILIO");
        // TOTAL is right-aligned to end where DOMICILIO ends, so the Total label sits just before
        // the BASE column.
        columnTable.addColumn("TOTAL", 0,
                domicilioBounds.x + domicilioBounds.width, HAlign.RIGHT);
        if (withInvoices) {
            DateFormatter dateFormat = new DateFormatter();
            // The invoice columns start at the x of NOMBRE, so invoice lines are indented under
            // the name rather than under the code.
            columnTable.addSpacer(columnTable.getColumnBounds("NOMBRE").x);
            columnTable.addColumn("ANYO", "Año", new IntegerFormatter(4));
            columnTable.addSpacerAtEnd();
            columnTable.addColumn("SERIE", "S", "WW");
            columnTable.addSpacerAtEnd();
            columnTable.addColumn("NUMERO", "Nº", new IntegerFormatter(6));
            columnTable.addSpacerAtEnd();
            columnTable.addColumn("FECHAREG", "Fecha Reg.", dateFormat);
            columnTable.addSpacerAtEnd();
            columnTable.addColumn("DOCUMENTO", "Documento");
            columnTable.addSpacerAtEnd();
            columnTable.addColumn("FECHADOC", "Fecha Doc.", dateFormat);
            // Captured before the F. columns are added; addDetailRows fills the names held here
            // from query columns with the same name.
            invoiceColumns = columnTable.getColumnOrder();
            String prefix = "F.";
            columnTable.addSpacerAtEnd();
            columnTable.addColumn(prefix + "BASE", "Base", baseFormat);
            columnTable.addSpacerAtEnd();
            columnTable.addColumn(prefix + "PORCENT", "%", percentFormat);
            columnTable.addSpacerAtEnd();
            columnTable.addColumn(prefix + "IMPORTE", "Importe", amountFormat);
            columnTable.fitWidth();
        }
        if (withSelection) {
            columnTable.addColumn("SELECCION", FontStyles.FIX_9);
            columnTable.fitWidth();
            selectionLines = new LinkedList();
            // Each label is padded to 18 characters plus two spaces so the values line up; for
            // example, eight spaces before Fecha Fin: make 18.
            if (params.getValueByName("FECHAINI") != null) {
                addSelectionLine(
                        "     Fecha Inicio:  "
                        + params.getDate("FECHAINI").getDMY());
            }
            if (params.getValueByName("FECHAFIN") != null) {
                addSelectionLine(
                        "        Fecha Fin:  "
                        + params.getDate("FECHAFIN").getDMY());
            }
            // The subject type line is added only for IVASOP, and any CONTIP other than P or A
            // throws.
            if (params.getValueByName("CONTIP") != null
                    && "IVASOP".equals(params.getValueByName("TIPOIVA"))) {
                if ("P".equals(params.getStringByName("CONTIP"))) {
                    addSelectionLine("      Tipo Sujeto:  Proveedor");
                } else if ("A".equals(params.getStringByName("CONTIP"))) {
                    addSelectionLine("      Tipo Sujeto:  Acreedor");
                } else {
                    throw new AssertionError();
                }
            }
            if (params.getValueByName("CONCOD") != null) {
                addSelectionLine(
                        "    Sujeto Pasivo:  "
                        + params.getValueByName("CONCOD") + "  :  " + params.getValueByName("S.NOMBRE"));
            }
            if (params.getValueByName("TIPORET") != null) {
                addSelectionLine(
                        "Tipo de Retención:  "
                        + params.getValueByName("TIPORET") + "  :  " + params.getValueByName("T.NOMBRE"));
            }
        }
    }

    private void addSelectionLine(String s) {
        // The first line added also inserts a blank line and the heading, so the list stays empty,
        // and nothing prints, when no criterion was set.
        if (selectionLines.isEmpty()) {
            selectionLines.add("");
            selectionLines.add("SELECCIÓN:");
        }
        selectionLines.add(s);
    }

    private void addRetentionColumns(ColumnTable columnTable) {
        if (withRetention) {
            // A new label is read only after the previous group's totals have all printed, and the
            // header row is consumed here so pageAt starts on the group's first contact. While
            // totals remain, the header stays unread, the loop in pageAt stops at it at once and
            // only the remaining totals print.
            if (totalsByRate.isEmpty() && query.hasNext()
                    && query.get("TIPORET") != null) {
                String name = query.getString("NOMBRE");
                if (name == null) {
                    retentionLabel = "TIPO DE RETENCIÓN NO ASIGNADO";
                } else {
                    retentionLabel = query.get("TIPORET") + "  :  " + name;
                }
                query.next();
            }
            // Without a new header this repeats the label of the group continued from the previous
            // page.
            columnTable.setColumnValue("TIPORET", retentionLabel);
            columnTable.updateHeights();
            columnTable.updateHeights();
        }
        columnTable.underlineGroup(baseColumns);
        if (withInvoices) {
            columnTable.underlineGroup(invoiceColumns);
        }
    }

    // Prints the accumulated totals per percentage, as far as they fit
    private void addTotalRows(ColumnTable columnTable) {
        if (!totalsByRate.isEmpty()) {
            // No room at all, so the totals stay in the map for the next page.
            if (columnTable.getMinX() == 0) {
                return;
            }
            columnTable.underlineAllColumns();
            // The separator line itself may have used the last of the room.
            if (columnTable.getMinX() == 0) {
                return;
            }
            // The label appears only beside the first totals line on this page.
            columnTable.setColumnValue("TOTAL", "Total:");
            // Lowest percent first: with totals for 4 and 21 percent and room for one line, the 4
            // percent line prints and 21 waits for the next page, where the unread group header
            // makes pageAt print only that total.
            while (columnTable.getMinX() > 0 && !totalsByRate.isEmpty()) {
                BigDecimal percent = (BigDecimal) totalsByRate.firstKey();
                SQLRow totals = (SQLRow) totalsByRate.remove(percent);
                columnTable.setColumnValue("BASE", totals.get("BASE"));
                columnTable.setColumnValue("PORCENT", percent);
                columnTable.setColumnValue("IMPORTE", totals.get("IMPORTE"));
                columnTable.layoutAndUnderline("BASE", "IMPORTE");
            }
        }
    }

    /**
     * Counts the lines a contact block needs so addInvoiceRow can check room before writing it.
     * The name side has the fiscal name plus trade name and tax id when present, and the address
     * side has up to three lines. One more line is added, plus another with invoice detail: trade
     * name and tax id set, with only DOMICILIO and PAIS, gives max(3, 2) + 1 = 4, or 5 with
     * invoices.
     */
    private int countRowsPerInvoice() {
        int columns1 = 1;
        int columns2 = 0;
        if (query.get("NOMBREC") != null) {
            columns1++;
        }
        if (query.get("DNICIF") != null) {
            columns1++;
        }

        if ((query.get("DOMICILIO") != null) || query.get("DOMICILIO2") != null) {
            columns2++;
        }
        if (query.get("CPOSTAL") != null || query.get("POBLACION") != null
                || query.get("PROVINCIA") != null) {
            columns2++;
        }
        if (query.get("PAIS") != null) {
            columns2++;
        }
        int rows = 1 + Math.max(columns1, columns2);
        if (withInvoices) {
            rows++;
        }
        return rows;
    }

    private boolean addInvoiceRow(ColumnTable columnTable) {
        // Too little room: returns false without writing or accumulating, and pageAt leaves the
        // cursor on this row so the whole block starts the next page.
        if (columnTable.getMinX() < countRowsPerInvoice()) {
            return false;
        }
        BigDecimal base = query.getBigDecimal("BASE");
        BigDecimal percent = query.getBigDecimal("PORCENT");
        BigDecimal amount = query.getBigDecimal("IMPORTE");
        // Totals are added before the cells are written; a percent seen for the first time gets a
        // new SQLRow holding this row's amounts.
        SQLRow totals = (SQLRow) totalsByRate.get(percent);
        if (totals == null) {
            totals = new SQLRow(totalsRowType);
            totals.set("BASE", base);
            totals.set("IMPORTE", amount);
            totalsByRate.put(percent, totals);
        } else {
            totals.set("BASE", totals.getBigDecimal("BASE").add(base));
            totals.set("IMPORTE", totals.getBigDecimal("IMPORTE").add(amount));
        }
        if (withRetention) {
            columnTable.setColumnValue("CONTIP", query.get("CONTIP"));
        }
        columnTable.setColumnValue("CONCOD", query.get("CONCOD"));
        columnTable.setColumnValue("NOMBRE", query.get("NOMBREF"));
        columnTable.setColumnValue("BASE", query.get("BASE"));
        columnTable.setColumnValue("PORCENT", query.get("PORCENT"));
        columnTable.setColumnValue("IMPORTE", query.get("IMPORTE"));

        Object obj;
        // NOMBRE receives up to three values in turn, fiscal name, trade name and tax id, matching
        // the name-side count in countRowsPerInvoice.
        if ((obj = query.get("NOMBREC")) != null) {
            columnTable.setColumnValue("NOMBRE", obj);
        }
        if ((obj = query.get("DNICIF")) != null) {
            columnTable.setColumnValue("NOMBRE", obj);
        }

        // The address goes out as up to three values: street parts, then town parts, then country;
        // for example, CPOSTAL 28001, POBLACION Madrid and PROVINCIA Madrid give "28001  Madrid  -
        // Madrid".
        addressBuffer.setLength(0);
        if ((obj = query.get("DOMICILIO")) != null) {
            addressBuffer.append(obj + "  ");
        }
        if ((obj = query.get("DOMICILIO2")) != null) {
            addressBuffer.append(obj);
        }
        if (addressBuffer.length() > 0) {
            columnTable.setColumnValue("DOMICILIO", addressBuffer.toString());
        }
        addressBuffer.setLength(0);
        if ((obj = query.get("CPOSTAL")) != null) {
            addressBuffer.append(obj + "  ");
        }
        if ((obj = query.get("POBLACION")) != null) {
            addressBuffer.append(obj + "  ");
        }
        if ((obj = query.get("PROVINCIA")) != null) {
            addressBuffer.append("-  " + obj);
        }
        if (addressBuffer.length() > 0) {
            columnTable.setColumnValue("DOMICILIO", addressBuffer.toString());
        }
        if ((obj = query.get("PAIS")) != null) {
            columnTable.setColumnValue("DOMICILIO", obj);
        }
        // With invoice detail, a line under NOMBRE through IMPORTE separates the contact from its
        // invoice lines.
        if (withInvoices) {
            columnTable.layoutAndUnderline("NOMBRE", "IMPORTE");
        } else {
            columnTable.updateHeights();
        }
        return true;
    }

    private void addDetailRows(ColumnTable columnTable) {
        // Relies on invoiceColumns, which buildColumns sets only when invoice detail is on.
        for (String name : (ArrayList<String>) invoiceColumns) {
            columnTable.setColumnValue(name, query.get(name));
        }
        for (String name : new String[]{"BASE", "PORCENT", "IMPORTE"}) {
            columnTable.setColumnValue("F." + name, query.get(name));
        }
        columnTable.layoutAndUnderline("NOMBRE", "IMPORTE");
    }

    private void addSelectionLines(ColumnTable columnTable) {
        // All or nothing: unless every remaining line fits, none prints and the list waits for the
        // next page.
        if (columnTable.getMinX() < selectionLines.size()) {
            return;
        }
        while (columnTable.getMinX() > 0 && !selectionLines.isEmpty()) {
            columnTable.setColumnValue("SELECCION", selectionLines.removeFirst());
            columnTable.updateHeights();
        }
    }

    @Override
    public PageFrame pageAt(int pageIndex) {
        PageFrame page = createElement();
        ColumnTable columnTable = new ColumnTable(table);
        page.addChild(columnTable);
        addRetentionColumns(columnTable);
        // Room left after the header; if it never drops below this, the page is returned as null.
        int minSpace = columnTable.getMinX();
        // The loop stops at the next group header, so each group starts on a new page.
        while (query.hasNext() && columnTable.getMinX() > 0
                && query.get("TIPORET") == null) {
            if (query.get("CONCOD") != null) {
                // Underlines between contact blocks but not under the first block on the page.
                if (columnTable.getMinX() < minSpace) {
                    columnTable.underlineAllColumns();
                }
                if (!addInvoiceRow(columnTable)) {
                    break;
                }
            } else {
                // A row without CONCOD must be an invoice detail row with ANYO.
                if (query.get("ANYO") == null) {
                    throw new AssertionError();
                }
                addDetailRows(columnTable);
            }
            query.next();
        }
        // Totals print at the end of a group, when the query is exhausted or the next header is
        // reached.
        if (!query.hasNext() || query.get("TIPORET") != null) {
            addTotalRows(columnTable);
        }
        if (!query.hasNext() && withSelection) {
            addSelectionLines(columnTable);
        }
        return (columnTable.getMinX() < minSpace) ? page : null;
    }
}
