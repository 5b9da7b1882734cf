/*
 * Background check run when the disposal date changes. It fails unless the date lies between the
 * company's dates at indexes 0 and 12, both bounds included, and the message shows both bounds in
 * day-month-year form.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

class DisposalDateValidator extends BackgroundTask {

  final DisposalDialog disposalDialog;
  final AmortizationList amortForm;

  DisposalDateValidator(DisposalDialog disposalDialog, MessageHandler ctx, AmortizationList amortForm) {
    super(ctx);
    this.disposalDialog = disposalDialog;
    this.amortForm = amortForm;
  }

  @Override
  public void perform() throws SQLException {
    XDate date = disposalDialog.disposalDateField.getDate();
    XDate startDate = disposalDialog.owner.company.getDate(0);
    XDate endDate = disposalDialog.owner.company.getDate(12);
    if (date.compareTo(startDate) < 0 || date.compareTo(endDate) > 0)
      throw new SQLException("La fecha de baja debe estar comprendida entre '"
         + startDate.getDMY() + "' y '" + endDate.getDMY() + "'.");
  }
}
