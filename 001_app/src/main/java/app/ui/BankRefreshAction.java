/*
 * Background task that has a ClientBankForm rebuild its masked CLAVE text.
 */
package app.ui;

class BankRefreshAction extends BackgroundTask
{
  final ClientBankForm owner;

  BankRefreshAction( ClientBankForm f, MessageHandler c )
  {
    super( c );
    owner = f;
  }

  @Override
  public void perform()
    { owner.refreshMaskedKey(); }
}
