package app.ui;

class RefreshCollectTask extends BackgroundTask
{
  final VatRepPage owner;
  
  RefreshCollectTask(VatRepPage form, MessageHandler context)
  {
    super(context);
    owner = form;
  }

  @Override
  public void perform()
  {
    // The document date follows the registration date because its own field is disabled.
    owner.documentDate.set(owner.registerDate.get());
  }
}
