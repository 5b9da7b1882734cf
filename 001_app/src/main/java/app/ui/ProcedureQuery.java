/*
 * Runs as a background database task that calls a stored procedure, named by the owner's
 * companyName, with the new company's fields and a date range. The first result row is kept as the
 * closing message and later rows are shown as status until the task stops running.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

class ProcedureQuery extends DbTaskDialog
{
  final NewCompanyDialog report;

  ProcedureQuery(NewCompanyDialog report)
  {
    super(report.owner);
    this.report = report;
  }

  @Override
  public void execute() throws SQLException
  {
    NewCompanyDialog p = this.report;
    XDate minDate, maxDate;

    // In read-only mode the range comes from the dialog's date fields; otherwise it is built from
    // the chosen year.
    if (p.owner.readOnly)
    {
      minDate = p.openDate.getDate();
      maxDate = p.maxDate.getDate();
    }

    else
    {
      GregorianCalendar gc = new GregorianCalendar();
      // Clearing first leaves all time fields at zero, so the dates fall at the start of the day.
      gc.clear();
      gc.set(p.year.getValue().intValue(), Calendar.JANUARY, 1);

      minDate = new XDate(gc);
      // Sixteen months minus one day: for year Y the range is January 1 of Y through April 30 of
      // Y+1.
      gc.add(Calendar.MONTH, 16);
      gc.add(Calendar.DATE, -1);
      maxDate = new XDate(gc);
    }

    // Thirteen placeholders, bound in the order of the calls below.
    PreparedStatement st = this.getConnection().prepareStatement("CALL " + p.owner.companyName + " (?,?,?,?,?,?,?,?,?,?,?,?,?)");
    try
    {
      int index = 1;

      st.setObject(index++, p.companyName.get());
      st.setObject(index++, p.taxId.get());
      st.setObject(index++, p.countryCode.get());
      st.setObject(index++, p.address.get());
      st.setObject(index++, p.address2.get());
      st.setObject(index++, p.postalCode.get());
      st.setObject(index++, p.city.get());
      st.setObject(index++, p.province.get());
      st.setObject(index++, p.phones.get());
      st.setObject(index++, p.level.getValue());
      st.setObject(index++, minDate);
      st.setObject(index++, maxDate);
      st.setObject(index++, Boolean.valueOf(p.demoCheckbox.isSelected()));

      ResultSet rs = st.executeQuery();

      if (rs.next())
      {
        // La primera fila es el mensaje que se muestra al terminar.
        p.pendingText = rs.getString(1);
      }

      // Later rows become status text. Reading stops once isRunning() returns false.
      while (this.isRunning() && rs.next())
      {
        this.setStatus(rs.getString(1));
      }

    }
    finally
    {
      // Closing the statement also closes its result set, including when an exception is thrown.
      st.close();
    }

    // The message is shown only when the task was not stopped. pendingText keeps its earlier value
    // if the procedure returned no rows.
    if (this.isRunning())
    {
      Dialogs.showMessage(p.getApp(), p.owner.getTitle(), p.pendingText, "Aceptar", Dialogs.INFORMATION);
    }
  }
}
