/*
 * Background task that fetches the codes of payment types with REMESAS=FALSE. It marks each code
 * as checked in the criteria row and adds it to the caller's list. applySelection runs it when no
 * payment type check box is set, and then reads the same list to build the F.TIPO condition.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

class PaymentFormLoader extends BackgroundTask
{
   final Row r;
   final ArrayList types;
   final CollectionsPanel p;
   
   PaymentFormLoader(CollectionsPanel p,
      MessageHandler receiver, Row r, ArrayList types)
   {
      super(receiver);
      this.p = p;
      this.r = r;
      this.types = types;
   }
   
   @Override
   public void perform() throws SQLException
   {
      PreparedStatement ps = p.getConnection().prepareStatement(
         "SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=FALSE ORDER BY CODIGO");
      ps.setFetchSize(5);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
         // The CODIGO column is cast to Integer, so the list holds Integers, like the loop indexes
         // that applySelection adds.
         Integer i = (Integer)rs.getObject(1);
         // For example, code 2 sets FPAGT2 to true. This is the same naming applyLinks uses for
         // the check boxes.
         r.setValueByName("FPAGT" + i, true);
         types.add(i);
      }
      ps.close();
   }
}
