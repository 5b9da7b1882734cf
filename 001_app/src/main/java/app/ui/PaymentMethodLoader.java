/*
 * Fills in payment types when no type checkbox is ticked. It reads the FORMASPAGOT codes with
 * REMESAS=FALSE in code order, ticks FPAGT plus the code in the given filter row and appends the
 * code to the list it shares with buildSelectionQuery. That list becomes the F.TIPO condition.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

class PaymentMethodLoader extends BackgroundTask
{
   final CollectionSearchPanel owner;
   final Row filter;
   final ArrayList types;

   PaymentMethodLoader
      (CollectionSearchPanel o, MessageHandler h,
       Row f, ArrayList t)
   {
      super(h);
      this.owner = o;
      this.filter = f;
      this.types = t;
   }

   @Override
   public void perform()
   throws SQLException
   {
      PreparedStatement s = owner.getConnection().prepareStatement
	 ("SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=FALSE ORDER BY CODIGO");
      try
      {
         s.setFetchSize(5);
         ResultSet r = s.executeQuery();
         while (r.next())
         {
	    // The code is read as an Integer object, so the list holds Integers that
	    // buildSelectionQuery writes into the condition text.
	    Integer type = (Integer) r.getObject(1);
	    filter.setValueByName("FPAGT" + type, Boolean.valueOf(true));
	    types.add(type);
         }
      }
      finally
      {
         s.close();
      }
   }
}
