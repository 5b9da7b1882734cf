/*
 * Paints a white header for a TitledAboutPanel: the title is centred in the title font, with the
 * version line centred under it in the subtitle font. A registered sign in the title is split out
 * and drawn smaller and raised. getPreferredSize stacks the two line heights and takes the wider
 * of the two texts.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

class HeaderPanel extends JPanel {
   final TitledAboutPanel panel;

   HeaderPanel(TitledAboutPanel panel) {
      this.panel = panel;
   }

   @Override
   public void paint(Graphics graphics) {
      Graphics2D g2 = (Graphics2D)graphics;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      graphics.setColor(Color.white);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      graphics.setFont(this.panel.titleFont);
      FontMetrics metrics = graphics.getFontMetrics();
      int ascent = metrics.getAscent();
      // Centering is (panel width - text width) / 2, so a 300-pixel panel and 200-pixel text give
      // x = 50.
      int x = (this.getWidth() - metrics.stringWidth(this.panel.title)) / 2;
      graphics.setColor(Color.black);
      if (this.panel.title.indexOf(174) == -1) {
         graphics.drawString(this.panel.title, x, ascent);
      } else {
         // 174 is the registered sign, drawn raised in the smaller font
         int markIndex = this.panel.title.indexOf(174);
         // Before and after are trimmed, and after regains a single leading space, so the spacing
         // comes only from these spaces and the one in mark.
         String before = this.panel.title.substring(0, markIndex).trim();
         String mark = " ®";
         String after = this.panel.title.substring(markIndex + 1).trim();
         if (after.length() > 0) {
            after = " " + after;
         }

         int beforeWidth = metrics.stringWidth(before);
         int afterWidth = metrics.stringWidth(after);
         graphics.setFont(this.panel.footerFont);
         metrics = graphics.getFontMetrics();
         int markWidth = graphics.getFontMetrics().stringWidth(mark);
         // The mark's baseline is two thirds of the footer ascent above the title baseline, less
         // one pixel: a footer ascent of 12 raises it by 8 - 1 = 7.
         int raise = graphics.getFontMetrics().getAscent() * 2 / 3;
         // The three parts are centred as one run: before at start, mark right after it, then
         // after.
         int start = (this.getWidth() - (beforeWidth + markWidth + afterWidth)) / 2;
         graphics.drawString(mark, start + beforeWidth, ascent - raise + 1);
         graphics.setFont(this.panel.titleFont);
         graphics.drawString(before, start, ascent);
         graphics.drawString(after, start + beforeWidth + markWidth, ascent);
      }

      // When the mark branch ran, metrics now holds the footer font, so the footer font's descent
      // sets the gap to the version line.
      int y = ascent + metrics.getDescent();
      graphics.setFont(this.panel.subtitleFont);
      FontMetrics subtitleMetrics = graphics.getFontMetrics();
      y += subtitleMetrics.getAscent();
      x = (this.getWidth() - subtitleMetrics.stringWidth(this.panel.version)) / 2;
      graphics.drawString(this.panel.version, x, y);
   }

   @Override
   public Dimension getPreferredSize() {
      // The width is measured on the whole title in the title font, mark included, not on the
      // split layout that paint draws.
      FontMetrics titleMetrics = this.getFontMetrics(this.panel.titleFont);
      int titleWidth = titleMetrics.stringWidth(this.panel.title);
      int height = titleMetrics.getAscent() + titleMetrics.getDescent();
      FontMetrics subtitleMetrics = this.getFontMetrics(this.panel.subtitleFont);
      int versionWidth = subtitleMetrics.stringWidth(this.panel.version);
      height += subtitleMetrics.getAscent() + subtitleMetrics.getDescent();
      return new Dimension(Math.max(titleWidth, versionWidth), height);
   }
}
