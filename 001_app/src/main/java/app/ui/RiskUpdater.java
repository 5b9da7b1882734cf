/*
 * Sets a BankForm's available risk to limit minus current; for example, 5000.00 minus 1200.00
 * gives 3800.00.
 */
package app.ui;

class RiskUpdater extends BackgroundTask
{
  final BankForm form;

  RiskUpdater( BankForm f, MessageHandler c )
  {
    super( c );
    form = f;
  }

  @Override
  public void perform()
    { form.riskAvailable.setDecimal(form.riskLimit.getDecimal().subtract(form.riskCurrent.getDecimal())); }
}
