package app.ui;

import java.awt.Dimension;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Cover letters for the cheques and promissory notes of a range ("TalonarioCartas"). The form
 * collects TIPO, BANCO, SERIE, NUMINI, NUMFIN and the FORTALONCARTA format; the pages come from
 * TalonarioLetterReport through INF_TALONARIO_CARTAS.
 */
public class ChequeBookLetters extends ReportBase {
  AccountingParams settings;


  public ChequeBookLetters (Application owner, AccountingParams settings) {
    super (owner, "Impresión de Cartas de Cheques y Pagarés");
    this.settings = settings;
    // The margins come from the letter format.
    clearMargins();
    new ChequeLettersForm (this);
  }


  @Override
  public void execute (Row param) {
    RecordFrame form = getFrame();
    form.getBindings().copyFrom (param);
    form.restoreFrame();
  }


  /**
   * Formats of type "R" print on A5; the others on the report's page (A4).
   */
  @Override
  public ReportThread createRunner (Row params) throws SQLException {
    PreparedStatement st = getOwner().getConnection().prepareStatement (
      "SELECT TIPO FROM FORTALONCARTA WHERE CODIGO=?");
    String type;
    try {
      st.setObject (1, params.getValueByName ("FORMATO"));
      ResultSet rset = st.executeQuery();
      type = rset.next() ? rset.getString (1) : null;
    } finally {
      st.close();
    }
    if ("R".equals (type)) {
      return new TalonarioLetterPrint (this, params, new Dimension (420, 595), pageMargins);
    }
    return new TalonarioLetterPrint (this, params);
  }

}
