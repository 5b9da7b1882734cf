package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Devuelve la empresa y el año a procesar. Se buscan los registros de acceso
 * del usuario conectado o, en su defecto, la ultima empresa utilizada.
 *
 * Si el usuario no tiene ningun acceso, se intenta crear una empresa por
 * defecto segun la base de datos de la conexion y se devuelven sus datos.
 */

public class DLG_EMPRESA_ANYO extends SQLResultSetProcedure
{
   private PreparedStatement userCompanyStatement;
   private PreparedStatement lastCompanyStatement;
   private PreparedStatement createCompanyStatement;

   private static final SQLRowType returnRowType;
   
   static
   {
      returnRowType = new SQLRowType();
      returnRowType.add("CODIGO",Types.INTEGER);
      returnRowType.add("NOMBRE",Types.CHAR);
      returnRowType.add("DNICIF",Types.CHAR);
      returnRowType.add("DOMICILIO",Types.CHAR);
      returnRowType.add("DOMICILIO2",Types.CHAR);
      returnRowType.add("CPOSTAL",Types.CHAR);
      returnRowType.add("POBLACION",Types.CHAR);
      returnRowType.add("PROVINCIA",Types.CHAR);
      returnRowType.add("TELEFONOS",Types.CHAR);
      returnRowType.add("ANYO",Types.INTEGER);
      returnRowType.add("EBUSQUEDA",Types.BIT);
   }

   /**
    * True while returnRow holds a row that next() has not yet handed out.
    */
   private boolean hasPendingRow;
   private SQLRow returnRow = newReturnRow(returnRowType);

	@Override
	public void run(XArray arg) throws SQLException
	{
      assert arg.size()==1;
      // When true, the user's access records are tried first; otherwise only the last-used company
      // is looked up.
      boolean Empresas = (Boolean)arg.get(0);

		hasPendingRow = false;

      if (Empresas)
      {
         returnRow.setNulls();
         loadUserCompany();
      }

		// This fallback also covers a user with several access records; the first record read is
		// then discarded.
		if (!hasPendingRow)
      {
			// A row is always returned from here on, even if only EBUSQUEDA could be filled.
			returnRow.setNulls();
         loadLastCompany();
			hasPendingRow = true;
		}
	}

   private void loadUserCompany() throws SQLException
   {
      if (userCompanyStatement==null)
      {
         userCompanyStatement = prepareStatement(
            "SELECT EMPRESA,E.NOMBRE,E.DNICIF,E.DOMICILIO,E.DOMICILIO2,"+
            "E.CPOSTAL,E.POBLACION,E.PROVINCIA,E.TELEFONOS,ANYO "+
            "FROM ACCESOS,EMPRESAS E "+
            "WHERE EMPRESA=E.CODIGO ORDER BY USUARIO,EMPRESA,ANYO DESC "+
            "INDEX USUARIO=?");
         // Two rows are enough to tell one access record from several.
         userCompanyStatement.setFetchSize(2);
      }

      userCompanyStatement.setObject(1,getConnection().getMetaData().getUserName());
      userCompanyStatement.setFetchSize(2);

      ResultSet rs = userCompanyStatement.executeQuery();
      if (rs.next())
      {
         // A single access record is returned directly. If a second one exists, hasPendingRow
         // stays false and run() falls back to the last company.
         returnRow.set("CODIGO",rs,"EMPRESA");
         returnRow.set("ANYO",rs);
         copyCompanyFields(rs);

         // si existe el siguiente registro de acceso el puntero es false
         hasPendingRow = !rs.next();
         return;
      }

      // El usuario no tiene ninguna empresa: se intenta crear una por defecto.
      if (createCompany())
         return;

      throw new SQLException("No se ha podido conectar con ninguna base de " +
      	"datos.\n\nPuede que sea necesario crear una empresa mediante el programa de administración.");
   }

   private void loadLastCompany() throws SQLException
   {
      // *= is an outer join: the user row is found even when no company matches.
      if (lastCompanyStatement==null)
         lastCompanyStatement = prepareStatement(
            "SELECT ULTEMPRESA,U.ANYO,EBUSQUEDA,E.NOMBRE,E.DNICIF,"+
            "E.DOMICILIO,E.DOMICILIO2,E.CPOSTAL,E.POBLACION,"+
            "E.PROVINCIA,E.TELEFONOS "+
            "FROM USUARIOS,EMPRESAS E,ACCESOS_ULTIMO(ULTEMPRESA) U "+
            "WHERE USUARIO=? AND ULTEMPRESA*=E.CODIGO");

      lastCompanyStatement.setObject(1,getConnection().getMetaData().getUserName());
      ResultSet rs = lastCompanyStatement.executeQuery();
      
      if (rs.next())
      {
         returnRow.set("EBUSQUEDA",rs);

         // U.ANYO puede valer null si no hay registro de acceso de la ultima empresa
         if ((Integer)rs.getObject("U.ANYO")!=null)
         {
            returnRow.set("CODIGO",rs,"ULTEMPRESA");
            returnRow.set("ANYO",rs,"U.ANYO");
            copyCompanyFields(rs);
         }
      }
   }

   private void copyCompanyFields(ResultSet rs) throws SQLException
   {
      // same names
      for (String cn: new String[]{"NOMBRE","DNICIF","DOMICILIO","DOMICILIO2","CPOSTAL",
                                   "POBLACION","PROVINCIA","TELEFONOS"})
         returnRow.set(cn,rs,"E."+cn);
   }

   /** Commit incluido  */
   private boolean createCompany() throws SQLException
   {
      String codigoEmpresa = detectCompanyProcedure();
      if (codigoEmpresa==null)
         return false;

      String nombreEmpresa = "Nombre de su Empresa";

      // The financial year starts on 1 January of the current year and ends 16 months later minus
      // a day. For year Y that runs from 1 January Y to 30 April Y+1.
      GregorianCalendar c = new GregorianCalendar();
      c.set(c.MONTH,c.JANUARY);
      c.set(c.DAY_OF_MONTH,1);
      int anyoInicio = c.get(Calendar.YEAR);

      XDate fechaInicio = new XDate(c);
      c.add(Calendar.MONTH,16);
      c.add(Calendar.DATE,-1);
      XDate fechaFinal = new XDate(c);

      // Thirteen parameters, bound below in the order the called procedure expects.
      createCompanyStatement = prepareStatement("CALL "+codigoEmpresa +
         " (?,?,?,?,?,?,?,?,?,?,?,?,?)");

      boolean CrearFinanzas = true;
      int cc = 1;

      createCompanyStatement.setObject(cc++,nombreEmpresa);
      createCompanyStatement.setObject(cc++,null);
      createCompanyStatement.setObject(cc++,"ES");
      createCompanyStatement.setObject(cc++,null);
      createCompanyStatement.setObject(cc++,null);
      createCompanyStatement.setObject(cc++,null);
      createCompanyStatement.setObject(cc++,null);
      createCompanyStatement.setObject(cc++,null);
      createCompanyStatement.setObject(cc++,null);
      createCompanyStatement.setObject(cc++,10);

      // fechas de inicio y final del ejercicio
      createCompanyStatement.setObject(cc++,fechaInicio);
      createCompanyStatement.setObject(cc++,fechaFinal);
      createCompanyStatement.setObject(cc++,CrearFinanzas);

      // execute the instalation procedure for the company selected
      ResultSet rs = createCompanyStatement.executeQuery();
      while (rs.next())
         System.out.println(rs.getObject(1));

      commit();

      // CREAR_EMPRESA numbers the new company one above the highest code, so it is the first row
      // in descending code order. The returned row fills only code, year and name.
      Statement codeStatement = createStatement();
      ResultSet codes = codeStatement.executeQuery("SELECT CODIGO FROM EMPRESAS ORDER BY CODIGO DESC");
      codes.next();
      returnRow.setNulls();
      returnRow.set("CODIGO",codes.getObject(1));
      codeStatement.close();
      returnRow.set("ANYO",anyoInicio);
      returnRow.set("NOMBRE",nombreEmpresa);

      hasPendingRow = true;
      return true;
   }

   private String detectCompanyProcedure() throws SQLException
   {
      // el nombre de la base de datos es la ultima parte de la URL de conexion
      String url = getConnection().getMetaData().getURL();
      // Takes the text after the last '/' of the connection URL; with no '/', the whole URL is
      // used. Names are compared ignoring case.
      String basedatos = url.substring(url.lastIndexOf('/')+1);
      if ("GEST".equalsIgnoreCase(basedatos) || "FACT".equalsIgnoreCase(basedatos))
         return "GEST_CREAR_EMPRESA";
      else if ("CONT".equalsIgnoreCase(basedatos))
         return "CREAR_EMPRESA";
      else
         return null;
   }

	@Override
	public SQLRow next()
	{
		// Single-row result: the row is handed out once, and after that next() returns null.
		boolean Ahora = hasPendingRow;
		hasPendingRow = false;
		return Ahora ? returnRow : null;
	}

	@Override
	public void close() throws SQLException
	{
      close(userCompanyStatement); userCompanyStatement = null;
      close(lastCompanyStatement); lastCompanyStatement = null;
		close(createCompanyStatement); createCompanyStatement = null;
	}
}
