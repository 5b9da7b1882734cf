/*
 * Builds and caches the fonts used to draw and measure text. A proportional base font (Liberation
 * Sans or Arial) and bundled monospaced fonts are loaded once. Each requested style, size and
 * scale is derived from one of them into a single FontStyles, kept in a registry keyed by a
 * canonical string, so equal requests return the same instance. The public constants are created
 * through that registry at class load. Each instance caches character widths, which measure and
 * wrapWithPrefix use to break text into prefixed lines that fit a width.
 */
package app.ui;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import lib.util.PlatformUtil;

public final class FontStyles
{
    /**
     * Loaded before the constants below because static fields initialize in textual order and
     * every constant derives from one of these three base fonts.
     */
    private static final Font defaultFont = loadDefaultFont();
    private static final Font monoFont = loadBundledFont(Font.PLAIN);
    private static final Font monoBoldFont = loadBundledFont(Font.BOLD);

    private final String key;      // Clave del tipo de letra
    private final Font font;            // El tipo de letra actual
    private final int lineHeight;       // el altura de la linea texto con este tipo de letra
    /**
     * Declared before the constants for the same reason: each constant goes through getOrCreate,
     * which needs this map, and deriveScaled needs renderContext.
     */
    private static final HashMap registry = new HashMap(); // key: string
    private final float[] charWidths = new float[256]; // Cache de anchos por caracter
    /**
     * Identity transform with antialiasing and fractional metrics on; shared by every width
     * measurement and by createAntialiasedGlyphVector.
     */
    private static final FontRenderContext renderContext = new FontRenderContext(null, true, true);
    // Tipos "var" (proporcional), estilo PLAIN
    public static final FontStyles VAR_7  = proportional(Font.PLAIN, 7);
    public static final FontStyles VAR_9  = proportional(Font.PLAIN, 9);
    public static final FontStyles VAR_10 = proportional(Font.PLAIN, 10);
    public static final FontStyles VAR_11 = proportional(Font.PLAIN, 11);
    public static final FontStyles VAR_12 = proportional(Font.PLAIN, 12);
    public static final FontStyles VAR_13 = proportional(Font.PLAIN, 13);
    public static final FontStyles VAR_14 = proportional(Font.PLAIN, 14);
    public static final FontStyles VAR_15 = proportional(Font.PLAIN, 15);
    public static final FontStyles VAR_16 = proportional(Font.PLAIN, 16);
    public static final FontStyles VAR_17 = proportional(Font.PLAIN, 17);
    public static final FontStyles VAR_18 = proportional(Font.PLAIN, 18);
    public static final FontStyles VAR_19 = proportional(Font.PLAIN, 19);
    public static final FontStyles VAR_24 = proportional(Font.PLAIN, 24);
    public static final FontStyles VAR_28 = proportional(Font.PLAIN, 28);
    public static final FontStyles VAR_33 = proportional(Font.PLAIN, 33);
    public static final FontStyles VAR_89 = proportional(Font.PLAIN, 89);
    public static final FontStyles VAR_109 = proportional(Font.PLAIN, 109);
    public static final FontStyles VAR_119 = proportional(Font.PLAIN, 119);
    // Tipos "var" (proporcional), estilo BOLD
    public static final FontStyles BOLD_VAR_9  = proportional(Font.BOLD, 9);
    public static final FontStyles BOLD_VAR_10 = proportional(Font.BOLD, 10);
    public static final FontStyles BOLD_VAR_11 = proportional(Font.BOLD, 11);
    public static final FontStyles BOLD_VAR_12 = proportional(Font.BOLD, 12);
    public static final FontStyles BOLD_VAR_13 = proportional(Font.BOLD, 13);
    public static final FontStyles BOLD_VAR_14 = proportional(Font.BOLD, 14);
    public static final FontStyles BOLD_VAR_15 = proportional(Font.BOLD, 15);
    public static final FontStyles BOLD_VAR_16 = proportional(Font.BOLD, 16);
    public static final FontStyles BOLD_VAR_17 = proportional(Font.BOLD, 17);
    public static final FontStyles BOLD_VAR_18 = proportional(Font.BOLD, 18);
    public static final FontStyles BOLD_VAR_28 = proportional(Font.BOLD, 28);
    public static final FontStyles BOLD_VAR_33 = proportional(Font.BOLD, 33);
    public static final FontStyles BOLD_VAR_89 = proportional(Font.BOLD, 89);
    public static final FontStyles BOLD_VAR_109 = proportional(Font.BOLD, 109);
    public static final FontStyles BOLD_VAR_119 = proportional(Font.BOLD, 119);
    // Tipos "var_scaled" (proporcional + factor), estilo PLAIN
    public static final FontStyles VAR_7_SCALED_80 = proportionalScaled(Font.PLAIN, 7, 80, 100);
    public static final FontStyles VAR_7_SCALED_70 = proportionalScaled(Font.PLAIN, 7, 70, 100);
    public static final FontStyles VAR_7_SCALED_60 = proportionalScaled(Font.PLAIN, 7, 60, 100);
    public static final FontStyles VAR_9_SCALED_86 = proportionalScaled(Font.PLAIN, 9, 86, 100);
    public static final FontStyles VAR_9_SCALED_80 = proportionalScaled(Font.PLAIN, 9, 80, 100);
    public static final FontStyles VAR_9_SCALED_75 = proportionalScaled(Font.PLAIN, 9, 75, 100);
    // Tipos "var_scaled" (proporcional + factor), estilo BOLD
    public static final FontStyles BOLD_VAR_9_SCALED_86 = proportionalScaled(Font.BOLD, 9, 86, 100);
    public static final FontStyles BOLD_VAR_9_SCALED_80 = proportionalScaled(Font.BOLD, 9, 80, 100);
    public static final FontStyles BOLD_VAR_9_SCALED_75 = proportionalScaled(Font.BOLD, 9, 75, 100);
    // Tipos "fix" (ancho fijo), estilo PLAIN
    public static final FontStyles FIX_9  = fixed(Font.PLAIN, 9);
    public static final FontStyles FIX_10 = fixed(Font.PLAIN, 10);
    public static final FontStyles FIX_11 = fixed(Font.PLAIN, 11);
    // Tipos "fix" (ancho fijo), estilo BOLD
    public static final FontStyles BOLD_FIX_9 = fixed(Font.BOLD, 9);
    public static final FontStyles BOLD_FIX_10 = fixed(Font.BOLD, 10);
    public static final FontStyles BOLD_FIX_11 = fixed(Font.BOLD, 11);
    // Tipos "fix_scaled" (ancho fijo + factor), estilo PLAIN
    public static final FontStyles FIX_9_SCALED_86 = fixedScaled(Font.PLAIN, 9, 86, 100);
    public static final FontStyles FIX_9_SCALED_80 = fixedScaled(Font.PLAIN, 9, 80, 100);
    public static final FontStyles FIX_9_SCALED_75 = fixedScaled(Font.PLAIN, 9, 75, 100);
    // Tipos "fix_scaled" (ancho fijo + factor), estilo BOLD
    public static final FontStyles BOLD_FIX_9_SCALED_86 = fixedScaled(Font.BOLD, 9, 86, 100);
    public static final FontStyles BOLD_FIX_9_SCALED_80 = fixedScaled(Font.BOLD, 9, 80, 100);
    public static final FontStyles BOLD_FIX_9_SCALED_75 = fixedScaled(Font.BOLD, 9, 75, 100);
    // Estilos con nombre: campos y rótulos de recibos, etiqueta de copia, columnas de libros y texto de cartas
    public static final FontStyles FIELD = VAR_10;
    public static final FontStyles CAPTION = VAR_7;
    public static final FontStyles COPY_LABEL = BOLD_VAR_89;
    public static final FontStyles DOCUMENT = VAR_9_SCALED_80;
    public static final FontStyles TEXT = FIX_9;
    public static final FontStyles body = VAR_11;
    // Mide el relleno de asteriscos del texto escrito en body, así que es el mismo estilo.
    public static final FontStyles standard = body;

    private FontStyles(String key, Font font)
      {
        this.key = key;
        this.font = font;
        // Line height is 1.4 times the point size, rounded down: size 10 gives 14, size 9 gives
        // 12.
        this.lineHeight = (this.font.getSize() * 14) / 10;
        // -1 marks a width not yet measured, since a measured width can be zero.
        Arrays.fill(this.charWidths, -1.0F);
      }
    
    private static Font loadDefaultFont()
      {
        // A Font built from a missing family name falls back to another face, so the name is
        // compared to confirm Liberation Sans is installed before the file is tried.
        if (PlatformUtil.isLinux)
        {
            final String wanted = "Liberation Sans";
            final Font f = new Font(wanted, Font.PLAIN, 1);
            if (wanted.equals(f.getFontName())) return f;
            try 
            {
                final File ttf = new File("/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf");
                if (ttf.exists()) 
                {
                    final Font loaded = Font.createFont(Font.TRUETYPE_FONT, ttf);
                    if (wanted.equals(loaded.getFontName())) return loaded;
                }
            } 
            catch (Exception ignored) 
            {
            }
          // Any failure to get Liberation Sans ends in Arial; size 1 is only a starting point,
          // since deriveScaled always sets the real size.
          return new Font("Arial", Font.PLAIN, 1);
        }
        return new Font("Arial", Font.PLAIN, 1);
      }
    
    private static Font loadBundledFont(int style)
      {
        try {
            final String file;
            // Only PLAIN and BOLD are supported; AssertionError is an Error, so the catch below
            // does not turn it into the fallback.
            switch (style) 
            {
                case Font.PLAIN: file = "VeraMono.ttf"; break;
                case Font.BOLD:  file = "VeraMonoBold.ttf"; break;
                default: throw new AssertionError();
            }
            // The resource is read from the classpath through UiHelper; if it is missing or
            // unreadable, the catch returns the logical Monospaced font in the requested style.
            final InputStream in = UiHelper.class.getResourceAsStream("/man/img/" + file);
            final Font f = Font.createFont(Font.TRUETYPE_FONT, in);
            in.close();
            return f;
        } 
        catch (Exception e) 
        {
            return new Font("Monospaced", style, 1);
        }
      }

    public String getKey()
      {
        return key;
      }
    
    public Font getFont()
      {
	return font;
      }

    // Crea un tipo de letra proporcional con estilo y tama;o.
    public static FontStyles proportional(int style, int size)
      {
        // A scale of 100 by 100 means unscaled, which also leaves the scale suffix out of the
        // registry key.
        return proportionalScaled(style, size, 100, 100);
      }

    // Crea un tipo de letra proporcional con estilo, tama;o y factor.
    private static FontStyles proportionalScaled(int style, int size, int scale_x, int scale_y)
      {
        return getOrCreate(defaultFont, "var", style, size, scale_x, scale_y);
      }
    
    // Crea un tipo de letra monoespaciado con estilo y tama;o.
    public static FontStyles fixed(int style, int size)
      {
        return fixedScaled(style, size, 100, 100);
      }

    // Crea un tipo de letra monoespaciado con estilo, tama;o y factor.
    private static FontStyles fixedScaled(int style, int size, int scale_x, int scale_y)
      {
        // The monospaced base is chosen per style, so bold fixed fonts start from the bundled bold
        // face.
        final Font base;
        switch (style) 
          {
            case Font.PLAIN: base = monoFont; break;
            case Font.BOLD: base = monoBoldFont; break;
            default: throw new AssertionError();
          }
        return getOrCreate(base, "fix", style, size, scale_x, scale_y);
      }
    
    // Llave canonical "familia:estilosTamamo" (+ "xNyD" para escala).
    private static FontStyles getOrCreate(Font base, String family, int style, int size, int scale_x, int scale_y)
    {
        final StringBuilder sb = new StringBuilder(40);
        // The key is family, style number, 's' and size: proportional PLAIN size 10 gives
        // "var:0s10", and VAR_9_SCALED_80 gives "var:0s9x80y100".
        sb.append(family).append(':').append(style).append('s').append(size);
        if (scale_x != 100 || scale_y != 100) sb.append('x').append(scale_x).append('y').append(scale_y);
        final String key = sb.toString();
        // Lookup and insertion happen under one lock, so two threads asking for the same key get
        // the same instance and never create it twice.
        synchronized (FontStyles.registry)
        {
            FontStyles info = (FontStyles)FontStyles.registry.get(key);
            if (info == null) 
            {
                // Scales arrive as percentages and become factors here; for example, 80 becomes
                // 0.8.
                info = new FontStyles(key, deriveScaled(base, style, size, scale_x / 100.0, scale_y / 100.0));
                FontStyles.registry.put(key, info);
            }
        return info;
        }
    }

    // Deriva el tipo de letra con tama;o y factor (compensando el escalado por estilo).
    private static Font deriveScaled(Font base, int style, int size, double scale_x, double scale_y)
      {
        // The base is resized with its style reset to PLAIN; the requested style is applied only
        // in the styled branch below.
        final Font sized = base.deriveFont(Font.PLAIN, size);
        // A transform is added only when a factor differs from 1 by more than 1e-4, so unscaled
        // fonts stay simple size derivations.
        final Font scaled = (Math.abs(scale_x - 1.0) > 1e-4 || Math.abs(scale_y - 1.0) > 1e-4) 
                            ? sized.deriveFont(AffineTransform.getScaleInstance(scale_x, scale_y)) : sized;
        if (style != Font.PLAIN) 
        {
            // Ajusta la escala horizontal para que el tipo con estilo mida lo mismo que el tipo sin estilo.
            final String probe = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
            // plain holds the styled font at the requested scale, and the factor is the unstyled
            // probe width over its width. Example: 1000 unstyled against 1100 styled gives an x
            // scale of 0.909 times scale_x.
            final Font plain = sized.deriveFont(style, AffineTransform.getScaleInstance(scale_x, scale_y));
            final Font bold = sized.deriveFont(style, AffineTransform.getScaleInstance(scale_x * ((scaled.getStringBounds(probe, renderContext).getWidth() / plain.getStringBounds(probe, renderContext).getWidth())), scale_y));
            return bold;
        }
        return scaled;
      }
    
    public static FontStyles lookup(String key)
      {
        final FontStyles font;
        synchronized (registry) 
          {
            font = (FontStyles)registry.get(key);
          }
        // Only keys already made through getOrCreate resolve; an unknown key is reported as an
        // AssertionError naming the key.
        if (font == null) throw new AssertionError("Tipo de letra no registrado: " + key);
        return font;
      }
    
    public float measure(String s)
      {
        if (s == null || s.length() == 0) return 0;
        // Width starts at 1, not 0, so a non-empty string measures 1 more than the sum of its
        // characters: "ab" gives 1 + w(a) + w(b). Null and empty strings give 0.
        float width = 1;
        final int length = s.length();
        for (int i = 0; i < length; i++) width = (width + charWidth(s.charAt(i)));
        return width;
      }
    
    // Ancho de un caracter, con cache para los primeros 256
    public float charWidth(char codepoint)
      {
        // Only characters below 256 are cached; others are measured on every call.
        final boolean cacheable = (codepoint >= 0 && codepoint < this.charWidths.length);
        float width;
        // A negative entry means not yet measured; the array is read only for cacheable
        // characters.
        if (!cacheable || (width = this.charWidths[codepoint]) < 0)
        {
            width = (float)this.font.getStringBounds(Character.toString(codepoint), FontStyles.renderContext).getWidth();
            if (cacheable) this.charWidths[codepoint] = width;
        }
        return width;
    }

    public LinkedList wrap(int maxWidth, String s)
      {
        return wrapWithPrefix(maxWidth, "", s);
      }
    
    // Parte el texto en líneas con un prefijo en cada una. Quita los \r, corta en cada \n
    // y convierte cada tabulación en espacios hasta la siguiente columna múltiplo de 4.
    public LinkedList wrapWithPrefix(int maxWidth, String prefix, String text)
    {
        if (text == null) return new LinkedList();
        int bottomMost = 0;
        int topMost = 0;
        int line_y = text.length();
        // Eight units are taken off before wrapping, so lines are fitted to maxWidth minus 8.
        maxWidth -= 8;
        // coversión de tabuladores a espacios
        if (text.indexOf('\t') != -1 || text.indexOf('\r') != -1)
        {
            final StringBuilder xx = new StringBuilder();
            int sos = 0;
            for (int i = 0; i < line_y; i++) 
            {
                final char ch = text.charAt(i);
                if (ch == '\t') 
                {
                    // The column is counted from the last newline, held in sos, and spaces are
                    // added up to the next multiple of 4, always 1 to 4 of them. Example: after
                    // "ab" a tab adds 2 spaces; at column 4 it adds 4.
                    int tabPos = (xx.length() - sos) % 4;
                    while (tabPos < 4) 
                    {
                        xx.append(' ');
                        ++tabPos;
                    }
                } 
                else if (ch == '\r') continue;
                else 
                {
                    xx.append(ch);
                    if (ch == '\n') sos = xx.length();
                }
            }
            text = xx.toString();
            line_y = text.length();
        }

        final LinkedList lines = new LinkedList();
        // Every line starts at the prefix's width, since the prefix is prepended to each emitted
        // line.
        final double baseWidth = measure(prefix);
        double textWidth = baseWidth;
        int i = 0;
        // bottomMost is the start of the current line and topMost the last space seen; after a
        // break, i is rewound so the next line is measured from its first character.
        while (i < line_y)
        {
            if (text.charAt(i) == '\n') 
            {
                // nueva linea
                textWidth = baseWidth;
                lines.add((prefix + text.substring(bottomMost, i)));
                bottomMost = i + 1;
             } 
            else
            {
                char c = text.charAt(i);
                // topMost is never reset, but the break below uses it only when it lies after
                // bottomMost, within the current line.
                if (c == ' ') topMost = i;
                double xx = charWidth(c);
                // un caracter al inicio de la linea se coloca aunque no quepa
                if (textWidth + xx > maxWidth && i > bottomMost)
                {
                    textWidth = baseWidth;
                    // Breaks at the last space: the line ends before it, and the spaces that
                    // follow are dropped instead of starting the next line. For example, "hello
                    // world" overflowing inside "world" gives "hello", then a line starting at
                    // "world".
                    if (topMost > bottomMost) 
                    {
                        lines.add((prefix + text.substring(bottomMost, topMost)));
                        i = topMost;
                        while (i < line_y && (text.charAt(i) == ' ')) ++i; // saltar espacios
                        bottomMost = i;
                        --i; // volver a leer el caracter
                    } 
                    else // Partir el texto, ya que no hay espacios apropiados en la línea.
                    {
                        // No usable space lies after the line start, so the word is cut at the
                        // character that overflowed, and that character begins the next line.
                        lines.add((prefix + text.substring(bottomMost, i)));
                        bottomMost = i;
                        --i; // volver a leer el caracter
                    }
                }
                else { textWidth += xx; }
            }
            ++i;
        }
        // Adds the remaining text; text ending in '\n' adds no empty last line here.
        if (bottomMost < line_y)lines.add((prefix + text.substring(bottomMost)));
        // quitar líneas vacías al principio y al final
        while (!lines.isEmpty())
        {
            // A line counts as empty only if the prefix plus text trims to nothing, so a visible
            // prefix keeps every line; blank lines between others stay.
            if (((String)lines.getFirst()).trim().length() == 0) lines.removeFirst();
            else if (((String)lines.getLast()).trim().length() == 0) lines.removeLast();
            else break;
        }
        return lines;
    }

    public int getHalfLineHeight()
      {
	// Integer division: a line height of 14 gives 7, and 12 gives 6.
	return lineHeight / 2;
      }
    
    public int getLineHeight()
      {
        return lineHeight;
      }

    public static GlyphVector createAntialiasedGlyphVector(Graphics2D zlib, String s)
      {
        // Uses whatever font the graphics context holds, laid out with the shared antialiased,
        // fractional-metrics render context rather than the graphics context's own.
        return zlib.getFont().createGlyphVector(renderContext, s);
      }
    
    public static boolean isKnownFont(Font flib)
      {
        // Compares names case-insensitively with the two monospaced base fonts; when those fell
        // back, the name compared is that of the Monospaced font.
        final String s = flib.getName();
        return s.equalsIgnoreCase(monoFont.getName()) || s.equalsIgnoreCase(monoBoldFont.getName());
      }
}
