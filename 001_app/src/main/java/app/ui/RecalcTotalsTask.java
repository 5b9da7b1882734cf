/*
 * Background task whose only work is the owner form's recalcTotals call.
 */
package app.ui;

class RecalcTotalsTask extends BackgroundTask
{
  final VatRegisterForm owner;
  
  RecalcTotalsTask(VatRegisterForm form, MessageHandler context)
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
