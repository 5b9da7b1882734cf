package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * A PDF document. It holds a list of {@link PdfContentSink}, one per page, which are created
 * via {@link #newPage()}. {@link #writeDocument()} writes the shared resources and all pages
 * and closes the writer.
 * 
 * Depends on the {@link PdfStreamWriter}, {@link PdfGraphics2D} and {@link PdfContentSink}.
 */
public class PdfDocument
{
    private File file;

    private PdfStreamWriter writer;

    private ArrayList pages = new ArrayList();

    /**
     * Insertion order and the size()+1 naming below rely on entries never being removed, giving
     * GS1, GS2 and Im1, Im2 in creation order.
     */
    private Map gStates = new LinkedHashMap();

    private Map images = new LinkedHashMap();

    /**
     * In PDF units of 1/72 inch; the value current when writeDocument runs becomes the MediaBox of
     * every page.
     */
    private Dimension pageSize = new Dimension(595, 841);

    /**
     * Insets order is top, left, bottom, right; newPage only shifts the origin by left and top.
     */
    private Insets margins = new Insets(24, 20, 40, 20);

    /**
     * Constructor initializing the private fields.
     * @param _file document is written to this PDF file 
     * @param _key private key handed to the stream writer
     * @param _cert certificate handed to the stream writer
     */
    public PdfDocument(File _file, PrivateKey _key, X509Certificate _cert)
    {
        file = _file;
        writer = new PdfStreamWriter(_file, _key, _cert);
    }

    /**
     * Sets the target page size of next page to print.
     * 
     * @param value
     *            page size
     */
    public void setPageSize(Dimension value)
    {
        pageSize = new Dimension(value);
    }

    /**
     * Set the target margins
     * 
     * @param value
     *            page margins
     */
    public void setMargins(Insets value)
    {
        margins = new Insets(value.top, value.left, value.bottom, value.right);
    }

    /**
     * Create a new page and return the <code>Graphics2D</code> to draw onto
     * 
     * @return new <code>Graphics2D</code> for drawing on PDF
     */
    public PdfGraphics2D newPage()
    {
        writer.beginPage();
        PdfContentSink sink = new PdfContentSink();
        pages.add(sink);

        PdfGraphics2D result =
            new PdfGraphics2D(pageSize.width, pageSize.height, this, sink, writer);
        result.setStroke(new BasicStroke(1f));
        // Drawing coordinates start inside the margins: (0,0) maps to (20,24) with the default
        // insets.
        result.translate(margins.left, margins.top);
        return result;
    }

    /**
     * Return reference to a graphics state with the specified parameters.
     * The reference will be listed in the resources of the pages object.
     * @param alpha transparency 0..1
     * @return g state reference
     */
    public String getGStateRef(String alpha)
    {
        // Cached per alpha string, so "0.5" and ".50" create two separate objects.
        String result = (String) gStates.get(alpha);
        if (result == null)
        {
            int objectId = writer.beginObject();
            writer.print("<<\n");
            // CA sets the stroking alpha and ca the non-stroking alpha, so lines and fills share
            // one transparency.
            writer.print("/CA " + alpha + "\n");
            writer.print("/ca " + alpha + "\n");
            writer.print("/AIS false\n");
            writer.print(">>\n");
            writer.endObject();

            // Stored as "/GS1 12 0 R": the name for content streams plus the reference for the
            // ExtGState list. Only the name is returned.
            result = "/GS" + (gStates.size() + 1) + " " + objectId + " 0 R";
            gStates.put(alpha, result);
        }
        return result.substring(0, result.indexOf(' '));
    }
    
    /**
     * Return a reference to an image previously passed over to embed it into the document.
     * The reference will be listed in the resources of the pages object.
     * @param image AWT image to draw
     * @param observer observer used for the image size and drawing
     * @return image reference name
     */
    public String getImageRef(Image image, ImageObserver observer)
    {
        String result = (String) images.get(image);
        if (result == null)
        {
            // These are -1 while the size is unknown, and BufferedImage rejects that, so the image
            // must already be loaded.
            int width = image.getWidth(observer);
            int height = image.getHeight(observer);

            // An RGB target without alpha, cleared to white first, so transparent pixels come out
            // white.
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = bufferedImage.createGraphics();
            graphics.setBackground(Color.white);
            graphics.clearRect(0, 0, width, height);
            graphics.drawImage(image, 0, 0, observer);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DeflaterOutputStream outputStream = new DeflaterOutputStream(byteArrayOutputStream);

            try
            {
                // Rows run top to bottom, three bytes per pixel, matching DeviceRGB at 8 bits; a
                // 100 by 50 image gives 15000 bytes before compression.
                for (int y = 0; y < height; ++y)
                {
                    for (int x = 0; x < width; ++x)
                    {
                        int color = bufferedImage.getRGB(x, y);
                        outputStream.write(((color & 0xff0000) >> 16));
                        outputStream.write(((color & 0xff00) >> 8));
                        outputStream.write((color & 0xff));
                    }
                }
                // Closing finishes the deflate stream; reading the buffer before that would miss
                // the final block.
                outputStream.close();
            }
            catch (IOException ex)
            {
                // Wrapped unchecked with the original stack trace, so callers need no IOException
                // handling.
                RuntimeException runtimeException = new RuntimeException(ex.getMessage());
                runtimeException.setStackTrace(ex.getStackTrace());
                throw runtimeException;
            }

            byte[] pixels = byteArrayOutputStream.toByteArray();

            int objectId = writer.beginObject();
            writer.print("<< /Type /XObject\n");
            writer.print("/Subtype /Image\n");
            writer.print("/Width " + width + "\n");
            writer.print("/Height " + height + "\n");
            writer.print("/ColorSpace /DeviceRGB\n");
            writer.print("/BitsPerComponent 8\n");
            writer.print("/Length " + pixels.length + "\n");
            writer.print("/Filter /FlateDecode\n");
            writer.print(">>\n");
            writer.print("stream\n");
            writer.write(pixels);
            writer.print("endstream\n");
            writer.endObject();

            result = "/Im" + (images.size() + 1) + " " + objectId + " 0 R";
            images.put(image, result);
        }

        return result.substring(0, result.indexOf(' '));
    }

    /**
     * @return the file to which the PDF is written
     */
    public File getFile()
    {
        return file;
    }

    /**
     * Writes this PDF document to the output stream. It writes the fonts, the pages object with
     * its resources and every page in {@link #pages}, then closes the writer. Later calls do nothing.
     */
    public void writeDocument()
    {
        // Set to null at the end, so only the first call writes anything.
        if (writer == null)
        {
            return;
        }

        int font1Id = writer.beginObject();
        writer.print("<< /Type /Font\n");
        writer.print("/Subtype /Type1\n");
        writer.print("/BaseFont /Helvetica\n");
        writer.print("/Encoding /WinAnsiEncoding\n");
        writer.print(">>\n");
        writer.endObject();

        int font2Id = writer.beginObject();
        writer.print("<< /Type /Font\n");
        writer.print("/Subtype /Type1\n");
        writer.print("/BaseFont /Helvetica-Bold\n");
        writer.print("/Encoding /WinAnsiEncoding\n");
        writer.print(">>\n");
        writer.endObject();

        int font3Id = writer.beginObject();
        writer.print("<< /Type /Font\n");
        writer.print("/Subtype /Type1\n");
        writer.print("/BaseFont /Courier\n");
        writer.print("/Encoding /WinAnsiEncoding\n");
        writer.print(">>\n");
        writer.endObject();

        int font4Id = writer.beginObject();
        writer.print("<< /Type /Font\n");
        writer.print("/Subtype /Type1\n");
        writer.print("/BaseFont /Courier-Bold\n");
        writer.print("/Encoding /WinAnsiEncoding\n");
        writer.print(">>\n");
        writer.endObject();

        int pagesId = writer.beginObject();
        writer.print("<< /Type /Pages\n");
        // Kids lists ids pagesId+1 to pagesId+pageCount, so the page objects written below must
        // take exactly those ids in order. With pagesId 7 and three pages: 8, 9, 10.
        writer.print("/Kids [ " + (pagesId+1) + " 0 R\n");
        int pageCount = pages.size();
        for (int i = 2; i <= pageCount; ++i)
        {
            writer.print(pagesId+i + " 0 R\n");
        }
        writer.print("]\n");
        writer.print("/Count " + pageCount + "\n");
        writer.print("/MediaBox [0 0 ");
        writer.print(pageSize.width + " ");
        writer.print(pageSize.height + "]\n");
        // Resources sit on the Pages object so every page inherits them; every graphics state and
        // image must be requested before this call.
        writer.print("/Resources << /Font <<\n");
        writer.print("/F1 " + font1Id + " 0 R\n");
        writer.print("/F1B " + font2Id + " 0 R\n");
        writer.print("/F2 " + font3Id + " 0 R\n");
        writer.print("/F2B " + font4Id + " 0 R >>\n");
        if (!gStates.isEmpty())
        {
            writer.print("/ExtGState <<\n");
            for (Iterator i = gStates.values().iterator(); i.hasNext();)
            {
                writer.print((String) i.next() + "\n");
            }
            writer.print(">>\n");
        }
        if (!images.isEmpty())
        {
            writer.print("/XObject <<\n");
            for (Iterator i = images.values().iterator(); i.hasNext();)
            {
                writer.print((String) i.next() + "\n");
            }
            writer.print(">>\n");
        }
        writer.print(">>\n");
        writer.print(">>\n");
        writer.endObject();
        
        for (Iterator iterator =pages.iterator(); iterator.hasNext(); )
        {PdfContentSink sink = (PdfContentSink)iterator.next();
            sink.writeTo(writer, pagesId);
        }

        writer.finish(pagesId);

        writer.close();
        writer = null;
    }
}
