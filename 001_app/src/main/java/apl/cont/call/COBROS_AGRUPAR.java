/*
 * Merges two or more open cobros of one client into a new group cobro. The listed codes are
 * checked against the given total, and any cobro that already heads a group is replaced by its
 * members. The new group row is inserted, every member is pointed at it with SITUACION '2', and
 * the old group heads are deleted. Fields carry the parameters and collected codes from step to
 * step, so the steps must run in that order within one call.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class COBROS_AGRUPAR extends SQLProcedure {
  private PreparedStatement selectImporteCobro;
  private PreparedStatement selectGrupoCobros;
  private PreparedStatement insertCobro;
  private PreparedStatement updateCobrosGrupo;
  private PreparedStatement deleteCobros;

  /**
   * The value returned by the insert; it is written into GRUPO of each member.
   */
  private Integer insertedCodigo;

  private Integer cliente;
  private BigDecimal importe;
  private XDate fechaVencimiento;
  private XDate fechaInicio;
  private String documento;
  private XDate fechaPago;
  private Integer formaPago;
  private String gestionTipo;
  private Integer gestionCodigo;
  private Boolean recibido;

  /**
   * cobroCodigos collects the codes that become members of the new group; groupedCodigos collects
   * the old group heads to delete afterwards. close() clears both.
   */
  private ArrayList cobroCodigos = new ArrayList();
  private ArrayList groupedCodigos = new ArrayList();

  @Override
  public void run(final XArray args) throws SQLException {
    // Eleven arguments are read in the order of the typed run; the last one is the list of cobro
    // codes.
    final Iterator i = args.iterator();
    final Integer cliente = (Integer) i.next();
    final BigDecimal importe = (BigDecimal) i.next();
    final XDate fechaVencimiento = (XDate) i.next();
    final XDate fechaInicio = (XDate) i.next();
    final String documento = (String) i.next();
    final XDate fechaPago = (XDate) i.next();
    final Integer formaPago = (Integer) i.next();
    final String gestionTipo = (String) i.next();
    final Integer gestionCodigo = (Integer) i.next();
    final Boolean recibido = (Boolean) i.next();
    final XArray cobros = (XArray) i.next();
    assert !i.hasNext();
    run(cliente, importe, fechaVencimiento, fechaInicio, documento, fechaPago, formaPago, gestionTipo, gestionCodigo, recibido, cobros);
  }
  
  public Integer run(
    final Integer cliente,
    final BigDecimal importe,
    final XDate fechaVencimiento,
    final XDate fechaInicio,
    final String documento,
    final XDate fechaPago,
    final Integer formaPago,
    final String gestionTipo,
    final Integer gestionCodigo,
    final Boolean recibido,
    final XArray cobros) throws SQLException {

    this.cliente = cliente;
    this.importe = importe;
    this.fechaVencimiento = fechaVencimiento;
    this.fechaInicio = fechaInicio;
    this.documento = documento;
    this.fechaPago = fechaPago;
    this.formaPago = formaPago;
    this.gestionTipo = gestionTipo;
    this.gestionCodigo = gestionCodigo;
    this.recibido = recibido;

    // Clears the lists and statements left by an earlier call on this instance.
    close();

    validateCobros(cobros);

    insertGrupo();

    linkCobrosToGrupo();

    deleteGroupedCobros();

    return insertedCodigo;
  }

  private void validateCobros(final XArray args) throws SQLException {

    // Fewer than two codes cannot form a group.
    if (args.size() < 2) throw new SQLException();

    if (selectImporteCobro == null) {
      // Each code must belong to the client and have SITUACION '0', CAMBIO 1 and no GRUPO;
      // otherwise no row comes back and the call fails.
      selectImporteCobro = prepareStatement("SELECT EXCLUSIVE IMPORTE FROM COBROS WHERE CLIENTE=? AND SITUACION='0' AND CAMBIO=1 AND GRUPO=NULL ORDER BY CODIGO INDEX CODIGO=?");
    }
    selectImporteCobro.setObject(1, cliente);

    BigDecimal impCobro = CTES.CERO;

    for (final Iterator i = args.iterator(); i.hasNext();) {
      final Integer codigo = (Integer) i.next();
      selectImporteCobro.setObject(2, codigo);
      ResultSet rs = selectImporteCobro.executeQuery();
      if (!rs.next()) throw new SQLException("Alguno de los cobros seleccionados ha sido modificado.");

      final BigDecimal importe = rs.getBigDecimal("IMPORTE");
      impCobro = impCobro.add(importe);
      addToGrupo(codigo, importe);
    }

    // The given total must equal the sum read, for example 150 for cobros of 100 and 50. A
    // mismatch gives the same modified message.
    if (this.importe.compareTo(impCobro) != 0) throw new SQLException("Alguno de los cobros seleccionados ha sido modificado.");
  }

  /**
   * A cobro that heads a group (client rows with SITUACION '2' and GRUPO equal to its code) is
   * flattened. Its members join the new group and it is queued for deletion, provided its amount
   * equals the members' sum: 500 with members 200 and 300 leaves 0. Any other cobro joins as it
   * is.
   */
  private void addToGrupo(final Integer codigo, final BigDecimal importeCodigo) throws SQLException {

    if (selectGrupoCobros == null) {
      selectGrupoCobros = prepareStatement("SELECT EXCLUSIVE CODIGO,IMPORTE FROM COBROS WHERE CLIENTE=? AND SITUACION='2' ORDER BY GRUPO INDEX GRUPO=?");
    }
    selectGrupoCobros.setObject(1, cliente);
    selectGrupoCobros.setObject(2, codigo);

    ResultSet rs = selectGrupoCobros.executeQuery();
    if (rs.next()) {
      // The cobro is itself a group: its members are regrouped and the cobro deleted
      groupedCodigos.add(codigo);

      cobroCodigos.add((Integer) rs.getObject("CODIGO"));
      BigDecimal importe = importeCodigo.subtract(rs.getBigDecimal("IMPORTE"));

      while (rs.next()) {
        cobroCodigos.add((Integer) rs.getObject("CODIGO"));
        importe = importe.subtract(rs.getBigDecimal("IMPORTE"));
      }

      if (importe.signum() != 0) throw new SQLException("Alguno de los cobros seleccionados ha sido modificado.");
    }
    else {
      cobroCodigos.add(codigo);
    }
  }

  private void insertGrupo() throws SQLException {

    if (insertCobro == null) {
      insertCobro = prepareInsert("COBROS",
        "CLIENTE",
        "FECHAVEN",
        "FECHAINI",
        "CAMBIO",
        "IMPORTE",
        "SITUACION",
        "FORMAPAGO",
        "GESTIPO",
        "GESCODIGO",
        "DOCUMENTO",
        "FECHADOC",
        "FECHAPAG",
        "IMPAGASTO",
        "RECIBIDO",
        "INDEX",
        "CODIGO");
    }

    // A zero total creates the group with SITUACION '2' and FECHAPAG set. Any other total gives
    // SITUACION '0' and a null FECHAPAG.
    final boolean sinImporte = importe.signum() == 0;
    int col = 1;
    insertCobro.setObject(col++, cliente);
    insertCobro.setObject(col++, fechaVencimiento);
    insertCobro.setObject(col++, fechaInicio);
    insertCobro.setObject(col++, CTES.UNO);
    insertCobro.setObject(col++, importe);
    insertCobro.setObject(col++, sinImporte ? "2" : "0");
    insertCobro.setObject(col++, formaPago);
    insertCobro.setObject(col++, gestionTipo);
    insertCobro.setObject(col++, gestionCodigo);
    insertCobro.setObject(col++, documento);
    // fechaPago also fills FECHADOC.
    insertCobro.setObject(col++, fechaPago);
    insertCobro.setObject(col++, sinImporte ? fechaPago : null);
    insertCobro.setObject(col++, Boolean.valueOf(false));
    insertCobro.setObject(col++, recibido);
    insertedCodigo = insertCobro.executeUpdate();
  }

  /**
   * Needs insertedCodigo, so it must run after insertGrupo; any member code that updates no row
   * makes the call fail.
   */
  private void linkCobrosToGrupo() throws SQLException {
    if (updateCobrosGrupo == null) {
      updateCobrosGrupo = prepareStatement("UPDATE COBROS SET SITUACION='2',FECHAPAG=?,GRUPO=? WHERE CODIGO=?");
    }
    updateCobrosGrupo.setObject(1, fechaPago);
    updateCobrosGrupo.setObject(2, insertedCodigo);
    for (final Iterator i = cobroCodigos.iterator(); i.hasNext();) {
      updateCobrosGrupo.setObject(3, i.next());
      if (updateCobrosGrupo.executeUpdate() == 0) throw new SQLException();
    }
  }
  
  /**
   * Runs last, after the members of each deleted head have been relinked to the new group.
   */
  private void deleteGroupedCobros() throws SQLException {
    if (deleteCobros == null) {
      deleteCobros = prepareStatement("DELETE FROM COBROS WHERE CODIGO=?");
    }
    for (final Iterator i = groupedCodigos.iterator(); i.hasNext();) {
      deleteCobros.setObject(1, i.next());
      if (deleteCobros.executeUpdate() == 0) throw new SQLException();
    }
  }

  @Override
  public void close() throws SQLException {
    groupedCodigos.clear();
    cobroCodigos.clear();

    close(selectImporteCobro);
    selectImporteCobro = null;

    close(selectGrupoCobros);
    selectGrupoCobros = null;

    close(insertCobro);
    insertCobro = null;

    close(updateCobrosGrupo);
    updateCobrosGrupo = null;

    close(deleteCobros);
    deleteCobros = null;
  }
}
