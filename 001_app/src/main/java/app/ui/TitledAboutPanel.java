/*
 * Builds an about panel from a Described object: its description becomes the title, its short name
 * the version text and its key feeds the AboutPanel in the center, under a header. Font sizes
 * follow the user's font size setting.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;

import lib.util.Described;

public class TitledAboutPanel extends JPanel {
   String title;
   String version;
   Font titleFont;
   Font subtitleFont;
   Font footerFont;

   /**
    * Font sizes scale from a base of 12: with fontSize 18 the title is 30, the subtitle 21 and the
    * footer 16 (11*18/12 = 16.5, truncated).
    */
   public TitledAboutPanel(Described info) {
      super(new BorderLayout());
      this.title = info.getDescription();
      this.version = "Versión " + info.getShortName();
      int fontSize = PreferencesDialog.getFontSize();
      this.titleFont = new Font("SansSerif", Font.PLAIN, 20 * fontSize / 12);
      this.subtitleFont = new Font("SansSerif", Font.PLAIN, 14 * fontSize / 12);
      this.footerFont = new Font("SansSerif", Font.PLAIN, 11 * fontSize / 12);
      // The title, version and fonts are assigned before this point, so they already hold their
      // values when createHeader passes this panel to HeaderPanel.
      this.add(this.createHeader(), "North");
      this.add(new AboutPanel(info.getKey()), "Center");
   }

   private JPanel createHeader() {
      return new HeaderPanel(this);
   }
}
