package app.ui;

class BankRefreshAction extends ActionBase2
{
  final ClientBankForm owner;

  BankRefreshAction( ClientBankForm f, AppContext c )
  {
    super( c );
    owner = f;
  }

  @Override
  public void execute()
    { owner.refreshMaskedKey(); }
}
