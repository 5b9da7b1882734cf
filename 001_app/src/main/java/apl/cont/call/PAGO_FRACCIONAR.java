/*
 * Splits one pending payment in PAGOS into two rows. The original keeps its amount minus a
 * fraction, and a new row copies the original with the fraction as its IMPORTE. If the original
 * has a row in PAGOSIVA, that row is duplicated for the new payment. run prepares every statement
 * it needs, locks and reads the source row, validates it, then updates, inserts and closes the
 * statements again.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class PAGO_FRACCIONAR extends SQLProcedure {
   private PreparedStatement ps1;
   private PreparedStatement ps11;
   private PreparedStatement ps2;
   private PreparedStatement ps3;
   private PreparedStatement ps4;

   @Override
   public void run(XArray args) throws SQLException {
      Iterator<?> it = args.iterator();
      Integer pago = (Integer) it.next();
      BigDecimal importeFraccion = (BigDecimal) it.next();
      assert !it.hasNext();

      // Releases statements left open by an earlier run before they are prepared again.
      close();

      // Zero is rejected before the division so it gets its own message, apart from the later
      // rounding-to-zero check.
      if (importeFraccion.signum() == 0) {
         throw new SQLException("El valor de la fracción no debe ser 0.");
      }

      String paramNamesPagos = "CONTIP,CONCOD,FECHAVEN,CAMBIO,IMPORTE,SITUACION,FORMAPAGO,BANCO,DOCUMENTO,FECHADOC,FECHAPAG,OBSERV";
      String[] paramsPagos = getCommaSeparatedWords(paramNamesPagos);
      StringBuilder build = new StringBuilder();
      // Writes one placeholder per column: the twelve names give "VALUES (?" plus eleven ",?".
      build.append("INSERT INTO PAGOS (" + (paramNamesPagos) + ") VALUES (?");
      for (int i = 1; i < paramsPagos.length; i++) {
         build.append(",?");
      }
      build.append(") INDEX (CODIGO)");
      ps1 = prepareStatement(build.toString());
      // Reads the same column list that the insert writes, so the copy loop can fetch each value
      // by name.
      ps11 = prepareStatement("SELECT EXCLUSIVE " + paramNamesPagos + " FROM PAGOS WHERE CODIGO=?");
      ps2 = prepareStatement("UPDATE PAGOS SET IMPORTE=? WHERE CODIGO=?");
      ps3 = prepareStatement("SELECT ANYO,SERIE,NUMERO FROM PAGOSIVA WHERE PAGO=?");
      ps4 = prepareStatement("INSERT INTO PAGOSIVA (PAGO,ANYO,SERIE,NUMERO) VALUES (?,?,?,?)");

      ps11.setObject(1, pago);
      ResultSet rspago = ps11.executeQuery();
      if (!rspago.next()) {
         throw new SQLException("No se ha encontrado el pago a fraccionar.");
      }
      if (!rspago.getString("SITUACION").equals("0")) {
         throw new SQLException("Sólo se puede fraccionar pagos pendientes.");
      }

      BigDecimal importeOriginal = rspago.getBigDecimal("IMPORTE");
      // Converts the fraction to the payment's own currency at scale 2, HALF_UP. For example,
      // 100.00 with CAMBIO 3 gives 33.33, and 0.004 with CAMBIO 1 gives 0.00, which the next check
      // rejects.
      importeFraccion = importeFraccion.divide(rspago.getBigDecimal("CAMBIO"), 2, RoundingMode.HALF_UP);
      if (importeFraccion.signum() == 0) {
         throw new SQLException("El importe de la fracción es 0 en la moneda original.");
      }

      // Only magnitudes are compared. A fraction equal to the whole amount is rejected, as it would
      // leave the original payment at 0.
      if (importeOriginal.abs().compareTo(importeFraccion.abs()) <= 0) {
         throw new SQLException(
               "El valor de la fracción debe ser inferior al del importe original, en valor absoluto.");
      }

      // The original keeps the remainder: an IMPORTE of 500.00 with a fraction of 200.00 becomes
      // 300.00. A negative original such as -500.00 with -200.00 becomes -300.00.
      ps2.setObject(1, importeOriginal.subtract(importeFraccion));
      ps2.setObject(2, pago);
      // Exactly one row must change, or the split stops before anything is inserted.
      if (ps2.executeUpdate() != 1) {
         throw new SQLException();
      }

      // Every column of the locked row is copied except IMPORTE, which receives the converted
      // fraction.
      for (int i = 0; i < paramsPagos.length; i++) {
         if (paramsPagos[i].equals("IMPORTE")) {
            ps1.setObject(i + 1, importeFraccion);
         } else {
            ps1.setObject(i + 1, rspago.getObject(paramsPagos[i]));
         }
      }

      // The value returned by the insert is kept as the new payment's code and used as PAGO in
      // PAGOSIVA.
      Integer nuevoPago = ps1.executeUpdate();

      ps3.setObject(1, pago);
      ResultSet rs3 = ps3.executeQuery();
      // Only the first PAGOSIVA row found is copied; with none, the new payment gets no PAGOSIVA
      // row.
      if (rs3.next()) {
         int i = 1;
         ps4.setObject(i++, nuevoPago);
         ps4.setObject(i++, rs3.getObject("ANYO"));
         ps4.setObject(i++, rs3.getObject("SERIE"));
         ps4.setObject(i++, rs3.getObject("NUMERO"));
         if (ps4.executeUpdate() != 1) {
            throw new SQLException();
         }
      }

      close();
   }

   @Override
   public void close() throws SQLException {
      close(ps11);
      ps11 = null;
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
