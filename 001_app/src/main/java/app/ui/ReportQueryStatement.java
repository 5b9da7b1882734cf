package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

/**
 * Calls the fiscal-year procedure named by the dialog's owner with the company, the movement level
 * and the date range. Each result row is a status line.
 */
class ReportQueryStatement extends DbTaskDialog
{
  final CompanyDialog dialog;

  ReportQueryStatement(CompanyDialog dialog)
  {
    super(dialog.owner);
    this.dialog = dialog;
  }

  @Override
  public void execute() throws SQLException
  {
    CompanyDialog p = this.dialog;
    XDate minDate, maxDate;

    if (p.owner.editable)
    {
      minDate = p.startDate.getDate();
      maxDate = p.endDate.getDate();
    }
    else
    {
      // Only the year is asked: January 1 of Y through April 30 of Y+1, as for a new company.
      GregorianCalendar gc = new GregorianCalendar();
      gc.clear();
      gc.set(p.year.getValue().intValue(), Calendar.JANUARY, 1);
      minDate = new XDate(gc);
      gc.add(Calendar.MONTH, 16);
      gc.add(Calendar.DATE, -1);
      maxDate = new XDate(gc);
    }

    PreparedStatement st = this.getConnection().prepareStatement("CALL " + p.owner.title + " (?,?,?,?)");
    try
    {
      int index = 1;
      st.setObject(index++, p.company.get());
      st.setObject(index++, p.level.getValue());
      st.setObject(index++, minDate);
      st.setObject(index++, maxDate);

      ResultSet rs = st.executeQuery();
      // Reading stops once isRunning() returns false.
      while (this.isRunning() && rs.next())
      {
        this.setStatus(rs.getString(1));
      }
    }
    finally
    {
      st.close();
    }
  }
}
