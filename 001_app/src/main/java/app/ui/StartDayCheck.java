/*
 * Rejects a first fixed day outside 1 to 31, such as 0 or 32; an empty day passes.
 */
package app.ui;

import java.sql.SQLException;

class StartDayCheck extends BackgroundTask
{
  final VatRegisterForm owner;
  
  StartDayCheck(VatRegisterForm form, MessageHandler context)
  {
    super(context);
    owner = form;
  }

  @Override
  public void perform() throws SQLException
  {
    Integer startDay = owner.fixedDay1.getValue();
    if ((startDay != null) && ((startDay.intValue() < 1) || (startDay.intValue() > 31)))
      throw new SQLException("El día debe estar comprendido entre 1 y 31.");
  }
}
