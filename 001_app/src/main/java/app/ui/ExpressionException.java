/*
 * Database error for an expression that cannot be evaluated, with optional detail.
 */
package app.ui;

@SuppressWarnings("serial")
public class ExpressionException extends DbException {

    public ExpressionException() {
        super("No puedo evaluar la expresión");
    }

    public ExpressionException(String s) {
        super("No puedo evaluar la expresión: " + s);
    }

}
