package app.ui;

class AccountKeyUpdater extends BackgroundTask {

   final VatRepPage owner;


   AccountKeyUpdater(VatRepPage owner, MessageHandler appCtx) {
      super(appCtx);
      this.owner = owner;
   }


   /**
    * Runs for a new invoice or while the owner is editing (a stored one reached by its typed key is
    * not). The document number is "series.number", so series 3 and number 12 give "3.12". If either
    * value is missing, the document is cleared to null.
    */
   @Override
   public void perform() {
      if (owner.isNewRecord() || owner.isEditing()) {
         Object accountMonth = owner.bookPanel.exchangeField.get();
         Object accountBlock = owner.bookPanel.amountField.get();
         String accountKey = null;

         if (accountMonth != null && accountBlock != null) {
            StringBuilder key = new StringBuilder(9);
            key.append(accountMonth);
            key.append('.');
            key.append(accountBlock);
            accountKey = key.toString();
         }

         owner.documentField.set(accountKey);
      }
   }

}
