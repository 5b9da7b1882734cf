/*
 * Records Java2D drawing calls as PDF page content operators, writing each one as text into a
 * deflate stream that is buffered in memory and handed, with the stream writer, to the page sink
 * when the top-level context is disposed. Translate, rotate, scale, shear and both constructors
 * open a q save level counted by saveDepth, and dispose closes each level with a matching Q. Text
 * goes into a BT/ET text object that stays open across consecutive strings; path, clip, image and
 * state-saving calls close it first. Contexts made by create write into the parent's deflate
 * stream, so a child should be disposed before the parent draws again. Colour, alpha and font are
 * tracked to skip redundant operators, and alpha states and images are referenced through the
 * document's resources.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * A Graphics2D whose drawing commands are translated into PDF drawing commands,
 * which are then recorded, deflate-compressed, into the PDF page's content stream.
 */
public class PdfGraphics2D extends Graphics2D
{
	/**
	 * Held weakly, so this graphics does not keep the document reachable; once the document is
	 * collected, getResources returns null, and both the alpha and the image paths dereference
	 * that result.
	 */
	private WeakReference<PdfDocument> resourcesRef;
	/**
	 * Set only by the public constructor; child contexts leave it null, and dispose uses that to
	 * decide whether to finish the shared stream.
	 */
	private PdfContentSink pageSink;
	private PdfStreamWriter streamWriter;
	private ByteArrayOutputStream buffer;
	/**
	 * Wraps buffer and is shared with every child context; dispose sets it to null to mark this
	 * context as finished.
	 */
	private DeflaterOutputStream deflater;
	private int width, height;
	/**
	 * Number of q operators this context has written and not yet closed; only dispose emits the
	 * matching Q operators.
	 */
	private int saveDepth = 0;
	
	private Color foreground;
	private Color background;
	
	private Rectangle clipBounds;
	private AffineTransform transform = new AffineTransform();

	/**
	 * True while a BT text object is open, so that consecutive strings share one BT and its Tf.
	 */
	private boolean inText = false;
	/**
	 * Null until setFont is called, and drawText dereferences it, so a font must be set before any
	 * string is drawn.
	 */
	private Font font;
	
	private static final FontRenderContext fontContext =
		new FontRenderContext(null, true, true);

	/**
	 * Reference fonts used only by fontTransform to compute the width ratio between plain and
	 * bold.
	 */
	private static final Font standardPlainFont =
		FontStyles.proportional(Font.PLAIN, 10).getFont();

	private static final Font standardBoldFont =
		FontStyles.proportional(Font.BOLD, 10).getFont();
	
	private static final Font embeddedPlainFont =
		FontStyles.fixed(Font.PLAIN, 10).getFont();

	private static final Font embeddedBoldFont =
		FontStyles.fixed(Font.BOLD, 10).getFont();
	
	public PdfGraphics2D(int width, int height, PdfDocument rsrc, 
			PdfContentSink pageSink, PdfStreamWriter streamWriter)
	{
		this.width = width;
		this.height = height;
		this.resourcesRef = new WeakReference<>(rsrc);
		this.pageSink = pageSink;
		this.clipBounds = new Rectangle(0, 0, width, height);
		this.streamWriter = streamWriter;
		buffer = new ByteArrayOutputStream();
		deflater = new DeflaterOutputStream(buffer);
		foreground = Color.black;
		background = Color.white;
		// Mirrors the y axis and moves the origin up by the page height, so Java's top-left,
		// y-down coordinates land correctly in PDF's bottom-left, y-up page space.
		pushState("1 0 0 -1 0 " + height + " cm\n");
	}
	
	// creates subcontexts from create(x,y,width,height);
	// by prepending the appropriate translation
	private PdfGraphics2D(int tx, int ty, int width, int height, PdfGraphics2D that)
	{
		this.width = width;
		this.height = height;
		this.resourcesRef = that.resourcesRef;
		this.clipBounds = new Rectangle(0, 0, width, height);
		// Only the deflate stream is shared; buffer, pageSink and streamWriter stay null, so this
		// child's dispose closes its own q levels but never finishes the stream.
		this.deflater = that.deflater;
		this.foreground = that.foreground;
		this.background = that.background;
		this.font = that.font;
		// The parent's text object must end before this child writes q, because q is not allowed
		// inside BT/ET.
		that.endText();
		pushState("1 0 0 1 " + tx + " " + ty + " cm\n");
		// Clips the child to its own width×height in the translated space, on top of any clip the
		// parent already has.
		write("0 0 " + width + " " + height + " re W n\n");
	}

	private void pushState(String code)
	{
		// Ends any open text object first, because q and cm may not appear inside BT/ET.
		endText();		
		write("q\n");
		saveDepth++;
		write(code);
	}

	private void endText()
	{
		if (inText)
		{
			inText = false;
			write("ET\n");
		}
	}
	
	private void write(String s) { PdfStreamWriter.write(deflater, s); }

	// make a number printable in the PDF format
	private static String formatNumber(double d)
	{
		// For example, 2.0 becomes "2 " and 1/3 becomes "0.333 ", while 1e20 prints in full
		// without an exponent. NaN and infinities produce strings that BigDecimal rejects with
		// NumberFormatException.
		BigDecimal decimal = new BigDecimal(Double.toString(d));
		
		// limit output to at most three decimals
		if (decimal.scale() > 3)
			decimal = decimal.setScale(3,
				RoundingMode.HALF_UP);
		
		String result = decimal.toPlainString();
		if (result.indexOf('.') != -1)
		{
			while (result.endsWith("0"))
				result = result.substring(0, result.length() - 1);
			
			if (result.endsWith("."))
				result = result.substring(0, result.length() - 1);
		}

		// The trailing space lets callers join several numbers and an operator directly, as in
		// formatNumber(x) + formatNumber(y) + "m".
		return result + ' ';
	}
	
	@Override
	public void dispose()
	{
		// A second call returns here, which makes dispose safe to repeat.
		if (deflater == null) return;
		
		endText();		
		// Unwinds every save level this context opened, so a child's transforms and clip do not
		// leak into its parent's later drawing.
		while (saveDepth > 0)
		{
			write("Q\n");
			saveDepth--;
		}
		
		if (pageSink != null)
		{
			try
			{
				// finish the compressed stream and hand the data 
				// in the buffer to the page sink
				deflater.close();
				// Closing the deflater flushes the final compressed block, so buffer holds the
				// complete stream only after this line runs.
				pageSink.accept(streamWriter, buffer.toByteArray());
			}
			catch (IOException ex)
			{
				RuntimeException e = new RuntimeException(ex);
				// Keeps the IOException's stack trace on the unchecked wrapper.
				e.setStackTrace(ex.getStackTrace());
				throw e;
			}
		}
		
		deflater = null; // prevent re-dispose
	}

	@Override
	public Graphics create() { return create(0, 0, width, height); }

	@Override
	public Graphics create(int x, int y, int width, int height)
	{ return new PdfGraphics2D(x, y, width, height, this); }

	@Override
	public void translate(int x, int y)
	{
		transform.translate(x, y);
		// Each translate opens a new save level that stays open until dispose, so repeated calls
		// nest q operators.
		pushState("1 0 0 1 " + x + " " + y + " cm\n");
	}

	@Override
	public void translate(double x, double y)
	{
		transform.translate(x, y);
		// formatNumber already ends with a space, so "cm" needs no separator in front.
		pushState("1 0 0 1 " + formatNumber(x) + formatNumber(y) + "cm\n");
	}

	@Override
	public Color getColor() { return foreground; }

	@Override
	public void setColor(Color c)
	{
		// Color.equals compares all four RGBA components, so changing alpha alone still re-emits
		// both colours.
		if (!foreground.equals(c))
		{
			int oldAlpha = foreground.getAlpha();
			int newAlpha = c.getAlpha();
	
			foreground = c;
			String s = formatColor(c);
			write(s + "RG\n"); // stroke color
			write(s + "rg\n"); // fill color
	
			// A gs operator is written only when the alpha differs, which keeps the page's
			// transparency state in step with foreground.
			if (oldAlpha != newAlpha) setAlphaState(newAlpha);
		}
	}

	private void setAlphaState(int a)
	{
		String alpha = formatComponent(a);
		// The document supplies the name of a graphics-state resource for this alpha string.
		write(getResources().getGStateRef(alpha) + " gs\n");
	}

	private static String formatColor(Color c)
	{
		return formatComponent(c.getRed())
				+ formatComponent(c.getGreen())
				+ formatComponent(c.getBlue());
	}

	private static String formatComponent(int cc)
	{
		// Pin colors to their extremes
		if (cc == 0) return "0 ";
		else if (cc == 255) return "1 ";
		else return formatNumber(cc / 255.0);
	}
	
	@Override
	public void setPaintMode() {} // does nothing

	@Override
	public void setXORMode(Color c1)
	{ throw new UnsupportedOperationException(); }

	@Override
	public Font getFont() { return font; }

	@Override
	public void setFont(Font font)
	{
		// Compares by identity. Ending the text object makes the next drawText open a new BT and
		// emit Tf for the new font.
		if (this.font != font)
		{
			endText();
			this.font = font;
		}
	}

	@Override
	public FontMetrics getFontMetrics(Font f) { return new PdfFontMetrics(f); }

	@Override
	public boolean hitClip(int x, int y, int width, int height) { return true; }

	@Override
	public Rectangle getClipBounds()
	{ return new Rectangle(clipBounds); }

	@Override
	public void clipRect(int x, int y, int width, int height)
	{
		endText();
		// The clip can only shrink. The intersection is written as a re W n clip path, which PDF
		// applies within the current save level.
		clipBounds = clipBounds.intersection(
				new Rectangle(x, y, width, height));
		write(clipBounds.x + " ");
		write(clipBounds.y + " ");
		write(clipBounds.width + " ");
		write(clipBounds.height + " re W n\n");
	}

	@Override
	public void setClip(int x, int y, int width, int height)
	{ throw new UnsupportedOperationException(); }

	@Override
	public Shape getClip()
	{ throw new UnsupportedOperationException(); }

	@Override
	public void setClip(Shape clip)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void drawLine(int x1, int y1, int x2, int y2)
	{
		endText();
		// Path operators are not allowed inside a text object, so every drawing method ends text
		// first.
		write(x1 + " " + y1 + " m\n");
		write(x2 + " " + y2 + " l\n");
		write("S\n");
	}

	@Override
	public void fillRect(int x, int y, int width, int height)
	{
		endText();
		write(x + " " + y + " " + width + " " + height + " re f\n");
	}

	@Override
	public void drawRect(int x, int y, int width, int height)
	{
		endText();
		// The s operator closes the rectangle path and strokes it.
		write(x + " " + y + " " + width + " " + height + " re s\n");
	}

	@Override
	public void clearRect(int x, int y, int width, int height)
	{
		endText();
		// Only the fill colour is switched to the background and then back to the foreground; the
		// stroke colour is untouched.
		write(formatColor(background) + "rg\n");
		write(x + " " + y + " " + width + " " + height + " re f\n");
		write(formatColor(foreground) + "rg\n");
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth,
			int arcHeight)
	{
		endText();
		write(roundRectPath(x, y, width, height, arcWidth, arcHeight));
		write("s\n"); // close and stroke
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth,
			int arcHeight)
	{
		endText();
		write(roundRectPath(x, y, width, height, arcWidth, arcHeight));
		write("f\n"); // fill
	}
	
	private String roundRectPath(int x, int y, int width, int height,
			int arcWidth, int arcHeight)
	{
		String x0 = x + " ";
		// For example, x=0, y=0, width=10, height=10 and arcWidth=arcHeight=4 give x1=2, x2=8,
		// y1=2 and y2=8.
		String x1 = formatNumber(x + arcWidth / 2.0);
		String x2 = formatNumber(x + width - arcWidth / 2.0);
		String x3 = x + width + " ";

		String y0 = y + " ";
		String y1 = formatNumber(y + arcHeight / 2.0);
		String y2 = formatNumber(y + height - arcHeight / 2.0);
		String y3 = y + height + " ";
		
		StringBuilder sb = new StringBuilder();
		// Starts at the right end of the top edge. Each corner is a cubic curve with both control
		// points on the rectangle's corner, and the path ends at x1,y0, which the caller's s or f
		// closes back to the start.
		sb.append(x2 + y0 + " m\n");
		sb.append(x3 + y0 + x3 + y0 + x3 + y1 + " c\n");
		sb.append(x3 + y2 + " l\n");
		sb.append(x3 + y3 + x3 + y3 + x2 + y3 + " c\n");
		sb.append(x1 + y3 + " l\n");		
		sb.append(x0 + y3 + x0 + y3 + x0 + y2 + " c\n");		
		sb.append(x0 + y1 + " l\n");
		sb.append(x0 + y0 + x0 + y0 + x1 + y0 + " c\n");
		return sb.toString();
	}
	
	@Override
	public void drawOval(int x, int y, int width, int height)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void fillOval(int x, int y, int width, int height)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle,
			int arcAngle)
	{ draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN)); }

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle,
			int arcAngle)
	{ fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE)); }

	private void polyPath(int[] xs, int[] ys, int n)
	{
		endText();
		// The first point is a moveto and every later point a lineto; with n of 0 nothing is
		// written, and the caller still appends its painting operator.
		for (int i=0; i<n; i++)
		{
			String op = i == 0? " m\n": " l\n";
			write(xs[i] + " " + ys[i] + op);
		}
	}
	
	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
	{
		polyPath(xPoints, yPoints, nPoints);
		write("S\n");
	}

	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
	{
		polyPath(xPoints, yPoints, nPoints);
		write("s\n"); // close and stroke
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
	{
		polyPath(xPoints, yPoints, nPoints);
		write("f\n"); // fill
	}

	@Override
	public void drawString(String str, int x, int y)
	{ drawText(str, x + " ", y + " "); } 

	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y)
	{ throw new UnsupportedOperationException(); }

	private void drawText(String str, String x_s, String y_s)
	{
		// Empty strings return before any BT is opened, so they leave the text state untouched.
		if (str.length() == 0) return;
		if (!inText)
		{
			inText = true;
			write("BT\n");
			// Font and size are set once per text object; setFont ends the object, so a later font
			// change gets its own Tf.
			write(fontResourceName() + " " + font.getSize() + " Tf\n");
		}

		// A fresh text matrix is written for every string. Negating the y scale cancels the page's
		// y flip so glyphs stand upright, and any shear is dropped.
		AffineTransform tx = fontTransform();		
		write(formatNumber(tx.getScaleX()));
		write("0 0 "); // shear is ignored
		write(formatNumber(-tx.getScaleY()));
		write(x_s + y_s + "Tm\n");

		try
		{
			write("(");
			int n = str.length();
			for (int i=0; i<n; i++)
			{
				char ch = str.charAt(i);
				// Parentheses and backslash delimit PDF literal strings, so they are written with
				// a backslash in front.
				if (ch == '(' || ch == ')' || ch == '\\')
				{
					// escape the special characters in PDF
					deflater.write('\\');
					deflater.write(ch);
				}
				else if (ch == '\u20ac')
					deflater.write((byte)0x80);	// Euro sign is written as byte 0x80
				else deflater.write(ch);
			}
			write(") Tj\n");
		}
		catch (IOException ex)
		{
			RuntimeException e = new RuntimeException(ex);
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
		
	}

	private boolean isEmbeddedFont()
	{ return FontStyles.isKnownFont(font); }

	private String fontResourceName()
	{
		// Yields one of /F1, /F1B, /F2 or /F2B, for example /F2B for a bold font that FontStyles
		// recognises.
		String res = isEmbeddedFont()? "/F2": "/F1";
		if (font.isBold()) res += "B";
		return res;
	}
	
	private AffineTransform fontTransform()
	{
		// For bold fonts, scale horizontally by the ratio of the
		// plain to the bold reference font's horizontal scale.
		AffineTransform tx = font.getTransform();
		if (font.isBold())
		{
			Font plain, bold;
			if (isEmbeddedFont())
			{
				plain = embeddedPlainFont;
				bold = embeddedBoldFont;
			}
			else
			{
				plain = standardPlainFont;
				bold = standardBoldFont;
			}
			// For example, if the plain reference font's x scale were 1.0 and the bold one's 1.25,
			// bold text would be drawn at 0.8 of its horizontal scale.
			tx.scale(plain.getTransform().getScaleX() / bold.getTransform().getScaleX(), 1.0);
		}
		
		return tx;
	}
	
	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer)
	{
		// Image.getWidth and getHeight return -1 while the size is not yet known, and those values
		// go straight into the matrix.
		int w = img.getWidth(observer);
		int h = img.getHeight(observer);
		endText();
		// This q is closed four lines later, so it is not counted in saveDepth.
		write("q\n"); // push graphics state
		// Images are drawn opaque even when the current colour is translucent; the Q afterwards
		// restores the previous alpha state.
		if (foreground.getAlpha() != 255) setAlphaState(255);
		// Maps the image's unit square onto the target and flips it back upright; for example,
		// w=20, h=10 at 5,5 gives "20 0 0 -10 5 15 cm".
		write(w + " 0 0 " + (-h) + " " + x + " " + (y + h) + " cm\n");
		write(getResources().getImageRef(img, observer) + " Do\n");
		write("Q\n"); // pop graphics state
		return true;
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height,
			ImageObserver observer)
	{ throw new UnsupportedOperationException(); }

	@Override
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
	{ throw new UnsupportedOperationException(); }

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height,
			Color bgcolor, ImageObserver observer)
	{ throw new UnsupportedOperationException(); }

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
	{ throw new UnsupportedOperationException(); }

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, Color bgcolor,
			ImageObserver observer)
	{ throw new UnsupportedOperationException(); }

	private void writePath(Shape s)
	{
		float[] coords = new float[6];
		// A null transform yields the shape's own coordinates; the current PDF matrix handles the
		// transformation.
		PathIterator pi = s.getPathIterator(null);
		while (!pi.isDone())
		{
			switch (pi.currentSegment(coords))
			{
			case PathIterator.SEG_CLOSE:
				write("h\n");
				break;
			case PathIterator.SEG_MOVETO:
				write(formatNumber(coords[0]) + formatNumber(coords[1]) + "m\n");
				break;
			case PathIterator.SEG_LINETO:
				write(formatNumber(coords[0]) + formatNumber(coords[1]) + "l\n");
				break;
			case PathIterator.SEG_QUADTO:
				// A quadratic segment is written as a cubic whose two control points are both the
				// quadratic control point.
				write(formatNumber(coords[0]) + formatNumber(coords[1]) + formatNumber(coords[0]) + formatNumber(coords[1]));
				write(formatNumber(coords[2]) + formatNumber(coords[3]) + "c\n");
				break;
			case PathIterator.SEG_CUBICTO:
				write(formatNumber(coords[0]) + formatNumber(coords[1]) + formatNumber(coords[2]) + formatNumber(coords[3]));
				write(formatNumber(coords[4]) + formatNumber(coords[5]) + "c\n");
				break;
			}
			pi.next();
		}		
	}
	
	@Override
	public void draw(Shape s)
	{
		endText();
		writePath(s);
		write("S\n");
	}

	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void drawRenderableImage(RenderableImage img, AffineTransform xform)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void drawString(String str, float x, float y)
	{ drawText(str, formatNumber(x), formatNumber(y)); }

	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void drawGlyphVector(GlyphVector g, float x, float y)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void fill(Shape s)
	{
		endText();
		writePath(s);
		write("f\n"); // fill
	}

	@Override
	public boolean hit(Rectangle rect, Shape s, boolean onStroke)
	{ throw new UnsupportedOperationException(); }

	@Override
	public GraphicsConfiguration getDeviceConfiguration()
	{
		// Throws HeadlessException when the environment is headless.
		return GraphicsEnvironment.
			getLocalGraphicsEnvironment().
			getDefaultScreenDevice().
			getDefaultConfiguration();
	}

	@Override
	public void setComposite(Composite comp)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void setPaint(Paint paint)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void setStroke(Stroke s)
	{
		// Any Stroke that is not a BasicStroke fails here with ClassCastException.
		BasicStroke stroke = (BasicStroke)s;
		
		// BasicStroke cap and join constants are mapped to PDF's J and j codes: butt, round and
		// square caps become 0, 1 and 2; miter, round and bevel joins become 0, 1 and 2.
		switch (stroke.getEndCap())
		{
			case BasicStroke.CAP_BUTT:
				write("0 J\n");
				break;
			case BasicStroke.CAP_ROUND:
				write("1 J\n");
				break;
			case BasicStroke.CAP_SQUARE:
				write("2 J\n");
				break;
			default:
				throw new AssertionError();
		}
		
		switch (stroke.getLineJoin())
		{
			case BasicStroke.JOIN_BEVEL:
				write("2 j\n");
				break;
			case BasicStroke.JOIN_MITER:
				write("0 j\n");
				break;
			case BasicStroke.JOIN_ROUND:
				write("1 j\n");
				break;
			default:
				throw new AssertionError();
		}

		write(formatNumber(stroke.getLineWidth()) + "w\n"); // thickness
		write(formatNumber(stroke.getMiterLimit()) + "M\n"); // miter limit
		
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		
		// A null dash array leaves "[] ", which gives a solid line; {3, 2} with phase 0 gives "[3
		// 2] 0 d".
		float[] dashes = stroke.getDashArray();
		if (dashes != null)
		{
			// don't write space after last element
			int last = dashes.length - 1;
			for (int i=0; i<last; i++)
				sb.append(formatNumber(dashes[i]));
			sb.append(formatNumber(dashes[last]).trim()); 
		}

		sb.append("] ");
		sb.append(formatNumber(stroke.getDashPhase()) + "d\n");
		write(sb.toString());
	}

	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
	{ throw new UnsupportedOperationException(); }

	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey)
	{
		// Antialiasing is reported as off; every other hint key throws.
		if (hintKey == RenderingHints.KEY_ANTIALIASING)
			return RenderingHints.VALUE_ANTIALIAS_OFF;
		
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRenderingHints(Map<?, ?> hints)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void addRenderingHints(Map<?, ?> hints)
	{ throw new UnsupportedOperationException(); }

	@Override
	public RenderingHints getRenderingHints()
	{ throw new UnsupportedOperationException(); }

	@Override
	public void rotate(double theta)
	{
		transform.rotate(theta);
		// For example, theta = π/2 gives a cosine of about 6e-17, which rounds to "0 ", so the
		// operator is "0 1 -1 0 0 0 cm".
		double s = Math.sin(theta);
		double c = Math.cos(theta);
		pushState(
			formatNumber(c) + formatNumber(s) +
			formatNumber(-s) + formatNumber(c) + "0 0 cm\n");
	}

	@Override
	public void rotate(double theta, double x, double y)
	{
		// Translating, rotating and translating back rotates about x,y, and each of the three
		// steps opens its own save level.
		translate(x, y);
		rotate(theta);
		translate(-x, -y);
	}

	@Override
	public void scale(double sx, double sy)
	{
		transform.scale(sx, sy);
		// For example, scale(2, 0.5) writes "2 0 0 0.5 0 0 cm".
		pushState(formatNumber(sx) + "0 0 " + formatNumber(sy) + "0 0 cm\n");
	}

	@Override
	public void shear(double shx, double shy)
	{
		transform.shear(shx, shy);
		// AffineTransform's shear matrix has shx in m01 and shy in m10, which PDF's a b c d order
		// places as "1 shy shx 1".
		pushState("1 " + formatNumber(shy) + formatNumber(shx) + "1 0 0 cm\n");
	}

	@Override
	public void transform(AffineTransform xform)
	{ throw new UnsupportedOperationException(); }

	@Override
	public void setTransform(AffineTransform Tx)
	{ throw new UnsupportedOperationException(); }

	@Override
	public AffineTransform getTransform()
	{ throw new UnsupportedOperationException(); }

	@Override
	public Paint getPaint()
	{ throw new UnsupportedOperationException(); }

	@Override
	public Composite getComposite()
	{ throw new UnsupportedOperationException(); }

	@Override
	public void setBackground(Color color)
	{ background = color; }

	@Override
	public Color getBackground() { return background; }

	@Override
	public Stroke getStroke()
	{ throw new UnsupportedOperationException(); }

	@Override
	public void clip(Shape s)
	{ throw new UnsupportedOperationException(); }

	@Override
	public FontRenderContext getFontRenderContext()
	{ return fontContext; }

	private PdfDocument getResources()
	{ return resourcesRef.get(); }
}
