/*
 * Regenerates the RECIBOS rows for a year, a series and a range of numbers. It first deletes the
 * receipts already in that range. It then inserts one receipt for each COBROSIVA entry in the
 * range whose collection uses a payment method with RECIBOS set and has a non-zero amount.
 * Statements are prepared on first use and reused across calls until close.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class RECIBOS_GENERAR extends SQLProcedure {
   private PreparedStatement ps1;
   private PreparedStatement ps2;
   private PreparedStatement ps3;
   private PreparedStatement ps4;

   @Override
   public void run(XArray args) throws SQLException {
      Iterator<?> it = args.iterator();
      Integer anyo = (Integer) it.next();
      String serie = (String) it.next();
      Integer ndesde = (Integer) it.next();
      Integer nhasta = (Integer) it.next();
      assert !it.hasNext();

      // The arguments must arrive in the order year, series, first number, last number.
      run(anyo, serie, ndesde, nhasta);
   }

   public void run(Integer anyo, String serie, Integer numero) throws SQLException {
      run(anyo, serie, numero, numero);
   }

   public void run(Integer anyo, String serie, Integer ndesde, Integer nhasta) throws SQLException {
      // A null bound leaves that side of the range open by using the smallest or largest int.
      if (ndesde == null)
         ndesde = Integer.MIN_VALUE;
      if (nhasta == null)
         nhasta = Integer.MAX_VALUE;

      // Deletion runs before insertion so the regenerated range does not end up with duplicate
      // receipts.
      deleteRecibos(anyo, serie, ndesde, nhasta);
      insertRecibos(anyo, serie, ndesde, nhasta);
   }

   private void deleteRecibos(Integer anyo, String serie, Integer ndesde, Integer nhasta) throws SQLException {
      if (ps2 == null)
         ps2 = prepareStatement("SELECT EXCLUSIVE CODIGO FROM RECIBOS "
               + "ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO>?,NUMERO<?");
      if (ps3 == null)
         ps3 = prepareStatement("DELETE FROM RECIBOS WHERE CODIGO=?");
      int i = 1;
      ps2.setObject(i++, anyo);
      ps2.setObject(i++, serie);
      ps2.setObject(i++, ndesde);
      ps2.setObject(i++, nhasta);
      ResultSet rs = ps2.executeQuery();
      // Each selected receipt is deleted by its CODIGO. If a delete affects no row, the run stops
      // with an exception.
      while (rs.next()) {
         ps3.setObject(1, rs.getObject(1));
         if (ps3.executeUpdate() == 0)
            throw new SQLException();
      }
   }

   private void insertRecibos(Integer anyo, String serie, Integer ndesde, Integer nhasta) throws SQLException {
      if (ps1 == null) {
         // Joins each COBROSIVA entry to its collection and to that collection's payment method.
         // Only methods flagged RECIBOS pass.
         ps1 = prepareStatement("SELECT NUMERO,C.DOCUMENTO,C.CLIENTE,C.FECHADOC,C.FECHAVEN,C.IMPORTE"
               + " FROM COBROSIVA,COBROS C,FORMASPAGO F"
               + " WHERE COBRO=C.CODIGO AND C.FORMAPAGO=F.CODIGO AND F.RECIBOS"
               + " ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO>?,NUMERO<?");
      }
      if (ps4 == null)
         ps4 = prepareInsert("RECIBOS", "DOCUMENTO", "CLIENTE", "FECHADOC", "FECHAVEN", "IMPORTE", "ANYO", "SERIE",
               "NUMERO", "INDEX", "CODIGO");
      int i = 1;
      ps1.setObject(i++, anyo);
      ps1.setObject(i++, serie);
      ps1.setObject(i++, ndesde);
      ps1.setObject(i++, nhasta);
      ResultSet rs = ps1.executeQuery();
      while (rs.next()) {
         BigDecimal importe = rs.getBigDecimal("C.IMPORTE");
         // Collections with a zero amount produce no receipt.
         if (importe.signum() != 0) {
            i = 1;
            ps4.setObject(i++, rs.getObject("C.DOCUMENTO"));
            ps4.setObject(i++, rs.getObject("C.CLIENTE"));
            ps4.setObject(i++, rs.getObject("C.FECHADOC"));
            ps4.setObject(i++, rs.getObject("C.FECHAVEN"));
            ps4.setObject(i++, importe);
            ps4.setObject(i++, anyo);
            ps4.setObject(i++, serie);
            ps4.setObject(i++, rs.getObject("NUMERO"));
            // The insert count is not checked, unlike the deletes.
            ps4.executeUpdate();
         }
      }
   }

   @Override
   public void close() throws SQLException {
      close(ps1);
      ps1 = null;
      close(ps2);
      ps2 = null;
      close(ps3);
      ps3 = null;
      close(ps4);
      ps4 = null;
   }
}
