package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
