/*
 * Calls the REMESAS_ACT_RIESGOS procedure with the form's date and bank code, reporting progress
 * as result rows arrive.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

class RemittanceRiskUpdate extends DbTaskDialog {
  final RiskUpdateForm owner;
  
  RemittanceRiskUpdate(RiskUpdateForm owner) {
    super(owner.parent);
    this.owner = owner;
  }
  
  @Override
  public void execute() throws SQLException {
    PreparedStatement p;
    ResultSet r;
    int i;
    
    p = getConnection().prepareStatement("CALL REMESAS_ACT_RIESGOS (?,?)");
    try {
      i = 1;
      p.setObject(i++, owner.dateField.get());
      p.setObject(i++, owner.bankCodeField.get());
      r = p.executeQuery();
      // Reading stops early once isRunning is false; each row's first column is shown as a
      // day-month-year date.
      while (isRunning() && r.next())  
        setStatus("Realizado hasta:   " + ((XDate) r.getDate(1)).getDMY());
    } finally {
      // Closing in finally releases the statement even when the call or a read throws.
      p.close();
    }
  }
}
