/*
 * Fails with an SQLException when the rectified documents field is enabled but empty; while
 * disabled, the field is not checked.
 */
package app.ui;

import java.sql.SQLException;

class RectifiedDocsCheck extends BackgroundTask
{
  final VatRegisterForm owner;
  
  RectifiedDocsCheck(VatRegisterForm form, MessageHandler context)
  {
    super(context);
    owner = form;
  }

  @Override
  public void perform() throws SQLException
  {
    if (owner.rectifiedDocs.isEnabled() && (owner.rectifiedDocs.get() == null))
      throw new SQLException("Es necesario introducir los documentos de las facturas rectificadas.");
  }
}
