package app.ui;

class InvestmentIdValidator extends ActionBase2 {

   final SupportedVatDetailForm owner;


   InvestmentIdValidator(SupportedVatDetailForm owner, AppContext appCtx) {
      super(appCtx);
      this.owner = owner;
   }


   /**
    * Register type "B" requires the investment id. Other types allow it to be empty.
    */
   @Override
   public void execute() throws ValidationException {
      if (owner.investmentId.get() == null && "B".equals(owner.registerType.get())) {
         throw new ValidationException("Identificación del bien de inversión");
      }
   }

}
