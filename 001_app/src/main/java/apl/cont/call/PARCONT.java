/*
 * Holds the accounting parameters from the PARCONT row with CODIGO=1: the movement level, a lock
 * date and fourteen period dates, FECHA0 to FECHA13. Every getter calls ensureLoaded, which reads
 * the row on first use and keeps the values for the life of the object. getPeriodo maps a date to
 * a period index by searching the period dates.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import lib.util.XDate;

public class PARCONT extends SQLProcedure {
   private int nivMov;
   private XDate ffecha0;
   private XDate[] fechas;

   public int getNivMov() throws SQLException {
      ensureLoaded();
      return nivMov;
   }

   public XDate getFecha(int N) throws SQLException {
      ensureLoaded();
      if (N < 0 || N > 13)
         throw new SQLException("El periodo " + N + " no está entre 0 y 13.");
      return fechas[N];
   }

   public XDate getFechaBloqueoAsientos() throws SQLException {
      ensureLoaded();
      return ffecha0;
   }

   public int getPeriodo(XDate date) throws SQLException {
      ensureLoaded();
      if (date.compareTo(fechas[0]) < 0 || date.compareTo(fechas[13]) > 0)
         throw new SQLException("La fecha '" + date.getDMY() + "' no está comprendida entre '" + fechas[0].getDMY()
               + "' y '" + fechas[13].getDMY() + "'.");

      // binarySearch relies on fechas being in ascending order. A date equal to a boundary returns
      // that boundary's index. A date between fechas[2] and fechas[3] returns -4, which the next
      // line turns into 3.
      int k = Arrays.binarySearch(fechas, date);
      if (k < 0)
         k = -k - 1;
      return k;
   }

   private void ensureLoaded() throws SQLException {
      // A null array means the row has not been read yet.
      if (fechas == null) {
         loadConfig();
      }
   }

   private void loadConfig() throws SQLException {
      StringBuilder b = new StringBuilder();
      b.append("NIVMOV,FECHABLOQ");
      for (int i = 0; i < 14; i++) {
         b.append(",FECHA" + i);
      }
      PreparedStatement ps = prepareStatement(
            "SELECT " + b.toString() + " FROM PARCONT WHERE CODIGO=1");
      ResultSet rs = ps.executeQuery();
      // The result of next is not checked, so the PARCONT row is assumed to exist.
      rs.next();

      nivMov = rs.getInt("NIVMOV");
      ffecha0 = (XDate) rs.getObject("FECHABLOQ");
      fechas = new XDate[14];
      for (int i = 0; i < 14; i++) {
         fechas[i] = (XDate) rs.getObject("FECHA" + i);
      }
      ps.close();
   }
}
