package app.ui;

/**
 * One page's finished content. The compressed content stream is written as its own object as soon
 * as the page's graphics are disposed; the page object itself is written later by writeTo, so the
 * page objects follow the Pages object one after another.
 */
public class PdfContentSink
{
  /**
   * Object number of the content stream, 0 until accept has written it.
   */
  private int contentId;

  /**
   * Takes the Flate-compressed content of the page and writes it as a stream object.
   */
  public void accept(PdfStreamWriter writer, byte[] deflated)
  {
    contentId = writer.beginObject();
    writer.print("<< /Length " + deflated.length + "\n");
    writer.print("/Filter /FlateDecode\n");
    writer.print(">>\n");
    writer.print("stream\n");
    writer.write(deflated);
    writer.print("\nendstream\n");
    writer.endObject();
  }

  /**
   * Writes the page object. Size and resources are inherited from the Pages object. A page whose
   * graphics were never disposed has no content and stays blank.
   */
  public void writeTo(PdfStreamWriter writer, int pagesId)
  {
    writer.beginObject();
    writer.print("<< /Type /Page\n");
    writer.print("/Parent " + pagesId + " 0 R\n");
    if(contentId != 0)
    {
      writer.print("/Contents " + contentId + " 0 R\n");
    }
    writer.print(">>\n");
    writer.endObject();
  }
}
