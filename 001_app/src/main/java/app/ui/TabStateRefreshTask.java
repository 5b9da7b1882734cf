/*
 * Background task whose only work is the owner form's refreshTabState call.
 */
package app.ui;

class TabStateRefreshTask extends BackgroundTask
{
  final VatRegisterForm owner;
  
  TabStateRefreshTask(VatRegisterForm form, MessageHandler context)
  {
    super(context);
    owner = form;
  }

  @Override
  public void perform()
  {
    owner.refreshTabState();
  }
}
