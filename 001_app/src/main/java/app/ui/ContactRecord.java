/*
 * Holds the payment terms from one lookup row plus the VAT register type; RECC is read only for
 * IVASOP, because client lookups do not select it.
 */
package app.ui;

import java.sql.ResultSet;
import java.sql.SQLException;

class ContactRecord {

    String contactType;
    Integer paymentMethod;
    Integer paymentDays1;
    Integer paymentDays2;
    boolean surchargeFlag;

    ContactRecord(String type, ResultSet rs)   throws SQLException {
        this.contactType = type;
        this.paymentMethod = (Integer)rs.getObject("FORMAPAGO");
        this.paymentDays1 = (Integer)rs.getObject("DFPAGO1");
        this.paymentDays2 = (Integer)rs.getObject("DFPAGO2");
        this.surchargeFlag = type.equals("IVAREP") ? false : rs.getBoolean("RECC");
    }
}
