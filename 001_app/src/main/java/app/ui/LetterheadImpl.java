package app.ui;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * The company letterhead cell: the logo fitted into the cell, the two letterhead texts (left and
 * right aligned) beside or under it, and an optional document title at the bottom.
 */
public class LetterheadImpl extends Letterhead
{
  private final String leftText, rightText, title;
  private final ImageData logo;

  public LetterheadImpl(String leftText, String rightText, ImageData logo)
  {
    this(leftText, rightText, logo, null);
  }

  public LetterheadImpl(String leftText, String rightText, ImageData logo, String title)
  {
    this.leftText = leftText;
    this.rightText = rightText;
    this.logo = logo;
    this.title = title;
  }

  /**
   * The drawing of the cell at its laid-out bounds. A wide cell puts the logo on the left, a tall
   * one on top; the texts take the rest.
   */
  public Element buildElement()
  {
    Rectangle bounds = getBounds();
    Group group = new Group(bounds);
    Rectangle text = new Rectangle(0, 0, bounds.width, bounds.height);

    if(logo != null  &&  logo.getWidth() > 0  &&  logo.getHeight() > 0)
    {
      Rectangle image;
      if(bounds.width >= bounds.height)
      {
        int w = Math.min(bounds.width / 3, bounds.height * logo.getWidth() / logo.getHeight());
        image = new Rectangle(0, 0, w, bounds.height);
        text.x += w + 5;
        text.width -= w + 5;
      }
      else
      {
        int h = Math.min(bounds.height / 3, bounds.width * logo.getHeight() / logo.getWidth());
        image = new Rectangle(0, 0, bounds.width, h);
        text.y += h + 5;
        text.height -= h + 5;
      }
      group.addChild(new ImageBlock(image, logo));
    }

    if(title != null)
    {
      TextBlock block = new TextBlock(new Rectangle(text), FontStyles.BOLD_VAR_14, HAlign.CENTER);
      block.setVerticalAlignment(VerticalAlignment.BOTTOM);
      block.setValue(title);
      group.addChild(block);
      text.height -= FontStyles.BOLD_VAR_14.getLineHeight();
    }

    if(leftText != null)
    {
      group.addChild(new TextBlock(text.x, text.y, text.width, text.height, leftText, FontStyles.VAR_10, null, Color.black));
    }

    if(rightText != null)
    {
      TextBlock block = new TextBlock(text.x, text.y, text.width, text.height, rightText, FontStyles.VAR_10, null, Color.black);
      block.setAlignment(HAlign.RIGHT, VerticalAlignment.TOP);
      group.addChild(block);
    }

    return group;
  }
}
