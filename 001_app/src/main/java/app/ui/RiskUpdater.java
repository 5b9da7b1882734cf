package app.ui;

class RiskUpdater extends ActionBase2
{
  final BankForm form;

  RiskUpdater( BankForm f, AppContext c )
  {
    super( c );
    form = f;
  }

  @Override
  public void execute()
    { form.riskAvailable.setDecimal(form.riskLimit.getDecimal().subtract(form.riskCurrent.getDecimal())); }
}
