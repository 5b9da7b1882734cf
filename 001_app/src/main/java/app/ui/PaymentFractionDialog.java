/*
 * Dialog that splits one payment. loadPayment stores the payment id and amount and shows the
 * dialog. FractionAmountCheck then compares the entered fraction with the read-only original
 * amount, and calculateTask calls PAGO_FRACCIONAR with the id and the fraction. On init, the
 * parent panel's realization is cleared.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;

class PaymentFractionDialog extends DbDialog {
  /**
   * Set by loadPayment before the dialog opens; calculateTask sends it as the first argument.
   */
  private Integer paymentId;

  DecimalField originalAmount = new DecimalField(9, 2);
  DecimalField fractionAmount = new DecimalField(9, 2);
  final PaymentsDialog parent;

  PaymentFractionDialog(PaymentsDialog parent) {
    super(parent.getSession(), "Realización de Pagos - Fracción");
    this.parent = parent;
    // Only the fraction is bound as a value column; the original amount is for display and is
    // disabled below.
    getValues().addColumn("FRACCION", fractionAmount);

    FormPanel form = new FormPanel();
    form.setBorder(new LabeledBorder());
    form.addLabeledRow("Importe Original:", originalAmount);
    form.addLabeledIcon("Fracción:", fractionAmount, Icons.acceptIcon);
    getContentPane().add(form);

    originalAmount.setEnabled(false);
    addEnterKeyListener((JComponent) fractionAmount);
    addRequiredCheck(fractionAmount, "Fracción");
    showResult(new FractionAmountCheck(this, this, parent));
  }

  void loadPayment(Integer paymentId, BigDecimal amount) {
    this.paymentId = paymentId;
    originalAmount.setDecimal(amount);
    // Clears any earlier fraction so each opening starts empty.
    fractionAmount.setDecimal((BigDecimal) null);
    showCentered();
  }

  @Override
  public void init() throws SQLException {
    super.init();
    parent.panel.clearRealization();
  }

  @Override
  public void calculateTask() throws SQLException {
    PreparedStatement statement =
        getConnection().prepareStatement("CALL PAGO_FRACCIONAR (?,?)");
    try {
      statement.setObject(1, paymentId);
      statement.setObject(2, fractionAmount.get());
      statement.executeUpdate();
    } finally {
      statement.close();
    }
  }
}
