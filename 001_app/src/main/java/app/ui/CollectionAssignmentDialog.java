/*
 * Keeps the given AccountingParams and creates a CollectionsPanel that gets this action, after
 * DbAction receives the application and a fixed label.
 */
package app.ui;

public class CollectionAssignmentDialog extends DbAction {
  AccountingParams context;
  CollectionsPanel assignmentPanel;

  public CollectionAssignmentDialog(Application application, AccountingParams context) {
    super(application, "Asignación Cobros");
    this.context = context;
    assignmentPanel = new CollectionsPanel(this);
  }
}
