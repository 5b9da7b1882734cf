package app.ui;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Cash and bank configuration read from the {@code PARCYP} table.
 *
 * <p>The constructor reads from an already-executed {@link ResultSet} whose
 * column names are prefixed with {@code PARCYP.} (as returned by
 * {@link AccountingParams#selectColumns()}).
 *
 * <p>Use {@link AccountingParams#getCashParams()} to obtain the instance.
 *
 * @see AccountingParams
 */
public class CashParams {

  /**
   * The cash account number from {@code PARCYP.CUENTACAJA}.
   */
  private String cashAccount;

  /**
   * Read from {@code PARCYP.CDIARIO}.
   */
  private Integer dPagos;

  /**
   * From {@code PARCYP.PCONPAG}.
   */
  private Integer cPagos;

  /**
   * From {@code PARCYP.PCONBAN}.
   */
  private Integer cBancos;

  /**
   * From {@code PARCYP.CDIARIO}.
   */
  private Integer dCaja;

  /**
   * From {@code PARCYP.RCONEFE}.
   */
  private Integer cCobrosCaja;

  /**
   * From {@code PARCYP.CCONCAJ}.
   */
  private Integer cAjusteCaja;

  /**
   * From {@code PARCYP.CCONBAN}.
   */
  private Integer cAjusteBancos;

  /**
   * From {@code PARCYP.PCONCAJ}.
   */
  private Integer cPagosCaja;

  /**
   * From {@code PARCYP.PCONCHE}.
   */
  private Integer cPagosXCheque;

  /**
   * From {@code PARCYP.RCONTOT}.
   */
  private Integer cTotalCobros;

  /**
   * From {@code PARCYP.RCONEFPAG}.
   */
  private Integer cCobrosPorCaja;

  /**
   * From {@code PARCYP.RCONEFIMP}.
   */
  private Integer cCobrosEfect;

  /**
   * From {@code PARCYP.RCUDEFDES}.
   */
  private String cCobrosTot;

  /**
   * From {@code PARCYP.RCUEFIMP}.
   */
  private String cDebCobros;

  /**
   * From {@code PARCYP.RCUEFDES}.
   */
  private String cHabCobros;

  /**
   * Constructs a {@code CashParams} by reading the columns from the current
   * row of {@code rs}.
   *
   * <p>The result set must contain columns named {@code PARCYP.*} as
   * returned by {@link AccountingParams#selectColumns()}.
   *
   * @param rs an open, positioned {@link ResultSet} with cash/bank parameters
   * @throws SQLException if a column cannot be read
   */
  public CashParams(ResultSet rs) throws SQLException {
    // When built by AccountingParams, this runs only after CUENTACAJA was found non-null; the
    // other columns may still be NULL.
    cashAccount = rs.getString("PARCYP.CUENTACAJA");
    // Integer columns are read with getObject and a cast, so a SQL NULL stays null instead of
    // becoming 0, and the driver has to return Integer for them; any other type throws
    // ClassCastException.
    dCaja = (Integer) rs.getObject("PARCYP.CDIARIO");
    cAjusteCaja = (Integer) rs.getObject("PARCYP.CCONCAJ");
    cAjusteBancos = (Integer) rs.getObject("PARCYP.CCONBAN");
    dPagos = (Integer) rs.getObject("PARCYP.CDIARIO");
    cPagosCaja = (Integer) rs.getObject("PARCYP.PCONCAJ");
    cBancos = (Integer) rs.getObject("PARCYP.PCONBAN");
    cPagosXCheque = (Integer) rs.getObject("PARCYP.PCONCHE");
    cPagos = (Integer) rs.getObject("PARCYP.PCONPAG");
    // These three columns are read as strings, while the other R columns above and below are read
    // as Integer.
    cDebCobros = rs.getString("PARCYP.RCUEFIMP");
    cHabCobros = rs.getString("PARCYP.RCUEFDES");
    cCobrosTot = rs.getString("PARCYP.RCUDEFDES");
    cCobrosCaja = (Integer) rs.getObject("PARCYP.RCONEFE");
    cTotalCobros = (Integer) rs.getObject("PARCYP.RCONTOT");
    cCobrosPorCaja = (Integer) rs.getObject("PARCYP.RCONEFPAG");
    cCobrosEfect = (Integer) rs.getObject("PARCYP.RCONEFIMP");
  }

  /** Returns the cash account number. */
  public String getCashAccount() { return cashAccount; }

  /** Returns the value of {@code PARCYP.CCONCAJ}. */
  public Integer getCashContraAccount() { return cAjusteCaja; }

  /** Returns the value of {@code PARCYP.CCONBAN}. */
  public Integer getBankContraAccount() { return cAjusteBancos; }

  /** Returns the value of {@code PARCYP.PCONCAJ}. */
  public Integer getCashPaymentAccount() { return cPagosCaja; }

  /** Returns the value of {@code PARCYP.PCONBAN}. */
  public Integer getBankPaymentAccount() { return cBancos; }

  /** Returns the value of {@code PARCYP.PCONCHE}. */
  public Integer getCheckPaymentAccount() { return cPagosXCheque; }

  /** Returns the value of {@code PARCYP.PCONPAG}. */
  public Integer getPaymentAccount() { return cPagos; }

  /** Returns the value of {@code PARCYP.RCONEFE}. */
  public Integer getCashReceiptAccount() { return cCobrosCaja; }
}
