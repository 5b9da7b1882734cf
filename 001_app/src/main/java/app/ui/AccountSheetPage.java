/*
 * Produces one printed page per account from CUENTAS. Each page shows the account's code and name,
 * a grid of fourteen period rows with movements and running balance, the totals, the prior-year
 * figures, and the account's observation text. The constructor builds the column template once and
 * runs the filtered query. pageAt builds a table from the template for each page, reads the
 * current query row and advances the query only at the end. Observation lines that do not fit are
 * kept in pendingObservations and written first on the next call, so pages must be requested in
 * order.
 */
package app.ui;

import db.jdbc.SQLQuery;
import lib.util.TextUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class AccountSheetPage extends PageSource
{
    /**
     * The query is opened in the constructor and read one row per account page.
     */
    private SQLQuery query;
    /**
     * This template is filled once by buildColumns, and each call to pageAt builds its own
     * ColumnTable from it.
     */
    private ColumnTable layout;
    // observation lines that did not fit on the previous page
    private LinkedList pendingObservations = new LinkedList();
    /**
     * Gives access to session, which supplies the date printed on each period row.
     */
    final AccountSheetListing owner;

    AccountSheetPage
    (
        AccountSheetListing jobSheet, 
        Rectangle bounds, Connection conn, Row parms
    )
    {
        super(bounds);

        owner = jobSheet;

        buildColumns();

        // Conditions are added in the order NIVEL, DESDE, HASTA, and the parameters bound below
        // follow the same order. Positions 1 to 3 only line up while both orders match.
        ArrayList conditions = new ArrayList();
        String order = "CODIGO";

        // A level filter puts NIVEL first in the ordering. For example, NIVEL=2 with DESDE set
        // gives ORDER BY NIVEL,CODIGO INDEX NIVEL=?,CODIGO>?, with parameter 1 the level and
        // parameter 2 the start code.
        if (!parms.isNullByName("NIVEL"))
        {
            order = "NIVEL," + order;
            conditions.add("NIVEL=?");
        }

        // DESDE and HASTA are compared with the account CODIGO using strict bounds.
        if (!parms.isNullByName("DESDE"))
            conditions.add("CODIGO>?");

        if (!parms.isNullByName("HASTA"))
            conditions.add("CODIGO<?");

        // Filters go after the ORDER BY list with the INDEX keyword instead of a WHERE clause.
        // With no filters the query lists every account by CODIGO.
        if (conditions.size() > 0)
            order += " INDEX " + TextUtil.joinCsv(conditions);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT CODIGO,NOMBRE,OBSERV");
        // Selects the pairs DEBE0/HABER0 through DEBE13/HABER13, which pageAt reads back by the
        // same generated names.
        for (int i = 0; i < 14; i++) 
            sb.append(",DEBE" + i + ",HABER" + i);
        sb.append(",DEBEANT,HABERANT");

        sb.append(" FROM CUENTAS ORDER BY " + order);

        query = new SQLQuery(conn, sb.toString());

        int i = 1;
        if (!parms.isNullByName("NIVEL"))
            query.set(i++, parms.getValueByName("NIVEL"));
        if (!parms.isNullByName("DESDE"))
            query.set(i++, parms.getValueByName("DESDE"));
        if (!parms.isNullByName("HASTA"))
            query.set(i++, parms.getValueByName("HASTA"));

        query.run();
    }

    /**
     * Columns 0 to 5 are one-unit gutters at whose x positions pageAt draws the vertical rules,
     * with the five data columns between them. Once fitWidth has fixed positions, heading and
     * spanning columns are placed by copying x and width. A spanning width is the end of the last
     * column minus the start of the first: with DEBE.x=100, HABER.x=220 and HABER width 60, SUMAS
     * gets width 180.
     */
    void buildColumns ()
    {
        Dimension bounds = getSize();
        DecimalFormatter format = new DecimalFormatter(15, 2);

        layout = new ColumnTable(bounds, FontStyles.VAR_9);

        layout.addSpacer(-1);
        layout.addColumn("0", 1);
        layout.addSpacer(4);
        layout.addColumn("FECHA", new DateFormatter());
        layout.addSpacer(4);
        layout.addColumn("1", 1);
        layout.addSpacer(4);
        layout.addColumn("DEBE", format);
        layout.addSpacer(4);
        layout.addColumn("2", 1);
        layout.addSpacer(4);
        layout.addColumn("HABER", format);
        layout.addSpacer(4);
        layout.addColumn("3", 1);
        layout.addSpacer(4);
        layout.addColumn("SDEU", format);
        layout.addSpacer(4);
        layout.addColumn("4", 1);
        layout.addSpacer(4);
        layout.addColumn("SACRE", format);
        layout.addSpacer(4);
        layout.addColumn("5", 1);
        layout.addSpacer(-1);

        // This must run before the getColumnBounds calls below, which read the fitted positions.
        layout.fitWidth();

        Rectangle colBounds = layout.getColumnBounds("FECHA");
        layout.addColumn("TFECHA", colBounds.x, colBounds.width, HAlign.CENTER);

        colBounds = layout.getColumnBounds("DEBE");
        layout.addColumn("TDEBE", colBounds.x, colBounds.width, HAlign.CENTER);

        colBounds = layout.getColumnBounds("HABER");
        layout.addColumn("THABER", colBounds.x, colBounds.width, HAlign.CENTER);

        layout.addColumn("SUMAS", layout.getColumnBounds("DEBE").x,
                                  layout.getColumnBounds("HABER").x +
                                  layout.getColumnBounds("HABER").width -
                                  layout.getColumnBounds("DEBE").x,
                                  HAlign.CENTER);

        colBounds = layout.getColumnBounds("SDEU");
        layout.addColumn("TSDEU", colBounds.x, colBounds.width, HAlign.CENTER);

        colBounds = layout.getColumnBounds("SACRE");
        layout.addColumn("TSACRE", colBounds.x, colBounds.width, HAlign.CENTER);

        layout.addColumn("SALDOS", layout.getColumnBounds("SDEU").x,
                                   layout.getColumnBounds("SACRE").x +
                                   layout.getColumnBounds("SACRE").width -
                                   layout.getColumnBounds("SDEU").x,
                                   HAlign.CENTER);

        // TITULO runs from gutter 0 to the end of gutter 1 and holds the right-aligned labels.
        // TEXTO runs from gutter 1 to the right edge and holds the values beside those labels.
        layout.addColumn("TITULO", layout.getColumnBounds("0").x,
                                   layout.getColumnBounds("1").x +
                                   layout.getColumnBounds("1").width -
                                   layout.getColumnBounds("0").x,
                                   HAlign.RIGHT);

        layout.addColumn("TEXTO", layout.getColumnBounds("1").x, 
                                  layout.getColumnBounds("5").x +
                                  layout.getColumnBounds("5").width -
                                  layout.getColumnBounds("1").x);

        // OBSERV covers the full width in the fixed-width font, and pageAt feeds it the lines that
        // getCells splits from the observation text.
        layout.addColumn("OBSERV", FontStyles.FIX_9, layout.getColumnBounds("0").x,
                                   layout.getColumnBounds("5").x +
                                   layout.getColumnBounds("5").width -
                                   layout.getColumnBounds("0").x);
    }

    /**
     * Returns null only when no pending observation line was written and the query has no further
     * row. Otherwise it returns a page holding either leftover observation text or one whole
     * account.
     */
    @Override
    public PageFrame pageAt (int offset)
    {
        PageFrame page = createElement();

        page.addChild(new HorizontalRule(new Rectangle(0, 0, 
                                                      page.getSize().width,
                                                      1)));
        ColumnTable table = new ColumnTable(layout);
        page.addChild(table);
        table.updateHeights();

        if (!pendingObservations.isEmpty())
        {
            // Leading empty lines are dropped first. If only empty lines were left, nothing is
            // written and the next account goes on this page instead.
            while (!pendingObservations.isEmpty() &&
                   ((String)pendingObservations.getFirst()).length() == 0)
                pendingObservations.removeFirst();

            boolean written = false;

            // Lines are written while getMinX stays above zero. Lines that still do not fit stay
            // queued, so the following page again holds only observation text.
            while (table.getMinX() > 0 && !pendingObservations.isEmpty())
            {
                written = true;
                table.setColumnValue("OBSERV", (Object)(String)pendingObservations.removeFirst());
                table.updateHeights();
            }

            if (written)
                return page;
        }
        
        if (!query.hasNext()) return null;

        // The gutter x positions are read before any rows are added. Together with y0 to y7, they
        // place the grey boxes and vertical rules at the end.
        int x1 = table.getColumnBounds("0").x;
        int x2 = table.getColumnBounds("1").x;
        int x3 = table.getColumnBounds("2").x;
        int x4 = table.getColumnBounds("3").x;
        int x5 = table.getColumnBounds("4").x;
        int x6 = table.getColumnBounds("5").x;

        int y0, y1, y2, y3, y4, y5, y6, y7;

        table.updateHeights();

        table.setColumnValue("TITULO", (Object)"C\u00f3digo:");
        table.setColumnValue("TEXTO", (Object)("   " + query.get("CODIGO")));

        table.updateHeights();

        table.setColumnValue("TITULO", (Object)"Nombre:");
        table.setColumnValue("TEXTO", (Object)("   " + query.get("NOMBRE")));

        table.updateHeights();

        table.updateHeights();

        table.updateHeights();

        table.addSeparator("0", "5");
        // The value returned for the gutter just after a separator is used below as the y
        // coordinate of that separator line.
        y0 = table.getColumnWidth("0");
        table.setColumnValue("TFECHA", (Object)"Hasta");
        table.setColumnValue("SUMAS", (Object)"Sumas");
        table.setColumnValue("SALDOS", (Object)"Saldos");

        table.updateHeights();

        // This separator spans only gutters 1 to 5, leaving the Hasta/Fecha heading open. y1 is
        // where the inner rules at x3 and x5 start, because Sumas and Saldos each span two columns
        // in the row above.
        table.addSeparator("1", "5");
        y1 = table.getColumnWidth("1");
        table.setColumnValue("TFECHA", (Object)"Fecha");
        table.setColumnValue("TDEBE", (Object)"Debe");
        table.setColumnValue("THABER", (Object)"Haber");
        table.setColumnValue("TSDEU", (Object)"Debe");
        table.setColumnValue("TSACRE", (Object)"Haber");

        table.updateHeights();

        table.addSeparator("0", "5");
        y2 = table.getColumnWidth("0");

        BigDecimal big0 = BigDecimal.valueOf(0L);

        // After the loop, saldo[i] holds the running balance of periods 0 through i.
        BigDecimal[] saldo = new BigDecimal[14];

        for (int i = 0; i < 14; i++)
            saldo[i] = big0;

        BigDecimal debe;
        BigDecimal debeTot = big0;
        BigDecimal haber;
        BigDecimal haberTot = big0;

        // These two values are read with get and a cast rather than getBigDecimal, and they are
        // subtracted later for the Anterior row.
        BigDecimal debeAnt = (BigDecimal)query.get("DEBEANT");
        BigDecimal haberAnt = (BigDecimal)query.get("HABERANT");

        int i;
        for (i = 0; i < 14; i++)
        {
            debe = query.getBigDecimal("DEBE" + i);
            haber = query.getBigDecimal("HABER" + i);

            debeTot = debeTot.add(debe);
            haberTot = haberTot.add(haber);

            // Adding this period's net to every later slot makes each slot cumulative. For
            // example, DEBE0=100, HABER0=30, DEBE1=0 and HABER1=90 give saldo[0]=70 and
            // saldo[1]=-20.
            for (int j = i; j < 14; j++)
                saldo[j] = saldo[j].add(debe).subtract(haber);

            table.setColumnValue("FECHA", owner.session.getDate(i));
            table.setColumnValue("DEBE", debe);
            table.setColumnValue("HABER", haber);

            // A negative balance is shown as a credit amount with a zero debit, so -20 prints SDEU
            // 0 and SACRE 20. A zero balance takes the else branch and shows 0 in both columns.
            if (saldo[i].signum() < 0)
            {
                table.setColumnValue("SDEU", big0);
                table.setColumnValue("SACRE", saldo[i].negate());
            }
            else
            {
                table.setColumnValue("SDEU", saldo[i]);
                table.setColumnValue("SACRE", big0);
            }

            table.updateHeights();

            // Underlines separate the period rows. The last row gets none because the separator
            // after the loop closes the grid.
            if (i < 13)
            {
                table.addUnderline("FECHA", "FECHA");
                table.addUnderline("DEBE", "DEBE");
                table.addUnderline("HABER", "HABER");
                table.addUnderline("SDEU", "SDEU");
                table.addUnderline("SACRE", "SACRE");
            }
        }

        table.addSeparator("0", "5");
        y3 = table.getColumnWidth("0");
        // Unlike the period rows, the overall balance is not split by sign. The debit total minus
        // the credit total goes into SACRE as it is.
        table.setColumnValue("TFECHA", (Object)"Total:");
        table.setColumnValue("DEBE", debeTot);
        table.setColumnValue("HABER", haberTot);
        table.setColumnValue("TSDEU", (Object)"Saldo:");
        table.setColumnValue("SACRE", debeTot.subtract(haberTot));

        table.updateHeights();

        table.addSeparator("0", "5");
        y4 = table.getColumnWidth("0");

        table.updateHeights();

        table.updateHeights();

        table.addSeparator("0", "5");
        y5 = table.getColumnWidth("0");
        table.setColumnValue("TFECHA", (Object)"Ejercicio");
        table.setColumnValue("TDEBE", (Object)"Debe");
        table.setColumnValue("THABER", (Object)"Haber");

        table.updateHeights();

        table.addSeparator("1", "5");
        y6 = table.getColumnWidth("1");
        table.setColumnValue("TFECHA", (Object)"Anterior");
        table.setColumnValue("DEBE", debeAnt);
        table.setColumnValue("HABER", haberAnt);
        table.setColumnValue("TSDEU", (Object)"Saldo:");
        table.setColumnValue("SACRE", debeAnt.subtract(haberAnt));

        table.updateHeights();

        table.addSeparator("0", "5");
        y7 = table.getColumnWidth("0");

        // Inserting at index 0 puts the boxes ahead of the text and rules already in the shape
        // list. The boxes cover the heading band y0 to y2, the Total and Saldo label cells y3 to
        // y4, the Ejercicio heading y5 to y6, and the Anterior and Saldo label cells y6 to y7.
        table.insertShape(0, new BoxItem(new Rectangle(x1, y0, x6 - x1, y2 - y0), 
                                     Color.lightGray, null));
        table.insertShape(0, new BoxItem(new Rectangle(x1, y3, x2 - x1, y4 - y3), 
                                     Color.lightGray, null));
        table.insertShape(0, new BoxItem(new Rectangle(x4, y3, x5 - x4, y4 - y3), 
                                     Color.lightGray, null));
        table.insertShape(0, new BoxItem(new Rectangle(x1, y5, x6 - x1, y6 - y5), 
                                     Color.lightGray, null));
        table.insertShape(0, new BoxItem(new Rectangle(x1, y6, x2 - x1, y7 - y6), 
                                     Color.lightGray, null));
        table.insertShape(0, new BoxItem(new Rectangle(x4, y6, x5 - x4, y7 - y6), 
                                     Color.lightGray, null));

        // In the first grid the outer rules run from y0 to y4, while x3 and x5 start at y1 under
        // the spanning headings. In the second grid only x5 starts at y6, because the Ejercicio
        // heading row has Debe and Haber but no balance headings.
        table.addShape(new VerticalRule(x1, y0, y4));
        table.addShape(new VerticalRule(x2, y0, y4));
        table.addShape(new VerticalRule(x3, y1, y4));
        table.addShape(new VerticalRule(x4, y0, y4));
        table.addShape(new VerticalRule(x5, y1, y4));
        table.addShape(new VerticalRule(x6, y0, y4));

        table.addShape(new VerticalRule(x1, y5, y7));
        table.addShape(new VerticalRule(x2, y5, y7));
        table.addShape(new VerticalRule(x3, y5, y7));
        table.addShape(new VerticalRule(x4, y5, y7));
        table.addShape(new VerticalRule(x5, y6, y7));
        table.addShape(new VerticalRule(x6, y5, y7));

        table.updateHeights();
        table.updateHeights();

        // A null OBSERV adds nothing. Otherwise pendingObservations is replaced by the lines from
        // getCells, and any lines left when space runs out are printed by the next call.
        String observ = (String)query.get("OBSERV");
        if (observ != null)
        {
            pendingObservations = table.getCells("OBSERV", observ);
            while (table.getMinX() > 0 && !pendingObservations.isEmpty())
            {
                table.setColumnValue("OBSERV", (Object)(String)pendingObservations.removeFirst());
                table.updateHeights();
            }
        }

        // The query moves to the next account only after its page is complete, so each page holds
        // one account.
        query.next();

        return page;
    }
}
