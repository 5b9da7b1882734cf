package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * Esta clase establece el tamaño de las páginas y los topes de impresión.
 */
public class PrintLayout {
	
	// Tamaño de página en puntos
	private static Dimension pageSize;
	
	// Márgenes en puntos
	private static Insets margins;
	
	/**
	 * Levels are percentages of white; 84 gives 84*255/100 = 214 per channel.
	 */
	private static Color grayLevel84 = toGray(84);
	private static Color grayLevel50 = toGray(50);
	private static Color grayLevel70 = toGray(70);
	private static Color grayLevel88 = toGray(88);
	private static Color grayLevel94 = toGray(94);
	
	static {
		// A4 in millimetres, giving 595 by 841 points.
		setPageSize(210, 297);
		setMargins(15, 10, 15, 10);
	}
	
	/**
	 * Establece el tamaño de página. Las medidas deben indicarse en milímetros.
	 */
	public static void setPageSize(int width, int height) {
		PrintLayout.pageSize = new Dimension(toPoints(width), toPoints(height));
	}
	
	/**
	 * Devuelve el tamaño de página en puntos.
	 */
	public static Dimension getPageSize() {
		// Copies keep callers from changing the shared static values.
		return new Dimension(pageSize);
	}
	
	/**
	 * Establece los topes de impresión. Las medidas deben indicarse en milímetros.
	 */
	public static void setMargins(int top, int left, int bottom, int right) {
		margins = new Insets(toPoints(top), toPoints(left), toPoints(bottom), toPoints(right));
	}
	
	/**
	 * Devuelve los topes de impresión en puntos.
	 */
	public static Insets getMargins() {
		return new Insets(margins.top, margins.left, margins.bottom, margins.right);
	}
	
	public static Color getGrayLevel84() {
		return PrintLayout.grayLevel84;
	}
	
	public static Color getGrayLevel50() {
		return PrintLayout.grayLevel50;
	}
	
	public static Color getGrayLevel70() {
		return PrintLayout.grayLevel70;
	}
	
	public static Color getGrayLevel88() {
		return PrintLayout.grayLevel88;
	}
	
	public static Color getGrayLevel94() {
		return PrintLayout.grayLevel94;
	}
	
	private static Color toGray(int level) {
		assert level >= 0 && level <= 100;
		// Integer division truncates: 50 gives 127, not 127.5.
		level = level * 255 / 100;
		return new Color(level, level, level);
	}
	
	/**
	 * Convierte una medida en milímetros a puntos (1/72 de pulgada).
	 */
	public static int toPoints(int millimeters) {
		// 720/254 equals 72/25.4; the result truncates, so 15 mm gives 42 points, not 42.5.
		return millimeters * 720 / 254;
	}
	
	/**
	 * Convierte una medida en puntos (1/72 de pulgada) a milímetros.
	 */
	public static int toMillimetres(int points) {
		// Computes tenths of a millimetre, adds 5 and divides by 10 to round: 595 points give 2099
		// tenths, then 210 mm.
		return (points * 2540 / 720 + 5) / 10;
	}
	
}
