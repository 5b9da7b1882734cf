/*
 * Unchecked exception that carries only a message and adds no fields.
 */
package app.ui;

@SuppressWarnings("serial")
public class ValueConversionException extends RuntimeException {
	public ValueConversionException(String message) {
		super(message);
	}
}
