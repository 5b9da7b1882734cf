/*
 * Deletes a remittance. It locks the REMESAS row, returns each of its collections to pending with
 * no payment date, and removes their COBROSREM links. It then lowers the bank's RACTUAL by the
 * remittance's three totals, deletes the remittance, and deletes its journal entry if it has one.
 * A collection that is not in SITUACION '1' stops the deletion with an error. Statements are
 * closed before and after each run.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class REMESAS_DELETE extends SQLProcedure {
   private PreparedStatement ps1;
   private PreparedStatement ps2;
   private PreparedStatement ps3;
   private PreparedStatement ps4;
   private PreparedStatement ps5;
   private PreparedStatement ps6;
   private FRM_ASIENTOS a;

   @Override
   public void run(XArray args) throws SQLException {
      Iterator<?> it = args.iterator();
      Integer remesa = (Integer) it.next();
      // Exactly one argument, the remittance code, is accepted.
      if (it.hasNext()) {
         throw new SQLException();
      }

      close();

      // CARGA REMESA +++++++++++++++++++++++++++++++++++++++++++++++++
      ps1 = prepareStatement("SELECT EXCLUSIVE BANCO,TOTALC,TOTPAG,TOTIMP,ASIENTO FROM REMESAS WHERE CODIGO=?");
      ps1.setObject(1, remesa);
      ResultSet r1 = ps1.executeQuery();
      if (!r1.next()) {
         throw new SQLException("No se ha podido borrar la remesa.");
      }
      BigDecimal totalc = r1.getBigDecimal("TOTALC");
      BigDecimal totalp = r1.getBigDecimal("TOTPAG");
      BigDecimal totali = r1.getBigDecimal("TOTIMP");
      Integer banco = (Integer) r1.getObject("BANCO");
      // The entry code is read now because the remittance row is deleted before the entry is.
      Integer asiento = (Integer) r1.getObject("ASIENTO");

      // ACTUALIZA COBROS ++++++++++++++++++++++++++++++++++++++++++++++++++
      // Pasa a pendiente.
      ps4 = prepareStatement("UPDATE COBROS SET SITUACION='0',FECHAPAG=NULL WHERE CODIGO=?");
      // Borra remesa de todos los cobros.
      ps5 = prepareStatement("DELETE FROM COBROSREM WHERE COBRO=?");
      // Lists the collections linked to the remittance together with their current situation.
      ps3 = prepareStatement("SELECT EXCLUSIVE COBRO,C.CLIENTE,C.IMPORTE,C.SITUACION FROM COBROSREM,COBROS C"
            + " WHERE COBRO=C.CODIGO ORDER BY REMESA INDEX REMESA=?");
      ps3.setObject(1, remesa);
      ResultSet r3 = ps3.executeQuery();
      while (r3.next()) {
         // The situation is checked row by row, so collections earlier in the cursor have already
         // been reset when a later one fails.
         if (!r3.getObject("C.SITUACION").equals("1")) {
            throw new SQLException("No se ha podido borrar la remesa porque tiene cobros pagados o impagados.");
         }
         Integer cobro = (Integer) r3.getObject("COBRO");
         ps4.setObject(1, cobro);
         if (ps4.executeUpdate() == 0) {
            throw new SQLException("No se ha podido borrar la remesa.");
         }
         ps5.setObject(1, cobro);
         if (ps5.executeUpdate() == 0) {
            throw new SQLException("No se ha podido borrar la remesa.");
         }
      }

      // ACTUALIZA BANCO ++++++++++++++++++++++++++++++++++++++++++++++++++
      ps2 = prepareStatement("UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?");
      // The bank's risk drops by the sum of the three totals: TOTALC 300, TOTPAG 200 and TOTIMP 50
      // lower RACTUAL by 550.
      ps2.setObject(1, totalc.add(totalp).add(totali));
      ps2.setObject(2, banco);
      if (ps2.executeUpdate() == 0) {
         throw new SQLException("No se ha podido borrar la remesa.");
      }

      // BORRA LA REMESA +++++++++++++++++++++++++++++++++++++++++++++++++
      ps6 = prepareStatement("DELETE FROM REMESAS WHERE CODIGO=?");
      ps6.setObject(1, remesa);
      if (ps6.executeUpdate() == 0) {
         throw new SQLException("No se ha podido borrar la remesa.");
      }

      // BORRA EL ASIENTO DE LA REMESA ++++++++++++++++++++++++++++++++++++++
      if (asiento != null) {
         if (a == null) {
            a = new FRM_ASIENTOS();
            a.init(this);
         }
         // The entry helper is configured, positioned on the remittance's entry by code, and
         // deleted.
         a.configure();
         a.select(asiento);
         a.delete();
      }

      close();
   }

   @Override
   public void close() throws SQLException {
      close(ps1);
      ps1 = null;
      close(ps6);
      ps6 = null;
      close(ps2);
      ps2 = null;
      close(ps4);
      ps4 = null;
      close(ps3);
      ps3 = null;
      close(ps5);
      ps5 = null;
      close(a);
   }
}
