package app.ui;

class ManagementValidator extends ActionBase2 {
  final GroupCollectionDialog owner;

  ManagementValidator(GroupCollectionDialog app, AppContext context) {
    super(context);
    owner = app;
  }

  @Override
  public void close3() throws ValidationException {
    // A code is required only when a non-null type is chosen. Caja needs none.
    if (owner.managementTypeCombo.get() != null) {
      if (owner.managementCodeField.get() == null) {
        throw new ValidationException("Gestión");
      }
    }
  }
}
