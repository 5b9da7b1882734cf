/*
 * Check for the group dialog that throws MissingFieldException for Gestión when a type is chosen
 * without a code. The null Caja type always passes.
 */
package app.ui;

class ManagementValidator extends BackgroundTask {
  final GroupCollectionDialog owner;

  ManagementValidator(GroupCollectionDialog app, MessageHandler context) {
    super(context);
    owner = app;
  }

  @Override
  public void perform() throws MissingFieldException {
    if (owner.managementTypeCombo.get() != null) {
      if (owner.managementCodeField.get() == null) {
        throw new MissingFieldException("Gestión");
      }
    }
  }
}
