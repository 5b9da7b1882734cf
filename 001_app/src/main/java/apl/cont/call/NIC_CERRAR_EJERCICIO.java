/*
 * Converts accounts to the new chart of accounts in two calls. comprobarCuentasMovimiento
 * translates every account code at the configured level and checks, through conexionOrigen, that
 * the parent prefixes of each new code exist. It gathers every problem into one SQLException.
 * crearNuevoPlanGeneralContable has a CREAR_EJERCICIO build accounts and balances in the
 * destination, then inserts the translated CUENTAS rows and rewrites the account-code columns of a
 * fixed list of destination tables through NIC_EQUIV_CUENTAS.get. configurar must run first, since
 * both calls read conexionOrigen and nivel.
 */
package apl.cont.call;

import db.jdbc.SQLWorkerProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Permite renombrar todas las cuentas al nuevo plan general contable
 * y cerrar el ejercicio en vigor.
 */
public class NIC_CERRAR_EJERCICIO extends SQLWorkerProcedure{

  /**
   * Placed in the INDEX NIVEL= clause of both CUENTAS reads and passed to crearCuentas.
   */
  private int nivel;
  private Connection conexionOrigen;
  /**
   * Set only by crearNuevoPlanGeneralContable; convertirCuentas and actualizarCodigosEquivalentes
   * read it, so they cannot run before that call.
   */
  private Connection conexionDestino;
  private CREAR_EJERCICIO creadorEjercicio;
  private PreparedStatement consultaExisteTabla;

  /**
   * Configura la conexión de origen y el nivel de las cuentas.
   */
  public void configurar(Connection conexionOrigen, int nivel){
    this.conexionOrigen = conexionOrigen;
    this.nivel = nivel;
  }

  /**
   * Comprueba que todas las cuentas tengan equivalencia y que existan
   * sus acumuladoras en la base de origen.
   */
  public void comprobarCuentasMovimiento() throws SQLException{
    // A missing equivalence or missing parent adds a line to buffer instead of failing at once, so
    // one run reports every problem; the single SQLException is thrown only after the whole result
    // set is read.
    message("Comprobando equivalencias de cuentas...");

    StringBuilder buffer = new StringBuilder();
    Statement s = createStatement();
    ResultSet rs = s.executeQuery("SELECT CODIGO FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL="+nivel);
    // Parent lookups go to conexionOrigen, which is null until configurar has been called.
    PreparedStatement txq = conexionOrigen.prepareStatement("SELECT CODIGO FROM CUENTAS WHERE CODIGO=?");
    try{

    while (rs.next()){
      String codigo, codigoServ;
      try{
        codigo = rs.getString("CODIGO");
        codigoServ = NIC_EQUIV_CUENTAS.get(codigo);
      }catch(SQLException ex){
        buffer.append(ex.getMessage()+"\n");
        // An account with no equivalence skips the parent check and moves on to the next row.
        continue;
      }

      // Comprueba si todos los padres existen
      String codigoPadre = codigoServ.substring(0,4);
      // Drops one trailing digit per pass, starting from the first four digits of the new code,
      // until a prefix exists or one digit is left; a missing prefix is reported unless it ends in
      // 0 and is longer than one digit. Example: for 4300123, missing 4300 and 430 pass silently,
      // a missing 43 is reported, and 4 ends the loop, reported too if absent.
      while (true){
        txq.setObject(1,codigoPadre);
        if (txq.executeQuery().next()) break;
        if (codigoPadre.length()==1 ||
            !codigoPadre.endsWith("0")){
          buffer.append("No existe acumuladora de "+codigoServ+"\n");
        }
        if (codigoPadre.length()==1) break;
        codigoPadre = codigoPadre.substring(0,codigoPadre.length()-1);
      }
    }

    }finally{
      txq.close();
      s.close();
    }

    if (buffer.length()>0){
      throw new SQLException(buffer.toString());
    }
  }

  /**
   * Crea las cuentas del nuevo plan contable en la base de destino
   * y convierte los códigos de cuentas de sus tablas.
   */
  public void crearNuevoPlanGeneralContable(Connection conexionDestino) throws SQLException{
    if (creadorEjercicio==null){
      creadorEjercicio = new CREAR_EJERCICIO();
      creadorEjercicio.init(this);
    }

    // Stored before the steps below because the private helpers take the destination from this
    // field, not from a parameter.
    this.conexionDestino = conexionDestino;

    creadorEjercicio.crearCuentas(conexionOrigen, this.conexionDestino, nivel);
    creadorEjercicio.definirBalances(conexionOrigen, this.conexionDestino);

    // Copia las cuentas convertidas a la base de destino
    convertirCuentas();

    // Actualiza referencias a cuentas en la base de destino.
    actualizarCodigosEquivalentes("ACREEDORES","CODIGO","CONTRAP,RETCUENTA");
    // Each call gives a table, its comma-separated key columns for the WHERE and the account-code
    // columns to rewrite; a table that existeTabla does not find is skipped.
    actualizarCodigosEquivalentes("AMORTIP","CODIGO","CUINMOV,CUAMACU,CUDOTAC");
    actualizarCodigosEquivalentes("AMORTIZ","TIPO,CODIGO","CUINMOV,CUAMACU,CUDOTAC");
    actualizarCodigosEquivalentes("APUNTES","ASIENTO,LINEA","CUENTA,CONTRAP");
    actualizarCodigosEquivalentes("ARTICULOS","CODIGO","ABCOMPRAS,ABVENTAS,COMPRAS,VENTAS");
    actualizarCodigosEquivalentes("BANTARJETAS","CODIGO","CUENTA");
    actualizarCodigosEquivalentes("CAJASPV","ALMACEN,NUMERO","CUDFCAJA,CUENTACAJA,CUENTACPV");
    actualizarCodigosEquivalentes("CLIENTES","CODIGO","CUABONOS,CUDPPAGO,CUGASFIN,CURETFIS,CUVENTAS");
    actualizarCodigosEquivalentes("CONTACTOS","TIPO,CODIGO","CUENTA");
    actualizarCodigosEquivalentes("DEPARTAMENTOS","CODIGO","VENTAS");
    actualizarCodigosEquivalentes("FAMILIAS","CODIGO","ABCOMPRAS,ABVENTAS,COMPRAS,VENTAS");
    actualizarCodigosEquivalentes("GCOBROS","CODIGO","CONTRAP");
    actualizarCodigosEquivalentes("GPAGOS","CODIGO","CONTRAP");
    // The key is also a rewritten column here: WHERE matches the old CUENTA while SET writes the
    // new one.
    actualizarCodigosEquivalentes("INVENCAB","CUENTA","CUENTA");
    actualizarCodigosEquivalentes("INVENLIN","CUENTA,LINEA","CUENTA");
    actualizarCodigosEquivalentes("IVADREP","ANYO,SERIE,NUMERO,CODIGO","CUENTA");
    actualizarCodigosEquivalentes("IVADSOP","ANYO,SERIE,NUMERO,CODIGO","CUENTA");
    actualizarCodigosEquivalentes("IVASREP","CODIGO","CONTRAP");
    actualizarCodigosEquivalentes("IVASSOP","CODIGO","CONTRAP");
    actualizarCodigosEquivalentes("IVATIPOS","CODIGO","CIVAR,CIVARD,CRECR,CIVAS,CIVASD,CRECS");
    actualizarCodigosEquivalentes("PARCOMPRAS","CODIGO","CUEMBAL,CUPORTES");
    actualizarCodigosEquivalentes("PARCYP","CODIGO","CUENTACAJA,RCUEFIMP,RCUEFDES,RCUDEFDES,RCUENTARET,RCUENTACOM,RCUENTACOR,TCUEPRO,TCUEACR");
    actualizarCodigosEquivalentes("PARIVA","CODIGO","DPPAGOR,DPPAGOS,GASFINR,GASFINS,RETFISR,RETFISS");
    actualizarCodigosEquivalentes("PARVENTAS","CODIGO","CUPORTES,CUEMBAL");
    actualizarCodigosEquivalentes("PROVEEDORES","CODIGO","CONTRAP,RETCUENTA");
    actualizarCodigosEquivalentes("REMESAS","CODIGO","RCUEFIMP,RCUEFDES,RCUDEFDES");
    actualizarCodigosEquivalentes("TALONARIO","TIPO,BANCO,SERIE,NUMERO","CONTRAP,CUENTAEMI");
    actualizarCodigosEquivalentes("TIPOSRET","CODIGO","CUENTA");
  }

  /**
   * Convierte la tabla cuentas que usará en adelante el nuevo plan contable.
   */
  private void convertirCuentas() throws SQLException{
    // Note: Preparar select para las cuentas origen
    Statement s = createStatement();
    // Reads the source accounts in NIVEL,CODIGO order and inserts each one under its translated
    // code unless the existence check reports it already present; a code with no equivalence
    // throws from NIC_EQUIV_CUENTAS.get and stops the whole conversion.
    ResultSet rs = s.executeQuery("SELECT * FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL="+nivel);
    ResultSetMetaData rsmd = rs.getMetaData();

    // Note: Preparar sentencias para saber si cada cuenta ya existe en el destino y para insertarla
    PreparedStatement txqToServ; // para comprobar
    PreparedStatement txqFromServ; // para escribir

    // Prepara consulta preparada
    StringBuilder sql = new StringBuilder();
    // Columns are named in result-set order, so parameter i below is column i of the source row,
    // and the destination CUENTAS must have columns with the same names.
    sql.append("INSERT INTO CUENTAS ("+rsmd.getColumnName(1));
    for (int i=2; i<=rsmd.getColumnCount(); i++){
      sql.append(","+rsmd.getColumnName(i));
    }
    sql.append(") VALUES (?");
    for (int i=2; i<=rsmd.getColumnCount(); i++){
      sql.append(",?");
    }
    sql.append(")");
    txqFromServ = conexionDestino.prepareStatement(sql.toString());

    // Prepara sentencia para las cuentas destino
    txqToServ = conexionDestino.prepareStatement("UPDATE CUENTAS WHERE CODIGO=?");
    try{

    while (rs.next()){
      // Consulta si la cuenta existe en la base destino
      String codigo = NIC_EQUIV_CUENTAS.get(rs.getString("CODIGO"));
      txqToServ.setObject(1,codigo);
      // A nonzero count is taken to mean the account is already in the destination, and nothing is
      // inserted for this row.
      int cuantos = txqToServ.executeUpdate();
      if (cuantos==0){
        // Inserta cuenta en el destino
        for (int col=1; col<=rsmd.getColumnCount(); col++){
          String colName = rsmd.getColumnName(col);
          Object o = rs.getObject(col);

          // Columns are copied as they are, except that CODIGO gets the new code, CACUM its first
          // four characters and any column whose name contains DEBE or HABER gets CTES.CERO; new
          // code 2403007 gives CACUM 2403.
          if (colName.equals("CODIGO")){
            o = codigo;
          }else if (colName.equals("CACUM")){
            o = codigo.substring(0,4);
          }else if (colName.indexOf("DEBE")>=0 ||
                    colName.indexOf("HABER")>=0){
            o = CTES.CERO;
          }
          txqFromServ.setObject(col, o);
        }

        txqFromServ.executeUpdate();
      }
    }

    }finally{
      txqToServ.close();
      txqFromServ.close();
      s.close();
    }
  }

  private void actualizarCodigosEquivalentes(String nombreTabla, String clave, String columnas)
    throws SQLException{
    // Tables missing from SYS.TABLES are skipped without error.
    if (!existeTabla(nombreTabla)) return;

    String[] claves = getCommaSeparatedWords(clave);
    String[] cols = getCommaSeparatedWords(columnas);

    // Prepara SQL
    StringBuilder buff = new StringBuilder();
    // For AMORTIZ this builds UPDATE AMORTIZ SET CUINMOV=?,CUAMACU=?,CUDOTAC=? WHERE TIPO=? AND
    // CODIGO=?, with SET parameters first and keys after, the order the loop binds them.
    buff.append("UPDATE "+nombreTabla);
    buff.append(" SET "+cols[0]+"=?");
    for(int i=1; i<cols.length; i++){
      buff.append(","+cols[i]+"=?");
    }
    buff.append(" WHERE "+claves[0]+"=?");
    for(int i=1; i<claves.length; i++){
      buff.append(" AND "+claves[i]+"=?");
    }
    PreparedStatement txq = conexionDestino.prepareStatement(buff.toString());

    // Ejecuta
    Statement s = null;
    try{
    s = conexionDestino.createStatement();
    ResultSet rs = s.
    executeQuery("SELECT * FROM "+nombreTabla);

    // Every row is rewritten. A null code column stays null because get returns null for it, and a
    // code with no equivalence throws and stops the rewrite.
    while(rs.next()){
      int col = 1;
      for(int i=0; i<cols.length; i++){
        txq.setObject(col++, NIC_EQUIV_CUENTAS.get( rs.getString(cols[i])));
      }
      for(int i=0; i<claves.length; i++){
        txq.setObject(col++, rs.getObject(claves[i]));
      }

      txq.executeUpdate();
    }
    }finally{
      txq.close();
      if (s!=null) s.close();
    }
  }

  private boolean existeTabla(String tableName) throws SQLException{
    // Prepared on first use and reused for every later table name.
    if (consultaExisteTabla==null){
      consultaExisteTabla = prepareStatement("SELECT CREATOR FROM SYS.TABLES WHERE CREATOR='DBA' AND NAME=?");
    }

    consultaExisteTabla.setObject(1,tableName);
    return consultaExisteTabla.executeQuery().next();
  }

}
