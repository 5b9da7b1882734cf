package app.ui;

/**
 * Task whose close3 step only recalculates the form's totals.
 */
class ResetTask extends BackgroundTask
{
  final VatRegisterForm owner;
  
  ResetTask(VatRegisterForm form, MessageHandler context)
  {
    super(context);
    owner = form;
  }

  @Override
  public void perform()
  {
    owner.recalcTotals();
  }
}
