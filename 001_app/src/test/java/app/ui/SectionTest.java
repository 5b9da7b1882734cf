package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

/**
 * The box layout of letters, receipts and invoices: fixed sizes first, the rest shared by weight,
 * nested sections laid out inside their cell, in page coordinates.
 */
class SectionTest
{
  @Test
  void fixedAndWeightedPartsShareTheArea()
  {
    Letterhead logo = new Letterhead(), address = new Letterhead(), body = new Letterhead(), left = new Letterhead(), right = new Letterhead();
    Section header = new Section(false);
    header.add(logo, -1);
    header.add(address, -2);

    Section row = new Section(false);
    row.add(left, -1);
    row.addGap(5);
    row.add(right, -4);

    Section page = new Section(new Rectangle(10, 20, 500, 700), true);
    page.add(header, 110);
    page.add(body, -1);
    page.add(row, 19);
    page.layout();

    assertEquals(new Rectangle(10, 20, 166, 110), logo.getContentArea());
    // the rounding remainder goes to the last weighted part
    assertEquals(new Rectangle(176, 20, 334, 110), address.getContentArea());
    assertEquals(new Rectangle(10, 130, 500, 571), body.getContentArea());
    assertEquals(new Rectangle(10, 701, 99, 19), left.getContentArea());
    assertEquals(new Rectangle(114, 701, 396, 19), right.getContentArea());
  }

  @Test
  void receiptsOfASheetShrinkToFitThePageBody()
  {
    // three 550 x 240 receipts 42 pt apart on A4 less 10 mm and 15 mm margins
    PagePart last = new PagePart(new Rectangle(0, 0, 538, 756), new Dimension(550, 240), 3, 1, 0, 42, 5);
    // scale (756 - 2 * 42) / (3 * 240) = 0.93: the third receipt ends at the bottom of the body
    assertEquals(new Rectangle(0, 532, 514, 224), last.getBounds());
  }
}
