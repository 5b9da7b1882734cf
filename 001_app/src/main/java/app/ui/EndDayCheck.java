/*
 * Rejects a second fixed day outside 1 to 31, such as 0 or 32; an empty day passes.
 */
package app.ui;

import java.sql.SQLException;

class EndDayCheck extends BackgroundTask
{
  final VatRegisterForm owner;
  
  EndDayCheck(VatRegisterForm form, MessageHandler context)
  {
    super(context);
    owner = form;
  }

  @Override
  public void perform() throws SQLException
  {
    Integer endDay = owner.fixedDay2.getValue();
    if ((endDay != null) && ((endDay.intValue() < 1) || (endDay.intValue() > 31)))
      throw new SQLException("El día debe estar comprendido entre 1 y 31.");
  }
}
