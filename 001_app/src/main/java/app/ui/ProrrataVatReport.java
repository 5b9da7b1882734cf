/*
 * Constructing the report creates its date filter panel, and createPage passes location,
 * connection and row to a new ProrrataVatPage.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class ProrrataVatReport extends ReportBase {

   public ProrrataVatReport(Application application) {

      super(application, "Informe de Prorratas IVA Soportado");
      new ProrrataFilterPanel(this);
   }

   @Override
   public PageSource createPage(Rectangle location, Connection connection,
      Row record) {
      return new ProrrataVatPage(this, location, connection, record);
   }
}
