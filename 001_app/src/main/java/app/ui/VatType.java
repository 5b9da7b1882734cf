package app.ui;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One VAT type configuration, loaded from an {@code IVATIPOS} row.
 *
 * <p>Three instances are stored by {@link VatParams}, one per alias
 * ({@code IVA1}, {@code IVA2}, {@code IVA3}).
 *
 * <p>Each {@code VatType} carries the VAT percentage, the equivalence-surcharge
 * rate and four account numbers.
 *
 * @see VatParams#getVatType(int)
 */
public class VatType implements AppConstants
{
  /** The VAT percentage rate. */
  private BigDecimal percent;

  /** The equivalence-surcharge rate for this VAT type. */
  private BigDecimal equivalenceRate;

  /**
   * Imported from {@code IVATIPOS.CIVAR}.
   */
  private String purchaseAccountR;

  /**
   * Imported from {@code IVATIPOS.CIVAS}.
   */
  private String purchaseAccountS;

  /**
   * Imported from {@code IVATIPOS.CRECR}.
   */
  private String salesAccountR;

  /**
   * Imported from {@code IVATIPOS.CRECS}.
   */
  private String salesAccountS;

  /**
   * Constructs a {@code VatType} by reading columns with the given prefix from
   * {@code rs}.
   *
   * <p>The column names follow the pattern {@code "<prefix>.<COLUMN>"}
   * (e.g. {@code "IVA1.PORCENT"}).
   *
   * @param rs     an open, positioned {@link ResultSet} with IVATIPOS data
   * @param prefix the column-name prefix for this record (e.g. {@code "IVA1"})
   * @throws SQLException if a column cannot be read
   */
  public VatType(ResultSet rs, String prefix) throws SQLException {
    // Column names are the alias plus the column. The prefix has to be one of the aliases in
    // AccountingParams.selectTables, or the lookup throws SQLException.
    percent = rs.getBigDecimal(prefix + "." + "PORCENT");
    // Through the outer join, a missing IVATIPOS row leaves all six values null here instead of
    // failing construction.
    equivalenceRate = rs.getBigDecimal(prefix + "." + "REQUIV");
    purchaseAccountR = rs.getString(prefix + "." + "CIVAR");
    purchaseAccountS = rs.getString(prefix + "." + "CIVAS");
    salesAccountR = rs.getString(prefix + "." + "CRECR");
    salesAccountS = rs.getString(prefix + "." + "CRECS");
  }

  /** Returns the VAT percentage rate. */
  public BigDecimal getPercent() {
    return percent;
  }

  /** Returns the equivalence-surcharge rate for this VAT type. */
  public BigDecimal getEquivalenceRate() { return equivalenceRate; }
}
