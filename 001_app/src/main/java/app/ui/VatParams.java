package app.ui;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XDate;

/**
 * VAT (IVA) configuration parameters for the company.
 *
 * <p>Holds the VAT-related parameters read from {@code PARIVA}, and the three
 * VAT types read from the {@code IVATIPOS} aliases as {@link VatType} objects.
 *
 * <p>An instance is constructed by {@link AccountingParams}.
 *
 * @see AccountingParams
 * @see VatType
 * @see #getVatType(int)
 */
public class VatParams {

  /**
   * Imported from {@code PARIVA.DPPAGOR}.
   */
  private String payDescriptionR;

  /**
   * Imported from {@code PARIVA.DPPAGOS}.
   */
  private String payDescriptionS;

  /**
   * Imported from {@code PARIVA.GASFINR}.
   */
  private String financeAccountR;

  /**
   * Imported from {@code PARIVA.GASFINS}.
   */
  private String financeAccountS;

  /**
   * Imported from {@code PARIVA.RETFISR}.
   */
  private String retentionAccountR;

  /**
   * Imported from {@code PARIVA.RETFISS}.
   */
  private String retentionAccountS;

  /**
   * Imported from {@code PARIVA.DIARIOR}.
   */
  private int diaryR;

  /**
   * Imported from {@code PARIVA.DIARIOS}.
   */
  private int diaryS;

  /**
   * Imported from {@code PARIVA.CONPOSR}.
   */
  private int positiveConceptR;

  /**
   * Imported from {@code PARIVA.CONNEGR}.
   */
  private int negativeConceptR;

  /**
   * Imported from {@code PARIVA.CONPOSS}.
   */
  private int positiveConceptS;

  /**
   * Imported from {@code PARIVA.CONNEGS}.
   */
  private int negativeConceptS;

  /**
   * Contact person ({@code PARIVA.CONTACTO}).
   */
  private String contact;

  /**
   * Contact phone number ({@code PARIVA.TELEFONO}).
   */
  private int phone;

  /**
   * Withholding percentage.
   * Imported from {@code PARIVA.PORRET}.
   */
  private BigDecimal retentionPercent;

  /**
   * Prorate percentage.
   * Imported from {@code PARIVA.PRORRATA}.
   */
  private BigDecimal prorataPercent;

  /**
   * Imported from {@code PARIVA.RECTIFMR}.
   */
  private String rectificationCode;

  /**
   * Imported from {@code PARIVA.REGASIR}.
   */
  private boolean regAsir;

  /**
   * Imported from {@code PARIVA.REGASIS}.
   */
  private boolean regAsis;

  /**
   * Imported from {@code PARIVA.REGCOB}.
   */
  private boolean regCobro;

  /**
   * Imported from {@code PARIVA.REGPAG}.
   */
  private boolean regPago;

  /**
   * When {@code true}, the equivalence surcharge applies.
   * Imported from {@code PARIVA.REQUIV}.
   */
  private boolean equivalence;

  /**
   * Imported from {@code PARIVA.ERRNUMR}.
   */
  private boolean errorNumber;

  /**
   * Lock date ({@code PARIVA.FECHABLOQ}).
   */
  private XDate lockDate;

  /**
   * The three VAT types loaded from the {@code IVA1}, {@code IVA2} and
   * {@code IVA3} aliases of {@code IVATIPOS}.
   */
  private ArrayList vatTypes = new ArrayList(3);

  /**
   * Constructs a {@code VatParams} by reading the columns from the current
   * row of {@code rs}.
   *
   * <p>The result set must contain columns named {@code PARIVA.*} and
   * the {@code IVA1}, {@code IVA2}, {@code IVA3} aliases for {@code IVATIPOS},
   * as returned by {@link AccountingParams#selectColumns()}.
   *
   * @param rs an open, positioned {@link ResultSet} with PARIVA and IVATIPOS data
   * @throws SQLException if a column cannot be read
   */
  public VatParams(ResultSet rs) throws SQLException {
    payDescriptionR = rs.getString("PARIVA.DPPAGOR");
    payDescriptionS = rs.getString("PARIVA.DPPAGOS");
    financeAccountR = rs.getString("PARIVA.GASFINR");
    financeAccountS = rs.getString("PARIVA.GASFINS");
    retentionAccountR = rs.getString("PARIVA.RETFISR");
    retentionAccountS = rs.getString("PARIVA.RETFISS");
    // getInt returns 0 for SQL NULL, so an unset journal or concept number cannot be told apart
    // from 0; the same holds for TELEFONO.
    diaryR = rs.getInt("PARIVA.DIARIOR");
    diaryS = rs.getInt("PARIVA.DIARIOS");
    positiveConceptR = rs.getInt("PARIVA.CONPOSR");
    negativeConceptR = rs.getInt("PARIVA.CONNEGR");
    positiveConceptS = rs.getInt("PARIVA.CONPOSS");
    negativeConceptS = rs.getInt("PARIVA.CONNEGS");
    // getBigDecimal returns null for SQL NULL, so either percentage may be null for callers.
    retentionPercent = rs.getBigDecimal("PARIVA.PORRET");
    prorataPercent = rs.getBigDecimal("PARIVA.PRORRATA");
    rectificationCode = rs.getString("PARIVA.RECTIFMR");
    // getBoolean returns false for SQL NULL, so an unset flag reads the same as an explicit false.
    regAsir = rs.getBoolean("PARIVA.REGASIR");
    regAsis = rs.getBoolean("PARIVA.REGASIS");
    regCobro = rs.getBoolean("PARIVA.REGCOB");
    regPago = rs.getBoolean("PARIVA.REGPAG");
    equivalence = rs.getBoolean("PARIVA.REQUIV");
    errorNumber = rs.getBoolean("PARIVA.ERRNUMR");
    // Cast straight to XDate like PARCONT.FECHABLOQ; null when no VAT lock date is stored.
    lockDate = (XDate) rs.getObject("PARIVA.FECHABLOQ");
    contact = rs.getString("PARIVA.CONTACTO");
    phone = rs.getInt("PARIVA.TELEFONO");
    System.out.println("Leyendo tipos de IVA...");
    // Types are added in the order IVA1, IVA2, IVA3, so getVatType(n) returns the IVATIPOS row
    // joined with code n.
    for (int i = 1; i <= 3; i++)
      vatTypes.add(new VatType(rs, "IVA" + i));
  }

  /** Returns the withholding percentage. */
  public BigDecimal getRetentionPercent() { return retentionPercent; }

  /** Returns the value of {@code PARIVA.REGASIR}. */
  public boolean isReceiptRegistered() { return regAsir; }

  /** Returns the value of {@code PARIVA.REGASIS}. */
  public boolean isSalesRegistered() { return regAsis; }

  /** Returns the value of {@code PARIVA.REGCOB}. */
  public boolean isCollectionRegistered() { return regCobro; }

  /** Returns the value of {@code PARIVA.REGPAG}. */
  public boolean isPaymentRegistered() { return regPago; }

  /** Returns {@code true} if the equivalence surcharge applies. */
  public boolean isEquivalenceSurcharge() { return equivalence; }

  /** Returns the prorate percentage. */
  public BigDecimal getProrataPercent() { return prorataPercent; }

  /** Returns the lock date, or {@code null} if none. */
  public XDate getLockDate() { return lockDate; }

  /** Returns the contact person name. */
  public String getContact() { return contact; }

  /** Returns the contact phone number. */
  public int getPhone() { return phone; }

  /** Sets the contact person name. */
  public void setContact(String s) { contact = s; }

  /** Sets the contact phone number. */
  public void setPhone(int i) { phone = i; }

  /**
   * Returns the VAT type for the given 1-based index.
   *
   * @param typeId <i>1..3</i> corresponding to 1st, 2nd and 3rd
   *      vat types
   * @return the corresponding {@link VatType}
   * @throws IllegalArgumentException if {@code typeId} is out of range
   */
  public VatType getVatType(int typeId) {
    // The list always holds 3 entries after construction, so 0 or 4 throws. Example: typeId 1 maps
    // to list index 0.
    if (typeId < 1 || typeId > vatTypes.size())
      throw new IllegalArgumentException
      ("Los tipos de IVA válidos son del 1 al "+vatTypes.size());
    return (VatType) vatTypes.get(typeId - 1);
  }

  /** Returns the value of {@code PARIVA.RECTIFMR}. */
  public String getRectificationCode() { return rectificationCode; }
}
