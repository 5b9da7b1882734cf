/*
 * Action window titled for carrying out collections. It keeps the accounting parameters and builds
 * a CollectionSearchPanel that receives this window.
 */
package app.ui;

public class CollectionExecutionWindow extends DbAction
{
   AccountingParams params;
   CollectionSearchPanel searchPanel;

   public CollectionExecutionWindow(Application application,
      AccountingParams params)
   {
      super(application, "Realización de Cobros");
      this.params = params;
      // params is assigned first, so the search panel can already read it from this window while
      // it is being built.
      searchPanel = new CollectionSearchPanel(this);
   }
}
