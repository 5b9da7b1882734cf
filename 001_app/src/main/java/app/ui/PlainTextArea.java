/*
 * Read-only, non-wrapping text area that looks like panel text: it is disabled to block editing
 * but keeps black text, no border, the panel background and a text cursor.
 */
package app.ui;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class PlainTextArea extends JTextArea {
   private static Color panelBackground = new JPanel().getBackground();

   public PlainTextArea(String text) {
      super(text);
      this.setLineWrap(false);
      this.setEnabled(false);
      this.setBorder(null);
      this.setBackground(panelBackground);
      this.setDisabledTextColor(Color.black);
      this.setCursor(UiHelper.textCursor);
   }
}
