/*
 * Builds a record form for a table keyed by CODIGO with a required NOMBRE. The sign of codeLength
 * picks a numeric or a text code field, and the name length picks between two layouts.
 */
package app.ui;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class CodeNameForm extends FormWindow {

  public CodeNameForm(
    Application app,
    String title,
    String tableName,
    int codeLength,
    int nameLength
  ) {
    super(app);

    // A positive codeLength gives an integer field; zero or negative gives a text field of
    // -codeLength characters.
    CodeTextField code =
      codeLength > 0 ? new IntegerField(codeLength)
      : new CodeTextField(-codeLength);

    CodeTextField name = new CodeTextField(nameLength);

    DataForm frame =
      new DataForm(this, tableName, title);
    // The key is not generated, so CODIGO is the key the user types.
    frame.setKeyGenerated(false);
    
    frame.getRecord().addColumn("CODIGO", code);
    frame.getRecord().addColumn("NOMBRE", name);

    frame.setKeyColumns("CODIGO");

    frame.addTableLookup("CODIGO");
    frame.addTableLookup("NOMBRE");

    frame.addRequiredCheck(name, "Nombre");

    GridFormPanel panel = new GridFormPanel();
    panel.addLabeledRow("  Código:", code);
    // Names shorter than 25 characters get a padded panel with the label and the field added
    // separately; longer names take a labeled row.
    if (nameLength < 25) {
      panel.setBorder(new EmptyBorder(6, 6, 6, 6));
      panel.addText("  Nombre:");
      panel.addComponent(name);
    } else {
      panel.addLabeledRow("  Nombre:", name);
    }
    panel.addIcon(Icons.saveIcon);

    bindKeyListeners(new JComponent[] {name});
    getContentPane().add(panel);
  }
}
