/*
 * Unchecked exception thrown by QueryParser; it prepends a fixed label to the given detail.
 */
package app.ui;

public class QuerySyntaxException extends RuntimeException {
	public QuerySyntaxException(String message) {
		super("Error sint\u00e1ctico: " + message);
	}
}
