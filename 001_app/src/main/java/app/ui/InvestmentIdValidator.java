/*
 * Rejects the record with a MissingFieldException when the register type is B and no
 * investment-asset identification is entered. Every other case passes.
 */
package app.ui;

class InvestmentIdValidator extends BackgroundTask {

   final SupportedVatDetailForm owner;


   InvestmentIdValidator(SupportedVatDetailForm owner, MessageHandler appCtx) {
      super(appCtx);
      this.owner = owner;
   }


   @Override
   public void perform() throws MissingFieldException {
      if (owner.investmentId.get() == null && "B".equals(owner.registerType.get())) {
         throw new MissingFieldException("Identificación del bien de inversión");
      }
   }

}
