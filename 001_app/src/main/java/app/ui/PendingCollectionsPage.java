/*
 * Prints the pending-collections listing page by page from one query built by the owner. The
 * constructor reads the selection row once to fix the columns, ordering, totalizing and which
 * optional blocks are printed. Each pageAt call copies the template table and keeps consuming the
 * same query, observation lines and running totals, so calls must come in page order. Records are
 * grouped by client or by due date, with optional subtotals. After the last record, the final
 * subtotal, the grand total and the selection summary each print once, possibly on a later page
 * than the last record.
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

class PendingCollectionsPage
        extends PageSource
{
    private SQLQuery dataQuery;
    private ColumnTable tableWriter;
    private String orderField;
    private boolean showPhone;
    private boolean totalize;
    private ArrayList selectionLines;
    /**
     * Non-null only when notes are requested; it holds the lines of the last record's notes that
     * are still to be printed.
     */
    private LinkedList observationLines;
    /**
     * Key of the group being printed, either the client or the due date; null before the first
     * record.
     */
    private Object currentGroup;
    /**
     * subtotal and grandTotal are set to null once printed, which stops later pageAt calls from
     * printing them again.
     */
    private BigDecimal subtotal = AppConstants.CERO;
    private BigDecimal grandTotal = AppConstants.CERO;
    final PendingCollectionsListing owner;

    PendingCollectionsPage(PendingCollectionsListing owner_,
                      Rectangle rectangle, Connection con, Row row)
            throws SQLException
    {
        super(rectangle);
        owner=owner_;
        totalize=row.getBooleanByName("TOTALIZAR");
        orderField=row.getStringByName("ORDENACION");
        if (row.getBooleanByName("SELECCION")) {
            addSelectionLines(row);
        }
        if (row.getBooleanByName("OBSERV")) {
            observationLines=new LinkedList();
        }
        configureColumns(row);
        dataQuery=owner.buildQuery(con,row);
    }

    private void addSelectionLines(Row row)
    {
        selectionLines=new ArrayList();
        // Every label below is padded to the width of "Tipos de Formas de Pago:" (24 characters),
        // so the colons line up.
        selectionLines.add("SELECCIÓN:");
        selectionLines.add("");
        Object code;
        if (null!=(code=row.getValueByName("CLIENTE"))) {
            selectionLines.add("                Cliente:  "+code+
                    "  "+row.getValueByName("CLIENTE_NOM"));
        }
        Object agentCode;
        if (null!=(agentCode=row.getValueByName("REPRESENTANTE"))) {
            selectionLines.add("          Representante:  "+agentCode+
                    "  "+row.getValueByName("REPRESENTANTE_NOM"));
        }
        String date;
        if (null!=(date=TextUtil.toDisplayString(row.getValueByName("FECHAINI")))) {
            selectionLines.add("     Vencimiento Inicio:  "+date);
        }
        if (null!=(date=TextUtil.toDisplayString(row.getValueByName("FECHAFIN")))) {
            selectionLines.add("        Vencimiento Fin:  "+date);
        }
        Object choice=row.getValueByName("SITUACION");
        String situationLabel;
        // Example: SITUACION "I" with RECIBIDO false gives "Impagado. No Recibido Cheque o
        // Pagaré"; a null RECIBIDO adds nothing.
        if (null==choice) {
            situationLabel="Pendiente e Impagado";
        } else {
            if (choice.equals("P")) {
                situationLabel="Pendiente";
            } else if (choice.equals("I")) {
                situationLabel="Impagado";
            } else {
                // Only the codes offered by PendingCollectionsListingDialog are accepted.
                throw new AssertionError();
            }
        }
        Boolean checkbox=(Boolean)row.getValueByName("RECIBIDO");
        if (null!=checkbox) {
            situationLabel+=(". ");
            if (!checkbox)  {
                situationLabel+=("No ");
            }
            situationLabel+=("Recibido Cheque o Pagaré");
        }
        selectionLines.add("              Situación:  "+situationLabel);
        // A specific payment form replaces the type list. Otherwise each checked type adds ",
        // Name" and substring(2) drops the first separator, so FPAGT2 and FPAGT4 give "Recibo,
        // Pagaré". With none checked, all five are listed.
        if (null!=(code=row.getValueByName("FORMAPAGO"))) {
            selectionLines.add("          Forma de Pago:  "+code+
                    "  "+row.getValueByName("FORMAPAGO_NOM"));
        } else {
            String types="";
            if (row.getBooleanByName("FPAGT1")) {
                types+=(", Giro");
            }
            if (row.getBooleanByName("FPAGT2")) {
                types+=(", Recibo");
            }
            if (row.getBooleanByName("FPAGT3")) {
                types+=(", Reposición");
            }
            if (row.getBooleanByName("FPAGT4")) {
                types+=(", Pagaré");
            }
            if (row.getBooleanByName("FPAGT5")) {
                types+=(", Contado");
            }
            if (0==types.length()) {
                types="Giro, Recibo, Reposición, Pagaré, Contado";
            } else {
                types=types.substring(2);
            }
            selectionLines.add("Tipos de Formas de Pago:  "+types);
        }
        if (null!=(code=row.getValueByName("ORDENACION"))) {
            String ordering;
            if (code.equals("C")) {
                ordering="Cliente";
            } else if (code.equals("F")) {
                ordering="Fecha";
            } else {
                throw new AssertionError();
            }
            selectionLines.add("         Ordenación por:  "+ordering);
        }
        // Caja is stored as "#", so the management type still prints when Caja is chosen even
        // though the dialog clears GESCODIGO then.
        if (null!=(code=row.getValueByName("GESTIPO"))) {
            String managementType;
            if (code.equals("#")) {
                managementType="Caja";
            } else if (code.equals("B")) {
                managementType="Banco";
            } else if (code.equals("R")) {
                managementType="Cobrador";
            } else if (code.equals("A")) {
                managementType="Reembolso";
            } else {
                throw new AssertionError();
            }
            selectionLines.add("           Tipo Gestión:  "+managementType);
        }
        if (null!=(code=row.getValueByName("GESCODIGO"))) {
            selectionLines.add("                Gestión:  "+code+
                    "  "+row.getValueByName("GESNOMBRE"));
        }
    }

    private void configureColumns(Row row)
    {
        // showPhone also picks the font: without the phone column, the VAR_9_SCALED_80 style is
        // used.
        showPhone=row.getBooleanByName("TELEFONO");
        TextFormatter accountLookup=new TextFormatter(owner.owner.getSummaryLevel());
        DateFormatter dateFormat=new DateFormatter(false);
        ColumnTable table=new ColumnTable(getSize(),
                showPhone ? FontStyles.VAR_9 : FontStyles.VAR_9_SCALED_80);
        tableWriter=table;
        table.addColumn("CLIENTE","",accountLookup);
        table.addSpacerAtEnd();
        table.addColumn("NOMBRE","Cliente",-15);
        table.addSpacerAtEnd();
        if (showPhone) {
            table.addColumn("TELEFONO","Teléfono","123456789012345");
            table.addSpacerAtEnd();
        }
        table.addColumn("FECHAVEN","Vencim.",dateFormat);
        table.addSpacerAtEnd();
        table.addColumn("DOCUMENTO","Documento",-5);
        table.addSpacerAtEnd();
        table.addColumn("FECHADOC","F.Doc.",dateFormat);
        table.addSpacerAtEnd();
        table.addColumn("FORMAPAGO","",new TextFormatter(2));
        table.addSpacerAtEnd();
        table.addColumn("F.NOMBRE","Forma Pago",-5);
        table.addSpacerAtEnd();
        table.addColumn("GESTIPO","Tipo","XXX");
        table.addSpacerAtEnd();
        table.addColumn("TG.NOMBREF","Gestión",-5);
        table.addSpacerAtEnd();
        table.addColumn("IMPORTE","Importe",new DecimalFormatter(9,2));
        table.addSpacerAtEnd();
        table.addColumn("IMPAGASTO","Im","W");
        table.addSpacer(4);
        table.addColumn("RECIBIDO","R","X");
        // left captures the detail columns, CLIENTE through RECIBIDO, before the total columns are
        // added, and only that group is underlined.
        ArrayList left=table.getColumnOrder();
        table.fitWidth();
        table.underlineGroup(left);
        table.addColumn("TTOTAL",-1, HAlign.RIGHT);
        table.addSpacerAtEnd();
        table.addColumn("TOTAL",new DecimalFormatter(12,2));
        // TTOTAL and TOTAL are laid out against the right edge of IMPORTE, so the total figures
        // end under the amounts they sum.
        java.awt.Rectangle bounds=table.getColumnBounds("IMPORTE");
        table.layoutColumns(0,bounds.x+bounds.width);
        // OBSERV starts at the x of NOMBRE, and the spacer after it spans from the left edge of
        // IMPORTE to the right edge of RECIBIDO.
        table.addSpacer(table.getColumnBounds("NOMBRE").x);
        table.addColumn("OBSERV", FontStyles.FIX_9);
        bounds=table.getColumnBounds("RECIBIDO");
        table.addSpacer(bounds.x-table.getColumnBounds("IMPORTE").x+bounds.width);
        table.fitWidth();
        table.addColumn("TEXTO", FontStyles.FIX_9);
        table.fitWidth();
    }

    @Override
    public PageFrame pageAt(int pageIndex)
    {
        BigDecimal amount;
        boolean used=false;
        PageFrame content=createElement();
        ColumnTable table=new ColumnTable(tableWriter);
        content.addChild(table);
        // The loop runs while the table has room and either records or pending observation lines
        // remain; pending lines always print before the next record.
        while ((table.getMinX()>0) && (dataQuery.hasNext() || ((null!=observationLines) && !observationLines.isEmpty()))) {
            if ((null!=observationLines) && !observationLines.isEmpty()) {
                String line=(String)observationLines.removeFirst();
                // Empty observation lines are dropped at the top of a page, before anything else
                // has been placed on it.
                if (used || (line.length()>0)) {
                    used=true;
                    table.setColumnValue("OBSERV",line);
                    table.updateHeights();
                }
                continue;
            }
            Object group=null;
            Object currentText;
            if (orderField.equals("C")) {
                currentText=dataQuery.get("CLIENTE");
            } else if (orderField.equals("F")) {
                currentText=dataQuery.get("FECHAVEN");
            } else {
                throw new AssertionError();
            }
            // A change of group key emits the break and continues without consuming the record.
            // currentGroup is updated, so the next iteration prints that record. Example: clients
            // 10, 10, 12 print two rows, then "Total:" with their sum and an updateHeights call,
            // then client 12.
            if ((null!=this.currentGroup) &&
                    !this.currentGroup.equals(currentText)) {
                if (totalize) {
                    // Breaking here leaves currentGroup unchanged, so the next page repeats this
                    // group break before printing the record.
                    if ( table.getMinX()<1) {
                        break; // No room left for the subtotal line
                    }
                    table.setColumnValue("TOTAL",subtotal);
                    table.setColumnValue("TTOTAL","Total:");
                    table.layoutAndUnderline("TOTAL","TOTAL");
                }
                subtotal=AppConstants.CERO;
                used=true;
                this.currentGroup=currentText;
                if (table.getMinX()>0) {
                    table.updateHeights();
                }
                continue;
            }
            this.currentGroup=currentText;
            // Each record adds its collected amount to both the group subtotal and the grand total
            // before it is printed.
            amount=CollectionsReport.collectedAmount(dataQuery);
            grandTotal=grandTotal.add(amount);
            subtotal=subtotal.add(amount);
            table.setColumnValue("CLIENTE",dataQuery.get("CLIENTE"));
            table.setColumnValue("NOMBRE",dataQuery.get("C.NOMBREF"));
            if (showPhone) {
                table.setColumnValue("TELEFONO",dataQuery.get("C.TELEFONO1"));
            }
            table.setColumnValue("FECHAVEN",dataQuery.get("FECHAVEN"));
            table.setColumnValue("DOCUMENTO",dataQuery.get("DOCUMENTO"));
            table.setColumnValue("FECHADOC",dataQuery.get("FECHADOC"));
            table.setColumnValue("FORMAPAGO",dataQuery.get("FORMAPAGO"));
            table.setColumnValue("F.NOMBRE",dataQuery.get("F.NOMBRE"));
            table.setColumnValue("GESTIPO",CollectionsReport.managementLabel(dataQuery,true));
            table.setColumnValue("TG.NOMBREF",dataQuery.get("TG.NOMBREF"));
            table.setColumnValue("IMPORTE",amount);
            table.setColumnValue("IMPAGASTO",owner.getSituation(dataQuery));
            table.setColumnValue("RECIBIDO",dataQuery.getBoolean("RECIBIDO") ? "X" : null);
            table.layoutAndUnderline("CLIENTE","RECIBIDO");
            if (null!=observationLines) {
                // The lines table.getCells returns for this record's OBSERV text replace the list
                // and are printed on the following iterations.
                observationLines=table.getCells("OBSERV",dataQuery.getString("OBSERV"));
            }
            used=true;
            dataQuery.next();
        }
        // The trailing blocks print only once the query is exhausted, and only with room left.
        // getMinX must exceed 1 for a total, and must exceed the line count for the selection
        // block. Whatever does not fit waits for the next call.
        if (!dataQuery.hasNext()) {
            // The final subtotal prints only when totalizing; without totalizing, one extra
            // updateHeights call comes before the grand total instead.
            if (totalize && (null!=subtotal) &&
                    (table.getMinX()>1)) {
                table.setColumnValue("TTOTAL","Total:");
                table.setColumnValue("TOTAL",subtotal);
                table.layoutAndUnderline("TOTAL","TOTAL");
                table.updateHeights();
                subtotal=null;
                used=true;
            }
            if ((null!=grandTotal) && (table.getMinX()>1)) {
                if (!totalize) {
                    table.updateHeights();
                }
                table.setColumnValue("TTOTAL","Total General:");
                table.setColumnValue("TOTAL",grandTotal);
                table.layoutAndUnderline("TOTAL","TOTAL");
                grandTotal=null;
                used=true;
            }
            if ((null!=selectionLines) &&
                    (table.getMinX()>selectionLines.size())) {
                table.updateHeights();
                for (String line : (ArrayList<String>) selectionLines) {
                    table.setColumnValue("TEXTO",line);
                }
                table.updateHeights();
                selectionLines=null;
                used=true;
            }
        }
        // null is returned when this call placed nothing.
        if (used) {
            return content;
        }
        return null;
    }
}
