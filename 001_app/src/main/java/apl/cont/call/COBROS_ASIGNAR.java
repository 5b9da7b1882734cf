/*
 * Assigns a gestion type and code to each listed cobro whose SITUACION is '0'. Codes that are not
 * found, or that are in another situation, are skipped without error. The arguments must be
 * exactly the type, the code and the list of cobro codes.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class COBROS_ASIGNAR extends SQLProcedure {
  private PreparedStatement selectSituacion;
  private PreparedStatement updateGestion;

  private String gestionTipo;
  private Integer gestionCodigo;

  @Override
  public void run(final XArray args) throws SQLException {
    final Iterator i = args.iterator();
    gestionTipo = (String) i.next();
    gestionCodigo = (Integer) i.next();
    final XArray cobros = (XArray) i.next();
    if (i.hasNext()) throw new SQLException();

    // Calling close() before and after the loop makes every run prepare fresh statements. This
    // matters because the gestion values are bound only when the update is prepared.
    close();
    
    for (final Iterator j = cobros.iterator(); j.hasNext();) {
      final Integer codigo = (Integer) j.next();
      assignCobro(codigo);
    }
    close();
  }

  private void assignCobro(final Integer codigo) throws SQLException {

    if (selectSituacion == null) {
      selectSituacion = prepareStatement("SELECT EXCLUSIVE SITUACION FROM COBROS WHERE CODIGO=?");
    }
    selectSituacion.setObject(1, codigo);
    ResultSet rs = selectSituacion.executeQuery();
    if (!rs.next()) return;

    if (!rs.getString("SITUACION").equals("0")) return;

    // Parameters 1 and 2 are bound once here and stay bound for every later cobro in the same run.
    if (updateGestion == null) {
      updateGestion = prepareStatement("UPDATE COBROS SET GESTIPO=?,GESCODIGO=? WHERE CODIGO=?");
      updateGestion.setObject(1, gestionTipo);
      updateGestion.setObject(2, gestionCodigo);
    }
    updateGestion.setObject(3, codigo);
    if (updateGestion.executeUpdate() == 0) throw new SQLException();
  }

  @Override
  public void close() throws SQLException {
    close(selectSituacion);
    selectSituacion = null;
    
    close(updateGestion);
    updateGestion = null;
  }
}
