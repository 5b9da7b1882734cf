/*
 * Returns, as one REVOKES array, the menu codes denied to a company and a user. The codes revoked
 * by the company's permission and by the user's permission are merged into a TreeSet, so each code
 * appears once and in sorted order. A permission that is missing, or absent from MENPERMISOS, adds
 * nothing.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.TreeSet;

import lib.util.XArray;

// Call MENPERMISOS_GET_REVOKES(codEmpresa,usuario)

public class MENPERMISOS_GET_REVOKES extends SQLResultSetProcedure {

  private PreparedStatement empresaStatement;
  private PreparedStatement usuarioStatement;
  private PreparedStatement permisoStatement;
  private PreparedStatement revokesStatement;

  private SQLRow returnRow = newReturnRow(rowType);
  private boolean done;
  private static final SQLRowType rowType = new SQLRowType();

  static {
    rowType.add("REVOKES",Types.ARRAY);
  }

  @Override
  public void run(XArray args) throws SQLException {
    Iterator it = args.iterator();
    Integer codEmpresa = (Integer) it.next();
    String usuario = (String) it.next();
    assert !it.hasNext();
    // For example, company revokes {B, D} and user revokes {A, D} give [A, B, D].
    TreeSet s = new TreeSet(); // Options filtradas
// Primero se buscan las opciones no permitidas en el permiso de empresa
    Integer permiso = getCompanyPermission(codEmpresa);
    addRevokes(s,permiso);
// Luego se aplican las no permitidas por el permiso de usuario
    permiso = getUserPermission(usuario);
    addRevokes(s,permiso);
    // Column 1 is REVOKES.
    returnRow.set(1,new XArray(s));
    done = true;
  }

  private Integer getCompanyPermission(Integer codEmpresa) throws SQLException {
    if (empresaStatement == null)
      empresaStatement = prepareStatement("SELECT MENPERMISO FROM EMPRESAS WHERE CODIGO=?");
    empresaStatement.setObject(1,codEmpresa);
    ResultSet rs = empresaStatement.executeQuery();
    // An unknown company yields null, and addRevokes then skips it.
    return rs.next() ? (Integer) rs.getObject("MENPERMISO") : null;
  }

  private Integer getUserPermission(String usuario) throws SQLException {
    // An unknown user yields null and contributes no revokes.
    if (usuario == null) return 1; // Sin usuario -> permiso por defecto
    if (usuarioStatement == null)
      usuarioStatement = prepareStatement("SELECT MENPERMISO FROM USUARIOS WHERE USUARIO=?");
    usuarioStatement.setObject(1,usuario);
    ResultSet rs = usuarioStatement.executeQuery();
    return rs.next() ? (Integer) rs.getObject("MENPERMISO") : null;
  }

  private void addRevokes(TreeSet s, Integer codPermiso) throws SQLException {
    if (codPermiso == null || !hasPermission(codPermiso))
      return;
    if (revokesStatement == null) {
      // Selects the MENUS codes left unmatched by the outer join to the MENLINEAS lines of the
      // given permission.
      revokesStatement = prepareStatement("SELECT CODIGO FROM MENUS,MENLINEAS L WHERE "+
       "?*=L.MENPERMISO AND CODIGO*=L.MENU AND L.MENU=NULL ORDER BY CODIGO");
    }
    revokesStatement.setObject(1,codPermiso);
    ResultSet rs = revokesStatement.executeQuery();
    while (rs.next()) {
      String menuCode = rs.getString("CODIGO");
      s.add(menuCode);
    }
  }

  private boolean hasPermission(Integer codPermiso) throws SQLException {
    if (permisoStatement == null)
      permisoStatement = prepareStatement("SELECT CODIGO FROM MENPERMISOS WHERE CODIGO=?");
    permisoStatement.setObject(1,codPermiso);
    // True only when the code exists in MENPERMISOS.
    return permisoStatement.executeQuery().next();
  }

  @Override
  public SQLRow next() {
    // The row is returned once after each run, then null.
    boolean b = done;
    done = false;
    return b ? returnRow : null;
  }

  @Override
  public void close() throws SQLException {
    // Nulled so the next run prepares the statements again.
    close(empresaStatement);
    empresaStatement = null;
    close(usuarioStatement);
    usuarioStatement = null;
    close(permisoStatement);
    permisoStatement = null;
    close(revokesStatement);
    revokesStatement = null;
  }
}
