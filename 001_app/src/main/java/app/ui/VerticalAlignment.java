/*
 * copyValues returns a cloned array of the three alignment constants.
 */
package app.ui;

public enum VerticalAlignment {
	
	TOP, CENTER, BOTTOM;
	
	public static VerticalAlignment[] copyValues() {
		return values().clone();
	}
	
}
