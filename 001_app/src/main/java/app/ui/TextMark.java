/*
 * Pairs an integer position with a text value and writes them to an object stream, or reads them
 * from one, as a short followed by a UTF string.
 */
package app.ui;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class TextMark
{
  int position;
  Object text;

  TextMark()
  {}

  TextMark(TextMark copy)
  {
    this.position = copy.position;
    // The copy turns the text into a String, so the copy shares no mutable builder with the
    // source.
    this.text = copy.text.toString();
  }

  TextMark(int position, StringBuilder text)
  {
    this.position = position;
    this.text = text;
  }

  public final void writeTo(ObjectOutput o) throws IOException
  {
    // Written as a short, so positions outside -32768..32767 do not read back unchanged.
    o.writeShort(this.position);
    o.writeUTF(text.toString());
  }

  public final void readFrom(ObjectInput i) throws IOException
  {
    this.position = i.readShort();
    // After reading, text is a String rather than a StringBuilder.
    this.text = i.readUTF();
  }
}
