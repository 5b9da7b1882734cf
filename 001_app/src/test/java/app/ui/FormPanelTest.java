package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Layout of the forms: a FormPanel takes the grid builder's rows (GridFormPanel API, used by the
 * forms under both names) and its own side-by-side labelled fields, which share one grid row.
 */
class FormPanelTest {

  static void collect(Container c, Class<?> type, List<Component> found) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) found.add(child);
      if (child instanceof Container) collect((Container) child, type, found);
    }
  }

  @Test
  void labelledFieldsSideBySideShareOneGridRow() {
    FormPanel panel = new FormPanel();
    JTextField code = new JTextField(4);
    panel.addLabeledRow("Código:", code);
    panel.addRow("Fecha:", new JTextField(8));
    panel.addRow("Importe:", new JTextField(10));
    List<Component> rows = new ArrayList<>();
    collect(panel, LabeledRow.class, rows);
    assertEquals(2, rows.size());
    assertSame(rows.get(0).getParent(), rows.get(1).getParent());
    List<Component> fields = new ArrayList<>();
    collect(panel, JTextField.class, fields);
    assertEquals(3, fields.size());
    assertSame(code, fields.get(0));
  }
}
