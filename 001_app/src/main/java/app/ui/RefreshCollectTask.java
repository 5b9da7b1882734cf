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
    // The period follows the registration date because its own field is disabled.
    owner.periodField.set(owner.dateField.get());
  }
}
