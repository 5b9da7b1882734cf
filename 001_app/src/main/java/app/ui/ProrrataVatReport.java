package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Report of VAT prorrata. The constructor opens the filter dialog, and pages come from
 * ProrrataVatPage.
 */
public class ProrrataVatReport extends ListBase {

   public ProrrataVatReport(Application application) {

      super(application, "Informe de Prorratas IVA Soportado");
      new ProrrataFilterPanel(this);
   }

   @Override
   public PageBase createPage(Rectangle location, Connection connection,
      Record record) {
      return new ProrrataVatPage(this, location, connection, record);
   }
}
