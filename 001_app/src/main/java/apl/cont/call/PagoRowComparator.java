/*
 * Orders SQLRow payment rows by CONTIP text, then CONCOD, then FECHAVEN date, then CODIGO, and
 * each later key is consulted only on a tie. compare casts both arguments to SQLRow, so any other
 * element type throws ClassCastException.
 */
package apl.cont.call;

import db.jdbc.SQLRow;

import java.util.Comparator;

import lib.util.XDate;

class PagoRowComparator implements Comparator {

    final PAGOS_REALIZAR pagos;

    PagoRowComparator(PAGOS_REALIZAR _pagos) {
        pagos = _pagos;
    }

    public int compareRows(SQLRow row1, SQLRow row2) {

        int i;

        if ((i = row1.getString("CONTIP").compareTo(row2.getString("CONTIP"))) != 0) {
            return i;
        }

        if ((i = row1.getInt("CONCOD") - row2.getInt("CONCOD")) != 0) {
            return i;
        }

        // FECHAVEN must be non-null in the first row, since compareTo is called on it.
        XDate fecForma1 = row1.getDate("FECHAVEN");
        XDate fecForma2 = row2.getDate("FECHAVEN");
        if ((i = fecForma1.compareTo(fecForma2)) != 0) {
            return i;
        }

        return row1.getInt("CODIGO") - row2.getInt("CODIGO");
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        SQLRow row1 = (SQLRow) obj1;
        SQLRow row2 = (SQLRow) obj2;
        return compareRows(row1, row2);
    }
}
