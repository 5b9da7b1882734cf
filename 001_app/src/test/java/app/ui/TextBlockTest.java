package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

/**
 * Column captions of the VAT ledger heading ("Total\nFactura", "\nNº"): a newline in the text
 * ends the line being built, so the caption takes two lines.
 */
class TextBlockTest
{
  @Test
  void newlineInTextStartsTheNextLine()
  {
    TextBlock caption = new TextBlock(new Rectangle(0, 0, 60, 100), FontStyles.VAR_9, HAlign.RIGHT);
    caption.setText("Total\nFactura");
    caption.update();
    assertEquals(2 * FontStyles.VAR_9.getLineHeight(), caption.getCurrentY());

    TextBlock number = new TextBlock(new Rectangle(0, 0, 60, 100), FontStyles.VAR_9, HAlign.RIGHT);
    number.setText("\nNº");
    number.setValue(12);
    assertEquals(2 * FontStyles.VAR_9.getLineHeight(), number.getCurrentY());
  }
}
