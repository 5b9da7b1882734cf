/*
 * Paints a fixed banner with three parts: a logo made of a circle, a quarter disc and a small
 * square; two text lines beside the logo; and a gray band with two centred lines below it. The
 * constructor sets every size from the preferred font size. getPreferredSize and paint both build
 * on those sizes, so the preferred height ends at the last baseline that paint draws.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class AboutPanel extends JPanel 
{
	private int logoSize, margin;
	private int preferredWidth, preferredHeight;
	private String companyName = "ACME SOFTWARE";
	private String email = "e-mail: info@acme.example";
	private String copyright = "Acme Software, S.L.";
	private String rights = "Todos los derechos reservados.";
	private Font titleFont, textFont, smallFont;
	private Color orangeColor, brownColor;

	public AboutPanel(String since) 
	{
		copyright = "© " + since + "  " + copyright;
		int fontSize = PreferencesDialog.getFontSize();
		// Fonts scale from a 12-point base: at font size 18 they are 30, 21 and 16 points, since
		// integer division drops the half in 16.5.
		titleFont = new Font("SansSerif", Font.PLAIN, 20 * fontSize / 12);
		textFont = new Font("SansSerif", Font.PLAIN, 14 * fontSize / 12);
		smallFont = new Font("SansSerif", Font.PLAIN, 11 * fontSize / 12);
		// Integer division rounds the logo down to a multiple of 9, so the thirds and ninths used
		// in paint divide exactly: a text height of 17 gives 3*17/9 = 5, times 9 = 45.
		logoSize = 3 * getFontMetrics(textFont).getHeight() / 9 * 9;
		margin = logoSize / 5;

		FontMetrics fm = getFontMetrics(titleFont);
		preferredWidth = logoSize + fm.stringWidth(companyName) + 2 * margin;
		fm = getFontMetrics(textFont);
		// Adds up the same steps paint takes down to its last baseline: the logo, two text
		// descents, the band, then the leading and the ascents of the two lower lines.
		preferredHeight = logoSize + 2 * fm.getDescent() + logoSize / 9 
				  + fm.getLeading() + fm.getAscent() + getFontMetrics(smallFont).getAscent();

		orangeColor = new Color(245, 198, 144);
		brownColor = new Color(143, 86, 68);
	}

	private Insets borderInsets() 
	{
		Border border = getBorder();
		return (border == null) ? new Insets(0, 0, 0, 0) : border.getBorderInsets(this);
	}

	@Override
	public Dimension getPreferredSize() 
	{
		Insets borders = borderInsets();
		return new Dimension(borders.left + borders.right + preferredWidth,
				borders.top + borders.bottom + preferredHeight + 3);
	}

	@Override
	public void paint(Graphics g) 
	{
		super.paint(g);

		// Dimensiones del logotipo
		int logoPunta = logoSize / 3;
		int logoMitad = 2 * logoSize / 3;
		int logoGrande = 4 * logoSize / 3;
		int logoPeque = logoSize / 9;

		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				                          RenderingHints.VALUE_ANTIALIAS_ON);

		// Calcular insets
		Insets borders = borderInsets();
		// Moving the origin to the border's inner corner keeps all drawing below inside the
		// border.
		g.translate(borders.left, borders.top);
		int drawAreaW = getWidth() - borders.left - borders.right;
		int drawAreaH = getHeight() - borders.top - borders.bottom;

		// Rellenar con blanco
		g.setColor(Color.white);
		g.fillRect(0, 0, drawAreaW, drawAreaH);

		// Dibujar círculo marrón
		g.setColor(brownColor);
		g.fillOval(0, logoPunta, logoMitad, logoMitad);

		// Dibujar cuadrante naranja
		g.setColor(orangeColor);
		// The arc's box is centred on (logoSize/3, 2*logoSize/3) with radius 2*logoSize/3, and the
		// 0-to-90 degree sweep fills its upper right quarter.
		g.fillArc(-logoPunta, 0, logoGrande, logoGrande, 0, 90);

		// Dibujar cuadrado negro
		g.setColor(Color.black);
		g.fillRect(logoPunta, 5 * logoSize / 9, logoPeque, logoPeque);

		// Dibujar nombre compañía
		g.setFont(titleFont);
		g.drawString(companyName, logoSize + margin, logoMitad);

		g.setFont(textFont);
		g.drawString(email, logoSize + margin, logoSize);

		// Fila separadora gris
		int copyrightY = logoSize + 2 * g.getFontMetrics().getDescent();
		g.setColor(Color.lightGray);
		g.fillRect(0, copyrightY, drawAreaW, logoPeque);

		// Linea de copyright centrada
		g.setColor(Color.black);
		FontMetrics fm = g.getFontMetrics();
		copyrightY += logoPeque + fm.getLeading() + fm.getAscent();
		int xPos = (drawAreaW - fm.stringWidth(copyright)) / 2;
		g.drawString(copyright, xPos, copyrightY);

		// Linea de derechos reservados
		g.setFont(smallFont);
		fm = g.getFontMetrics();
		copyrightY += fm.getAscent();
		xPos = (drawAreaW - fm.stringWidth(rights)) / 2;
		g.drawString(rights, xPos, copyrightY);

		// Símbolo de marca registrada
		g.setColor(Color.gray);
		g.drawString("®", logoSize - logoPunta + 1, logoSize);
	}
}
